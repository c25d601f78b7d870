package kd.fi.bcm.business.template.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A report template (bcm_templateentity): its id, number, name, sheet data and the member
 * ranges (member entity -> member ids) it is limited to.
 */
public class TemplateModel {

    private long id;
    private String number;
    private String name;
    private String rptData;
    private final Map<String, Set<Long>> ranges = new HashMap<>(4);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The sheet as JSON text (JsonSerializerUtil.toSpreadManager reads it).
     */
    public String getRptData() {
        return rptData;
    }

    public void setRptData(String rptData) {
        this.rptData = rptData;
    }

    public Map<String, Set<Long>> getRanges() {
        return ranges;
    }
}
