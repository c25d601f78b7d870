package kd.fi.bcm.common.adjust;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;

/**
 * An adjustment being built: its head fields, the members fixed for all its entries (common page
 * members), its spread dimensions and its entries.
 */
public interface IAdjustHead {

    void setStatus(RptAdjustStatusEnum status);

    void setName(String name);

    /**
     * Sets any field of the adjustment row by name, including fields with no setter.
     */
    void set(String property, Object value);

    void setBalancetype(BalanceTypeEnum balanceType);

    void setLinkcreatetype(AdjustLinkCreateEnum linkCreateType);

    void setDescription(String description);

    void setEntity(Long entityId);

    void setBussnesstype(BusinessTypeEnum businessType);

    /**
     * A setter despite its name: it takes the flag and returns nothing.
     */
    void isMultiplecurrency(boolean multipleCurrency);

    void setSourceType(ElimRptAdjSourceTypeEnum sourceType);

    /**
     * Fixes the member of a dimension for every entry of the adjustment.
     */
    void addCommonPageMemberDim(Long dimensionId, Long memberId, int seq);

    /**
     * Adds a dimension whose member each entry gives.
     */
    void addSpreadMemberDim(Long dimensionId, int seq);

    /**
     * A new entry of the adjustment in the given entry group.
     */
    IAdjustEntry newEntry(String groupNum);

    /**
     * AdjustBuilder builds no row for a head whose list is empty.
     */
    List<IAdjustEntry> getEntrys();

    /**
     * The adjustment's row of bcm_rptadjust.
     */
    DynamicObject getData();

    /**
     * The adjustment's row and the rows of its entries.
     */
    Pair<DynamicObject, Collection<DynamicObject>> genDynamic();
}
