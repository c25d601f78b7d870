package kd.fi.bcm.business.exchangeRate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * Rate sharing between scenarios and the writing of rate rows to the cube. An entity shares its
 * rates in a scenario when bcm_ratesharescene holds a row for the entity and that scenario; its
 * rate rows are then kept once with scenario 0 and written to the cube for every scenario it
 * shares them in.
 */
public class ExchangeRateShareSceneHelper {

    /**
     * The entity whose rows say which entity shares its rates in which scenario.
     */
    private static final String SHARE_ENTITY = "bcm_ratesharescene";

    /**
     * True when bcm_ratesharescene holds a row for this entity and this scenario.
     */
    public static boolean isInRateShare(String entityId, String sceneId) {
        return QueryServiceHelper.exists(SHARE_ENTITY, new QFilter[]{
                new QFilter("entity", "=", LongUtil.toLong(entityId)), new QFilter("scene", "=", LongUtil.toLong(sceneId))});
    }

    /**
     * The entities among entityIds that share their rates in the scenario.
     */
    public static Set<Long> getRateShareIdsApplyScene(Set<Long> entityIds, Long sceneId) {
        return QueryServiceHelper.query(SHARE_ENTITY, "entity.id",
                new QFilter[]{new QFilter("entity", "in", entityIds), new QFilter("scene", "=", sceneId)})
                .stream().map(row -> row.getLong("entity.id")).collect(Collectors.toSet());
    }

    /**
     * The field of a rate row that holds the rate of the account.
     */
    public static String getRealRateNumber(String account) {
        return ExchageRateServiceHelper.getRateAccountField(account);
    }

    /**
     * Recalculates the triangle rows of the item's entity: a row whose triangle names a currency
     * gets, for every rate, the rate from its source to that currency times the rate from that
     * currency to its target, at the row's precision (empty when either leg is missing). The rows
     * are saved, the rates they got are written to the cube and the rates left empty are cleared there.
     */
    public static void calcTriangleRate(FixedItem ctx) {
        DynamicObject[] rates = BusinessDataServiceHelper.load("bcm_exchagerate", "*",
                new QFilter[]{ExchageRateServiceHelper.getFilter(ctx, false)});
        // Rows are keyed as "source|target", e.g. "USD|CNY". When two rows have the same pair, the
        // later one replaces the earlier.
        Map<String, DynamicObject> pair2rate = new HashMap<>(rates.length);
        for (DynamicObject rate : rates) {
            pair2rate.put(rate.getString("source.number") + "|" + rate.getString("target.number"), rate);
        }
        // Takes the preset rate accounts at indices 2 to 7 of ACCOUNT_MEMS, then adds the model's
        // user-defined rate accounts. The subList is copied into a new list so that addAll leaves
        // the constant untouched.
        List<String> accounts = new ArrayList<>(PresetConstant.ACCOUNT_MEMS.subList(2, 8));
        accounts.addAll(ExchageRateServiceHelper.getUserdefinedrateAccount(ctx.getModelId()).keySet());
        List<DynamicObject> triangles = new ArrayList<>(rates.length);
        // Each field that got a product on at least one row, once, in the order first seen.
        Set<String> calculated = new LinkedHashSet<>(8);
        // For each triangle row, the fields left empty on it; they are cleared in the cube row by
        // row.
        Map<DynamicObject, List<String>> cleared = new LinkedHashMap<>(8);
        for (DynamicObject rate : rates) {
            String via = rate.getString("triangle");
            if (StringUtils.isEmpty(via)) {
                continue;
            }
            // The first leg is source to the triangle currency and the second is the triangle
            // currency to target. E.g. USD to JPY via CNY uses "USD|CNY" and "CNY|JPY".
            DynamicObject first = pair2rate.get(rate.getString("source.number") + "|" + via);
            DynamicObject second = pair2rate.get(via + "|" + rate.getString("target.number"));
            for (String account : accounts) {
                String field = getRealRateNumber(account);
                BigDecimal value = null;
                // E.g. 7.1 × 20.5 = 145.55; at precision 1, HALF_UP gives 145.6.
                if (first != null && second != null && first.get(field) != null && second.get(field) != null) {
                    value = first.getBigDecimal(field).multiply(second.getBigDecimal(field))
                            .setScale(rate.getInt("precision"), RoundingMode.HALF_UP);
                    calculated.add(field);
                } else {
                    cleared.computeIfAbsent(rate, k -> new ArrayList<>()).add(field);
                }
                // A null value empties the field, so the saved row keeps no product from an
                // earlier run.
                rate.set(field, value);
            }
            triangles.add(rate);
        }
        // With no triangle rows, nothing is saved or written to the cube.
        if (triangles.isEmpty()) {
            return;
        }
        // The rows are saved before the cube is written, so the cube holds the stored rates.
        SaveServiceHelper.update(triangles.toArray(new DynamicObject[0]));
        writeOlap(triangles, false, ctx, new ArrayList<>(calculated), OlapSourceEnum.S1);
        // Each row is cleared separately, because each one has its own list of empty fields.
        for (Map.Entry<DynamicObject, List<String>> entry : cleared.entrySet()) {
            writeOlap(Collections.singletonList(entry.getKey()), true, ctx, entry.getValue(), OlapSourceEnum.S1);
        }
    }

