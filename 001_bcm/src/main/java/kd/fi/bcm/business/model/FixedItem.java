/*
 * Carries the model, scenario, year and period of a piece of work as SimpleItems, plus the orgs it
 * covers, and is built through the two newOne factories. The id getters go through idOf and give 0
 * for a missing item or id. The number getters read the item directly, so it must be set. getOrgId
 * and getEntityId look only at the first org, while getInfo names all of them.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The fixed point of a piece of work: model, scenario, year and period, and the organisations it
 * runs for. It travels serialized between forms and tasks.
 */
public class FixedItem implements Serializable {

    /**
     * This is fixed so that an item serialized by one form or task can be read back by another
     * running this class.
     */
    private static final long serialVersionUID = 1L;

    private SimpleItem model;
    private SimpleItem scenario;
    private SimpleItem fy;
    private SimpleItem period;
    /**
     * The list starts empty, and getOrgList returns this same list, so orgs added through it
     * become part of the item.
     */
    private List<SimpleItem> orgList = new ArrayList<>();

    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        FixedItem item = new FixedItem();
        item.model = model;
        item.scenario = scenario;
        item.fy = fy;
        item.period = period;
        return item;
    }

    /**
     * The given org becomes the list's only entry, so getOrgId returns its id.
     */
    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem org) {
        FixedItem item = newOne(model, scenario, fy, period);
        item.orgList.add(org);
        return item;
    }

    public SimpleItem getModel() {
        return model;
    }

    public SimpleItem getScenario() {
        return scenario;
    }

    public SimpleItem getFy() {
        return fy;
    }

    public SimpleItem getPeriod() {
        return period;
    }

    public List<SimpleItem> getOrgList() {
        return orgList;
    }

    public Long getModelId() {
        return idOf(model);
    }

    /**
     * Unlike the id getters, this calls the item directly, so a null model fails here rather than
     * giving a default.
     */
    public String getModelNum() {
        return model.getNumber();
    }

    public Long getScenarioId() {
        return idOf(scenario);
    }

    public String getScenarioNum() {
        return scenario.getNumber();
    }

    public Long getFyId() {
        return idOf(fy);
    }

    public String getFyNum() {
        return fy.getNumber();
    }

    public Long getPeriodId() {
        return idOf(period);
    }

    public String getPeriodNum() {
        return period.getNumber();
    }

    /**
     * The first organisation's id, 0 when the item names none.
     */
    public long getOrgId() {
        // This gives 0 both for an empty list and for a first org with no id. Orgs after the first
        // are ignored.
        return orgList.isEmpty() ? 0L : idOf(orgList.get(0));
    }

    public Long getEntityId() {
        return getOrgId();
    }

    /**
     * "model|scenario|year|period|orgs: " by number, the prefix of messages about this item.
     */
    public String getInfo() {
        // For example, numbers M1, S1, Y1, P1 with orgs A and B give "M1|S1|Y1|P1|A,B: ", and with
        // no orgs give "M1|S1|Y1|P1|: ".
        String orgs = orgList.stream().map(SimpleItem::getNumber).collect(Collectors.joining(","));
        return String.join("|", model.getNumber(), scenario.getNumber(), fy.getNumber(), period.getNumber(), orgs) + ": ";
    }

    private static Long idOf(SimpleItem item) {
        // A null item and a null id both become 0, so a missing part reads as 0 instead of
        // throwing.
        return item == null || item.getId() == null ? 0L : item.getId();
    }
}
