package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.EntrySourceEnum;

/**
 * One entry row of an adjustment being built: its members, amounts and entry group.
 */
public interface IAdjustEntry {

    /**
     * Members are set by id, not by number.
     */
    void setAudittrailId(Long audittrailId);

    void setEntity(Long entityId);

    void setMerge(Long mergeId);

    void setMyCompanyId(Long myCompanyId);

    void setInternalCompanyId(Long internalCompanyId);

    void setAccountId(Long accountId);

    void setChangeTypeId(Long changeTypeId);

    void setCurrencyId(Long currencyId);

    void setMultigaapId(Long multigaapId);

    void setDataSort(Long dataSortId);

    void setDim1(Long memberId);

    void setDim2(Long memberId);

    void setDim3(Long memberId);

    void setDim4(Long memberId);

    void setDim5(Long memberId);

    void setDim6(Long memberId);

    void setDescription(String description);

    /**
     * Records where the entry came from.
     */
    void setEntrySource(EntrySourceEnum entrySource);

    /**
     * Sets any field of the entry row by name, including fields with no setter.
     */
    void set(String property, Object value);

    /**
     * Debit and credit are kept apart; handleSummoney nets a row as debit minus credit.
     */
    void setDebit(BigDecimal debit);

    void setCredit(BigDecimal credit);

    /**
     * The entry group ("G1", "G2", ...) the entry balances in.
     */
    String getGroupNum();

    /**
     * The entry's row of bcm_rptadjustdata, with the members the adjustment fixes for all entries.
     */
    DynamicObject genDynamic();
}
