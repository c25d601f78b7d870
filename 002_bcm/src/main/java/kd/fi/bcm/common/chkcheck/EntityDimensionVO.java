package kd.fi.bcm.common.chkcheck;

/**
 * An organization asked about in a check-up status query: the member (possibly a shared copy), the
 * member its data is stored on, and the ids of its entity and parent currencies.
 */
public class EntityDimensionVO extends DimensionVO {

    private final Long baseMemberId;
    private final Long ecCurrencyId;
    private final Long pcCurrencyId;

    /**
     * All three ids are boxed and may be null; nothing here checks them or compares baseMemberId
     * with id.
     */
    public EntityDimensionVO(Long id, String number, Long baseMemberId, Long ecCurrencyId, Long pcCurrencyId) {
        super(id, number);
        this.baseMemberId = baseMemberId;
        this.ecCurrencyId = ecCurrencyId;
        this.pcCurrencyId = pcCurrencyId;
    }

    public Long getBaseMemberId() {
        return baseMemberId;
    }

    public Long getEcCurrencyId() {
        return ecCurrencyId;
    }

    public Long getPcCurrencyId() {
        return pcCurrencyId;
    }
}
