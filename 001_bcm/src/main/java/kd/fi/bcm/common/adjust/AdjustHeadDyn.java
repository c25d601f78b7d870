/*
 * Setters write straight into the head row, which gets its id once, when the object is built.
 * newEntry creates entries that stay bound to this head and reads nothing from it until they are
 * generated. genDynamic completes each entry at that moment: it stamps the head id, copies the
 * common page members onto the entry, and may fill the release org. So the common page members and
 * the head's "model" must be set before genDynamic runs. Calling genDynamic again rewrites the
 * same entry rows from the head as it stands then.
 */
package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * An adjustment kept as its bcm_rptadjust row (with a fresh id) and its entries as
 * bcm_rptadjustdata rows. The generated entry rows carry the adjustment, the common page members
 * on their dimensions' fields, the amount (debit - credit) as the default-currency row, and the
 * org the amount is released to in the cube ("olaporg").
 */
public class AdjustHeadDyn implements IAdjustHead {

    /**
     * The head row: every head setter writes here, and entries read its id, "model" and
     * commembentry rows only when they are generated.
     */
    private final DynamicObject data;

    /**
     * Entries in creation order, which is also the order of the rows genDynamic returns; getEntrys
     * hands out this live list, so changing that list changes what is generated.
     */
    private final List<IAdjustEntry> entrys = new ArrayList<>(16);

    public AdjustHeadDyn() {
        data = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        // The id is set here, before any save, so every entry generated later can point to it
        // through "adjust".
        data.set("id", DBServiceHelper.genGlobalLongId());
    }

    @Override
    public void setStatus(RptAdjustStatusEnum status) {
        data.set("status", status.status());
    }

    @Override
    public void setName(String name) {
        data.set("name", name);
    }

    @Override
    public void set(String property, Object value) {
        data.set(property, value);
    }

    @Override
    public void setBalancetype(BalanceTypeEnum balanceType) {
        data.set("balancetype", balanceType.getValue());
    }

    @Override
    public void setLinkcreatetype(AdjustLinkCreateEnum linkCreateType) {
        data.set("linkcreatetype", linkCreateType.getStatus());
    }

    @Override
    public void setDescription(String description) {
        data.set("description", description);
    }

    @Override
    public void setEntity(Long entityId) {
        data.set("entity", entityId);
    }

    @Override
    public void setBussnesstype(BusinessTypeEnum businessType) {
        // A null business type clears the field instead of failing.
        data.set("bussnesstype", businessType == null ? null : businessType.getName());
    }

    @Override
    public void isMultiplecurrency(boolean multipleCurrency) {
        data.set("multiplecurrency", multipleCurrency);
    }

    @Override
    public void setSourceType(ElimRptAdjSourceTypeEnum sourceType) {
        data.set("sourcetype", sourceType.getValue());
    }

    @Override
    public void addCommonPageMemberDim(Long dimensionId, Long memberId, int seq) {
        // Each call appends a row, even for a dimension already added; commonMembers then keeps
        // the last such row in collection order, because a later put for the same dimension number
        // replaces the earlier one.
        DynamicObject row = data.getDynamicObjectCollection("commembentry").addNew();
        row.set("comdimension", dimensionId);
        row.set("commembid", memberId);
        row.set("seq", seq);
    }

    @Override
    public void addSpreadMemberDim(Long dimensionId, int seq) {
        // Spread dimensions are only recorded on the head; genDynamic copies nothing from them
        // onto the entries.
        DynamicObject row = data.getDynamicObjectCollection("spreadmembentry").addNew();
        row.set("spreaddimension", dimensionId);
        row.set("seq", seq);
    }

    @Override
    public IAdjustEntry newEntry(String groupNum) {
        // Entry is an inner class so that, at generation, it reads this head's current data rather
        // than a copy taken at creation.
        Entry entry = new Entry(groupNum);
        entrys.add(entry);
        return entry;
    }

    @Override
    public List<IAdjustEntry> getEntrys() {
        return entrys;
    }

    @Override
    public DynamicObject getData() {
        return data;
    }

    @Override
    public Pair<DynamicObject, Collection<DynamicObject>> genDynamic() {
        // Each entry's genDynamic calls commonMembers on its own, so the dimension lookups run
        // once per entry: 3 common members and 10 entries make 30 queries.
        List<DynamicObject> rows = new ArrayList<>(entrys.size());
        for (IAdjustEntry entry : entrys) {
            rows.add(entry.genDynamic());
        }
        return Pair.onePair(data, rows);
    }

