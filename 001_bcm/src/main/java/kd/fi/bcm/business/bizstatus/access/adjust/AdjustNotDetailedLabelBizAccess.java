/*
 * Decides, for each cell combination of an adjustment query, whether it is blocked because a
 * dimension member is a non-leaf or label member. doPrePareData runs first: it swaps fixed members
 * for their associated members, tests the fixed dimensions once and records whether the entity is
 * fixed. beforeCheckSingle then gathers entity numbers, which createOrgIsExchangeRateOrg later
 * looks up in one query. doCheckSingle returns true to flag a combination, but only when the CM045
 * write-to-non-leaf setting is off. Checked members come from the thread caches and from the
 * shared assoMembs table, which maps a (dimension, member) pair to its associated member.
 */
package kd.fi.bcm.business.bizstatus.access.adjust;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.access.AbstractBizStatusAccess;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * 校验维度成员是否为非末级或标签成员
 */
public class AdjustNotDetailedLabelBizAccess extends AbstractBizStatusAccess {
    /**
     * Numbers of entities marked as exchange-rate entities, filled lazily by one query; it stays
     * null until createOrgIsExchangeRateOrg first runs.
     */
    private Set<String> exchangeRateOrgInfo;
    /**
     * True when the fixed members alone already make every combination non-editable, so
     * doCheckSingleParent returns at once.
     */
    private boolean isNotDetailedLabelForFix = false;
    private boolean isOrgInFix = false;
    /**
     * Entity numbers collected for the exchange-rate lookup: the fixed entity, or else one per
     * combination from beforeCheckSingle.
     */
    private Set<String> orgNumbers = new HashSet<>(4);
    private boolean isConInput = false;

    /**
     * Row key is the dimension number, column key the member number, value the associated member
     * that replaces it before leaf and label tests.
     */
    private Table<String, String, String> assoMembs;

    public AdjustNotDetailedLabelBizAccess(BizStatusContext ctx) {
        super(ctx);
        // Read once per instance from the model's boolean parameter; it enables the EIRpt
        // audit-trail exception in doCheckSingleParent.
        this.isConInput = ConfigServiceHelper.getBoolParam(_ctx.getQueryCommandInfo().getModelNumber(), "isConInput");
    }

    @Override
    protected void doPrePareData() {
        QueryStatusCommandInfo queryCommandInfo = _ctx.getQueryCommandInfo();
        Map<String, String> fixDimension = queryCommandInfo.getFixDimension();

        if (fixDimension.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            // A fixed entity whose member number equals the dimension number is the dimension's
            // root member.
            if(DimTypesEnum.ENTITY.getNumber().equals(getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber()).getNumber())) {
                this.isNotDetailedLabelForFix = true;//固定组织为维度根成员，视为非末级
                stopPreData();
            } else {
                isOrgInFix = true;
                orgNumbers.add(fixDimension.get(DimTypesEnum.ENTITY.getNumber()));
            }
        }
        if (this._ctx.isCommonDimsIncludeDim(DimTypesEnum.ENTITY.getNumber())) {
            // The association table is cached per thread under a key built from the model id, so
            // every access built in the same thread for that model shares one lookup.
            assoMembs = (Table) ThreadCache.get("assoMembInModel" + getModelId() + "_adjust", () -> {
                return AssoStorageMemUtil.getAllAssoMembersExcludeOrg(_ctx.getQueryCommandInfo().getModelNumber(), null);
            });
            // The fixed-dimension map is rewritten in place, so later calls to getFixDimension see
            // associated members instead of the ones the query supplied.
            for (Map.Entry<String, String> dim2Memb : fixDimension.entrySet()) {
                if (assoMembs.contains(dim2Memb.getKey(), dim2Memb.getValue()))
                    fixDimension.put(dim2Memb.getKey(), assoMembs.get(dim2Memb.getKey(), dim2Memb.getValue()));
            }
        } else {
            // An empty table makes every later association lookup miss, so members are used as
            // given.
            assoMembs = HashBasedTable.create();
        }
        WatchLoggerUtil.debug(log, "assoMembs_" + assoMembs);

