/*
 * Prepares the money measure of an OLAP cell set for saving, rounding or reformatting each value
 * by member data type, account scale or scenario/currency scale. handle first reads the data types
 * of the model's data-type and user-defined dimensions and the scales of all accounts in the set.
 * It then walks the money cells: date cells become UTC strings and non-numeric values of numeric
 * types are removed. Currency cells outside the TCF process members are rounded through
 * handleCurrency and handleByScaleEnum, and other numbers are capped at 15 decimals. Scale lookups
 * are memoised in ThreadCache, and TCF members in the global cache.
 */
package kd.fi.bcm.business.olap.scale;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyScaleEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import kotlin.Pair;

/**
 * 精度单位进制转换
 * 1/10/100/1000/10000 转换为10^n
 *
 */
public class CurrencyScaleHandler {

    /**
     * Scale returned by getCurrencyScale when the scenario has no scale row for the currency, or
     * that row's scale is null.
     */
    public static final int DEF_CURRENCY_SCALE = 2;

    /**
     * Marks an account without its own scale; handleCurrency then falls back to the scenario and
     * currency scale.
     */
    public static final int DISABLE_ACCOUNT_SCALE = -5;

    /**
     * The class only has static helpers, so construction is rejected.
     */
    private CurrencyScaleHandler() {
        throw new IllegalStateException("Illegal Class Constructor");
    }

