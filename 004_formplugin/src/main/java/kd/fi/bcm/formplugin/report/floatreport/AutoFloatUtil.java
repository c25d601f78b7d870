/*
 * Keeps floating report sheets consistent after rows or columns float, and records which templates
 * use alternate float. It fills in missing parent links for non-floated entity members, and
 * renumbers sequence areas so each one runs after the area it continues from. It reorders query
 * rows so each entity/intercompany row is followed by its mirror row. The alternate-float flag is
 * a user object on the first sheet; the template-level answer is cached per model and template id.
 * The clearTemplateAlternateFloatCache methods drop cache entries so that a changed template is
 * evaluated again.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 浮动工具类
 */
public class AutoFloatUtil {

    /**
     * 修缮父节点信息
     *
     * @param basePointInfo
     */
    public static void fixBaseInfo(long modelId, BasePointInfo basePointInfo) {
        // Only non-floated entity lines are touched; each dynamic member whose parent-son number
        // is still null gets it from the member cache.
        basePointInfo.getBasePointInnerLineInfo().forEach(f -> {
            if (!f.isFloated() && DimTypesEnum.ENTITY.getNumber().equals(f.getDimension().getNumber())) {
                f.getDynaMembScopes().forEach(s -> {
                    if (s.getMember().getPar_SonNum() == null) {
                        // Looks the member up by id first; the cast assumes the member id is a
                        // Long.
                        IDNumberTreeNode node = MemberReader.findMemberById(MemberReader.findModelNumberById(modelId), DimEntityNumEnum.ENTITY.getEntityNum(), (Long) s.getMember().getId());
                        if (node == IDNumberTreeNode.NotFoundTreeNode) {
                            // If the id lookup gives NotFoundTreeNode, it falls back to a lookup
                            // by the member's number.
                            node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), DimTypesEnum.ENTITY.getNumber(), s.getMember().getNumber());
                        }
                        ((DimMember) s.getMember()).setPar_SonNum(node.getParent_SonNumber());
                    }
                });
            }
        });
    }

    /**
     * 重新生成单元格序号
     *
     * @param sm
     */
    public static void reGenerateSeqCol(SpreadManager sm, SpreadEasyInvoker invoker) {
        // Batch mode collects every cell update below, and startToInvoke sends them together at
        // the end of the method.
        if (invoker != null) {
            invoker.setBatch(true);
        }
        // Only the first sheet of the book is renumbered.
        Sheet sheet = sm.getBook().getSheet(0);
        if (Objects.isNull(sm.getAreaManager()) || CollectionUtils.isEmpty(sm.getAreaManager().getPostionInfoSet())) {
            return;
        }
        // 拿到关联序号定位信息的区域坐标范围
        List<PositionInfo> sortSeqPositionInfo = getSortSeqPositionInfo(sm);
        // Positions arrive in dependency order, so a source sequence has already stored its end
        // value before a sequence that continues from it reads that value.
        for (PositionInfo positionInfo : sortSeqPositionInfo) {
            SequenceInfo sequenceInfo = positionInfo.getSequenceInfo();
            String seqArea = sequenceInfo.getSeqArea();
            SequenceInfo fromarea = sequenceInfo.getFromarea();
            int initvalue = sequenceInfo.getInitvalue();

            if (fromarea != null) {
                // A continuing sequence starts where its source stopped. For example, a source
                // starting at 1 that filled 5 cells ends with endValue 6, so this area starts at
                // 6. If the source has no effective values, its own initial value is used instead.
                initvalue = fromarea.isExitEffectValue() ? fromarea.getEndValue() : fromarea.getInitvalue();
            }

            RangeModel effectRangModel = new RangeModel(seqArea);
            AtomicInteger endValue = new AtomicInteger(initvalue);
            //有固定值
            if (sequenceInfo.isFixValue()) {
                effectRangModel = new RangeModel(seqArea);
                // A fixed value goes only into the top-left cell of the sequence area, and the
                // invoker spans that cell over the whole area. Nulling the range skips the shared
                // fill below, so endValue stays at the initial value.
                Cell cell = sheet.getCell(effectRangModel.getY_start(), effectRangModel.getX_start());
                cell.setValue(sequenceInfo.getFixValue());
                if (invoker != null) {
                    invoker.setSingleSpan(effectRangModel.getY_start(), effectRangModel.getX_start(),
                            effectRangModel.getY_end() - effectRangModel.getY_start() + 1,
                            effectRangModel.getX_end() - effectRangModel.getX_start() + 1);
                    invoker.updataValue(cell.getRow(), cell.getCol(), cell.getValue());
                }
                effectRangModel = null;
                //没有则根据当前序号区域的方向以及序号方向获取有数据的序号区域
            } else if (Objects.nonNull(positionInfo.getExtendInfo())) {
                // Extend areas are trimmed by looking for non-empty cell values (isExt true), not
                // by the data-domain flag.
                effectRangModel = getLastEffectRangeModel(positionInfo.getExtendInfo().isDirectHoriz(), sequenceInfo.isDirectHoriz(), new RangeModel(sequenceInfo.getSeqArea()), new RangeModel(positionInfo.getAreaRange()), sheet, true);
            } else if (CollectionUtils.isNotEmpty(positionInfo.getBasePoints())) {
                //浮动逻辑
                effectRangModel = null;
                // Base points are numbered in sorted order and share one endValue, so numbering
                // runs on across all of them. The range is nulled after each fill so that the
                // block after this loop does not number the last base point twice.
                for (BasePointInfo basePointInfo : FloatLogicImpl.sortBasePoint(positionInfo.getBasePoints())) {
                    effectRangModel = getLastEffectRangeModel(basePointInfo.isDirectHoriz(), sequenceInfo.isDirectHoriz(), new RangeModel(sequenceInfo.getSeqArea()), new RangeModel(basePointInfo.getDynaRange()), sheet, false);
                    // 开始填序号
                    if (Objects.nonNull(effectRangModel)) {
                        sheet.iteratorRangeCells(effectRangModel, true, (Cell cell) -> {
                            cell.setValue(TemplateSeqUtil.generateCellValueForSequence(sequenceInfo, endValue.get()));
                            if (invoker != null) {
                                invoker.updataValue(cell.getRow(), cell.getCol(), cell.getValue());
                            }
                            endValue.getAndIncrement();
                        });
                        effectRangModel = null;
                    }
                }

            }

            // Reached with a range for extend areas. It is also reached when a position has
            // neither extend info nor base points; the range is then still the whole sequence
            // area, which gets numbered cell by cell.
            if (Objects.nonNull(effectRangModel)) {
                sheet.iteratorRangeCells(effectRangModel, true, (Cell cell) -> {
                    cell.setValue(TemplateSeqUtil.generateCellValueForSequence(sequenceInfo, endValue.get()));
                    endValue.getAndIncrement();
                    if (invoker != null) {
                        invoker.updataValue(cell.getRow(), cell.getCol(), cell.getValue());
                    }
                });
            }

            //设置序号尾值
            sequenceInfo.setEndValue(endValue.get());
        }
        // Flushes the updates collected since batch mode was turned on.
        if (invoker != null) {
            invoker.startToInvoke();
        }

    }

    /**
     * Without an invoker, only the in-memory sheet cells are changed and nothing is pushed to the
     * client view.
     */
    public static void reGenerateSeqCol(SpreadManager sm) {
        reGenerateSeqCol(sm, null);
    }

    /**
     * Builds the candidate range for the numbers. A horizontal sequence (isDirect) takes the
     * sequence's first row across the data range's columns. Any other sequence takes its first
     * column down the data range's rows. Trimming then applies only when the sequence and the data
     * float the same way. Otherwise the full candidate is returned. Returns null when no row or
     * column holds data.
     */
    private static RangeModel getLastEffectRangeModel(boolean floatType, boolean isDirect, RangeModel seqModel, RangeModel dataRangeModel, Sheet sheet, boolean isExt) {
        //行向，则y不动，x一格格向后退，列向，则x不动，y一格一格向上退
        int startRow = isDirect ? seqModel.getY_start() : dataRangeModel.getY_start();
        int endRow = isDirect ? seqModel.getY_start() : dataRangeModel.getY_end();
        int startCol = isDirect ? dataRangeModel.getX_start() : seqModel.getX_start();
        int endCol = isDirect ? dataRangeModel.getX_end() : seqModel.getX_start();
        RangeModel effectRangModel = new RangeModel(startCol, endCol, startRow, endRow);
        // Extend areas count a cell as data when its value is non-null and prints non-empty.
        // Floating areas use the cell's data-domain flag.
        Predicate<Cell> predicate = new Predicate<Cell>() {
            @Override
            public boolean test(Cell t) {
                if (isExt) {
                    return Objects.nonNull(t.getValue()) && StringUtils.isNotEmpty(t.getValue().toString());
                } else {
                    return t.isMdDataDomain();
                }
            }
        };
        //序号行向 或者 非浮动行列序号方向都需要将有数据的区域换为序号的有效区域段
        if ((isDirect && floatType) || (!isDirect && !floatType)) {
            int lastIndex = -1;
            // Scans backwards from the far end for the last row or column with data. For example,
            // a vertical sequence in column x=1 over data rows 4..19, with row 10 the last holding
            // data, gives the range (1,1,4,10), so 7 cells get numbers.
            for (int end = isDirect ? endCol : endRow; end >= (isDirect ? startCol : startRow); end--) {
                // Tests the whole sheet row or column, not just the cells inside the data range.
                List<Cell> cells = isDirect ? sheet.getCol(end) : sheet.getRow(end);
                //判断此行或列是不是有数据
                if (cells.stream().anyMatch((Cell cell) -> predicate.test(cell))) {
                    lastIndex = end;
                    break;
                }
            }
            // A value of -1 means no row or column in range had data, so the caller numbers
            // nothing for this range.
            if (lastIndex == -1) {
                effectRangModel = null;
            } else {
                if (isDirect) {
                    effectRangModel.setX_end(lastIndex);
                } else {
                    effectRangModel.setY_end(lastIndex);
                }
            }
            return effectRangModel;
        }
        return effectRangModel;
    }

    /**
     * 排好序的序号定位信息
     *
     * @param sm
     * @return
     */
    private static List<PositionInfo> getSortSeqPositionInfo(SpreadManager sm) {
        // Sequences with no source area come first. dealPositionInfos then appends each dependent
        // once the area it continues from has been placed. dataAreaList holds the area ranges
        // already placed, which dependents match against.
        List<PositionInfo> positionInfos = new ArrayList<>(16);
        List<String> dataAreaList = new ArrayList<>(16);
        //拿到关联序号定位信息的区域坐标范围
        Set<PositionInfo> infoSet = sm.getAreaManager()
                .getPostionInfoSet()
                .stream()
                .filter(f -> f.getSequenceInfo() != null)
                .collect(Collectors.toSet());

        if (CollectionUtils.isNotEmpty(infoSet)) {
            //排序序号位置，没有源序号的序号优先从前面开始执行
            Iterator<PositionInfo> iterator = infoSet.iterator();
            while (iterator.hasNext()) {
                PositionInfo e = iterator.next();
                if (Objects.isNull(e.getSequenceInfo().getFromarea())) {
                    positionInfos.add(e);
                    dataAreaList.add(e.getAreaRange());
                    iterator.remove();
                }
            }

            // With no root sequence nothing can match, so dependents stay out of the list and are
            // not renumbered.
            if (!infoSet.isEmpty() && !positionInfos.isEmpty()) {
                AtomicInteger cycNums = new AtomicInteger(0);
                // Caps the passes at (placed + unplaced) × unplaced. For example, 2 roots and 3
                // dependents allow 15 passes, so a chain that can never resolve still ends.
                dealPositionInfos(positionInfos, dataAreaList, infoSet, cycNums, (positionInfos.size() + infoSet.size()) * infoSet.size());

            }
        }
        return positionInfos;
    }

    /**
     * 对排序好的infoSet做  来源区域 和 结果区域配对
     *
     * @param positionInfos
     * @param dataAreaList
     * @param infoSet
     * @param cycNums
     */
    private static void dealPositionInfos(List<PositionInfo> positionInfos, List<String> dataAreaList, Set<PositionInfo> infoSet, AtomicInteger cycNums, int maxCycNums) {
        // The pass counter is shared through the AtomicInteger across the recursive calls.
        if (cycNums.get() > maxCycNums) {
            return;
        }
        cycNums.getAndIncrement();
        if (CollectionUtils.isNotEmpty(infoSet) && CollectionUtils.isNotEmpty(dataAreaList)) {
            Iterator<PositionInfo> iterator = infoSet.iterator();
            while (iterator.hasNext()) {
                PositionInfo e = iterator.next();
                // A dependent matches when its source's data area string equals an already placed
                // area range. Because dataAreaList grows during the pass, a chain can resolve
                // within one pass if set order allows it.
                if (dataAreaList.contains(e.getSequenceInfo().getFromarea().getDataArea())) {
                    positionInfos.add(e);
                    dataAreaList.add(e.getAreaRange());
                    iterator.remove();
                }
            }
        }

        // Recurses while unplaced sequences remain; those that never match stay in infoSet until
        // the pass cap stops the recursion.
        if (CollectionUtils.isNotEmpty(infoSet) && CollectionUtils.isNotEmpty(dataAreaList)) {
            dealPositionInfos(positionInfos, dataAreaList, infoSet, cycNums, maxCycNums);
        }
    }

    /**
     * Blanks every cell of each sequence area on the first sheet. This changes the model only; no
     * invoker is updated.
     */
    public static void clearOldSeqInfo(SpreadManager sm) {
        if (Objects.isNull(sm.getAreaManager()) || CollectionUtils.isEmpty(sm.getAreaManager().getPostionInfoSet())) {
            return;
        }
        Sheet sheet = sm.getBook().getSheet(0);
        sm.getAreaManager().getPostionInfoSet().forEach((PositionInfo p) -> {
            //拿到关联序号定位信息的区域坐标范围
            if (Objects.nonNull(p.getSequenceInfo())) {
                sheet.iteratorRangeCells(new RangeModel(p.getSequenceInfo().getSeqArea()), (Cell cell) -> {
                    cell.setValue(null);
                });
            }
        });
    }

    /**
     * 交替浮动去重行
     *
     * @param rows
     * @param dims
     * @return
     */
    public static List<Row> alternateFloatData(List<Row> rows, List<String> dims, boolean isAlternateFloat) {
        // The input is returned unchanged unless alternate float is on, both entity and
        // intercompany are among dims, and there are rows.
        if (!isAlternateFloat) {
            return rows;
        }
        if (!dims.containsAll(Lists.newArrayList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.INTERCOMPANY.getNumber()))) {
            return rows;
        }
        if (rows.isEmpty()) {
            return rows;
        }

        List<Row> newRows = new ArrayList<>(rows.size());
        Iterator<Row> iterator = rows.iterator();
        Map<String, String> map = new HashMap<>(16);
        boolean isFirst = true;
        // Consumes the input list, removing each row as it is visited. After the first row, the
        // first unused row matching the mirror key of the last added row is appended before the
        // current row. For example, A(entity X, ic Y), B(P, Q), C(Y, X) comes out as A, C, B.
        while (iterator.hasNext()) {
            Row row = iterator.next();

            //找到交换维度上对应的数据
            Map<String, String> tempMap = new HashMap<>(16);
            Predicate<Row> predicate = new Predicate<Row>() {
                @Override
                public boolean test(Row r) {
                    // An empty key, or a row already placed, never matches. tempMap is rebuilt for
                    // each candidate row.
                    if (map.isEmpty() || newRows.contains(r)) {
                        return false;
                    }
                    tempMap.clear();
                    dims.forEach(k -> tempMap.put(k, r.getString(k)));
                    return map.equals(tempMap);
                }
            };
            if (!isFirst) {
                //上一个不是第一个
                Optional<Row> optional = rows.stream().filter(predicate).findFirst();
                if (optional.isPresent()) {
                    Row row1 = optional.get();
                    newRows.add(row1);
                    getLastRowMap(map, dims, row1);
                }
            } else {
                isFirst = false;
            }

            // Skips a row already added earlier as some row's mirror.
            if (!newRows.contains(row)) {
                //交换行已添加再不需添加
                newRows.add(row);
                getLastRowMap(map, dims, row);
            }

            iterator.remove();
        }
        rows = newRows;
        return rows;
    }


    /**
     * Overwrites the key with the mirror of the given row. The entity slot gets the row's
     * intercompany value, the intercompany slot gets its entity value, and other dims are copied
     * as they are.
     */
    private static void getLastRowMap(Map<String, String> map, List<String> dims, Row row) {
        dims.forEach((k) -> {
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                map.put(DimTypesEnum.ENTITY.getNumber(), row.getString(DimTypesEnum.INTERCOMPANY.getNumber()));
            } else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(k)) {
                map.put(DimTypesEnum.INTERCOMPANY.getNumber(), row.getString(DimTypesEnum.ENTITY.getNumber()));
            } else {
                map.put(k, row.getString(k));
            }
        });
    }

    /**
     * 获取交替浮动报表
     * @param template
     * @param pk
     * @param selectProperties
     * @return
     */
    public static DynamicObject getAlternateFloatRecord(TemplateModel template, Object pk, String selectProperties) {
        // Loads one bcm_reportentity record by pk. A missing record is returned as null without
        // further work.
        DynamicObject currentreport = BusinessDataServiceHelper.loadSingle(pk, "bcm_reportentity", selectProperties);
        if (Objects.isNull(currentreport)) {
            return currentreport;
        }
        Pair<String, String> pair = dealAlternateFloatRecord(template, currentreport.getString("data"), currentreport.getString("spreadjson"));
        currentreport.set("data", pair.p1);
        currentreport.set("spreadjson", pair.p2);
        return currentreport;
    }

    public static Pair<String, String> dealAlternateFloatRecord(TemplateModel template, String spreadSerial, String spreadJson){
        // An empty saved data string falls back to the template's report data; spreadJson is
        // passed through unchanged.
        if (StringUtils.isEmpty(spreadSerial)) {
            spreadSerial = template.getRptData();
        }
        return Pair.onePair(spreadSerial, spreadJson);
    }

    public static boolean isSyncLockStatus(Sheet sheet) {
        Object object = sheet.getUserObject("isSyncLockStatus");
        // Anything other than a Boolean true, including an absent object, reads as false.
        return object instanceof Boolean && (Boolean) object;
    }

    public static void setSyncLockStatus(Sheet sheet, boolean flag) {
        sheet.putUserObject("isSyncLockStatus", flag);
    }

    /**
     * When called for a report, alternate float also needs some base point where both entity and
     * intercompany float; otherwise only the first sheet's flag decides.
     */
    public static boolean isAlternateFloat(SpreadManager sm, boolean isFromReport) {
        if (isFromReport) {
            if (!isOrgAndIcFloat(sm)) {
                return false;
            }
        }
        Object object = sm.getBook().getSheet(0).getUserObject("alternatefloat");
        return object instanceof Boolean && (Boolean) object;
    }

    public static void setAlternateFloat(Sheet sheet, boolean flag) {
        sheet.putUserObject("alternatefloat", flag);
    }

    public static boolean isAlternateFloat(TemplateModel tm) {
        // Only templates saved by dimension that are read-only or query-only can qualify. The
        // answer is cached, and on a miss it is computed by parsing the template's report data and
        // checking it with isFromReport true.
        if (!tm.isSaveByDim() || !TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(tm)) {
            return false;
        }
        return (boolean) GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemplateAlternateFloatCache)
                .getOrLoad(getAlternateFloatCacheKey(tm.getModelId(), tm.getId()),
                        () -> isAlternateFloat(JsonSerializerUtil.toSpreadManager(tm.getRptData()), true));
    }

    private static String getAlternateFloatCacheKey(Object modelId, Object id) {
        // For example, model 10 and template 20 give the key "templatealternatefloat_10_20".
        return String.join("_", "templatealternatefloat", modelId + "", id + "");
    }

    public static void clearTemplateAlternateFloatCache(TemplateModel tm, SpreadManager sm) {
        String cacheKey = getAlternateFloatCacheKey(tm.getModelId(), tm.getId());
        Object o = GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemplateAlternateFloatCache).getIfPresent(cacheKey);
        // Invalidates only when a cached Boolean differs from the value computed from sm; a
        // missing entry is left alone.
        if (o instanceof Boolean && isAlternateFloat(sm, true) != (boolean) o) {
            GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemplateAlternateFloatCache).invalidateByKey(cacheKey);
        }
    }

    /**
     * Invalidates the entries for each given template id under one model in a single call.
     */
    public static void clearTemplateAlternateFloatCache(Object modelId, Object... ids) {
        List<String> keys = new ArrayList<>(16);
        for (Object id : ids) {
            keys.add(getAlternateFloatCacheKey(modelId, id));
        }
        GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemplateAlternateFloatCache).invalidateByKeys(keys.toArray(new String[0]));
    }

    /**
     * 只有组织和公司都是动态的才要判断同步锁定
     *
     * @param sm
     * @return
     */
    private static boolean isOrgAndIcFloat(SpreadManager sm) {
        // A position qualifies if any of its base points has a floated entity line and a floated
        // intercompany line; these may be different lines.
        Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
        if (CollectionUtils.isNotEmpty(postionInfoSet)) {
            Predicate<PositionInfo> predicate = new Predicate<PositionInfo>() {
                @Override
                public boolean test(PositionInfo p) {
                    List<BasePointInfo> basePoints = p.getBasePoints();
                    if (CollectionUtils.isNotEmpty(basePoints)) {
                        return basePoints.stream().anyMatch(e -> {
                            // 组织、公司必须都是浮动的
                            boolean isOrgFloat = e.getBasePointInnerLineInfo().stream().anyMatch(b -> b.isFloated() && DimTypesEnum.ENTITY.getNumber().equals(b.getDimension().getNumber()));
                            boolean isIcFloat = e.getBasePointInnerLineInfo().stream().anyMatch(b -> b.isFloated() && DimTypesEnum.INTERCOMPANY.getNumber().equals(b.getDimension().getNumber()));
                            return isOrgFloat && isIcFloat;
                        });
                    }
                    return false;
                }
            };
            return postionInfoSet.stream().anyMatch(predicate);
        }
        return false;
    }

    /**
     * For a floating position without extend info, narrows the area range to the rows (or columns)
     * of the first base point whose dynamic range contains index, and keeps the other axis. For
     * example, area A1:F30 with base points on rows 3..8 and 12..20, and row index 15, gives rows
     * 12..20 with the area's columns.
     */
    public static RangeModel getFloatRangeModel(PositionInfo pos, int index, boolean isRow) {
        RangeModel rangeModel = new RangeModel(pos.getAreaRange());

        if (pos.getExtendInfo() == null && pos.isFloatPosition()) {
            Predicate<BasePointInfo> predicate = new Predicate<BasePointInfo>() {
                @Override
                public boolean test(BasePointInfo b) {
                    return isRow ? new RangeModel(b.getDynaRange()).isRowInArea(index) : new RangeModel(b.getDynaRange()).isColInArea(index);
                }
            };
            Optional<BasePointInfo> optional = pos.getBasePoints().stream().filter(predicate).findFirst();
            // An index outside every base point, like a non-floating or extend position, gets the
            // full area range.
            if (!optional.isPresent()) {
                return rangeModel;
            }
            BasePointInfo basePointInfo = optional.get();
            if (basePointInfo != null) {
                RangeModel range = new RangeModel(basePointInfo.getDynaRange());
                if (isRow) {
                    rangeModel.setY_start(range.getY_start());
                    rangeModel.setY_end(range.getY_end());
                } else {
                    rangeModel.setX_end(range.getX_end());
                    rangeModel.setX_start(range.getX_start());
                }
            }
        }
        return rangeModel;
    }
}
