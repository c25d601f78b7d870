/*
 * Reads report cell data for a set of organisations and templates and returns it as row-shaped
 * results. getReportRowData resolves the page members and the template and organisation ids, then
 * calls getTemplateData once per organisation and template pair. getTemplateData initialises and
 * auto-floats a spread through CTMOTService, then walks each position of sheet 0. A position with
 * extend info becomes one extended area; any other becomes one area per float data range plus one
 * fixed area for the cells outside them. The param's dim2Mems map is shared by every call and
 * changed along the way, and member labels are written as number, separator, name.
 */
package kd.fi.bcm.formplugin.report.querydata;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.reportenum.ReportAreaEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.floatreport.CTMOTService;
import kd.fi.bcm.formplugin.report.querydata.ReportQueryRowResult.PositionRowDataInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.lang3.StringUtils;

/**
 * Has no instance state, so one instance can serve any number of queries; every helper except the
 * public entry is static.
 */
public class ReportDataQueryService {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportDataQueryService.class);
    /**
     * Joins a member number to its name in every label this class emits, giving values shaped like
     * "number|name".
     */
    private static final String splitStr = "|";

    /**
     * 获取报表数据
     */
    public List<ReportQueryRowResult> getReportRowData(ReportRowDataQueryParam param) {
        // One result is added per organisation and mapped template pair, organisation first; for
        // example, 2 organisations and 3 templates give 6 results.
        List<ReportQueryRowResult> results = new ArrayList<>(16);
        // 模型
        long modelId = MemberReader.findModelIdByShowNum(param.getModelNum());
        // Both the id and the internal number are derived from the param's show number; later
        // lookups and queries need the internal number, not the show number.
        String modelNum = MemberReader.findModelNumberByShowNum(param.getModelNum());
        IDNumberTreeNode scene = MemberReader.findScenaMemberByNum(modelNum, param.getSceneNum());
        IDNumberTreeNode year = MemberReader.findFyMemberByNum(modelNum, param.getYear());
        IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelNum, param.getPeriod());
        IDNumberTreeNode currency = MemberReader.findCurrencyMemberByNum(modelNum, param.getCurrency());
        // 处理页面维
        if (param.getDim2Mems() == null) {
            param.setDim2Mems(new HashMap<>(16));
        }
        // Scenario, year and period always overwrite whatever the caller put in dim2Mems, while
        // currency below is only a default. A caller-supplied currency such as a local one
        // therefore survives.
        param.getDim2Mems().put(DimTypesEnum.SCENARIO.getNumber(), scene.getNumber());
        param.getDim2Mems().put(DimTypesEnum.YEAR.getNumber(), year.getNumber());
        param.getDim2Mems().put(DimTypesEnum.PERIOD.getNumber(), period.getNumber());
        if (!param.getDim2Mems().containsKey(DimTypesEnum.CURRENCY.getNumber())) {
            param.getDim2Mems().put(DimTypesEnum.CURRENCY.getNumber(), currency.getNumber());
        }
        // 模板
        QFilter modelFilter = new QFilter("model", "=", modelId);
        // Only templates of the common template types match; any other requested template number
        // is dropped without notice.
        QFilter tempFilter = new QFilter("number", "in", param.getTmps());
        tempFilter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        DynamicObjectCollection tempDoc = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[] { modelFilter, tempFilter });
        Set<Long> tmpIds = tempDoc.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
        // Resolves each source template to the version that applies to the resolved year and
        // period, so the ids queried below come from the map's values rather than from tmpIds.
        Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(modelId, year.getId(), period.getId(), tmpIds, true);
        // 组织
        QFilter orgFilter = new QFilter("number", "in", param.getOrgs());
        // Only organisations with the storage type take part, so a requested number that is not
        // stored yields no result.
        orgFilter.and("storagetype", "=", StorageTypeEnum.STORAGE.index);
        DynamicObjectCollection orgDoc = QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter[] { modelFilter, orgFilter });
        List<Long> orgIds = orgDoc.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
        List<IDNumberTreeNode> orgNodes = MemberReader.getSomeNodeByDimNum(DimTypesEnum.ENTITY.getNumber(), modelNum, orgIds);
        // 根据组织和模板查询数据

        for (IDNumberTreeNode orgNode : orgNodes) {
            for (Long tmpId : source2Right.values()) {
                results.add(getTemplateData(param, modelId, orgNode, tmpId));
            }

        }
        return results;
    }

    /**
     * Builds one result for a single organisation and template. It works on the param's own
     * dim2Mems map, so the entity written here is still in that map when the next organisation's
     * call rewrites it.
     */
    private static ReportQueryRowResult getTemplateData(ReportRowDataQueryParam param, long modelId, IDNumberTreeNode orgNode, Long tmpId) {
        // 1. 初始化模板
        Map<String, String> dim2Mems = param.getDim2Mems();
        dim2Mems.put(DimTypesEnum.ENTITY.getNumber(), orgNode.getNumber());
        // The spread is initialised from dim2Mems, so the entity must be written before this call
        // for the sheet to hold that organisation's data.
        Pair<SpreadManager, TemplateModel> sm2TmpModel = CTMOTService.getAndInitSpread(tmpId, dim2Mems);

        // 2. 判断是否需要联动,并向下联动
        String modelNum = MemberReader.findModelNumberByShowNum(param.getModelNum());
        // Auto-floating runs before any area is read, so that floated rows or columns are already
        // laid out when the builders walk the sheet.
        CTMOTService
                .autoFloat(modelNum, modelId, false, orgNode.getId(), orgNode.getNumber(), sm2TmpModel.p1, sm2TmpModel.p2, param);

        // 3. 按区域获取模板全部数据

        List<PositionRowDataInfo> areaInfos = new ArrayList<>(16);
        ReportQueryRowResult queryResult = new ReportQueryRowResult();
        // Each position yields either exactly one extended area, or zero or more float areas
        // followed by at most one fixed area.
        for (PositionInfo posInfo : sm2TmpModel.p1.getAreaManager().getPostionInfoSet()) {
            PositionRowDataInfo extAreaInfo = buildExtAreaInfo(sm2TmpModel, posInfo);
            // A non-null extended area means the position has extend info; in that case the float
            // and fix builders are skipped for it.
            if (extAreaInfo != null) {
                areaInfos.add(extAreaInfo);
            } else {
                Map<RangeModel, PositionRowDataInfo> range2DataInfo = buildFloatDataAreaInfo(sm2TmpModel, modelNum, posInfo);
                areaInfos.addAll(range2DataInfo.values());
                // Runs after the float areas are built. It skips the cells inside their data
                // ranges so no value is reported twice, and it returns null when nothing fixed
                // remains.
                PositionRowDataInfo cur_DataInfo = buildFixDataAreaInfo(sm2TmpModel, modelNum, posInfo);
                if (cur_DataInfo != null) {
                    areaInfos.add(cur_DataInfo);
                }
            }

        }

        queryResult.getPageDims().put(DimTypesEnum.ENTITY.getNumber(), orgNode.getNumber());
        queryResult.getPageDims().put(DimTypesEnum.SCENARIO.getNumber(), param.getSceneNum());
        queryResult.getPageDims().put(DimTypesEnum.YEAR.getNumber(), param.getYear());
        queryResult.getPageDims().put(DimTypesEnum.PERIOD.getNumber(), param.getPeriod());
        // Replaces the page-dimension map filled just above with the spread's own page filter
        // members, so the final page dims come from the spread.
        queryResult.setPageDims(sm2TmpModel.p1.getFilter().getPageFilterDim2MembNums());
        queryResult.setViewDims(sm2TmpModel.p1.getFilter().getViewFilterDim2MembNums());
        queryResult.setTempNum(sm2TmpModel.p2.getNumber());
        queryResult.setTempName(sm2TmpModel.p2.getName());
        queryResult.setAreaInfos(areaInfos);
        return queryResult;

    }

    /**
     * Collects the cells of a position that lie outside its float data ranges. It returns null
     * when no data cell is left, for example when the whole position is one floating block.
     */
    private static PositionRowDataInfo buildFixDataAreaInfo(Pair<SpreadManager, TemplateModel> sm2TmpModel, String modelNum,
                                                            PositionInfo posInfo) {
        Sheet sheet = sm2TmpModel.p1.getBook().getSheet(0);
        RangeModel rangeModel = new RangeModel(posInfo.getAreaRange());
        RowDimDomain rowDimDoman = sm2TmpModel.p1.getAreaManager().getRowDimDoman(posInfo);
        // A missing row or column domain gives an empty dimension list, so no row labels or column
        // keys are produced for that axis.
        List<String> rowDims = rowDimDoman == null ? new ArrayList<>(16)
                : rowDimDoman.getDimensions().stream().map(m -> m.getNumber()).collect(Collectors.toList());
        ColumnDimDomain colDimDoman = sm2TmpModel.p1.getAreaManager().getColDimDomain(posInfo);
        List<String> colDims = colDimDoman == null ? new ArrayList<>(16)
                : colDimDoman.getDimensions().stream().map(m -> m.getNumber()).collect(Collectors.toList());
        PositionRowDataInfo cur_DataInfo = new PositionRowDataInfo();

        cur_DataInfo.setArea(rangeModel.getAreaRangeStr());
        cur_DataInfo.setAreaType(ReportAreaEnum.FIX.getNumber());

        // Removes any hidden dimensions of this freshly made info, the same way the float builder
        // strips a range's hidden dimensions.
        List<String> floatAreaRowDims = Lists.newArrayList(rowDims);
        floatAreaRowDims.removeAll(cur_DataInfo.getHideDims().keySet());
        cur_DataInfo.setRowDims(floatAreaRowDims);

        List<String> floatAreaColDims = Lists.newArrayList(colDims);
        floatAreaColDims.removeAll(cur_DataInfo.getHideDims().keySet());
        cur_DataInfo.setColDims(floatAreaColDims);

        // Header layout: first one single-item list per row dimension, then one list per sheet
        // column holding that column's member numbers for each column dimension. For example, row
        // dims [A] and three data columns give [[A], [m1], [m2], [m3]].
        List<List<Object>> dataColFields = new ArrayList<>(16);
        cur_DataInfo.setDataColFields(dataColFields);
        for (String rowDim : cur_DataInfo.getRowDims()) {
            dataColFields.add(Lists.newArrayList(rowDim));
        }

        // A column adds no header entry when it has no data cell. The header can then be shorter
        // than the data rows, which contain every data cell.
        for (int i = rangeModel.getX_start(); i <= rangeModel.getX_end(); i++) {
            Recorder<Boolean> isGetColDim = new Recorder(false);
            // The flag holder lets the lambda stop after the first data cell of the column; the
            // column key is read from that cell alone.
            sheet.iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(), i, i, c -> {
                if (isGetColDim.getRecord()) {
                    return;
                }

                // A member missing for a column dimension is added as null. Duplicate dimensions
                // on one cell keep the first member.
                if (c.isMdDataDomain()) {
                    Map<String, String> dim2Membs = c.getNotNullMemberUserObject().stream()
                            .collect(Collectors.toMap(k -> k.getDimension().getNumber(), v -> v.getNumber(), (v1, v2) -> v1));
                    List<Object> cols = new ArrayList<>(cur_DataInfo.getColDims().size());
                    for (String colDim : cur_DataInfo.getColDims()) {
                        cols.add(dim2Membs.get(colDim));
                    }
                    isGetColDim.setRecord(true);
                    dataColFields.add(cols);
                }
            });
        }

        List<RangeModel> floatDataRanges = posInfo.getFloatDataArea();
        List<List<Object>> datas = new ArrayList<>(16);
        Recorder<Boolean> isSetRowMembs = new Recorder(true);
        // A horizon value of 2 is treated as vertical floating, so rows are checked against the
        // float ranges; any other value checks columns instead.
        boolean isVFloat = 2 == sm2TmpModel.p1.isHorizon();
        Recorder<Boolean> hasFix = new Recorder(false);
        for (int rowIndex = rangeModel.getY_start(); rowIndex <= rangeModel.getY_end(); rowIndex++) {
            List<Object> rowData = new ArrayList<>(16);

            sheet.iteratorRangeCells(rowIndex, rowIndex, rangeModel.getX_start(), rangeModel.getX_end(), c -> {
                if (c.isMdDataDomain()) {
                    // Example: with vertical floating and a float range spanning rows 5 to 8, a
                    // data cell on row 6 is left out, while one on row 9 is kept.
                    for (RangeModel model : floatDataRanges) {
                        if (isVFloat) {
                            if (c.getRow() <= model.getY_end() && c.getRow() >= model.getY_start()) {
                                return;
                            }
                        } else {
                            if (c.getCol() <= model.getX_end() && c.getCol() >= model.getX_start()) {
                                return;
                            }
                        }

                    }
                    // Set by any kept data cell; it alone decides whether this method returns the
                    // info or null.
                    hasFix.setRecord(true);
                    // Row labels are taken only from the first kept data cell of each row and go
                    // before that row's values. The flag is reset after every row.
                    if (isSetRowMembs.getRecord()) {
                        isSetRowMembs.setRecord(false);
                        Map<String, IDimMember> dim2Membs = c.getNotNullMemberUserObject().stream()
                                .collect(Collectors.toMap(k -> k.getDimension().getNumber(), v -> v, (v1, v2) -> v1));
                        for (String colDim : cur_DataInfo.getRowDims()) {
                            IDimMember member = dim2Membs.get(colDim);
                            // A member without a name in the cell is looked up by model, dimension
                            // and number so the label still carries a name.
                            if (StringUtils.isEmpty(member.getName())) {
                                String name = MemberReader.findMemberByNumber(modelNum, member.getDimension().getNumber(), member.getNumber())
                                        .getName();
                                rowData.add(member.getNumber() + splitStr + name);
                            } else {
                                rowData.add(member.getNumber() + splitStr + member.getName());
                            }
                        }
                    }
                    rowData.add(c.getValue());

                }
            });
            // Rows with no kept data cell still add an empty list, so there is always one entry
            // per sheet row of the range.
            datas.add(rowData);
            isSetRowMembs.setRecord(true);
        }
        cur_DataInfo.setAllDatas(datas);
        if (hasFix.getRecord()) {
            return cur_DataInfo;
        }
        return null;
    }

    /**
     * Builds one area per float data range of the position, keyed by range in the position's map
     * order, and returns an empty map when the position has none.
     */
    private static Map<RangeModel, PositionRowDataInfo> buildFloatDataAreaInfo(Pair<SpreadManager, TemplateModel> sm2TmpModel,
                                                                               String modelNum, PositionInfo posInfo) {
        RowDimDomain rowDimDoman = sm2TmpModel.p1.getAreaManager().getRowDimDoman(posInfo);
        List<String> rowDims = rowDimDoman == null ? new ArrayList<>(16)
                : rowDimDoman.getDimensions().stream().map(m -> m.getNumber()).collect(Collectors.toList());
        ColumnDimDomain colDimDoman = sm2TmpModel.p1.getAreaManager().getColDimDomain(posInfo);
        List<String> colDims = colDimDoman == null ? new ArrayList<>(16)
                : colDimDoman.getDimensions().stream().map(m -> m.getNumber()).collect(Collectors.toList());
        Map<RangeModel, PositionRowDataInfo> range2DataInfo = new LinkedHashMap<>(16);

        Map<String, RangeModel> floatArea2DataRanges = posInfo.getFloatArea2DataArea();
        // 首先,遍历基准点列表,获取所有基准点隐藏维度信息
        for (BasePointInfo basePoint : posInfo.getBasePoints()) {
            // Non-floated inner lines of each base point fix a dimension to one member for the
            // whole data range. These are recorded as hidden dimensions, keyed by dimension number
            // with a "number|name" label.
            PositionRowDataInfo cur_DataInfo = range2DataInfo.getOrDefault(floatArea2DataRanges.get(basePoint.getOriginalDynaRange()),
                    new PositionRowDataInfo());
            Map<String, String> hideDims = new HashMap<>(16);
            for (BasePointInnerLineInfo lineInfo : basePoint.getBasePointInnerLineInfo()) {
                if (!lineInfo.isFloated()) {
                    for (DynaMembScopeInfo membScope : lineInfo.getDynaMembScopes()) {
                        IDimMember member = membScope.getMember();
                        if (StringUtils.isEmpty(member.getName())) {
                            String name = MemberReader.findMemberByNumber(modelNum, member.getDimension().getNumber(), member.getNumber())
                                    .getName();
                            hideDims.put(member.getDimension().getNumber(), member.getNumber() + splitStr + name);
                        } else {
                            hideDims.put(member.getDimension().getNumber(), member.getNumber() + splitStr + member.getName());
                        }

                    }
                }
            }
            // The map is replaced and not merged, so when several base points share one data
            // range, the last one's hidden dimensions are kept.
            cur_DataInfo.setHideDims(hideDims);
            range2DataInfo.put(floatArea2DataRanges.get(basePoint.getOriginalDynaRange()), cur_DataInfo);
        }
        // Every data range gets an area, including ranges no base point refers to. The dimensions
        // left after removing hidden ones form its row and column axes.
        for (RangeModel rangeModel : floatArea2DataRanges.values()) {
            PositionRowDataInfo cur_DataInfo = range2DataInfo.getOrDefault(rangeModel, new PositionRowDataInfo());
            cur_DataInfo.setArea(rangeModel.getAreaRangeStr());
            cur_DataInfo.setAreaType(ReportAreaEnum.FLOAT.getNumber());
            //去除隐藏的维度
            List<String> floatAreaRowDims = Lists.newArrayList(rowDims);
            floatAreaRowDims.removeAll(cur_DataInfo.getHideDims().keySet());
            cur_DataInfo.setRowDims(floatAreaRowDims);
            //去除隐藏的维度
            List<String> floatAreaColDims = Lists.newArrayList(colDims);
            floatAreaColDims.removeAll(cur_DataInfo.getHideDims().keySet());
            cur_DataInfo.setColDims(floatAreaColDims);
            range2DataInfo.put(rangeModel, cur_DataInfo);
        }

        Sheet sheet = sm2TmpModel.p1.getBook().getSheet(0);
        for (RangeModel rangeModel : floatArea2DataRanges.values()) {
            PositionRowDataInfo cur_DataInfo = range2DataInfo.get(rangeModel);
            List<List<Object>> dataColFields = new ArrayList<>(16);
            cur_DataInfo.setDataColFields(dataColFields);
            for (String rowDim : cur_DataInfo.getRowDims()) {
                dataColFields.add(Lists.newArrayList(rowDim));
            }

            // Column keys are built the same way as in the fix builder: the first data cell of
            // each column supplies member numbers for the remaining column dimensions.
            for (int i = rangeModel.getX_start(); i <= rangeModel.getX_end(); i++) {
                Recorder<Boolean> isGetColDim = new Recorder(false);
                sheet.iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(), i, i, c -> {
                    if (isGetColDim.getRecord()) {
                        return;
                    }

                    if (c.isMdDataDomain()) {
                        Map<String, String> dim2Membs = c.getNotNullMemberUserObject().stream()
                                .collect(Collectors.toMap(k -> k.getDimension().getNumber(), v -> v.getNumber(), (v1, v2) -> v1));
                        List<Object> cols = new ArrayList<>(cur_DataInfo.getColDims().size());
                        for (String colDim : cur_DataInfo.getColDims()) {
                            cols.add(dim2Membs.get(colDim));
                        }
                        isGetColDim.setRecord(true);
                        dataColFields.add(cols);
                    }
                });
            }

            // Unlike the fix builder, no cell is excluded here. Every data cell in the range adds
            // its value, and the first one in each row also adds the row labels.
            List<List<Object>> datas = new ArrayList<>(16);
            Recorder<Boolean> isSetRowMembs = new Recorder(true);
            for (int rowIndex = rangeModel.getY_start(); rowIndex <= rangeModel.getY_end(); rowIndex++) {
                List<Object> rowData = new ArrayList<>(16);
                sheet.iteratorRangeCells(rowIndex, rowIndex, rangeModel.getX_start(), rangeModel.getX_end(), c -> {
                    if (c.isMdDataDomain()) {
                        if (isSetRowMembs.getRecord()) {
                            isSetRowMembs.setRecord(false);
                            Map<String, IDimMember> dim2Membs = c.getNotNullMemberUserObject().stream()
                                    .collect(Collectors.toMap(k -> k.getDimension().getNumber(), v -> v, (v1, v2) -> v1));
                            for (String colDim : cur_DataInfo.getRowDims()) {
                                IDimMember member = dim2Membs.get(colDim);
                                if (StringUtils.isEmpty(member.getName())) {
                                    String name = MemberReader.findMemberByNumber(modelNum, member.getDimension().getNumber(),
                                            member.getNumber()).getName();
                                    rowData.add(member.getNumber() + splitStr + name);
                                } else {
                                    rowData.add(member.getNumber() + splitStr + member.getName());
                                }
                            }
                        }
                        rowData.add(c.getValue());

                    }
                });
                datas.add(rowData);
                isSetRowMembs.setRecord(true);
            }
            cur_DataInfo.setAllDatas(datas);
        }
        // Each value carries area, type, axes, header and data rows. Its order follows the
        // position's float-area map, and that order sets the area order in the result.
        return range2DataInfo;
    }

    /**
     * Returns null when the position has no extend info; that null is the signal getTemplateData
     * uses to pick the float and fix builders instead.
     */
    private static PositionRowDataInfo buildExtAreaInfo(Pair<SpreadManager, TemplateModel> sm2TmpModel, PositionInfo posInfo) {
        if (posInfo.getExtendInfo() != null) {
            Sheet sheet = sm2TmpModel.p1.getBook().getSheet(0);
            PositionRowDataInfo dataInfo = new PositionRowDataInfo();

            List<List<Object>> datas = new ArrayList<>(16);
            dataInfo.setArea(posInfo.getAreaRange());
            dataInfo.setDataColFields(getDataColFields(posInfo));
            dataInfo.setAreaType(ReportAreaEnum.EXTEND.getNumber());
            dataInfo.setExtModel(posInfo.getExtendInfo().getExtModelNumber());
            //获取维度列
            Map<Integer, String> index2DimNums = sm2TmpModel.p1.getExtFloatDimInfo(posInfo);
            RangeModel rangeModel = new RangeModel(posInfo.getAreaRange());
            // Each sheet row of the range becomes one data row. Cells outside the range's columns
            // are skipped, and no data-cell check is applied.
            for (int i = rangeModel.getY_start(); i <= rangeModel.getY_end(); i++) {
                List<Object> data = new ArrayList<>(16);
                List<Cell> row = sheet.getRow(i, true);
                for (Cell cell : row) {
                    if ((cell.getCol() > rangeModel.getX_end()) || (cell.getCol() < rangeModel.getX_start())) {
                        continue;
                    }
                    // A column listed in the extend dimension info adds one "number|name" label
                    // per non-null member of the cell, so one cell can add several entries. Any
                    // other column adds the cell value.
                    if (index2DimNums.containsKey(cell.getCol())) {
                        for (IDimMember dimMember : cell.getNotNullMemberUserObject()) {
                            data.add(dimMember.getNumber() + splitStr + dimMember.getName());
                        }
                    } else {
                        data.add(cell.getValue());
                    }
                }
                datas.add(data);
            }
            dataInfo.setAllDatas(datas);
            return dataInfo;
        } else {
            return null;
        }
    }

    /**
     * The header has one single-item list per column name that the extend info returns, in the
     * order it returns them.
     */
    private static List<List<Object>> getDataColFields(PositionInfo posInfo) {
        List<String> cols = posInfo.getExtendInfo().getCols(true);
        List<List<Object>> dataColFields = new ArrayList<>(16);
        for (String col : cols) {
            dataColFields.add(Lists.newArrayList(col));
        }
        return dataColFields;
    }

    /**
     * Testing
     */
    public void testAPIOperation() {
        // Runs a full query with fixed sample model, scene, period, currency, organisation and
        // template numbers plus extra dimension members, then discards the result.
        ReportDataQueryService controller = new ReportDataQueryService();
        ReportRowDataQueryParam param = new ReportRowDataQueryParam();
        param.setModelNum("LOK_2023");
        param.setSceneNum("MRpt");
        param.setYear("FY2022");
        param.setPeriod("M_M05");
        param.setCurrency("DC");
        param.setOrgs(Lists.newArrayList("BCM2022"));
        param.setTmps(Lists.newArrayList("COL_FLOAT"));

        Map<String, String> dim2Mems = new HashMap<String, String>(16);
        dim2Mems.put(DimTypesEnum.PROCESS.getNumber(), "ERpt");
        dim2Mems.put(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
        dim2Mems.put(DimTypesEnum.MULTIGAAP.getNumber(), "PRCGAAP");
        dim2Mems.put("ZDY1", "Z1None");
        param.setDim2Mems(dim2Mems);

        controller.getReportRowData(param);

    }

}