    /**
     * 保存数据时，根据情景币种设置的精度进行转换
     * @param info queryInfo信息
     * @param cellSets olap格式化后的数据
     */
    public static void handle(SaveCommandInfo info, CellSet cellSets, String cubeNumber) {
        // dims gives the order of members inside each MembersKey, so dims.get(i) names the member
        // at key position i.
        List<String> dims = info.getDimensions();
        List<FixedDimension> fixedDimensions = info.getFixedDimensions();
        Long modelId = MemberReader.findModelIdByNum(cubeNumber);
        //获取自定义维度
        Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(modelId);
        List<String> dimlist = new ArrayList<>();
        // The order of dimlist sets the priority of the data-type lookups: the first dimension
        // whose current member has a data type decides the cell's type.
        dimlist.addAll(DataTypeEnum.getDataTypePerSetDims(modelId));
        dimlist.addAll(userDefines.keySet());
        Map<String, DataTypeEnum> dataTypeCache = getDataTypeMap(modelId, dimlist);

        // Starts with the fixed members; the loop below overwrites the cross dimension entries for
        // each cell, so the map holds the full member set of the cell being processed.
        Map<String, String> cellDim = new HashMap<>(16);
        for (FixedDimension fixedDimension : fixedDimensions) {
            cellDim.put(fixedDimension.getName(), fixedDimension.getValue());
        }
        final String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();

        // This first pass only gathers account members, so account scales are read once for the
        // whole set. For a non-empty set, an Account dimension missing from both fixed and cross
        // dimensions throws here, before any value is changed.
        Iterator<Pair<MembersKey, Object>> accountIterator = cellSets.getMetricEntries(fMoney);
        Set<String> accountNumberSet = new HashSet<>(10);
        while (accountIterator.hasNext()) {
            MembersKey key = accountIterator.next().getFirst();
            String accountMember = getMemberNumberByKey("Account", key, info);
            accountNumberSet.add(accountMember);
        }
        //科目精度
        Map<String, Integer> accountMap = getAccountScale(modelId, accountNumberSet);
        // Measures other than money are skipped; the money measure is processed wherever it is listed.
        for (String measure : info.getMeasures()) {
            if (!measure.equals(fMoney)) {
                continue;
            }
            Iterator<Pair<MembersKey, Object>> it = cellSets.getMetricEntries(fMoney);
            // Resolved once per measure: index -1 means Process is fixed and its member is the
            // second element; otherwise the index is the key position.
            Pair<Integer, String> processPair = getMemberInfoPair("Process", info);
            int processIndex = processPair.getFirst();
            List<String> tcfNumbers = getAllTcfChildMember(cubeNumber);
            Map<String, Integer> scaleCache = new HashMap<>(16);
            // Cells to delete are collected here and removed after the walk, so the CellSet being
            // iterated is not shrunk mid-walk.
            List<String[]> coordinates = new ArrayList<>(10);
            while (it.hasNext()) {
                Pair<MembersKey, Object> entry = it.next();
                Object value = entry.getSecond();
                MembersKey key = entry.getFirst();
                for (int i = 0; i < dims.size(); i++) {
                    cellDim.put(dims.get(i), key.get(i).toString());
                }
                DataTypeEnum dimCellDataType = getDimCellDataType(dataTypeCache, cellDim, dimlist);
                // Date cells are stored as UTC-formatted strings and never rounded.
                if (DataTypeEnum.DATETP == dimCellDataType) {
                    cellSets.set(getCoordinates(key), fMoney,
                            DateTimeUtils.formatDateToUTC(String.valueOf(value)));
                    continue;
                } else if (!(value instanceof Number)) {
                    // Uses the raw type, so a member typed ENUMTP is not resolved to its _item
                    // type, and its text value is kept instead of being removed.
                    DataTypeEnum oriDimCellDataType = getDimCellDataTypeNoEnum(dataTypeCache, cellDim, dimlist);
                    if (DataTypeEnum.DEFAULT == oriDimCellDataType || DataTypeEnum.CURRENCY == oriDimCellDataType
                            || DataTypeEnum.UNCURRENCY == oriDimCellDataType
                            || DataTypeEnum.PROPORTION == oriDimCellDataType) {
                        coordinates.add(getCoordinates(key));
                    }
                    //数值类型的非数字值移除，其他类型保留不做转换
                    continue;
                }
                String processMember;
                if (processIndex == -1) {
                    processMember = processPair.getSecond();
                } else {
                    processMember = key.getKey(processIndex);
                }
                // Rounding by scale applies only to CURRENCY cells whose process member is not
                // among the TCF members. CURRENCY is also the type returned when no dimension has
                // one, so untyped cells are rounded too.
                if (!tcfNumbers.contains(processMember) && DataTypeEnum.CURRENCY == dimCellDataType) {
                    String currencyMember = getMemberNumberByKey("Currency", key, info);
                    String scenarioMember = getMemberNumberByKey("Scenario", key, info);
                    String accountMember = getMemberNumberByKey("Account", key, info);
                    // Stays -5 (DISABLE_ACCOUNT_SCALE) when the account has no scale row, since
                    // getAccountScale maps such accounts to null.
                    int accountScale = -5;
                    if (accountMap.get(accountMember) != null) {
                        accountScale = accountMap.get(accountMember);
                    }
                    handleCurrency(cubeNumber, cellSets, fMoney, new Pair<>(scenarioMember, currencyMember), entry,
                            scaleCache, accountScale);
                } else {
                    BigDecimal bigDecimal;
                    if (value instanceof BigDecimal) {
                        bigDecimal = (BigDecimal) value;
                    } else {
                        bigDecimal = new BigDecimal(value.toString());
                    }
                    if (bigDecimal.scale() > 15) {//保存时最多保留15位小数
                        // Example: 0.123456789012345678 has scale 18 and becomes 0.123456789012346
                        // under HALF_UP; values with 15 or fewer decimals are not rewritten.
                        value = bigDecimal.setScale(15, RoundingMode.HALF_UP);
                        cellSets.set(getCoordinates(key), fMoney, value);
                    }
                }

            }
            if (coordinates.size() > 0) {
                coordinates.forEach(ele -> cellSets.remove(ele));
            }
        }
    }

