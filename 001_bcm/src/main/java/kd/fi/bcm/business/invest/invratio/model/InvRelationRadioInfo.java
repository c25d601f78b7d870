/*
 * Holds one investment relationship row: the merge unit, shareholder and investee by code, the
 * shareholder and investee member ids, a change type, two relation type fields, a classification
 * and four ratio figures. It is a mutable bean with getters and setters, a no-argument
 * constructor, and a four-argument constructor for building rows in code.
 */
package kd.fi.bcm.business.invest.invratio.model;

import java.math.BigDecimal;

public class InvRelationRadioInfo {

    /**
     * 合并单位
     */
    private String orgunit;

    /**
     * 投资单位
     */
    private String shareholder;

    /**
     * 被投资单位
     */
    private String investeecompany;

    /**
     * 投资单位成员ID
     */
    private Long shareholderId;

    /**
     * 被投资单位成员ID
     */
    private Long investCompanyId;

    /**
     * 投资变动
     */
    private String invchangetype;

    /**
     * 投资关系类型
     */
    private String relationType;

    /**
     * 投资关系类型
     */
    private String invrelatype;

    /**
     * 分类
     */
    private String categorized;

    /**
     * 期初持股比例
     */
    private BigDecimal confirmopenscale;

    /**
     * 确认持股比例
     */
    private BigDecimal confirmsharescale;

    /**
     * 确认变动比例
     */
    private BigDecimal confirmchangescale;

    /**
     * 确认持股比例
     */
    private BigDecimal confirmscale;

    /**
     * categorized is one of only four fields the four-argument constructor can set; the rest must
     * be filled through setters.
     */
    public String getCategorized() {
        return categorized;
    }

    public void setCategorized(String categorized) {
        this.categorized = categorized;
    }

    public BigDecimal getConfirmopenscale() {
        return confirmopenscale;
    }

    public void setConfirmopenscale(BigDecimal confirmopenscale) {
        this.confirmopenscale = confirmopenscale;
    }

    public BigDecimal getConfirmsharescale() {
        return confirmsharescale;
    }

    public void setConfirmsharescale(BigDecimal confirmsharescale) {
        this.confirmsharescale = confirmsharescale;
    }

    public BigDecimal getConfirmchangescale() {
        return confirmchangescale;
    }

    public void setConfirmchangescale(BigDecimal confirmchangescale) {
        this.confirmchangescale = confirmchangescale;
    }

    /**
     * confirmscale and confirmsharescale share the same description but are separate fields. None
     * of the four ratio fields is computed from the others here; each holds exactly what its
     * setter was given, and a field never set stays null.
     */
    public BigDecimal getConfirmscale() {
        return confirmscale;
    }

    public void setConfirmscale(BigDecimal confirmscale) {
        this.confirmscale = confirmscale;
    }

    public String getInvrelatype() {
        return invrelatype;
    }

    public void setInvrelatype(String invrelatype) {
        this.invrelatype = invrelatype;
    }

    /**
     * relationType and invrelatype are independent fields: the constructor fills only
     * relationType, so code that reads invrelatype sees null unless setInvrelatype is called as
     * well.
     */
    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    /**
     * Only shareholder, investeecompany, relationType and categorized are assigned. orgunit, both
     * member ids, invchangetype, invrelatype and all ratios stay null.
     */
    public InvRelationRadioInfo(String shareholder, String investeecompany, String relationType, String categorized) {
        this.shareholder = shareholder;
        this.investeecompany = investeecompany;
        this.categorized = categorized;
        this.relationType = relationType;
    }

    public InvRelationRadioInfo() {

    }

    public String getShareholder() {
        return shareholder;
    }

    public String getOrgunit() {
        return orgunit;
    }

    public void setOrgunit(String orgunit) {
        this.orgunit = orgunit;
    }

    public void setShareholder(String shareholder) {
        this.shareholder = shareholder;
    }

    public String getInvesteecompany() {
        return investeecompany;
    }

    public void setInvesteecompany(String investeecompany) {
        this.investeecompany = investeecompany;
    }

    /**
     * The member ids are held apart from the code strings, and setting one does not fill or check
     * the other.
     */
    public Long getShareholderId() {
        return shareholderId;
    }

    public void setShareholderId(Long shareholderId) {
        this.shareholderId = shareholderId;
    }

    public Long getInvestCompanyId() {
        return investCompanyId;
    }

    public void setInvestCompanyId(Long investCompanyId) {
        this.investCompanyId = investCompanyId;
    }

    public String getInvchangetype() {
        return invchangetype;
    }

    public void setInvchangetype(String invchangetype) {
        this.invchangetype = invchangetype;
    }
}
