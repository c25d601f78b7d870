/*
 * doCheck lists invalid settings and doCalculate does not call it, so callers run it first. For
 * each merge org, the static part loads the version's undeleted relation rows. It maps each
 * holder's direct ratios as fractions and walks that map depth-first from the merge org. The
 * indirect rows to add, update or mark deleted go to InvStaticStockRatioHelper in one call. The
 * dynamic part loads the enabled change rows of the same version and merge org and saves them
 * through SaveServiceHelper.
 */
package kd.fi.bcm.business.invest.shareholder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.invest.helper.InvStaticStockRatioHelper;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvStaticStockRatioConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Recalculates the shareholding ratios of merge orgs in one version.
 * <p>
 * Static ratios: from a merge org's direct ratios (type 1), the merge org's equivalent ratio in
 * every company it reaches is the sum, over the holding paths from the merge org, of the products
 * of the direct ratios; it is kept as an indirect ratio (type 2) held by the merge org, and a full
 * recalculation marks deleted the indirect ratios of companies no longer reached. Dynamic
 * ratios: the closing ratio of each enabled change row is the opening ratio plus the change.
 * Calculation type 1 recalculates every ratio, type 2 keeps the ratios already there.
 */
public class InvCalculateShareRelaService {

    private static final String RES = "fi-bcm-business";
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /**
     * Calculation types accepted by doCheck: 1 recomputes every ratio, 2 leaves rows that already
     * hold a value.
     */
    private static final int CALC_ALL = 1;
    private static final int KEEP_MANUAL = 2;

    private final InvRelationSearchConfig config;
    private final boolean calcStaticStock;
    private final boolean calcDynamicStock;
    private final int calcType;
    private final int calcRange;
    /**
     * Merge orgs to recalculate, handled in this set's iteration order. doCheck rejects an empty
     * set.
     */
    private final Set<Long> orgIds;

    public InvCalculateShareRelaService(InvRelationSearchConfig config, boolean calcStaticStock, boolean calcDynamicStock,
                                        int calcType, int calcRange, Set<Long> orgIds) {
        this.config = config;
        this.calcStaticStock = calcStaticStock;
        this.calcDynamicStock = calcDynamicStock;
        this.calcType = calcType;
        this.calcRange = calcRange;
        this.orgIds = orgIds;
    }

    /** The reasons the calculation cannot run; empty when it can. */
    public List<String> doCheck() {
        List<String> messages = new ArrayList<>(2);
        if (!calcStaticStock && !calcDynamicStock) {
            messages.add(ResManager.loadKDString("请选择重算静态股比或动态股比。", "InvCalculateShareRelaService_0", RES));
        }
        if (calcType != CALC_ALL && calcType != KEEP_MANUAL) {
            messages.add(String.format(ResManager.loadKDString("重算方式%s无效。", "InvCalculateShareRelaService_1", RES), calcType));
        }
        // Only ranges 3 and 4 pass the check.
        if (calcRange != 3 && calcRange != 4) {
            messages.add(String.format(ResManager.loadKDString("重算范围%s无效。", "InvCalculateShareRelaService_2", RES), calcRange));
        }
        if (orgIds.isEmpty()) {
            messages.add(ResManager.loadKDString("没有可重算的合并节点。", "InvCalculateShareRelaService_3", RES));
        }
        return messages;
    }

    /** Whether rules run after the calculation: this calculation runs none. */
    public boolean isSupportRuleExc() {
        return false;
    }

    public void doCalculate() {
        // Each org is finished, static then dynamic, before the next starts. A failure on one org
        // leaves the orgs before it already saved.
        for (Long orgId : orgIds) {
            if (calcStaticStock) {
                calcStatic(orgId);
            }
            if (calcDynamicStock) {
                calcDynamic(orgId);
            }
        }
    }

    /**
     * Filter of one version (model, scenario, year, period) and one org. The org field differs by
     * table: orgunit for relations, merge for dynamic ratios.
     */
    private QFBuilder version(String orgField, Long orgId) {
        QFBuilder qf = new QFBuilder("model", "=", config.getModelId());
        qf.add("scenario", "=", config.getScenarioId());
        qf.add("year", "=", config.getFyId());
        qf.add("period", "=", config.getPeriodId());
        qf.add(orgField, "=", orgId);
        return qf;
    }