    /**
     * A lighter variant with no data-type, account or currency handling: only BigDecimal money
     * values with more than 15 decimals are rounded HALF_UP to 15, and other value types pass
     * unchanged.
     */
    public static void handleToOlapScale(SaveCommandInfo info, CellSet cellSets) {
        final String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();
        for (String measure : info.getMeasures()) {
            if (!measure.equals(fMoney)) {
                continue;
            }
            Iterator<Pair<MembersKey, Object>> it = cellSets.getMetricEntries(fMoney);
            while(it.hasNext()) {
                Pair<MembersKey, Object> entry = it.next();
                MembersKey key = entry.getFirst();
                Object value = entry.getSecond();
                if (value  instanceof BigDecimal) {
                    BigDecimal bigDecimal = (BigDecimal) value;
                    if (bigDecimal.scale() > 15) {
                        value = bigDecimal.setScale(15, RoundingMode.HALF_UP);
                        cellSets.set(getCoordinates(key), fMoney, value);
                    }
                }
            }
        }
    }
    /**
     * 对OLAP保存数据按币种进行精度处理
     * @param cubeNumber 立方体编码
     * @param cellSets olap数据值
     * @param fMoney 数值度量字段
     * @param pair 情景编码、币种编码
     * @param entry 待处理的数据值
     * @param scaleCache 精度缓存
     * @param accountScale 科目精度
     */
    public static void handleCurrency(String cubeNumber, CellSet cellSets, String fMoney,
                                      Pair<String, String> pair, Pair<MembersKey, Object> entry,
                                      Map<String, Integer> scaleCache, int accountScale) {
        // An account scale other than -5 always wins and bypasses the cache. Otherwise the scale
        // comes from scaleCache, or on a miss from getCurrencyScale, and is then stored under the
        // scenario number followed directly by the currency number.
        String combinaKey = pair.getFirst() + pair.getSecond();
        Integer scale = scaleCache.get(combinaKey);
        if (accountScale != DISABLE_ACCOUNT_SCALE) {
            scale = accountScale;
        } else if (scale == null) {
            scale = getCurrencyScale(pair.getFirst(), pair.getSecond(), cubeNumber);
            scaleCache.put(combinaKey, scale);
        }
        MembersKey key = entry.getFirst();
        Object value = entry.getSecond();
        // Other numbers go through their string form, so a Double 1.5 becomes BigDecimal 1.5
        // rather than its binary expansion.
        BigDecimal result = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        result = handleByScaleEnum(result, scale);
        cellSets.set(getCoordinates(key), fMoney, result);
    }

    /**
     * The scale is mapped to a CurrencyScaleEnum by its string form. Unit constants round to a
     * multiple of 10^unit, where unit is the absolute value of the constant's own value: for a
     * unit of 3, 12345.6 divided by 1000 rounds HALF_UP to 12, and times 1000 gives 12000. Decimal
     * constants call setScale with the incoming scale. A constant listed in neither group returns
     * the value unchanged.
     */
    public static BigDecimal handleByScaleEnum(BigDecimal value, Integer scale) {
        CurrencyScaleEnum scaleEnum = CurrencyScaleEnum.value(scale.toString());
        int unit = Math.abs(Integer.parseInt(scaleEnum.value));
        switch (scaleEnum) {
            case TENTHOUSAND:
            case THOUSAND:
            case HUNDRED:
            case TEN:
            case ONE:
                BigDecimal tenNum = BigDecimal.TEN.pow(unit);
                value = value.divide(tenNum, 0, RoundingMode.HALF_UP);
                value = value.multiply(tenNum);
                break;
            case ONESCALE:
            case TWOSCALE:
            case THIRDSCALE:
            case FOURSCALE:
            case FIVESCALE:
            case SIXSCALE:
            case SEVENSCALE:
            case EIGHTSCALE:
            case NINESCALE:
            case TENSCALE:
            case ELEVENSCALE:
            case TWELVESCALE:
            case THIRTYSCALE:
            case FOURTYSCALE:
            case FIFTYSCALE:
                value = value.setScale(scale, RoundingMode.HALF_UP);
                break;
        }
        return value;
    }

