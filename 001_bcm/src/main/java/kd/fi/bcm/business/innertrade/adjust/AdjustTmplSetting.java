/*
 * Holds one setting as plain fields filled by a caller, with its entry lines as nested Entry
 * objects. Every setter stores its argument as given, with no check. Ids stay null and linkageType
 * stays 0 until set. The only logic is Entry.isLinkDim, which tests a class type string. The
 * setting-level fields say where the adjustment lands (model, year, period, merge org, currency,
 * process). Each Entry fixes, dimension by dimension, the member its line posts to and how its
 * debit or credit is found.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.util.Set;

/**
 * An inner-trade entry setting (bcm_adjsetting) as generation uses it: the adjustment it makes for
 * one business type of a template in the run's version and merge org, and its entry lines.
 */
public class AdjustTmplSetting {

    /**
     * Key of the setting; null on a new instance until setId runs.
     */
    private Long id;
    private Long modelId;
    private Long templateId;
    private Long scenarioId;
    /**
     * Status, number and name are kept as free strings; no format or allowed values are checked
     * here.
     */
    private String status;
    private String number;
    private String name;
    private String businessType;
    private String journalType;
    /**
     * processId, yearId, periodId, mergeOrgId and currencyId are Long, so each stays null until
     * its setter runs, and unboxing an unset one into a long throws NullPointerException.
     */
    private Long processId;
    private String description;
    private Long yearId;
    private Long periodId;
    private Long mergeOrgId;
    private Long currencyId;
    /**
     * A plain int, so an unset setting reads 0 rather than null; no meaning of particular values
     * is defined in this class.
     */
    private int linkageType;
    /**
     * Entry has its own audittrail, datasort and multigaap fields. A line's member and the
     * setting-level id are held apart, and neither is copied into the other here.
     */
    private Long adjustCatalogId;
    private Long audittrailId;
    private Long datasortId;
    private Long multigaapId;
    /**
     * Null until setEntryCol runs. Entry defines no equals or hashCode, so a hash-based set tells
     * lines apart by identity: two Entry objects with equal fields are both kept.
     */
    private Set<Entry> entryCol;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setJournalType(String journalType) {
        this.journalType = journalType;
    }