    private void calcStatic(Long orgId) {
        long modelId = config.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        QFBuilder qf = version("orgunit", orgId);
        // Rows already marked deleted are left out, so they are neither reused nor deleted again.
        // A company reached again gets a new row instead.
        qf.add("isdelete", "=", InvStaticStockRatioConstant.DeleteStatus.SAVE.getCode());
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_invrelation",
                "id,investeecompany,invrelatype,shareholder,confirmscale,minconfirmscale", qf.toArray());
        // holder number -> investee number -> direct ratio (0..1)
        Map<String, Map<String, BigDecimal>> direct = new HashMap<>(16);
        // Existing indirect rows by investee number. If two exist for one investee, the later one
        // in load order is the one used.
        Map<String, DynamicObject> indirect = new HashMap<>(16);
        // Investee ids by number from both direct and indirect rows. Every company the walk
        // reaches is the investee of some direct row, so a new row always finds its id here.
        Map<String, Long> investeeIds = new HashMap<>(16);
        for (DynamicObject row : rows) {
            String investee = MemberReader.findEntityMemberById(modelId, id(row, "investeecompany")).getNumber();
            investeeIds.put(investee, id(row, "investeecompany"));
            String type = row.getString("invrelatype");
            if (InvRelaTypeEnum.DirectRelaType.getType().equals(type)) {
                String holder = MemberReader.findMemberById(modelId, "bcm_icmembertree", id(row, "shareholder")).getNumber();
                // Holders are keyed by their number in the intercompany tree. confirmscale is a
                // percentage turned into a fraction with 10 decimals, e.g. 60 → 0.6000000000.
                // Several rows for the same holder and investee are added together.
                direct.computeIfAbsent(holder, k -> new HashMap<>(4)).merge(investee,
                        row.getBigDecimal("confirmscale").divide(HUNDRED, 10, RoundingMode.HALF_UP), BigDecimal::add);
            } else if (InvRelaTypeEnum.INDirectRelaType.getType().equals(type)) {
                indirect.put(investee, row);
            }
        }
        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId, orgId);
        Map<String, BigDecimal> equivalent = new HashMap<>(16);
        // Starts with ratio 1. E.g. G holds 60% of A and A holds 50% of B: A gets 0.6 and B gets
        // 0.6 × 0.5 = 0.3. If G also holds 20% of B directly, B totals 0.5.
        walk(mergeNode.getNumber(), BigDecimal.ONE, direct, new HashSet<>(), equivalent);
        // Drops any share of the merge org in itself, so no row ever shows it holding itself.
        equivalent.remove(mergeNode.getNumber());
        // Decimal places of the stored percentages for the model. A non-numeric value throws
        // NumberFormatException before anything is saved for this org.
        int accuracy = Integer.parseInt(InvRelationSetHelper.queryAccuracy(modelId));
        // The holder of every indirect row is the merge org's own member in the intercompany
        // dimension, found by the same number.
        long holderId = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), mergeNode.getNumber()).getId();
        List<DynamicObject> toSave = new ArrayList<>(equivalent.size());
        equivalent.forEach((investee, ratio) -> {
            DynamicObject row = indirect.get(investee);
            // With type 2 an existing indirect row keeps its value; only companies without such a
            // row are written.
            if (row != null && calcType == KEEP_MANUAL) {
                return;
            }
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("bcm_invrelation");
                row.set("model", modelId);
                row.set("scenario", config.getScenarioId());
                row.set("year", config.getFyId());
                row.set("period", config.getPeriodId());
                row.set("orgunit", orgId);
                row.set("shareholder", holderId);
                row.set("investeecompany", investeeIds.get(investee));
                row.set("invrelatype", InvRelaTypeEnum.INDirectRelaType.getType());
                row.set("isdelete", InvStaticStockRatioConstant.DeleteStatus.SAVE.getCode());
            }
            // Back to a percentage rounded to the model accuracy, e.g. 0.3 at accuracy 2 → 30.00.
            // minconfirmscale is set to the complement, 70.00.
            BigDecimal scale = ratio.multiply(HUNDRED).setScale(accuracy, RoundingMode.HALF_UP);
            row.set("confirmscale", scale);
            row.set("minconfirmscale", HUNDRED.subtract(scale));
            toSave.add(row);
        });
        // Only a full recalculation deletes. An indirect row whose company is no longer reached is
        // marked deleted, not removed, and saved with the rest.
        if (calcType == CALC_ALL) {
            indirect.forEach((investee, row) -> {
                if (!equivalent.containsKey(investee)) {
                    row.set("isdelete", InvStaticStockRatioConstant.DeleteStatus.DELETE.getCode());
                    toSave.add(row);
                }
            });
        }
        InvStaticStockRatioHelper.newAddSave(new HashSet<>(toSave));
    }

    /** Adds the ratio reached along each path from the holder; a company already on the path ends it. */
    private static void walk(String holder, BigDecimal ratio, Map<String, Map<String, BigDecimal>> direct,
                             Set<String> path, Map<String, BigDecimal> equivalent) {
        if (!path.add(holder)) {
            return;
        }
        for (Map.Entry<String, BigDecimal> e : direct.getOrDefault(holder, new HashMap<>(0)).entrySet()) {
            if (path.contains(e.getKey())) {
                continue;
            }
            // Ratios multiply along the path and keep every digit; rounding happens only when the
            // percentage is stored.
            BigDecimal reached = ratio.multiply(e.getValue());
            equivalent.merge(e.getKey(), reached, BigDecimal::add);
            walk(e.getKey(), reached, direct, path, equivalent);
        }
        // Taking the company off the route on the way back lets it be reached again by another
        // route, so each distinct path adds its own share.
        path.remove(holder);
    }

    private void calcDynamic(Long orgId) {
        QFBuilder qf = version("merge", orgId);
        qf.add("status", "=", InvDynamicStockRatioConstant.StatusEnum.ENABLE.getCode());
        List<DynamicObject> toSave = new ArrayList<>(8);
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_dynamicstockratio",
                "id,confirmsharescale,confirmopenscale,confirmchangescale", qf.toArray())) {
            // With type 2 a row whose closing ratio is already set is kept; only rows without one
            // are computed.
            if (calcType == KEEP_MANUAL && row.get("confirmsharescale") != null) {
                continue;
            }
            // E.g. opening 40 plus change 15 gives a closing ratio of 55.
            row.set("confirmsharescale", row.getBigDecimal("confirmopenscale").add(row.getBigDecimal("confirmchangescale")));
            toSave.add(row);
        }
        // One save per org, holding all rows computed for it.
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }

    /**
     * A reference field may come back as a loaded object or as a plain id; either way the id is
     * returned.
     */
    private static long id(DynamicObject row, String field) {
        Object value = row.get(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : row.getLong(field);
    }
}