    /**
     * Writes the given rates of the rows to the cube of the item's model, per entity of the rows
     * (the item's entity when a row has none), in the item's year and period and in the row's
     * scenario; a shared row (scenario 0) goes to every scenario its entity shares rates in.
     * isDelete clears the cells instead. Triangle rows are left out: calcTriangleRate writes them
     * from the saved rates, so the copies held by a caller may be older.
     */
    public static void saveOlap4Rows(List<DynamicObject> rows, boolean isDelete, FixedItem ctx, List<String> fields,
                                     OlapSourceEnum sourceEnum) {
        // Only rows without a triangle are written here.
        List<DynamicObject> direct = rows.stream().filter(row -> StringUtils.isEmpty(row.getString("triangle")))
                .collect(Collectors.toList());
        writeOlap(direct, isDelete, ctx, fields, sourceEnum);
    }

    private static void writeOlap(List<DynamicObject> rows, boolean isDelete, FixedItem ctx, List<String> fields,
                                  OlapSourceEnum sourceEnum) {
        // Rows are grouped by "entityId|entityNumber|sceneId", and the groups keep the order of
        // the rows.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(8);
        for (DynamicObject row : rows) {
            long entityId = row.getLong("entity.id");
            String entityNum = row.getString("entity.number");
            // A row with no valid entity takes the item's entity and the number of the first org
            // in ctx.getOrgList(), so that list must not be empty.
            if (!LongUtil.isvalidLong(entityId)) {
                entityId = ctx.getEntityId();
                entityNum = ctx.getOrgList().get(0).getNumber();
            }
            // The key is split on "|" again below, so an entity number must not contain "|".
            groups.computeIfAbsent(entityId + "|" + entityNum + "|" + row.getLong("scene.id"), k -> new ArrayList<>()).add(row);
        }
        Map<String, String> field2Account = getField2Account(ctx.getModelId());
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            String[] key = group.getKey().split("\\|");
            Set<String> sceneNumbers = new HashSet<>(4);
            // A row with a scenario of its own is written to the item's scenario number.
            if (LongUtil.isvalidLong(Long.valueOf(key[2]))) {
                sceneNumbers.add(ctx.getScenarioNum());
            } else {
                // A shared row (scenario 0) goes to every scenario its entity shares rates in.
                // When the entity shares in none, the set stays empty.
                QueryServiceHelper.query(SHARE_ENTITY, "scene.number",
                        new QFilter[]{new QFilter("entity", "=", Long.valueOf(key[0]))})
                        .forEach(row -> sceneNumbers.add(row.getString("scene.number")));
            }
            // Entity, year and period fix the cell; the scenarios are passed to
            // saveExchangeRate4Rows separately.
            List<Pair<String, String>> pairs = new ArrayList<>(3);
            pairs.add(new Pair<>(DimTypesEnum.ENTITY.getNumber(), key[1]));
            pairs.add(new Pair<>(DimTypesEnum.YEAR.getNumber(), ctx.getFyNum()));
            pairs.add(new Pair<>(DimTypesEnum.PERIOD.getNumber(), ctx.getPeriodNum()));
            for (String field : fields) {
                // User-defined fields are mapped back to their account; a preset field is passed
                // as it is.
                ExchageRateServiceHelper.saveExchangeRate4Rows(pairs, group.getValue(), field2Account.getOrDefault(field, field),
                        ctx.getModelNum(), isDelete, sceneNumbers, sourceEnum);
            }
        }
    }

    /**
     * saveExchangeRate4Rows takes a preset rate by its field and any other rate by its account
     * number: the user-defined rate accounts of the model by their field.
     */
    private static Map<String, String> getField2Account(long modelId) {
        // When two accounts map to the same field, the later account wins.
        Map<String, String> field2Account = new HashMap<>(16);
        for (String account : ExchageRateServiceHelper.getUserdefinedrateAccount(modelId).keySet()) {
            field2Account.put(getRealRateNumber(account), account);
        }
        return field2Account;
    }
}