    public String getJournalType() {
        return journalType;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setLinkageType(int linkageType) {
        this.linkageType = linkageType;
    }

    public int getLinkageType() {
        return linkageType;
    }

    public void setAdjustCatalogId(Long adjustCatalogId) {
        this.adjustCatalogId = adjustCatalogId;
    }

    public Long getAdjustCatalogId() {
        return adjustCatalogId;
    }

    public void setAudittrailId(Long audittrailId) {
        this.audittrailId = audittrailId;
    }

    public Long getAudittrailId() {
        return audittrailId;
    }

    public void setDatasortId(Long datasortId) {
        this.datasortId = datasortId;
    }

    public Long getDatasortId() {
        return datasortId;
    }

    public void setMultigaapId(Long multigaapId) {
        this.multigaapId = multigaapId;
    }

    /**
     * Stores the caller's set itself, not a copy, so later changes through either reference show
     * in both.
     */
    public void setEntryCol(Set<Entry> entryCol) {
        this.entryCol = entryCol;
    }

    /**
     * Returns the held set, which is null when setEntryCol was never called.
     */
    public Set<Entry> getEntryCol() {
        return entryCol;
    }

    /**
     * One entry line of a setting: for each dimension the member (id and number) and its class
     * type, the orgs it takes, the debit or credit formula ("Bn()" for the balancing line, else
     * the report field) and its sequence.
     */
    public static class Entry {

        /**
         * Key of the entry line, independent of the owning setting's id.
         */
        private Long id;
        /**
         * First of eleven dimension triples: account, audittrail, dim1 to dim6, datasort,
         * multigaap and changetype. Each holds the member id, the member number and the class
         * type. The class type is the string isLinkDim tests; when it names the extension
         * structure, the member comes from the report row instead of the id and number here.
         */
        private Long account;
        private String accountNum;
        private String accountType;
        private Long audittrail;
        private String audittrailNum;
        private String audittrailType;
        /**
         * dim1 to dim6 follow the same id, number and class type pattern. This class does not fix
         * which dimension each slot stands for.
         */
        private Long dim1;
        private String dim1Num;
        private String dim1Type;
        private Long dim2;
        private String dim2Num;
        private String dim2Type;
        private Long dim3;
        private String dim3Num;
        private String dim3Type;
        private Long dim4;
        private String dim4Num;
        private String dim4Type;
        private Long dim5;
        private String dim5Num;
        private String dim5Type;
        private Long dim6;
        private String dim6Num;
        private String dim6Type;
        private Long datasort;
        private String datasortNum;
        private String datasortType;
        private Long multigaap;
        private String multigaapNum;
        private String multigaapType;
        private Long changetype;
        private String changetypeNum;
        private String changetypeType;
        /**
         * entity, mycompany and opcompany hold the line's orgs as strings, not as the Long id and
         * number pairs used for dimension members.
         */
        private String entity;
        private String mycompany;
        private String opcompany;
        /**
         * Debit and credit are held as separate strings, and each may be null.
         */
        private String debit;
        private String credit;
        /**
         * False until setBn(true). It is stored apart from the debit and credit text, and setBn
         * does not look at either string.
         */
        private boolean bn;
        /**
         * Null until set. The caller's set is stored and handed back as the same reference.
         */
        private Set<String> fieldIds;
        /**
         * Holds the line's sequence and is 0 when unset. The entry set keeps no order of its own
         * unless its implementation gives one.
         */
        private int seq;

        public void setId(Long id) {
            this.id = id;
        }

        public Long getId() {
            return id;
        }

        public void setAccount(Long account) {
            this.account = account;
        }

        public Long getAccount() {
            return account;
        }

        public void setAccountNum(String accountNum) {
            this.accountNum = accountNum;
        }

        public String getAccountNum() {
            return accountNum;
        }

        public void setAccountType(String accountType) {
            this.accountType = accountType;
        }

        public String getAccountType() {
            return accountType;
        }

        public void setAudittrail(Long audittrail) {
            this.audittrail = audittrail;
        }

        public Long getAudittrail() {
            return audittrail;
        }

        public void setAudittrailNum(String audittrailNum) {
            this.audittrailNum = audittrailNum;
        }

        public String getAudittrailNum() {
            return audittrailNum;
        }

        public void setAudittrailType(String audittrailType) {
            this.audittrailType = audittrailType;
        }

        public String getAudittrailType() {
            return audittrailType;
        }

        public void setDim1(Long dim1) {
            this.dim1 = dim1;
        }

        public Long getDim1() {
            return dim1;
        }

        public void setDim1Num(String dim1Num) {
            this.dim1Num = dim1Num;
        }

        public String getDim1Num() {
            return dim1Num;
        }

        public void setDim1Type(String dim1Type) {
            this.dim1Type = dim1Type;
        }

        public String getDim1Type() {
            return dim1Type;
        }

        public void setDim2(Long dim2) {
            this.dim2 = dim2;
        }

        public Long getDim2() {
            return dim2;
        }

        public void setDim2Num(String dim2Num) {
            this.dim2Num = dim2Num;
        }

        public String getDim2Num() {
            return dim2Num;
        }

        public void setDim2Type(String dim2Type) {
            this.dim2Type = dim2Type;
        }

        public String getDim2Type() {
            return dim2Type;
        }

        public void setDim3(Long dim3) {
            this.dim3 = dim3;
        }

        public Long getDim3() {
            return dim3;
        }

        public void setDim3Num(String dim3Num) {
            this.dim3Num = dim3Num;
        }

        public String getDim3Num() {
            return dim3Num;
        }

        public void setDim3Type(String dim3Type) {
            this.dim3Type = dim3Type;
        }

        public String getDim3Type() {
            return dim3Type;
        }

        public void setDim4(Long dim4) {
            this.dim4 = dim4;
        }

        public Long getDim4() {
            return dim4;
        }

        public void setDim4Num(String dim4Num) {
            this.dim4Num = dim4Num;
        }

        public String getDim4Num() {
            return dim4Num;
        }

        public void setDim4Type(String dim4Type) {
            this.dim4Type = dim4Type;
        }

        public String getDim4Type() {
            return dim4Type;
        }

        public void setDim5(Long dim5) {
            this.dim5 = dim5;
        }

        public Long getDim5() {
            return dim5;
        }

        public void setDim5Num(String dim5Num) {
            this.dim5Num = dim5Num;
        }

        public String getDim5Num() {
            return dim5Num;
        }

        public void setDim5Type(String dim5Type) {
            this.dim5Type = dim5Type;
        }

        public String getDim5Type() {
            return dim5Type;
        }

        public void setDim6(Long dim6) {
            this.dim6 = dim6;
        }

        public Long getDim6() {
            return dim6;
        }

        public void setDim6Num(String dim6Num) {
            this.dim6Num = dim6Num;
        }

        public String getDim6Num() {
            return dim6Num;
        }

        public void setDim6Type(String dim6Type) {
            this.dim6Type = dim6Type;
        }

        public String getDim6Type() {
            return dim6Type;
        }

        public void setDatasort(Long datasort) {
            this.datasort = datasort;
        }

        public Long getDatasort() {
            return datasort;
        }

        public void setDatasortNum(String datasortNum) {
            this.datasortNum = datasortNum;
        }

        public String getDatasortNum() {
            return datasortNum;
        }

        public void setDatasortType(String datasortType) {
            this.datasortType = datasortType;
        }

        public String getDatasortType() {
            return datasortType;
        }

        public void setMultigaap(Long multigaap) {
            this.multigaap = multigaap;
        }

        public Long getMultigaap() {
            return multigaap;
        }

        public void setMultigaapNum(String multigaapNum) {
            this.multigaapNum = multigaapNum;
        }

        public String getMultigaapNum() {
            return multigaapNum;
        }

        public void setMultigaapType(String multigaapType) {
            this.multigaapType = multigaapType;
        }

        public String getMultigaapType() {
            return multigaapType;
        }

        public void setChangetype(Long changetype) {
            this.changetype = changetype;
        }

        public Long getChangetype() {
            return changetype;
        }

        public void setChangetypeNum(String changetypeNum) {
            this.changetypeNum = changetypeNum;
        }

        public String getChangetypeNum() {
            return changetypeNum;
        }

        public void setChangetypeType(String changetypeType) {
            this.changetypeType = changetypeType;
        }

        public String getChangetypeType() {
            return changetypeType;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public String getEntity() {
            return entity;
        }

        public void setMycompany(String mycompany) {
            this.mycompany = mycompany;
        }

        public String getMycompany() {
            return mycompany;
        }

        public void setOpcompany(String opcompany) {
            this.opcompany = opcompany;
        }

        public String getOpcompany() {
            return opcompany;
        }

        public void setDebit(String debit) {
            this.debit = debit;
        }

        public String getDebit() {
            return debit;
        }

        public void setCredit(String credit) {
            this.credit = credit;
        }

        public String getCredit() {
            return credit;
        }

        public void setBn(boolean bn) {
            this.bn = bn;
        }

        public boolean isBn() {
            return bn;
        }

        public void setFieldIds(Set<String> fieldIds) {
            this.fieldIds = fieldIds;
        }

        public Set<String> getFieldIds() {
            return fieldIds;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public int getSeq() {
            return seq;
        }

        /**
         * Whether the dimension's member is read from the report row, under the number of the
         * extension field the setting names, rather than fixed by the setting.
         */
        public boolean isLinkDim(String classType) {
            // Reads none of the entry's fields and only compares the given class type, e.g.
            // getDim3Type(). The comparison is exact and case-sensitive: "bcm_structofextend"
            // gives true, while null or any other string gives false. Example:
            // isLinkDim(getAccountType()) is true only when accountType was set to exactly that
            // string.
            return "bcm_structofextend".equals(classType);
        }
    }
}