        // With a fixed entity, the entity is left out here because its exchange-rate status is
        // checked later; without one, every fixed dimension counts.
        if(isOrgInFix) {
            isNotDetailedLabelForFix = fixDimension.entrySet().stream().filter(f -> !DimTypesEnum.ENTITY.getNumber().equals(f.getKey())).anyMatch(f -> isLeafOrLabel(f.getKey(), f.getValue()));
        } else {
            isNotDetailedLabelForFix = fixDimension.entrySet().stream().anyMatch(f -> isLeafOrLabel(f.getKey(), f.getValue()));
        }
    }

    @Override
    public void beforeCheckSingle(Map<String, String> comb) {
        // Entity numbers are gathered only when the entity varies per combination and the fixed
        // members have not already flagged everything. They must arrive before the first check
        // reaches createOrgIsExchangeRateOrg, because that lookup runs only once.
        if (!isNotDetailedLabelForFix && !isOrgInFix) {
            this.orgNumbers.add(comb.get(DimTypesEnum.ENTITY.getNumber()));
        }
    }

    /**
     * Despite the name, returns true when the member is non-leaf or a label member.
     */
    public boolean isLeafOrLabel(String dimNumber, String memNum){
            // The result is cached per thread under "lf" plus the dimension and member numbers.
            // The member is first swapped for its associated member when assoMembs has one.
            return (boolean) ThreadCache.get("lf" + dimNumber + memNum, () -> {
                IDNumberTreeNode member = getMember(dimNumber, assoMembs.get(dimNumber, memNum) == null ? memNum : assoMembs.get(dimNumber, memNum));//进行关联维度转换
                return !member.isLeaf() || StorageTypeEnum.LABEL == member.getStorageType();
            });
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // The CM045 write-to-non-leaf setting is cached per thread and model. When it is on,
        // nothing is flagged and the member checks are skipped.
        return !(Boolean) BcmThreadCache.get("CM045", ChildConfigEnum.WRITENOLEAF.getBusinesstypevalue(), _ctx.getQueryCommandInfo().getModelNumber(), () -> {
            return ConfigServiceHelper.getBoolChildParam(MemberReader.findModelIdByNum(_ctx.getQueryCommandInfo().getModelNumber()), "CM045", ChildConfigEnum.WRITENOLEAF.getBusinesstypevalue());
        }) &&
                doCheckSingleParent(comb);
    }

    /**
     * The checks run from cheapest to most specific: fixed result, row and column members,
     * exchange-rate entity, the EIRpt exception, and finally the entity itself.
     */
    private boolean doCheckSingleParent(Map<String, String> comb) {
        if (isNotDetailedLabelForFix || isOrgInFixAndExchangeRateOrg()) {
            return true;
        }

        Map<String, String> fixDimension = getFixDimension();
        // Only members that vary per combination are checked; fixed dimensions were already
        // handled in doPrePareData. Null members are dropped here, because Collectors.toMap
        // rejects null values.
        Map<String, String> rowColDimension = comb.entrySet().stream().filter(c ->
                !fixDimension.containsKey(c.getKey()) && c.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        boolean isNotDetailedLabelForRowCol;
        if (isOrgInFix) {
            isNotDetailedLabelForRowCol = rowColDimension.entrySet().stream().anyMatch(rc -> {
                // With a fixed entity, the "Extends" dimension is not tested. Otherwise the entity
                // is skipped here and checked last.
                if (rc.getKey().equals("Extends")) {
                    return false;
                }
                return isLeafOrLabel(rc.getKey(), rc.getValue());
            });
        } else {
            isNotDetailedLabelForRowCol = rowColDimension.entrySet().stream().anyMatch(rc -> {
                return !DimTypesEnum.ENTITY.getNumber().equals(rc.getKey()) && isLeafOrLabel(rc.getKey(), rc.getValue());
            });
        }
        if (isNotDetailedLabelForRowCol) {
            return true;
        }

        // The first call triggers the database lookup using the entity numbers collected so far.
        createOrgIsExchangeRateOrg();
        String orgNumber = comb.get(DimTypesEnum.ENTITY.getNumber());
        boolean isExchangeRateOrg = isExchangeRateOrg(orgNumber);
        if (isExchangeRateOrg) {
            return true;//汇率体系的组织不需要判断
        }

        String processNumber = comb.get(DimTypesEnum.PROCESS.getNumber());
        String at = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
        // Process and audit-trail members are mapped to their associated members before they are
        // compared.
        if (assoMembs.contains(DimTypesEnum.PROCESS.getNumber(), processNumber)) {
            processNumber = assoMembs.get(DimTypesEnum.PROCESS.getNumber(), processNumber);
        }
        if (assoMembs.contains(DimTypesEnum.AUDITTRIAL.getNumber(), at)) {
            at = assoMembs.get(DimTypesEnum.AUDITTRIAL.getNumber(), at);
        }
        // EIRpt process data with an input audit-trail member stays editable when isConInput is
        // on, even for a non-leaf entity.
        if ("EIRpt".equals(processNumber) && this._ctx.getEffCombChecker().getAtInputNums().contains(at) && isConInput) {
            return false;
        }

        // The entity is checked last: a non-leaf or label entity is not editable.
        return isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
    }

    private boolean isOrgInFixAndExchangeRateOrg() {
        if (isOrgInFix) {
            createOrgIsExchangeRateOrg();
            Map<String, String> fixDimension = getFixDimension();
            return isExchangeRateOrg(fixDimension.get(DimTypesEnum.ENTITY.getNumber()));
        }
        return false;
    }

    private void createOrgIsExchangeRateOrg() {
        // The lookup runs once per instance. Entity numbers containing "_" are reduced to the part
        // after the first underscore, so "A_1001" is queried as "1001".
        if (exchangeRateOrgInfo == null) {
            //判断是否组织是汇率体系的组织，汇率体系的组织不进行校验
            exchangeRateOrgInfo = new HashSet<>();
            QFilter qFilter = new QFilter("model", "=", getModelId());
            Set<String> numbers = new HashSet<>(16);
            orgNumbers.stream().forEach(number -> {
                String trueNumber = number;
                if (number.contains("_")) {
                    trueNumber = number.split("_")[1];
                }
                numbers.add(trueNumber);
            });
            qFilter.and("number", "in", numbers);
            qFilter.and("isexchangerate", "=", Boolean.TRUE);

            // Only rows of this model whose isexchangerate flag is true are returned, so the set
            // holds exactly the matching numbers.
            DynamicObjectCollection orgs = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(),
                    "number,isexchangerate", new QFilter[] { qFilter });
            orgs.forEach(org -> {
                exchangeRateOrgInfo.add(org.getString("number"));
            });
        }
    }

    private boolean isExchangeRateOrg(String orgNumber) {
        // The same underscore trimming as in createOrgIsExchangeRateOrg is applied so that the
        // numbers match. exchangeRateOrgInfo must already have been built.
        String trueNumber = orgNumber;
        if (trueNumber.contains("_")) {
            trueNumber = orgNumber.split("_")[1];
        }
        return exchangeRateOrgInfo.contains(trueNumber);
    }

    private boolean isAllowEntryForMergeEntity(Map<String, String> comb) {
        return comb.entrySet().stream().anyMatch(e -> {
            String dimNum = e.getKey();
            String memNum = e.getValue();
            if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimNum)
                    && this._ctx.getEffCombChecker().getOwnLogicCTMembers().contains(memNum)) {
                return false;
            }
            if (DimEntityNumEnum.isMergeDim(DimEntityNumEnum.getEntieyNumByNumber(dimNum))) {
                return MemberReader.getNoMergeMembers(this._ctx.getQueryCommandInfo().getModelNumber(), dimNum).contains(memNum);
            }
            return false;
        });
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode();
    }

}
