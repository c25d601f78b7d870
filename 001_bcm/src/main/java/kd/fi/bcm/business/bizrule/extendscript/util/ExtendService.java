/*
 * Static helpers around extend data models. existExtendModel finds a model by its number within a
 * business model and caches it per thread. getQueryCommand turns dimension filters, the outline's
 * computing scope and an optional custom QFilter into a QueryCommand, which queryData and
 * queryDataSet then run. queryInvestData and getInvestSaveCommand build the read and write
 * commands for investment data from the same scope items, keyed by investing org, invested org and
 * share type. checkMergeOrgSave decides whether a non-leaf organization may store data for an
 * extend group.
 */
package kd.fi.bcm.business.bizrule.extendscript.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.datasource.IOutline;

public class ExtendService {


    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExtendService.class);

    public static final List<String> processByAdj = Lists.newArrayList("ADJ", "CADJ", "CCADJ", "EJE");

    public static final Set<String> processByRpt = Sets.newHashSet("ERpt", "EIRpt", "ERAdj");


    /**
     * The result is cached per thread under modelNum followed directly by dmCode with no
     * separator, so model "M1" and code "E1" give the key "M1E1". Returns null when no
     * bcm_extendsmodel row matches, and only the row id is read to build the ExtendsModel.
     */
    public static ExtendsModel existExtendModel(String dmCode, String modelNum) {

        return ThreadCache.get(modelNum + dmCode, () -> {
            String selectFields = "id,number,extendsgroup.number,extendsgroup.id,enable";
            QFBuilder qfBuilder = new QFBuilder("number", "=", dmCode)
                    .add("model.number", "=", modelNum);
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_extendsmodel",
                    selectFields,
                    qfBuilder.toArray());
            return query.isEmpty() ? null : new ExtendsModel(query.get(0).getLong("id"));
        });
    }

    /**
     * Returns the first entry of dims, in the set's iteration order, that is neither one of the
     * seven always-present dimensions (scenario, year, period, entity, currency, process, audit
     * trail) nor a dimension field of the model. An empty string means every dimension is
     * accepted. Example: model fields {Account} and dims {Year, Custom1} give "Custom1". When the
     * model has no dimension fields, the method returns an empty string at once without checking
     * dims.
     */
    public static String checkDim(ExtendsModel extendsModel, Set<String> dims) {
        String dim = "";
        List<DimFieldEntry> dimFieldEntries = extendsModel.getDimFieldEntry();
        if (CollectionUtils.isEmpty(dimFieldEntries)) return dim;
        Set<String> inDims = new HashSet<>(dimFieldEntries.size());
        for (DimFieldEntry dimFieldEntry : dimFieldEntries) {
            inDims.add(dimFieldEntry.getDimension().getNumber());
        }

        for (String di : dims) {
            List<String> defaultDims = Lists.newArrayList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(),
                    DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.CURRENCY.getNumber(),
                    DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
            if (!defaultDims.contains(di) && !inDims.contains(di)) {
                dim = di;
                break;
            }

        }
        return dim;

    }


    /**
     * Builds the command through getQueryCommand, runs it, and wraps the raw result together with
     * the command and the model.
     */
    public static ExtendResultSet queryData(ExtendsModel extendsModel,
                                            Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, IOutline outline,
                                            QFilter xRunsQfilter) {


        QueryCommand queryCommand = getQueryCommand(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
        EDResultSet edResultSet = ExtDataServiceHelper.queryData(queryCommand);
        return new ExtendResultSet(queryCommand, extendsModel, edResultSet);
    }

    public static DataSet queryDataSet(ExtendsModel extendsModel,
                                       Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, IOutline outline,
                                       QFilter xRunsQfilter) {


        QueryCommand queryCommand = getQueryCommand(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
        ExtDataQueryService extDataQueryService = new ExtDataQueryService();
        DataSet dataSet = null;
        // A command that needs summing gets no DataSet here, so this method returns null in that
        // case and callers must handle it.
        if (!queryCommand.isNeedSum()) {
            dataSet = extDataQueryService.queryDataset(queryCommand);
        }
        return dataSet;
    }

    /**
     * Entity values may come as "parent_child", and the filters use only the second
     * underscore-separated part, so "P01_E02" filters on "E02". Only the first entity value in
     * dimNumMap sets the parent org and the main org id.
     */
    public static QueryCommand getQueryCommand(ExtendsModel extendsModel, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, IOutline outline, QFilter xRunsQfilter) {
        QueryCommand queryCommand = new QueryCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());


        dimNumMap.forEach((dim, val) -> {
            if (DimTypesEnum.ENTITY.getNumber().equals(dim)) {
                List<String> collect = Stream.of(val).map(v -> v.contains("_") ? v.split("_")[1] : v)
                        .collect(Collectors.toList());
                queryCommand.addDimFilter(dim, collect.toArray(new String[0]));

            } else queryCommand.addDimFilter(dim, val);
        });

        Map<String, String> fixDims = new HashMap<>(8);

        // Every scope item becomes a fixed dimension value taken from its p2 field, with entity
        // values split the same way as the filters above.
        outline.getComputingContext().getScopeItems().forEach((k, v) -> {
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                fixDims.put(k, v.p2.contains("_") ? v.p2.split("_")[1] : v.p2);
            } else fixDims.put(k, v.p2);
        });

        queryCommand.setFixDims(fixDims);
        queryCommand.setDimQcpMap(dimQcpMap);
        queryCommand.setOutline(outline);
        if (xRunsQfilter != null) {
            queryCommand.setCustomFilter(xRunsQfilter);
        }
        if (dimNumMap.get(DimTypesEnum.ENTITY.getNumber()) != null) {
            String entityNum = dimNumMap.get(DimTypesEnum.ENTITY.getNumber())[0];
            // Trace for "P01_E02": the parent org is "P01" and the main org id is the id of entity
            // E02 in this model.
            if (entityNum.contains("_")) {
                queryCommand.setParentOrg(entityNum.split("_")[0]);
                IDNumberTreeNode treeNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), entityNum.split("_")[1]);
                queryCommand.setMainOrgId(treeNode.getId());
            } else {
                IDNumberTreeNode treeNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), entityNum);
                queryCommand.setParentOrg(treeNode.getParent().getNumber());
                queryCommand.setMainOrgId(treeNode.getId());
            }
        }
        // Called once the command's filters, fixed dims and custom filter are set; its outcome
        // decides whether queryDataSet runs a query.
        BizRuleUtil.updateQueryCommandNeedSum(queryCommand);
        List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
        List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
        List<String> extSelects = extFieldEntry.stream().map(v -> v.getExtField().getNumber()).collect(Collectors.toList());
        queryCommand.setExtselects(extSelects.toArray(new String[0]));

        // Entity and audit trail are always appended after the model's own dimension fields in the
        // select list.
        List<String> dimSelects = dimFieldEntry.stream().map(d -> d.getDimension().getNumber()).collect(Collectors.toList());
        dimSelects.add(DimTypesEnum.ENTITY.getNumber());
        dimSelects.add(DimTypesEnum.AUDITTRIAL.getNumber());
        queryCommand.setDimselects(dimSelects.toArray(new String[0]));
        return queryCommand;
    }


    public static int deleteDataBySaveInfo(Collection<Long> pkIds, SaveCommand saveComInfo) {

        return ExtDataServiceHelper.deleteDataBySaveInfo(pkIds, saveComInfo);
    }

    /**
     * Leaf organizations may always save. A non-leaf one may save only when the bcm_structofextend
     * row with this group number in the model has isparticipmerge set. That row must exist, since
     * the result of queryOne is read directly.
     */
    public static boolean checkMergeOrgSave(String extGroupNumber, long mainOrgId, long modelId) {
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId, mainOrgId);
        boolean leaf = treeNode.isLeaf();
        // 当主组织当前是非合并节点，需要检查参与合并是否勾选
        if (!leaf) {
            QFilter modelQF = new QFilter("model", "=", modelId);
            QFilter numQF = new QFilter("number", "=", extGroupNumber);
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge",
                    new QFilter[]{modelQF, numQF});
            if (!dy.getBoolean("isparticipmerge")) {
                // 如果没有参与合并勾选，不进行保存操作
                return false;
            }
        }
        return true;
    }


    /**
     * Scenario, year, period and entity come from dimMap when present there, otherwise from the
     * outline's scope items. The entity goes into the custom filter rather than a dimension
     * filter, again using only the part after the underscore.
     */
    public static InvEDResultSet queryInvestData(ExtendsModel extendsModel, IOutline outline,
                                                 String investOrg, String investedOrg, String ownType,
                                                 boolean isCustomed, Map<String, String> dimMap) {
        QueryCommand edQueryComInfo = new QueryCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());

        edQueryComInfo.setExtselects(InvExtDataConstant.getSelectField());
        String scenario = dimMap.containsKey(PresetConstant.SCENE_DIM) ? dimMap.get(PresetConstant.SCENE_DIM) : outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2;
        String year = dimMap.containsKey(PresetConstant.FY_DIM) ? dimMap.get(PresetConstant.FY_DIM) : outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2;
        String period = dimMap.containsKey(PresetConstant.PERIOD_DIM) ? dimMap.get(PresetConstant.PERIOD_DIM) : outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
        String org = dimMap.containsKey(PresetConstant.ENTITY_DIM) ? dimMap.get(PresetConstant.ENTITY_DIM) : outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        edQueryComInfo.addDimFilter("Scenario", scenario);
        edQueryComInfo.addDimFilter("Year", year);
        edQueryComInfo.addDimFilter("Period", period);

        // investOrg is matched against internalcompany and investedOrg against entity, both by
        // exact value.
        QFilter customFilter = new QFilter("internalcompany", "=", investOrg);
        customFilter.and(new QFilter("org", "=", org.split("_").length > 1 ? org.split("_")[1] : org));
        customFilter.and("entity", "=", investedOrg);
        // Custom share types filter on ownType as given. Otherwise ownType is mapped to its
        // relation type enum, and an unknown code adds no relationtype condition, so every
        // relation type of that category matches.
        if (isCustomed) {
            customFilter.and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
            customFilter.and("relationtype", "=", ownType);
        } else {
            customFilter.and("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode());
            InvRelaTypeEnum invRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum().get(ownType);
            if (invRelaTypeEnum != null) customFilter.and("relationtype", "=", invRelaTypeEnum.getType());
        }

        edQueryComInfo.setCustomFilter(customFilter);


        // The thread cache key holds everything the query depends on.
        String key = new StringJoiner("|")
                .add(outline.getModelNum())
                .add(extendsModel.getNumber())
                .add(String.valueOf(isCustomed))
                .add(scenario)
                .add(year)
                .add(period)
                .add(org)
                .add(investOrg)
                .add(investedOrg)
                .add(ownType)
                .toString();

        // The key uses the unsplit org value, so "P01_E02" and "E02" get separate cache entries
        // even though both filter on the same org.
        return ThreadCache.get(key, () -> InvExtDataServiceHelper.queryData(edQueryComInfo));
    }


    /**
     * Builds the write command for one investment relation. Unlike queryInvestData, all four fixed
     * dimensions come only from the outline's scope, and an unknown non-custom share type throws
     * BizRuleException instead of being ignored.
     */
    public static InvEDSaveComInfo getInvestSaveCommand(ExtendsModel extendsModel, IOutline outline, String investOrg,
                                                        String investedOrg, String ownType, boolean isCustomed) {
        InvEDSaveComInfo edSaveComInfo = new InvEDSaveComInfo(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());

        String scenario = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2;
        String org = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        String year = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2;
        String period = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
        edSaveComInfo.addfixedDimension("Scenario", scenario);
        edSaveComInfo.addfixedDimension("Year", year);
        edSaveComInfo.addfixedDimension("Period", period);
        edSaveComInfo.setRelationType(ownType);

        // A "parent_child" org stores only the child part as the unit org.
        String[] orgSplit = org.split("_");
        edSaveComInfo.setUnitOrg(orgSplit.length > 1 ? orgSplit[1] : org);
        // Note the crossover: investOrg is set as sharehold, and investedOrg is set as the
        // command's investOrg.
        edSaveComInfo.setSharehold(investOrg);
        edSaveComInfo.setInvestOrg(investedOrg);

        //设置模板编码
        Object paperTemplate = outline.getBuiltin().getArgs().get("paperTemplateNumber");
        // A missing paperTemplateNumber argument yields an empty template number rather than null.
        edSaveComInfo.setTemplateNumber(paperTemplate == null ? "" : paperTemplate.toString());

        // The relation type is stored as the raw ownType in both branches; only the category
        // differs.
        if (isCustomed) {
            edSaveComInfo.setCategorized(InvRelationTypeConstant.CatalogEnum.change_type.getCode());
        } else {
            Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
            if (!code2InvRelaTypeEnum.containsKey(ownType)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("当前体系不包含%s股比类型!", "InvExtDataServiceHelper_2", "fi-bcm-business", new Object[0]), ownType));
            }
            edSaveComInfo.setCategorized(InvRelationTypeConstant.CatalogEnum.relation.getCode());
        }

        return edSaveComInfo;
    }


}
