package kd.fi.bcm.formplugin.report.querydata;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A request for report rows: the model (by its shown number), scenario, year, period and currency
 * numbers, the organisations and templates (numbers) to read, and further page members by dimension
 * number (dim2Mems).
 */
public class ReportRowDataQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelNum;
    private String sceneNum;
    private String year;
    private String period;
    private String currency;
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
