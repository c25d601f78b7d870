package kd.fi.bcm.business.innertrade.model;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * What an internal-trade merge works on: model, template, org (id, number, long number), scenario,
 * year, period and currency, each as (id, number).
 */
public class IntrMergeParam {

    private final Pair<Long, String> model;
    private final Long templateId;
    private final Tuple<Long, String, String> entity;
    private final Pair<Long, String> scenario;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> currency;
    /** The model's cube number; the model's show number is in model.p2. */
    private String modelNumber;
    /** Whether the merge runs inside the smart merge rather than for a user. */
    private boolean smartMerge;

    /**
     * No argument is checked here. The model and entity are read later, by getModelNumber and
     * getEntityStorageId.
     */
    public IntrMergeParam(Pair<Long, String> model, Long templateId, Tuple<Long, String, String> entity, Pair<Long, String> scenario,
                          Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency) {
        this.model = model;
        this.templateId = templateId;
        this.entity = entity;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public String getModelNumber() {
        // The number is looked up on first use and kept, and a value given through setModelNumber
        // is used as it is. A null model leaves it null.
        if (modelNumber == null && model != null) {
            modelNumber = MemberReader.findModelNumberById(model.p1);
        }
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setSmartMerge(boolean smartMerge) {
        this.smartMerge = smartMerge;
    }

    /**
     * The org id reports are stored under: the base member of a shared org.
     */
    public Long getEntityStorageId() {
        // This needs a non-null entity. A shared org maps to its base member's id; any other org
        // keeps its own id.
        IDNumberTreeNode org = MemberReader.findEntityMemberById(getModelNumber(), entity.p1);
        return org.isShare() ? org.getBaseTreeNode().getId() : entity.p1;
    }

    @Override
    public String toString() {
        // Only the org's number is printed, not its id or long number.
        return "model=" + model + ", template=" + templateId + ", entity=" + (entity == null ? null : entity.p2)
                + ", scenario=" + scenario + ", year=" + year + ", period=" + period + ", currency=" + currency;
    }
}
