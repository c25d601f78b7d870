package kd.fi.bcm.business.extdata.sql;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;

/**
 * What a query or a save of extension data is about: the model (by its show number), the
 * extension group and the data model, with the stored fields its dimensions and columns map to.
 */
public abstract class EDComInfo {

    /**
     * The only key the model lookup uses. Every model-based getter depends on it.
     */
    private final String showNumber;
    private final String extGroup;
    private final String datamodel;
    private DynamicObject model;
    private ExtFieldMappedService mappedService;
    private DynamicObject groupObject;

    protected EDComInfo(String showNumber, String extGroup, String datamodel) {
        this.showNumber = showNumber;
        this.extGroup = extGroup;
        this.datamodel = datamodel;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getExtGroup() {
        return extGroup;
    }

    public String getDatamodel() {
        return datamodel;
    }

    /**
     * The number of the model with this show number.
     */
    public String getModelNum() {
        return getModel().getString("number");
    }

    public Long getModelId() {
        return getModel().getLong("id");
    }

    /**
     * Looked up on first use and cached. The first call to getModelNum, getModelId or a field
     * mapping costs a query.
     */
    private DynamicObject getModel() {
        if (model == null) {
            model = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter("shownumber", "=", showNumber).toArray());
        }
        return model;
    }

    /**
     * Built once from the model id and group. The first mapping call therefore also triggers the
     * model lookup, and later calls reuse both.
     */
    private ExtFieldMappedService getMappedService() {
        if (mappedService == null) {
            mappedService = new ExtFieldMappedService(getModelId(), extGroup);
        }
        return mappedService;
    }

    /**
     * Extension field number -> stored field, in the order given.
     */
    public Map<String, String> getFieldMappedForCols(String[] cols) {
        return getMappedService().getColsFieldMapped(cols);
    }

    /**
     * Dimension number -> stored field, in the order given.
     */
    public Map<String, String> getFieldMappedForDims(String[] dims) {
        return getMappedService().getDimsFieldMapped(dims);
    }

    /**
     * The extension group row (id, grouptype, isparticipmerge).
     */
    public DynamicObject getGroupObject() {
        // Cached after the first call, so later grouptype reads cost no query.
        if (groupObject == null) {
            groupObject = getMappedService().getParentObject();
        }
        return groupObject;
    }

    public String getGrouptype() {
        return getGroupObject().getString("grouptype");
    }
}
