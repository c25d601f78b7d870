/*
 * Carries the choices of a report export as a serializable bean: each setter stores its value as
 * given and each getter returns it, with no checks or defaults, so a value never set reads as
 * null.
 */
package kd.fi.bcm.business.export.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 报表导出参数：体系、情景、年、期间、币种编码，组织与模板编码，其他维度（维度编码->成员编码）
 */
public class ReportExportParam implements Serializable {

    /**
     * A fixed serialization version; a serialized copy whose version differs fails to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String modelNum;
    private String sceneNum;
    private String year;
    private String period;
    private String currency;
    /**
     * setOrgs, setTmps and setDim2Mems keep the caller's collection itself, not a copy, so later
     * changes to it show here.
     */
    private List<String> orgs;
    private List<String> tmps;
    private Map<String, String> dim2Mems;

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getSceneNum() {
        return sceneNum;
    }

    public void setSceneNum(String sceneNum) {
        this.sceneNum = sceneNum;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public List<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<String> orgs) {
        this.orgs = orgs;
    }

    public List<String> getTmps() {
        return tmps;
    }

    public void setTmps(List<String> tmps) {
        this.tmps = tmps;
    }

    public Map<String, String> getDim2Mems() {
        return dim2Mems;
    }

    public void setDim2Mems(Map<String, String> dim2Mems) {
        this.dim2Mems = dim2Mems;
    }
}
