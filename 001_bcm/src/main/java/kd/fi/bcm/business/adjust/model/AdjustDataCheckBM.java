/*
 * Copies the fields of one entry row into final fields when built, so the balance check can read
 * them later without the row. Besides the amounts of IAdjustDataModel, it keeps the group and
 * sequence text and a map of member ids. That map is filled only for those of the model's
 * dimensions whose mapped field the row carries.
 */
package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.util.DynUtils;

/**
 * An adjustment entry row as the balance check sees it: its group and sequence, its amounts and
 * the member id of each dimension of the model (keyed by the dimension's field).
 */
public class AdjustDataCheckBM implements IAdjustDataModel {

    private final String groumnum;
    private final String seq;
    private final boolean defaultCurrency;
    private final BigDecimal debit;
    private final BigDecimal credit;
    private final BigDecimal cvtbeforedebit;
    private final BigDecimal cvtbeforecredit;
    private final String entryrowtype;
    /**
     * Keyed by each dimension's mapped field name. The getter hands out this map itself, so a
     * caller that changes it changes this object.
     */
    private final Map<String, Object> spreadMembEntry = new HashMap<>(16);

    public AdjustDataCheckBM(DynamicObject adjustData, SchemeContext schemeContext) {
        this.groumnum = adjustData.getString("groupnum");
        this.seq = adjustData.getString("dseq");
        this.defaultCurrency = adjustData.getBoolean("isdefaultcurrency");
        this.debit = adjustData.getBigDecimal("debit");
        this.credit = adjustData.getBigDecimal("credit");
        this.cvtbeforedebit = adjustData.getBigDecimal("cvtbeforedebit");
        this.cvtbeforecredit = adjustData.getBigDecimal("cvtbeforecredit");
        this.entryrowtype = adjustData.getString("entryrowtype");
        // Dimensions whose mapped field the row lacks get no key, so a lookup for them yields null
        // rather than an id. Example: with dimensions mapped to entity and account, on a row that
        // carries only entity, the map holds one key, entity.
        for (Dimension dim : schemeContext.getDimensions()) {
            if (adjustData.containsProperty(dim.getFieldmapped())) {
                spreadMembEntry.put(dim.getFieldmapped(), DynUtils.getBaseId(adjustData, dim.getFieldmapped()));
            }
        }
    }

    public String getGroumnum() {
        return groumnum;
    }

    public String getSeq() {
        return seq;
    }

    public Map<String, Object> getSpreadMembEntry() {
        return spreadMembEntry;
    }

    @Override
    public boolean isdefaultcurrency() {
        return defaultCurrency;
    }

    @Override
    public BigDecimal getDebit() {
        return debit;
    }

    @Override
    public BigDecimal getCredit() {
        return credit;
    }

    @Override
    public BigDecimal getCvtbeforedebit() {
        return cvtbeforedebit;
    }

    @Override
    public BigDecimal getCvtbeforecredit() {
        return cvtbeforecredit;
    }

    @Override
    public String getEntryrowtype() {
        return entryrowtype;
    }
}
