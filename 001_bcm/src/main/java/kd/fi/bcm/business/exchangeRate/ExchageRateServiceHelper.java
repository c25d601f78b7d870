/*
 * Keeps exchange-rate data for a model in step between rate rows and the multidimensional data
 * store. The two save methods turn rate rows or a single value into cells keyed by account,
 * process (the source member) and currency (the target member), plus scenario for the batch
 * variant. calcaluateRateFormula runs the model's enabled rate formulas over the rows of writable
 * entities whose period is open, refreshes each row's inverse row, and saves rows, triangle rates
 * and store cells per entity. sysImportRate merges a source-by-target table of imported values
 * into the current rows inside one transaction. The static maps columns and fieldMapping are
 * filled once at class load and are only read afterwards.
 */
package kd.fi.bcm.business.exchangeRate;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.ctx.RateFormulaProvider;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.PeriodTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang.math.NumberUtils;

public class ExchageRateServiceHelper {
    /**
     * Maps the six lowercase rate field names of a rate row to account member numbers taken by
     * position from the preset account list; both save methods use it to choose the account member
     * for a field.
     */
    private static Map<String, String> columns = new HashMap<>();
    /**
     * Maps the four standard rate account numbers to their row field names; getRateAccountField
     * lowercases any other account number, so "BOYAverageRate" resolves to "boyaveragerate", which
     * is also a key of columns.
     */
    private static Map<String,String> fieldMapping;

    static {
        // 汇率字段 -> 汇率科目
        columns.put("beginyear", PresetConstant.ACCOUNT_MEMS.get(2));
        columns.put("periodend", PresetConstant.ACCOUNT_MEMS.get(3));
        columns.put("average", PresetConstant.ACCOUNT_MEMS.get(4));
        columns.put("userdefine", PresetConstant.ACCOUNT_MEMS.get(5));
        columns.put("boyaveragerate", PresetConstant.ACCOUNT_MEMS.get(6));
        columns.put("boyuserdefinedrate", PresetConstant.ACCOUNT_MEMS.get(7));
        fieldMapping = new HashMap<>(16);
        fieldMapping.put("BOYRate","beginyear");
        fieldMapping.put("ClosingRate","periodend");
        fieldMapping.put("AverageRate", "average");
        fieldMapping.put("UserdefinedRate", "userdefine");
    }

