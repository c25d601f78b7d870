package kd.fi.bcm.business.extdata.sql;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What a query of extension data asks for: the model (by its show number), the extension group
 * and data model, the member filter of each dimension and the columns to select.
 */
public class EdQueryComInfo {

    private final String showNumber;
    private final String extGroup;
    private final String datamodel;
    private final Map<String, String[]> dimFilter = new LinkedHashMap<>(16);
    private String[] dimselects = new String[0];
    private String[] extselects = new String[0];
    private boolean needSum;
    private boolean queryOriData;
    private DynamicObject model;

    public EdQueryComInfo(String showNumber, String extGroup, String datamodel) {
        this.showNumber = showNumber;
        this.extGroup = extGroup;
        this.datamodel = datamodel;
    }

    /**
     * Filters the dimension to the given member numbers; a later call for the same dimension
     * replaces the earlier one.
     */
    public void addDimFilter(String dimNumber, String... members) {
        dimFilter.put(dimNumber, members);
    }

    public Map<String, String[]> getDimFilter() {
        return dimFilter;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getExtGroup() {
        return extGroup;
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

    private DynamicObject getModel() {
        if (model == null) {
            model = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter("shownumber", "=", showNumber).toArray());
        }
        return model;
    }

    public String getDatamodel() {
        return datamodel;
    }

    public String[] getDimselects() {
        return dimselects;
    }

    public void setDimselects(String[] dimselects) {
        this.dimselects = dimselects;
    }

    public String[] getExtselects() {
        return extselects;
    }

    public void setExtselects(String[] extselects) {
        this.extselects = extselects;
    }

    public boolean isNeedSum() {
        return needSum;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    public boolean isQueryOriData() {
        return queryOriData;
    }

    public void setQueryOriData(boolean queryOriData) {
        this.queryOriData = queryOriData;
    }
}
