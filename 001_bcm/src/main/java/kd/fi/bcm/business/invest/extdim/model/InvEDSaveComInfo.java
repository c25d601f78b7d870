package kd.fi.bcm.business.invest.extdim.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDComInfo;

/**
 * A save of extension data of an equity (investment) working paper model: the fixed dimension
 * members, the holding relation (shareholder, invested org, relation type and its category), the
 * org of the paper and its template, and one column per account (extend member) with its data
 * type and value; a column with an id updates that stored row.
 */
public class InvEDSaveComInfo extends EDComInfo {

    /**
     * Keeps the dimensions in the order they were added; adding a dimension again replaces its
     * member.
     */
    private final Map<String, String> fixedDimension = new LinkedHashMap<>(8);
    private String relationType;
    private String categorized;
    private String unitOrg;
    private String sharehold;
    private String investOrg;
    private String templateNumber;
    /**
     * Starts as an empty array, so a save with no account columns gives an empty array, not null.
     */
    private EDColumn[] cols = new EDColumn[0];

    public InvEDSaveComInfo(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }

    public void addfixedDimension(String dimNumber, String member) {
        fixedDimension.put(dimNumber, member);
    }

    /**
     * The live map: changes made through it change this save.
     */
    public Map<String, String> getfixedDimension() {
        return fixedDimension;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    public void setCategorized(String categorized) {
        this.categorized = categorized;
    }

    public String getUnitOrg() {
        return unitOrg;
    }

    public void setUnitOrg(String unitOrg) {
        this.unitOrg = unitOrg;
    }

    public String getSharehold() {
        return sharehold;
    }

    public void setSharehold(String sharehold) {
        this.sharehold = sharehold;
    }

    public String getInvestOrg() {
        return investOrg;
    }

    public void setInvestOrg(String investOrg) {
        this.investOrg = investOrg;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public EDColumn[] getCols() {
        return cols;
    }

    public void setCols(EDColumn[] cols) {
        // The array is kept as given; later changes to it show in this save.
        this.cols = cols;
    }
}