    /**
     * The fixed members as dimension number -> (field of the entry rows, member id).
     */
    private Map<String, Pair<String, Long>> commonMembers() {
        // Each commembentry row costs one bcm_dimension query; a dimension id with no match is
        // skipped, so its member is written to no entry field.
        Map<String, Pair<String, Long>> members = new HashMap<>(16);
        for (DynamicObject row : data.getDynamicObjectCollection("commembentry")) {
            DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number,fieldmapped",
                    new QFilter("id", "=", DynUtils.getBaseId(row, "comdimension")).toArray());
            if (dim != null) {
                members.put(dim.getString("number"), Pair.onePair(dim.getString("fieldmapped"), DynUtils.getBaseId(row, "commembid")));
            }
        }
        return members;
    }

    /**
     * One entry, kept as its bcm_rptadjustdata row.
     */
    private class Entry implements IAdjustEntry {

        private final DynamicObject row;

        Entry(String groupNum) {
            // Every new entry starts as a default-currency row with zero debit, credit and sum, so
            // setDebit and setCredit can always read the other side.
            row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
            row.set("id", DBServiceHelper.genGlobalLongId());
            row.set("groupnum", groupNum);
            row.set("isdefaultcurrency", true);
            row.set("debit", BigDecimal.ZERO);
            row.set("credit", BigDecimal.ZERO);
            row.set("summoney", BigDecimal.ZERO);
        }

        @Override
        public void setAudittrailId(Long audittrailId) {
            row.set("audittrail", audittrailId);
        }

        @Override
        public void setEntity(Long entityId) {
            row.set("entity", entityId);
        }

        @Override
        public void setMerge(Long mergeId) {
            row.set("merge", mergeId);
        }

        @Override
        public void setMyCompanyId(Long myCompanyId) {
            row.set("mycompany", myCompanyId);
        }

        @Override
        public void setInternalCompanyId(Long internalCompanyId) {
            row.set("internalcompany", internalCompanyId);
        }

        @Override
        public void setAccountId(Long accountId) {
            row.set("account", accountId);
        }

        @Override
        public void setChangeTypeId(Long changeTypeId) {
            row.set("changetype", changeTypeId);
        }

        @Override
        public void setCurrencyId(Long currencyId) {
            row.set("currency", currencyId);
        }

        @Override
        public void setMultigaapId(Long multigaapId) {
            row.set("multigaap", multigaapId);
        }

        @Override
        public void setDataSort(Long dataSortId) {
            row.set("datasort", dataSortId);
        }

        @Override
        public void setDim1(Long memberId) {
            row.set("dim1", memberId);
        }

        @Override
        public void setDim2(Long memberId) {
            row.set("dim2", memberId);
        }

        @Override
        public void setDim3(Long memberId) {
            row.set("dim3", memberId);
        }

        @Override
        public void setDim4(Long memberId) {
            row.set("dim4", memberId);
        }

        @Override
        public void setDim5(Long memberId) {
            row.set("dim5", memberId);
        }

        @Override
        public void setDim6(Long memberId) {
            row.set("dim6", memberId);
        }

        @Override
        public void setDescription(String description) {
            row.set("description", description);
        }

        @Override
        public void setEntrySource(EntrySourceEnum entrySource) {
            row.set("entrysource", entrySource.getValue());
        }

        @Override
        public void set(String property, Object value) {
            row.set(property, value);
        }

        @Override
        public void setDebit(BigDecimal debit) {
            row.set("debit", debit);
            // summoney is recomputed from both sides whenever either is set, so the order of
            // setDebit and setCredit does not matter; writing "debit" or "credit" through set
            // skips this recomputation.
            row.set("summoney", AdjustOperationUtils.handleSummoney(debit, row.getBigDecimal("credit")));
        }

        @Override
        public void setCredit(BigDecimal credit) {
            row.set("credit", credit);
            row.set("summoney", AdjustOperationUtils.handleSummoney(row.getBigDecimal("debit"), credit));
        }

        @Override
        public String getGroupNum() {
            return row.getString("groupnum");
        }

        @Override
        public DynamicObject genDynamic() {
            row.set("adjust", data.getLong("id"));
            Map<String, Pair<String, Long>> members = commonMembers();
            // A common member overwrites whatever an entry setter put on the field its dimension
            // maps to, so entry-level values on those fields do not survive generation.
            members.values().forEach(member -> row.set(member.p1, member.p2));
            Pair<String, Long> process = members.get(PresetConstant.PROCESS_DIM);
            // The release org is filled only when the process is a common member and the entry has
            // an entity; getLong yields 0 for an unset entity, which skips this step.
            if (process != null && row.getLong("entity") != 0L) {
                String modelNum = MemberReader.findModelNumberById(data.getLong("model"));
                AdjustOperationHelper.fillAdjustDataOfOlapOrg(modelNum,
                        MemberReader.findProcessMemberById(modelNum, process.p2).getNumber(), row);
            }
            return row;
        }
    }
}