    /**
     * Cached per thread under the cube, scenario and currency, but the model id is resolved before
     * the cache check. The query reads the scale entry for the currency on the scenario member in
     * bcm_scenemembertree.
     */
    public static Integer getCurrencyScale(String scenarioNumber, String currencyNumber, String cubeNumber) {
        Long modelId = MemberReader.findModelIdByNum(cubeNumber);
        return (Integer) ThreadCache.get(
                "getCurrencyScale" + cubeNumber + "_" + scenarioNumber + "_" + currencyNumber, () -> {
                    String selectFields = "scaleentry.scale as scale";
                    QFBuilder qf = new QFBuilder();
                    qf.add("model", "=", modelId);
                    qf.add("number", "=", scenarioNumber);
                    qf.add("scaleentry.currency.number", "=", currencyNumber);
                    DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, qf.toArray());
                    if (dimObj == null || dimObj.get("scale") == null) {
                        return DEF_CURRENCY_SCALE;
                    }
                    return dimObj.getInt("scale");
                });
    }

    /**
     * 获取模型条件下的科目精度
     */
    public static Map<String, Integer> getAccountScale(long modelId, Collection<String> accountNumberList) {
        // Every requested account gets an entry, with null when the model has no scale for it, so
        // callers must check for null.
        Map<String, Integer> accountMap = getAccountScale(modelId);
        Map<String, Integer> accountMapinlist = new HashMap<>(accountNumberList.size());
        for (String account : accountNumberList) {
            accountMapinlist.put(account, accountMap.get(account));
        }
        return accountMapinlist;
    }
    /**
     * 获取模型条件下的科目精度
     */
    public static Map<String, Integer> getAccountScale(long modelId) {
        // Loads all scale rows of the model once per thread; if an account number repeats, the
        // last row read wins.
        return (Map<String, Integer>) ThreadCache.get("accountScale" + modelId, () -> {
            String selectField = "accountnumber,scale";
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            DynamicObjectCollection accountList = QueryServiceHelper.query("bcm_accountscale", selectField,
                    qfBuilder.toArray());
            Map<String, Integer> accountMap = new HashMap<>(accountList.size());
            for (DynamicObject account : accountList){
                accountMap.put(account.getString("accountnumber"), account.getInt("scale"));
            }
            return accountMap;
        });
    }

    /**
     * 获取金额精度,优先查科目精度，默认取币种精度
     */
    public static Integer getNewCurrencyScale(long modelId, String scenario, String currency, String accNum){
        Map<String, Integer> accScaleMap = getAccountScale(modelId);
        // The account scale is preferred, but the currency scale is still computed first because
        // it is the getOrDefault argument.
        return accScaleMap.getOrDefault(accNum, getCurrencyScale(scenario, currency, MemberReader.findModelNumberById(modelId)));
    }

    /**
     * 获取所有tcf子成员
     */
    private static List<String> getAllTcfChildMember(String cubeNumber) {
        // Returns the model's members whose long number starts with Process!TCF, cached globally
        // per cube number rather than per thread.
        return GlobalCacheServiceHelper.getOrLoadNode("getAllTcfChild" + cubeNumber, () ->  {
            QFilter tcfFilter = new QFilter("longnumber", "like", "Process!TCF%");
            QFilter modelFilter = new QFilter("model.number", "=", cubeNumber);
            Map<Object, DynamicObject> dimObj = BusinessDataServiceHelper.loadFromCache("bcm_processmembertree",
                    "number", new QFilter[]{tcfFilter, modelFilter});
            return new ArrayList<DynamicObject>(dimObj.values()).stream().map(dyna -> dyna.getString("number"))
                    .collect(Collectors.toList());
        });
    }

    /**
     * Merges each dimension's member data types into one map. Lookups read it with keys built from
     * the dimension number, an underscore and the member number, with an _item suffix for enum
     * items.
     */
    private static Map<String, DataTypeEnum> getDataTypeMap(Long modelId, List<String> dimNumbers) {
        Map<String, DataTypeEnum> dataTypeCache = new HashMap<>();
        for (String dimNum : dimNumbers) {
            Map<String, DataTypeEnum> dataTypeMap = MemberReader.getMemberDataType(modelId,
                    DimEntityNumEnum.getEntieyNumByNumber(dimNum), dimNum);
            dataTypeCache.putAll(dataTypeMap);
        }
        return dataTypeCache;
    }

    private static DataTypeEnum getDimCellDataType(Map<String, DataTypeEnum> dataTypeCache,
                                                   Map<String, String> cellDim, List<String> dimList) {
        for (String dimNum : dimList) {
            // For an ENUMTP member the _item entry is returned even if it is absent, so the result
            // can be null. handle then treats the cell as neither date nor currency, and a number
            // only gets the 15-decimal cap.
            DataTypeEnum dataTypeEnum = dataTypeCache.get(dimNum + "_" + cellDim.get(dimNum));
            if (dataTypeEnum != null) {
                if (DataTypeEnum.ENUMTP == dataTypeEnum) { //枚举类型的需要找到含_item的key
                    return dataTypeCache.get(dimNum + "_" + cellDim.get(dimNum) + "_item");
                }
                return dataTypeEnum;
            }
        }
        return DataTypeEnum.CURRENCY; //默认为货币类型
    }

    private static String getMemberNumberByKey(String dimKey, MembersKey key, SaveCommandInfo info) {
        Pair<Integer, String> pair = getMemberInfoPair(dimKey, info);
        int index = pair.getFirst();
        String member = null;
        if (index == -1) {
            member = pair.getSecond();
        } else {
            member = key.getKey(index);
        }
        return member;
    }

    /**
     * Copies every key position into a new array in cross-dimension order, the form that
     * cellSets.set and remove take.
     */
    private static String[] getCoordinates(MembersKey key) {
        int count = key.getCount();
        String[] coordinates = new String[count];
        for (int i = 0; i < count; i++) {
            coordinates[i] = key.getKey(i);
        }
        return coordinates;
    }

    /**
     * Returns (-1, member) for a fixed dimension and (position, "") for a cross dimension. Fixed
     * dimensions are searched first, so they win on a name clash. A dimension in neither list
     * stops the save with a KDBizException that names it.
     */
    private static Pair<Integer, String> getMemberInfoPair(String dimension, SaveCommandInfo info) {
        List<FixedDimension> fixedDimensions = info.getFixedDimensions();
        List<String> dimensions = info.getDimensions();
        for (FixedDimension dim : fixedDimensions) {
            if (dim.getName().equals(dimension)) {
                return new Pair<>(-1, dim.getValue());
            }
        }
        for (int i = 0; i < dimensions.size(); i++) {
            String dim = dimensions.get(i);
            if (dim.equals(dimension)) {
                return new Pair<>(i, "");
            }
        }
        throw new KDBizException(String.format(
                ResManager.loadKDString("保存数据失败，处理精度时未获取到相关维度成员：%s。", "CurrencyScaleHandler_0",
                        "fi-bcm-business", new Object[0]),
                dimension));
    }

    /**
     * Uses the same first-match walk as getDimCellDataType, but returns ENUMTP itself instead of
     * the _item type.
     */
    private static DataTypeEnum getDimCellDataTypeNoEnum(Map<String, DataTypeEnum> dataTypeCache,
            Map<String, String> cellDim, List<String> dimList) {
        for (String dimNum : dimList) {
            DataTypeEnum dataTypeEnum = dataTypeCache.get(dimNum + "_" + cellDim.get(dimNum));
            if (dataTypeEnum != null) {
                return dataTypeEnum;
            }
        }
        return DataTypeEnum.CURRENCY; // 默认为货币类型
    }
}