    /**
     * Builds one cell from the account for the property, the source member number and the target
     * member number, and saves it with the pairs as fixed dimensions. The property must be a key
     * of columns, because there is no fallback here. The row must hold both source and target
     * references, since their numbers are read directly.
     */
    public static void saveExchangeRate(List<Pair<String, String>> pairs, DynamicObject row, String property,
                                        BigDecimal rate, String modelNumber) {

        SaveCommandInfo info = new SaveCommandInfo();
        addFiexdDimension(info, pairs);
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        String[] dimKey = new String[]{DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.CURRENCY.getNumber()};
        info.setDimensions(dimKey);
        String[] rowDomain = new String[3];
        rowDomain[0] = columns.get(property);
        rowDomain[1] = row.getDynamicObject("source").getString("number");
        rowDomain[2] = row.getDynamicObject("target").getString("number");
        CellSet cellSets = new CellSet(dimKey, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        cellSets.setFromQuery(false);
        cellSets.set(rowDomain, FacTabFieldDefEnum.FIELD_MONEY.getField(), rate);
        OlapServiceHelper.saveData(info, cellSets, modelNumber);
    }

    /**
     * Writes one cell per scenario in sceneNumbers for each row: the account is fixed and the
     * varying key is (source, target, scenario). For example, 2 scenarios and 3 complete rows give
     * 6 cells. An empty row list returns before anything is saved, but an empty scenario set still
     * calls saveData with an empty cell set.
     */
    public static void saveExchangeRate4Rows(List<Pair<String, String>> pairs, List<DynamicObject> rows,
                                             String property, String modelNumber, boolean isDelete, Set<String> sceneNumbers, OlapSourceEnum sourceEnum) {
        if (rows.isEmpty()) {
            return;
        }
        SaveCommandInfo info = new SaveCommandInfo();
        addFiexdDimension(info, pairs);
        String account = columns.get(property);
        // A property that is not a key of columns is used as the account member number itself.
        account = (account == null) ? property : account;
        info.addfixedDimension(new String[]{DimTypesEnum.ACCOUNT.getNumber(), account});
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        OlapCommandUtil.addSourceMeasure(modelNumber, info, sourceEnum);
        List<String> dimKeys = Lists.newArrayList(DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.SCENARIO.getNumber());
        info.setDimensions(dimKeys.toArray(new String[0]));
        CellSet cellSets = new CellSet(dimKeys.toArray(new String[0]), new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        for (String scenenum : sceneNumbers) {
            for (DynamicObject row : rows) {
                List<String> rowDomain = Lists.newArrayList();
                // Rows that lack a source or target number are left out, for every scenario.
                if (StringUtils.isEmpty(row.getString("source.number")) || StringUtils.isEmpty(row.getString("target.number"))) {
                    continue;
                }
                rowDomain.add(row.getString("source.number"));
                rowDomain.add(row.getString("target.number"));
                rowDomain.add(scenenum);
                if (isDelete) {
                    // In delete mode every cell is written with a null value, so the row's field
                    // value is never read.
                    cellSets.set(rowDomain.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
                    continue;
                }
                // The value comes from the row field named by the property in lowercase. When not
                // deleting, it must be non-null because setScale is called on it. Scale 15 with
                // HALF_UP turns 1/3 into 0.333333333333333.
                cellSets.set(rowDomain.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(),
                        row.getBigDecimal(property.toLowerCase(Locale.ENGLISH)).setScale(15, RoundingMode.HALF_UP));
            }

        }
        OlapServiceHelper.saveData(info, cellSets, modelNumber, false);
    }

    /**
     * Adds every pair as a fixed dimension, in list order.
     */
    private static void addFiexdDimension(SaveCommandInfo info, List<Pair<String, String>> pairs) {
        for (Pair<String, String> t : pairs) {
            info.addfixedDimension(new String[]{t.p1, t.p2});
        }
    }

    /**
     * 按成员模型给汇率方案追加过滤条件
     *
     * @param filter      过滤
     * @param membermodel 成员模型
     */
    public static void delExchangeRatePlanFilter(QFilter filter, String membermodel) {
        // The conditions are added through filter.and on the caller's object and nothing is
        // returned, so a null filter is simply left alone.
        if (filter == null) {
            return;
        }
        // The entity tree excludes exchange-rate entities, the version member excludes rows whose
        // isactual is "1", and the version member tree or any other model adds no condition.
        if ("bcm_entitymembertree".equals(membermodel)) {
            filter.and(new QFilter("isexchangerate", "=", "0"));
        } else if ("bcm_eb_versionmember".equals(membermodel)) {
            filter.and(new QFilter("isactual", "!=", "1"));
        } else if ("bcm_eb_versionmembertree".equals(membermodel)) {
        }
    }

    /**
     * Returns true when at least one child of the given member in the entity tree has
     * isexchangerate false. queryOne yields null when nothing matches.
     */
    public static boolean ifOrgHaveChildExceptExc(Object id) {
        boolean isFalse = false;
        QFBuilder qf = new QFBuilder();
        qf.add("parent", "=", id);
        qf.add("isexchangerate", "=", isFalse);
        Object obj = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", qf.toArray());
        return obj != null;
    }

    /**
     * Finds the "ExchangeRate" account member of the model and keys its direct children by number,
     * keeping only those that isuserdefinedAcct accepts. A model id of 0 or a missing member gives
     * an empty immutable map. Collectors.toMap throws if two children share a number.
     */
    public static Map<String, IDNumberTreeNode> getUserdefinedrateAccount(long modelId) {
        if (modelId != 0) {
            // 获取汇率科目节点
            IDNumberTreeNode accountNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId),
                    "Account", "ExchangeRate");
            if (accountNode != IDNumberTreeNode.NotFoundTreeNode) {
                return accountNode.getBaseTreeNode().getChildren().stream()
                        .filter(e -> isuserdefinedAcct(e.getNumber()))
                        .collect(Collectors.toMap(k -> k.getNumber(), v -> v));
            }
        }
        return Collections.emptyMap();
    }
    /**
     * 判断是否为用户定义账户
     *
     * @param acctNumber 账户编码
     * @return 是，否
     */
    public static boolean isuserdefinedAcct(String acctNumber) {
        // The check is case-sensitive. The two base numbers themselves return false, while numbers
        // that extend them, such as "UserdefinedRate1" or "BOYUserdefinedRate2", return true. A
        // null number throws at startsWith.
        if ("BOYUserdefinedRate".equals(acctNumber) || "UserdefinedRate".equals(acctNumber)) {
            return false;
        }
        if (acctNumber.startsWith("BOYUserdefinedRate")
                ||
                acctNumber.startsWith("UserdefinedRate")
        ) {
            return true;
        }
        return false;
    }

    /**
     * The equality test ignores case, but the prefix test compares against the lowercased
     * prefixes, so the input is expected in lowercase. "userdefinedrate1" returns true, while
     * "UserdefinedRate1" returns false.
     */
    public static boolean isuserdefinedAcctWithIgnoreCase(String acctNumber) {
        if ("BOYUserdefinedRate".equalsIgnoreCase(acctNumber) || "UserdefinedRate".equalsIgnoreCase(acctNumber)) {
            return false;
        }
        if (acctNumber.startsWith("BOYUserdefinedRate".toLowerCase(Locale.ENGLISH))
                ||
                acctNumber.startsWith("UserdefinedRate".toLowerCase(Locale.ENGLISH))
        ) {
            return true;
        }
        return false;
    }

    /**
     * The lowercased numbers are cached per thread under a key that includes the model id, so
     * repeated calls in one thread read the member tree once.
     */
    public static Set<String> getUserdefinedrateAccountIgnoreCase(final long modelId){
       return (Set<String>)ThreadCache.get("getUserdefinedrateAccountIgnoreCase"+modelId, () -> getUserdefinedrateAccount(modelId).keySet()
                .stream()
                .map(e -> e.toLowerCase(Locale.ENGLISH))
                .collect(Collectors.toSet()));
    }

    /**
     * Caches a per-thread map from lowercased number to member name. If two numbers collide after
     * lowercasing, the first name is kept.
     */
    public static Map<String, String> getUserdefinedrateNum2NameIgnoreCase(final long modelId){
        return (Map<String, String>) ThreadCache.get("getUserdefinedrateNum2NameIgnoreCase"+modelId, () -> getUserdefinedrateAccount(modelId).values()
                .stream()
                .collect(Collectors.toMap(k -> k.getNumber().toLowerCase(Locale.ENGLISH), v -> v.getName(), (v1, v2) -> v1)));
    }

    /**
     * Runs every enabled rate formula of the model, ordered by executionorder and then id, against
     * the rate rows of writable entities whose period is open. It then saves the rows of every
     * entity it touched. Errors go into the result box, and its data is the comma-joined numbers
     * of the changed entities.
     */
    public static ResultBox calcaluateRateFormula(FixedItem ctx){
        QFilter qFilter =new QFilter("model","=",ctx.getModelId());
        qFilter.and("status","=", "1");
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_rateformula").getAllFields().keySet();
        DynamicObject[] ratesconfig =BusinessDataServiceHelper.load("bcm_rateformula",
                String.join(",",fields),
                qFilter.toArray(),
                "executionorder,id");
        ResultBox result = ResultBox.of();
        // With no enabled formula, the method returns an empty result without loading or saving
        // any rate rows.
        if(ratesconfig.length == 0){
            return result;
        }
        // 计算上下文 该上下文的模型、年、期间、场景个准备好,调用计算对象时候持有
        ICalContext calctx = new CalContext(ctx.getModelNum(),ctx.getModelId(),ctx.getFyId(),ctx.getPeriodId(),ctx.getScenarioId());
        CalculateService calculateService = new CalculateService(calctx);
        RateFormulaProvider provider = new RateFormulaProvider(calctx);
        // 数据提供者，下面会给他来数据处理
        calculateService.get_ctx().setExternalDataProvider(provider);
        // 获取汇率实体的所有字段
        Set<String> ratefields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet();
        // 可编辑的实体
        DynamicObjectCollection writeRateSchemas = getWriteRateSchema(ctx.getModelId());
        // 可编辑实体Id与编码
        Map<Long,String> writeEntityId2Numbers = writeRateSchemas.stream().collect(Collectors.toMap(s->s.getLong("id"),s->s.getString("number")));
        // 可编辑实体编码与Id
        Map<String,Long> writeEntityNumbers2Id = writeRateSchemas.stream().collect(Collectors.toMap(s->s.getString("number"),s->s.getLong("id")));
        // 默认可编辑的实体都是开启的
         Set<String> openPeriodOrgs = new HashSet<>(writeEntityId2Numbers.values());
        // Only when the model's boolean parameter CM012 is on is the open set narrowed to entities
        // whose data status is open for this scenario, year and period. Otherwise every writable
        // entity counts as open.
        if(ConfigServiceHelper.getBoolParam(ctx.getModelId(),"CM012")) {
            openPeriodOrgs = PeriodSettingHelper.batchSelectPeriodStatusOpen(ctx.getModelId(),
                    new HashSet<>(writeEntityId2Numbers.values()),
                    ctx.getScenarioId(),
                    ctx.getFyId(),
                    ctx.getPeriodId(),
                    "datastatus");
        }

        // 开启的实体Id
        Set<Long> openPeriodIds = openPeriodOrgs.stream().map(s-> writeEntityNumbers2Id.get(s)).collect(Collectors.toSet());

        // 期间关闭不参与计算的实体number
        Set<String>  nowriteNumbers = new HashSet<>(writeEntityId2Numbers.values());
        // These are the writable entities whose period is closed. The set is empty whenever CM012
        // is off.
        nowriteNumbers.removeAll(openPeriodOrgs);


        // 获取期间开启实体的汇率数据
        Map<Object,DynamicObject> data = getExchangeRateData(ctx, "0", openPeriodIds,ratefields);
        // No rate rows means no formula is evaluated and nothing is saved, even though configs
        // exist.
        if(data.size() == 0){
            return result;
        }
        // Rows are grouped per entity and ordered by fromid ascending, so rows with fromid 0 come
        // before rows that point at a source row.
        Map<Long,List<DynamicObject>> entity2rates = data.values()
                .stream()
                .collect(Collectors.groupingBy(s->s.getLong("entity.id")));
        Map<Long,List<DynamicObject>> sortedRates = new HashMap<>(entity2rates.size());
        // 按fromid排序
        entity2rates.forEach((a,b)-> sortedRates.put(
                a,b.stream().sorted(Comparator.comparing(s->s.getLong("fromid"))).collect(Collectors.toList()))
        );

        // 给处理服务先处理好数据，避免多次数据库查询
        provider.setOriginData(sortedRates);

        // Only entities added to changedEntityIds are saved at the end. They are also the entities
        // reported in the result data.
        Set<Long> changedEntityIds = new HashSet<>(entity2rates.size());

        Set<String> changeCols = new HashSet<>(16);
        // A config bound to an entity with a closed period adds a message and is skipped. A config
        // bound to an open entity sets orgId to that entity. A config without an entity reports
        // every closed entity, sets orgId to 0 and marks every open entity as changed. For
        // example, with writable A, B and C and only B closed, a config for B is skipped, while an
        // unbound config reports "B" and computes A and C.
        Arrays.stream(ratesconfig).forEach(realconfig-> {
            Long entityId=realconfig.getLong("entity.id");
            String entityNum =realconfig.getString("entity.number");
            if(LongUtil.isvalidLong(entityId)){
                if(nowriteNumbers.contains(entityNum)) {
                    result.add(String.format(ResManager.loadKDString("计算公式中汇率组织%1$s期间关闭不参与计算。",
                            "ExchageRateServiceHelper_1",
                            "fi-bcm-business"), entityNum));
                    return;
                }
                calctx.setProperty("orgId", entityId);
                changedEntityIds.add(entityId);
            }else{
                if(!nowriteNumbers.isEmpty()) {
                    result.add(String.format(ResManager.loadKDString("计算公式中汇率组织%1$s期间关闭不参与计算。",
                            "ExchageRateServiceHelper_1",
                            "fi-bcm-business"), String.join(",",nowriteNumbers)));
                }
                calctx.setProperty("orgId", 0L);

                changedEntityIds.addAll(openPeriodIds);
            }
            // 未指定组织时对全部开启实体计算，指定组织时只计算期间开启的组织
            if(!LongUtil.isvalidLong(entityId) || openPeriodIds.contains(entityId)) {
                List<DynamicObject> mainData = provider.getMainData();
                String formula = realconfig.getString("formula");
                String account = realconfig.getString("account.number");
                // The name returned for the account is used as the row field to read and write.
                // Collecting it in changeCols makes the final store save include that column.
                String realnumber = ExchangeRateShareSceneHelper.getRealRateNumber(account);
                changeCols.add(realnumber);
                for(DynamicObject cur: mainData){
                    // Rows with a triangle value are not computed here; calcTriangleRate refreshes
                    // them after the table save.
                    if(StringUtils.isNotEmpty(cur.getString("triangle"))){
                        continue;
                    }
                    // val starts as the stored value so that an error message can show the value
                    // the row held before evaluation.
                    Object val = cur.getBigDecimal(realnumber);
                    int precison = RateFormulaProvider.getPrecision(cur);
                    try{
                        if(!StringUtils.isEmpty(formula)){
                            // 设置计算的数据行
                            provider.setCurobj(cur);
                            Object calc = calculateService.singleCalculate(formula);
                            // singleCalculate can return an Exception instead of throwing it;
                            // rethrowing sends both cases to the same catch block.
                            if(calc instanceof  Exception){
                                throw new Exception( ((Exception) calc).getMessage());
                            }
                            val = calc;
                        }else{
                            // An empty formula sets val to null, which fails the numeric check
                            // below, so the row and its inverse stay untouched.
                            val = null;
                        }
                    }catch(Exception e){
                        String info = String.format(ResManager.loadKDString(
                                "计算公式%1$s,科目%2$s,原值为%3$s时,报错%4$s",
                                "ExchageRateServiceHelper_0",
                                "fi-bcm-business"),formula,account,val,e.getMessage());
                        result.addError(info);
                        // After an error the stored value is restored. It then passes the numeric
                        // check, is re-rounded to the row precision, and the inverse row is
                        // recomputed from it.
                        val = cur.getBigDecimal(realnumber);
                    }
                    // Results that are not numeric are ignored without an error. A result of
                    // 7.123456 on a row with precision 4 is stored as 7.1235, and its inverse
                    // becomes 1/7.1235 at the inverse row's own precision.
                    if(val !=null && NumberUtils.isNumber(val.toString())){
                        BigDecimal  newval = new BigDecimal(val.toString());
                        BigDecimal realval = newval.setScale(precison,RoundingMode.HALF_UP);
                        cur.set(realnumber,realval);
                        // 同步更新反向汇率
                        DynamicObject mutual = provider.getMutualObj(cur.getLong("id"));
                        updateMutual(mutual,realnumber, realval);
                    }
                }
            }
        });
        // 保存计算结果
        provider.getOriginData().forEach((k,v)->{
            // 只保存被动态公式计算的数据
            if(!changedEntityIds.contains(k)){
                return;
            }
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(ctx.getModelId(), k);
            FixedItem savectx = FixedItem.newOne(ctx.getModel(), ctx.getScenario(), ctx.getFy(), ctx.getPeriod(),
                    SimpleItem.newOne(k, entityNode.getNumber()));
            // 底表保存
            try {
                // The table rows are written before the triangle refresh and the store save that
                // follow for the same entity.
                SaveServiceHelper.update(v.toArray(new DynamicObject[0]));
                // 三角汇率刷新
                ExchangeRateShareSceneHelper.calcTriangleRate(savectx);
                // olap保存
                ExchangeRateShareSceneHelper.saveOlap4Rows(v,
                        false,
                        ctx,
                        Lists.newArrayList(changeCols),
                        OlapSourceEnum.S1);

            }catch(Exception e){
                String info= String.format( ctx.getInfo()+e.getMessage());
                result.addError(info);
            }
        });

        // Set iteration order decides the order of the joined numbers, for example "E02,E01".
        result.setData(changedEntityIds.stream()
                .map(s->writeEntityId2Numbers.get(s))
                .collect(Collectors.joining(",")));
        return result;
    }

    /**
     * Keeps an inverse row consistent with its partner. A missing partner is ignored, null clears
     * the field, and zero stays zero instead of dividing by zero. Otherwise the field is 1/val at
     * the partner's precision, so 8 with precision 6 gives 0.125000.
     */
    private static void updateMutual(DynamicObject mutual,String realnumber,BigDecimal val) {
        if(mutual == null){
            return;
        }
        int precison = RateFormulaProvider.getPrecision(mutual);
        if(val == null){
            mutual.set(realnumber,null);
        }else if(val.compareTo(BigDecimal.ZERO)==0) {
            mutual.set(realnumber, BigDecimal.ZERO);
        }else{
            mutual.set(realnumber,BigDecimal.ONE.divide(val,precison,RoundingMode.HALF_UP));
        }

    }


    /**
     * Splits the entity ids into those with a share scheme applied to the context scenario, whose
     * rows are stored under scene 0, and the rest, whose rows are stored under the scenario
     * itself. The two loads are merged by primary key. For ids {1,2,3} with {2} shared, scene 0 is
     * queried for {2} and the scenario for {1,3}. An empty id set runs no query and returns an
     * empty map.
     */
    private static Map<Object,DynamicObject> getExchangeRateData(FixedItem ctx,
                                                                 String  type,
                                                                 Set<Long> writeEntityIds,
                                                                 Collection<String> ratefields
                                                      ){
        Map<Object,DynamicObject> data = new HashMap<>(8);
        Long modelId = ctx.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode node = MemberReader.findScenaMemberByNum(modelNum, ctx.getScenarioNum());
        Set<Long> unShareIds = new HashSet<>(writeEntityIds);
        // 应用场景下的维护的共享方案组织
        Set<Long> shareIds = ExchangeRateShareSceneHelper.getRateShareIdsApplyScene(writeEntityIds,  node.getId());
        if(shareIds.size()>0){
             Map<Object,DynamicObject> data1 = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate",
                    String.join(",", ratefields),
                    getQfilter(ctx, type,shareIds,Boolean.TRUE).toArray());
             data1.forEach((k,v)-> data.put(k,v));
        }
        unShareIds.removeAll(shareIds);
        if(unShareIds.size()>0) {
            Map<Object,DynamicObject> data2 = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate",
                    String.join(",", ratefields),
                    getQfilter(ctx, type, unShareIds, Boolean.FALSE).toArray());
            data2.forEach((k,v)->{ data.put(k,v);});
        }
        return data;
    }
    /**
     * Combines model, scene (0 for shared, otherwise the context scenario), the year and period
     * conditions for the given type, and entity membership in the given ids.
     */
    private static QFBuilder getQfilter(FixedItem ctx,
                                        String type,
                                        Set<Long> writeEntityIds,
                                        Boolean isshare ){
        QFBuilder qfBuilder = new QFBuilder("model","=",ctx.getModelId());
        if(isshare){
            qfBuilder.and(new QFBuilder("scene","=",Long.valueOf(0L)));
        }else {
            qfBuilder.and(new QFBuilder("scene","=",ctx.getScenarioId()));
        }
        // 年度与期间过滤
        QFBuilder fyandperiod = QCfilterUtils.getFyAndPeriodFilter(String.valueOf(ctx.getModelId()), String.valueOf(ctx.getFyId()), String.valueOf(ctx.getPeriodId()), type);
        qfBuilder.and(fyandperiod);
        qfBuilder.and(new QFBuilder("entity","in",writeEntityIds));
        return qfBuilder;

    }

    /**
     * Returns the model's exchange-rate entity members ordered by level and then id. Users without
     * root permission on the model do not get members whose permission class is no-permission or
     * read-only, so only editable ones remain.
     */
    private static DynamicObjectCollection getWriteRateSchema(Long modelId) {
        QFilter qFilter =new QFilter("model","=",modelId);
        qFilter.and(new QFilter("isexchangerate", "=", Boolean.TRUE));
        boolean  adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        if (!adminUserBol) {
            ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper
                    .getPermissionMapBatch("bcm_entitymembertree", String.valueOf(modelId), RequestContext.get().getUserId());
            Set<Long> ids = new HashSet<>(16);
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()));
            qFilter.and("id", "not in", ids);
        }
        return QueryServiceHelper.query("bcm_entitymembertree",
                "id,name,number,longnumber,level,parent.id as parent_id,issharescene",
                qFilter.toArray(),
                "level, id");
    }
    /**
     * The table's row keys are process member numbers (source), its column keys are currency
     * member numbers (target), and each cell maps rate account numbers to values. Each cell
     * updates the current-period row with the same source and target, or becomes a new row. All
     * writes share one transaction, and errors are returned in the box.
     */
    public static ResultBox sysImportRate(FixedItem context,
                            Table<String,String, java.util.Map<String, BigDecimal>> signedtable){
        ResultBox box = ResultBox.of();
        if(signedtable.isEmpty()){
            return box;
        }
        // 源数据行与汇率科目映射关系
        Map<String,String> rateImportFieldMapping = ExchageRateServiceHelper.getRateImportFieldMapping(context.getModelId());
        // 需要更新的实体字段
        Set<String> targetFieldSet = rateImportFieldMapping.keySet().stream().map(ExchageRateServiceHelper::getRateAccountField).collect(Collectors.toSet());

        String searchFields="id,source,target,mutual,precision,fromid,triangle,eseq,modifier,modifytime,"+String.join(",",targetFieldSet);
        // Loads the current-period rows of the context entity, ordered by eseq, so the last
        // element holds the highest sequence.
        DynamicObject[] currentRates =  BusinessDataServiceHelper.load("bcm_exchagerate",
                searchFields,
                new QFilter[]{getFilter(context,false)},
                "eseq");

        Set<String> sourceNumber = signedtable.rowKeySet();
        Set<String> targetNumber = signedtable.columnKeySet();
        QFilter sourceQF =  new QFilter("number", "in", sourceNumber).and("model","=",context.getModelId());
        QFilter targetQF =  new QFilter("number", "in", targetNumber).and("model","=",context.getModelId());
        // Members are looked up by number within the model. An unknown number leaves a null source
        // or target on any new row built for it.
        Map<Object,DynamicObject> source = BusinessDataServiceHelper.loadFromCache("bcm_processmembertree",sourceQF.toArray());
        Map<Object,DynamicObject> target =  BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree",targetQF.toArray());
        Map<String,DynamicObject> sourceNumber2Dy = new HashMap<>(source.size());
        Map<String,DynamicObject> targetNumber2Dy = new HashMap<>(target.size());
        source.values().forEach(s->{sourceNumber2Dy.put(s.getString("number"),s);});
        target.values().forEach(s->{targetNumber2Dy.put(s.getString("number"),s);});

        Long sceneId = context.getScenarioId();
        DynamicObject scene = null;
        if(LongUtil.isvalidLong(sceneId)){
            scene = BusinessDataServiceHelper.loadSingle(sceneId, "bcm_scenemembertree");
        }
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(context.getEntityId(),"bcm_entitymembertree");
        DynamicObject fy = BusinessDataServiceHelper.loadSingle(context.getFyId(),"bcm_fymembertree");
        DynamicObject period = BusinessDataServiceHelper.loadSingle(context.getPeriodId(),"bcm_periodmembertree");

        int length = currentRates.length;
        List<DynamicObject> updateRates = new ArrayList<>(length);
        List<DynamicObject> waitAddRates = new ArrayList<>(length);
        // key:sourcenum,key:targetnum,value:id更新map
        Table<String,String,Long> datatable = HashBasedTable.create();
        Map<Long,DynamicObject> id2Dy = new HashMap<>(length);
        // New rows continue the sequence: if the last stored row has eseq 7, new rows get 8, 9 and
        // so on, and an empty period starts at 1.
        int maxSeq = length>0?(currentRates[length-1].getInt("eseq")+1):1;
        Arrays.stream(currentRates).forEach(s->{
            // Stored rows are indexed by (source number, target number). If two rows share a pair,
            // the later one in eseq order wins.
            datatable.put(s.getString("source.number"),s.getString("target.number"),s.getLong("id"));
            id2Dy.put(s.getLong("id"), s);
        });
        // 本次已更新的汇率行
        Map<Long,DynamicObject> updateDys = new HashMap<>(length);
        List<DynamicObject> resetMutualDys = new ArrayList<>(10);
        for(Table.Cell<String,String, java.util.Map<String, BigDecimal>> data:signedtable.cellSet()){

            Long updateRowId = datatable.get(data.getRowKey(), data.getColumnKey());
            // 更新
            if(LongUtil.isvalidLong(updateRowId )){
                // 修改汇率单据上的汇率
                DynamicObject changedObj  =  id2Dy.get(updateRowId);
                if(changedObj!=null){
                    updateDys.put(updateRowId,changedObj);
                    for(String rateAccountNumber : rateImportFieldMapping.keySet()){
                        // 未启用CM009时跳过期初汇率科目
                        if(rateAccountNumber.startsWith("BOY")  && !ConfigServiceHelper.getBoolParam(context.getModelId(),"CM009")){
                            continue;
                        }
                        String rateAccountField = ExchageRateServiceHelper.getRateAccountField(rateAccountNumber);
                        // Each cell map must hold a value for every mapped account that is not
                        // skipped, since setScale is called on the value directly.
                        changedObj.set(rateAccountField,
                                data.getValue().get(rateAccountNumber).setScale(15,RoundingMode.HALF_UP));
                    }
                    changedObj.set("modifier",RequestContext.get().getCurrUserId());
                    changedObj.set("modifytime",TimeServiceHelper.now());
                    // Writing imported values into an inverse row breaks its link: mutual becomes
                    // false and fromid 0. The row it pointed at is also unlinked and saved
                    // separately, unless that row was already handled earlier in this loop.
                    if(changedObj.getBoolean("mutual")){
                        long fromId= changedObj.getLong("fromid");
                        changedObj.set("mutual",Boolean.FALSE);
                        changedObj.set("fromid",0L);
                        // 本次没有更新的来源行需解除反向关系
                        DynamicObject resetDy = id2Dy.get(fromId);
                        if(fromId>0L && !(updateDys.containsKey(fromId)) && resetDy!=null){
                            resetDy.set("mutual",Boolean.FALSE);
                            resetDy.set("fromid",0L);
                            resetDy.set("modifier",RequestContext.get().getCurrUserId());
                            resetDy.set("modifytime",TimeServiceHelper.now());
                            resetMutualDys.add(resetDy);
                        }
                    }
                    updateRates.add(changedObj);
                }
            }else{
                // 新增
                waitAddRates.add(ExchageRateServiceHelper.generateRowData(context.getModelId(),
                        scene,
                        entity,
                        fy,
                        period,
                        sourceNumber2Dy.get(data.getRowKey()),
                        targetNumber2Dy.get(data.getColumnKey()),
                        data.getValue(),
                        rateImportFieldMapping,
                        maxSeq));
                // Each new row takes the next sequence number, so all added rows follow the stored
                // rows.
                maxSeq++;
            }
        }




        // Triangle rows are moved after every added row. For example, stored eseq 1 to 5 with a
        // triangle row at 3 and two new rows 6 and 7 gives the triangle row 8. An imported
        // triangle row gets its number on the object that is already being updated. Any other
        // triangle row is saved separately with the options below.
        List<DynamicObject> triangleUpateSeq = new ArrayList<>(length);
        // 三角汇率行的序号排到最后
        for(DynamicObject obj : currentRates){
            if(!StringUtils.isEmpty(obj.getString("triangle"))){

                DynamicObject updateDy = updateDys.get(obj.getLong("id"));
                if(updateDy!=null ){
                    updateDy.set("eseq",maxSeq);
                }else{
                    obj.set("eseq",maxSeq);
                    triangleUpateSeq.add(obj);
                }
                maxSeq++;
            }
        }
        List<DynamicObject> allrates = new ArrayList<>();
        allrates.addAll(updateRates);
        allrates.addAll(waitAddRates);

        // New rows, updated rows, unlinked rows and the sequence-only triangle updates are all
        // written, and then the store is written for the imported rows. Any exception marks the
        // transaction for rollback and puts its message into the result.
        try (TXHandle tx = TX.required("bcm_sysImportExchangeRatePlan")){
            try {
                SaveServiceHelper.save(waitAddRates.toArray(new DynamicObject[0]));
                SaveServiceHelper.update(updateRates.toArray(new DynamicObject[0]));
                if(!resetMutualDys.isEmpty()){
                    SaveServiceHelper.update(resetMutualDys.toArray(new DynamicObject[0]));
                }
                OperateOption op = OperateOption.create();
                op.setVariableValue("updateModifyDate","false" );
                op.setVariableValue("currentUserId","false" );
                SaveServiceHelper.update(triangleUpateSeq.toArray(new DynamicObject[0]), op);
                // Only imported rows (updated and added) go to the store, restricted to the
                // imported fields. Rows that were only unlinked or renumbered are not sent.
                ExchangeRateShareSceneHelper.saveOlap4Rows(
                        allrates,
                        false,
                        context,
                        Lists.newArrayList(targetFieldSet),
                        OlapSourceEnum.M1);

            }catch(Exception e){
                tx.markRollback();
                box.addError(e.getMessage());
            }

        }
        return box;
    }

    /**
     * Builds a new, unsaved rate row for one source and target pair in the given context. Every
     * mapped account must have a value in importDataMap unless it is skipped, because setScale is
     * called on it. The precision of 15 matches the scale of the stored values.
     */
    public static DynamicObject generateRowData(Long modelId,
                                                DynamicObject scene,
                                                DynamicObject entity,
                                                DynamicObject fy,
                                                DynamicObject period,
                                                DynamicObject source,
                                                DynamicObject target,
                                                java.util.Map<String,BigDecimal> importDataMap,
                                                java.util.Map<String, String> rateImportFieldMapping,
                                                int seq
                                                ){
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
        rate.set("source",source);
        rate.set("target",target);
        rate.set("model",modelId);
        rate.set("entity",entity);
        rate.set("scene",scene);
        rate.set("fy",fy);
        rate.set("period",period);
        for(String rateAccountNumber : rateImportFieldMapping.keySet()){
            // 未启用CM009时跳过期初汇率科目
            if(rateAccountNumber.startsWith("BOY")  && !ConfigServiceHelper.getBoolParam(modelId,"CM009") ){
                continue;
            }
            String rateAccountField = ExchageRateServiceHelper.getRateAccountField(rateAccountNumber);
            rate.set(rateAccountField,
                    importDataMap.get(rateAccountNumber).setScale(15,RoundingMode.HALF_UP));
        }
        rate.set("modifier",RequestContext.get().getCurrUserId());
        rate.set("modifytime",TimeServiceHelper.now());
        rate.set("eseq",seq);
        // 设置精度为15
        rate.set("precision",15);
        return rate;
    }

    /**
     * @description  获取汇率数据过滤条件
     * @param context
     * @param isLastPeriod
     */
    public static QFilter getFilter(FixedItem context,boolean isLastPeriod) {
        // When the model, year or period id is 0, the method returns the filter "1" = 0 with no
        // model, scene or period condition. The scenario lookup above runs before this check.
        QFilter filter=null;
        Long  modelid = context.getModelId();
        Long entityId = context.getEntityId();
        IDNumberTreeNode node = MemberReader.findScenaMemberByNum(context.getModelNum(), context.getScenarioNum());
        Long sceneId = node.getId();
        Long yearId = context.getFyId();
        Long periodId = context.getPeriodId();
        if ((modelid == 0 || yearId == 0 || periodId == 0)) {
            return  new QFilter("1","=",0L);
        }
        filter = new QFilter("model", "=", modelid);
        //若是共享方案设置场景为0
        if (ExchangeRateShareSceneHelper.isInRateShare(entityId.toString(), sceneId.toString())) {
            filter = filter.and(new QFilter("scene", "=", 0L));
        } else {
            filter = filter.and(new QFilter("scene", "=", sceneId));
        }
        String type = PeriodTypeEnum.CURRENT.getIndex();
        // Passing true asks the period helper for the previous period type instead of the current
        // one.
        if(isLastPeriod){
            type = PeriodTypeEnum.PRE.getIndex();
        }
        QFBuilder builder =  QCfilterUtils.
                getFyAndPeriodFilter(modelid.toString(),yearId.toString(), periodId.toString(),type);
        QFilter[] qfs =builder.toArray();
        for (QFilter qf : qfs) {
            filter.and(qf);
        }
        // Without a valid entity id, the filter covers every entity of the model for that scene
        // and period.
        if (LongUtil.isvalidLong(entityId)) {
            filter = filter.and(new QFilter("entity", "=", entityId));
        }
        return filter;
    }
    /**
     * key:单据中的汇率科目，value:数据源汇率科目
     * @param modelId
     * @return
     */
    public static Map<String,String> getRateImportFieldMapping(long modelId){
        // Returns rate account number → source field for the model. Collectors.toMap throws if two
        // settings name the same rate account.
        QFilter filter = new QFilter("model","=",modelId);
        DynamicObjectCollection  settingList =
                QueryServiceHelper.query("bcm_ratefieldsetting",
                "sourcefield,rateaccount.number",
                filter.toArray());
        return settingList.stream()
                .collect(Collectors.toMap(v->v.getString("rateaccount.number"),
                        v->v.getString("sourcefield")));
    }

    /**
     * The four standard accounts map through fieldMapping, so "ClosingRate" gives "periodend". Any
     * other number is lowercased with the default locale, so "UserdefinedRate1" gives
     * "userdefinedrate1". A null number throws.
     */
    public static String getRateAccountField(String RateAccountNumber){
        String field = fieldMapping.get(RateAccountNumber);
        if(field==null){
            return RateAccountNumber.toLowerCase();
        }
        return field;
    }


}
