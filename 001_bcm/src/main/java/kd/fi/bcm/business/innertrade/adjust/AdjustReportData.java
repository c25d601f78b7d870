/*
 * Holds one intercompany adjustment record: seller and buyer organisations, the dimension members
 * the entry is posted to, the source report row and a list of debit/credit lines. Each line keeps
 * a link to the template setting entry it was built from. Only the template setting is given at
 * construction; every other field stays null until its setter is called, and nothing here computes
 * or checks amounts or members.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.bcm.business.innertrade.model.IntrRow;

/**
 * 内部交易调整分录数据
 */
public class AdjustReportData {

    private Long salerOrgId;

    private String salerOrgNumber;

    private Long buyerOrgId;

    private String buyerOrgNumber;
    /**
     * 模板设定
     */
    private AdjustTmplSetting tmplSetting;

    /**
     * Null until setEntries is called, not an empty list, so readers must set it before iterating.
     */
    private List<Entry> entries;

    private String adjname;

    /**
     * Id of the report row this record was built from, kept alongside the full row object in row.
     */
    private Long reportRowId;

    /**
     * The dimension fields from here to changetype hold member values as plain strings; none are
     * checked against the model here.
     */
    private String account;

    private String audittrail;

    private String dim1;

    private String dim2;

    private String dim3;

    private String dim4;

    private String dim5;

    private String dim6;

    private String datasort;

    /**
     * 多准则
     */
    private String multigaap;

    private String changetype;

    /**
     * The intercompany report row behind this record, set separately from reportRowId.
     */
    private IntrRow row;

    public AdjustReportData(AdjustTmplSetting tmplSetting) {
        this.tmplSetting = tmplSetting;
    }

    public Long getSalerOrgId() {
        return salerOrgId;
    }

    public void setSalerOrgId(Long salerOrgId) {
        this.salerOrgId = salerOrgId;
    }

    public String getSalerOrgNumber() {
        return salerOrgNumber;
    }

    public void setSalerOrgNumber(String salerOrgNumber) {
        this.salerOrgNumber = salerOrgNumber;
    }

    public Long getBuyerOrgId() {
        return buyerOrgId;
    }

    public void setBuyerOrgId(Long buyerOrgId) {
        this.buyerOrgId = buyerOrgId;
    }

    public String getBuyerOrgNumber() {
        return buyerOrgNumber;
    }

    public void setBuyerOrgNumber(String buyerOrgNumber) {
        this.buyerOrgNumber = buyerOrgNumber;
    }

    public AdjustTmplSetting getTmplSetting() {
        return tmplSetting;
    }

    public void setTmplSetting(AdjustTmplSetting tmplSetting) {
        this.tmplSetting = tmplSetting;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public String getAdjname() {
        return adjname;
    }

    public void setAdjname(String adjname) {
        this.adjname = adjname;
    }

    public Long getReportRowId() {
        return reportRowId;
    }

    public void setReportRowId(Long reportRowId) {
        this.reportRowId = reportRowId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAudittrail() {
        return audittrail;
    }

    public void setAudittrail(String audittrail) {
        this.audittrail = audittrail;
    }

    public String getDim1() {
        return dim1;
    }

    public void setDim1(String dim1) {
        this.dim1 = dim1;
    }

    public String getDim2() {
        return dim2;
    }

    public void setDim2(String dim2) {
        this.dim2 = dim2;
    }

    public String getDim3() {
        return dim3;
    }

    public void setDim3(String dim3) {
        this.dim3 = dim3;
    }

    public String getDim4() {
        return dim4;
    }

    public void setDim4(String dim4) {
        this.dim4 = dim4;
    }

    public String getDim5() {
        return dim5;
    }

    public void setDim5(String dim5) {
        this.dim5 = dim5;
    }

    public String getDim6() {
        return dim6;
    }

    public void setDim6(String dim6) {
        this.dim6 = dim6;
    }

    public String getDatasort() {
        return datasort;
    }

    public void setDatasort(String datasort) {
        this.datasort = datasort;
    }

    public String getMultigaap() {
        return multigaap;
    }

    public void setMultigaap(String multigaap) {
        this.multigaap = multigaap;
    }

    public String getChangetype() {
        return changetype;
    }

    public void setChangetype(String changetype) {
        this.changetype = changetype;
    }

    public IntrRow getRow() {
        return row;
    }

    public void setRow(IntrRow row) {
        this.row = row;
    }

    /**
     * One debit/credit line of the record, tied to the template setting entry that defines it.
     */
    public static class Entry {

        /**
         * Both amounts start at zero, not null, so a line where only one side is set still adds up
         * without null checks.
         */
        private BigDecimal debitAmount = BigDecimal.ZERO;

        private BigDecimal creditAmount = BigDecimal.ZERO;

        /**
         * Links the line back to its setting in the template; supplied by the only constructor and
         * replaceable through the setter.
         */
        private AdjustTmplSetting.Entry tmplSettingEntry;

        public Entry(AdjustTmplSetting.Entry tmplSettingEntry) {
            this.tmplSettingEntry = tmplSettingEntry;
        }

        public BigDecimal getDebitAmount() {
            return debitAmount;
        }

        public void setDebitAmount(BigDecimal debitAmount) {
            this.debitAmount = debitAmount;
        }

        public BigDecimal getCreditAmount() {
            return creditAmount;
        }

        public void setCreditAmount(BigDecimal creditAmount) {
            this.creditAmount = creditAmount;
        }

        public AdjustTmplSetting.Entry getTmplSettingEntry() {
            return tmplSettingEntry;
        }

        public void setTmplSettingEntry(AdjustTmplSetting.Entry tmplSettingEntry) {
            this.tmplSettingEntry = tmplSettingEntry;
        }
    }
}
