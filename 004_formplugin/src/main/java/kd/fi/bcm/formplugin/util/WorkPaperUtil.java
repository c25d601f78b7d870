/*
 * Static helpers for the working-paper template editor: they expand row-dimension member ranges,
 * match helper columns to built-in working-paper types, and keep a helper column list stored
 * Base64-serialized as the "column_list" user object on the first sheet of the spread book. When
 * the user inserts or deletes rows or columns, operationRowColCheck and dealAddorDelColumn decide
 * whether the change may touch the data area. adjustHeaderColumn then removes or shifts the helper
 * columns, renumbers col_defined_ columns and rewrites formulas that reference them, rebuilds the
 * first area's column-dimension entries from the list and saves it back. Other helpers write
 * header captions into the row above the data area, read viewpoint and page members, and persist
 * the per-user organisation display mode.
 */
package kd.fi.bcm.formplugin.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.AnalyticsSolutionDataConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.WorkPaperEnum;
import kd.fi.bcm.common.enums.WorkPaperTypeEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.workingpaper.model.AbstractColumn;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.formplugin.workingpaper.model.Column4Cache;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;

/**
 * All members are static and the class holds no state of its own; shared state lives in the sheet
 * user object and in the template and operation objects passed in.
 */
public class WorkPaperUtil {

    /**
     * Key under which the organisation display mode index is stored in the user-selection config
     * JSON; saveUserSelect writes it and getOrgDisplayFromUserSelect reads it back.
     */
    public static final String ORGDISPLAYFORWP = "orgdisplayforwp";

    /**
     * 解析行维度成员范围，成员标识为0时按编码查找成员
     * 
     * @param rowDimensionEntry
     * @param modelid
     * @return
     */
    public static List<Member> analyzRowEntryMember(RowDimensionEntry rowDimensionEntry, long modelid) {
        // Expands each configured row member by its scope into concrete members. The result keeps
        // the order of the source members, each group of expansions following its source, and a
        // member reached from two source entries appears once per entry.
        List<Member> result = new ArrayList<>();
        List<Member> list = rowDimensionEntry.getMembers();
        Dimension dimension = rowDimensionEntry.getDimension();
        String entityName = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimension.getNumber());
        String modelNumber = MemberReader.findModelNumberById(modelid);
        for (Member member : list) {
            long memberId = member.getId();
            // 兜底处理，成员id为0，使用编码查询成员
            List<Member> singles = new ArrayList<>(16);
            // A zero id means the member is known only by number, so it is resolved by number in
            // the model; a member that cannot be found is dropped instead of failing the whole
            // row.
            if (memberId == 0) {
                IDNumberTreeNode memberByNumber =
                    MemberReader.findMemberByNumber(modelNumber, dimension.getNumber(), member.getNumber());
                if (IDNumberTreeNode.NotFoundTreeNode == memberByNumber) {
                    continue;
                }
                memberId = memberByNumber.getId();
            }

            // The range item enumerates the member and the related members selected by its scope,
            // passing each hit to the callback below.
            MembRangeItem item = new MembRangeItem(entityName, memberId, member.getNumber(), member.getScope(), false,
                modelid);
            item.matchItems(e -> {
                // For fiscal-year and period dimensions, members whose numbers are in
                // SPECIFIC_PE_OR_FY are left out of the expansion.
                if (("bcm_fymembertree".equals(entityName) || "bcm_periodmembertree".equals(entityName))
                    && AnalyticsSolutionDataConstant.SPECIFIC_PE_OR_FY.contains(e.getNumber())) {
                    return;
                }
                IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelid, entityName, e.getId());
                Member m = new Member();
                m.setId(e.getId());
                m.setNumber(e.getNumber());
                // Only account members get a long number, which the sort below needs; for other
                // dimensions it stays unset.
                if ("bcm_accountmembertree".equals(entityName)) {
                    m.setLongNumber(numberTreeNode.getLongNumber());
                }
                m.setName(numberTreeNode.getName());
                m.setDataEntityNumber(entityName);
                m.setDimension(dimension);
                singles.add(m);
            });

            if (!singles.isEmpty()) {
                // Account members from one source entry are ordered by long number as plain
                // strings, with null long numbers first; groups from different source entries are
                // not merged or re-sorted.
                if ("bcm_accountmembertree".equals(entityName)) {
                    singles.sort(
                        Comparator.comparing(Member::getLongNumber, Comparator.nullsFirst(Comparator.naturalOrder())));
                }
                result.addAll(singles);
            }
        }

        return result;
    }

    /**
     * 获取内建类型工作底稿枚举对象
     * 
     * @param column4Cache
     * @return
     */
    public static WorkPaperTypeEnum getWorkPaperTypeEnum(Column4Cache column4Cache) {
        // 无自定义公式且使用默认设置时才匹配内建类型
        if (StringUtils.isEmpty(column4Cache.getFormula()) && column4Cache.isUseDefault()) {
            // Only formula-free columns using default settings can be a built-in type; the first
            // enum whose process, audit trail, currency and display-child flag all equal the
            // column's is returned, otherwise null.
            for (WorkPaperTypeEnum workPaperTypeEnum : WorkPaperTypeEnum.values()) {
                if (workPaperTypeEnum.getProcessNum().equals(column4Cache.getProcess())
                    && workPaperTypeEnum.getAuditTrailNum().equals(column4Cache.getAuditTrial())
                    && workPaperTypeEnum.getCurrencyNum().equals(column4Cache.getCurrency())
                    && workPaperTypeEnum.isDisplayChild() == column4Cache.getDisplayChild().booleanValue()) {
                    return workPaperTypeEnum;
                }
            }
        }

        return null;
    }

    public static List<WorkPaperTypeEnum> filterPreWorkEnum(List<Column4Cache> column4Caches) {
        // Groups the (process, audit trail, currency) triples of default, formula-free columns by
        // their display-child flag, so each enum below is compared only with columns sharing its
        // flag.
        Map<Boolean, List<Tuple<String, String, String>>> tupleMap = new HashMap<>(16);
        // 将公式为空的列过滤出来
        column4Caches.forEach(column4Cache -> {
            if (StringUtils.isEmpty(column4Cache.getFormula()) && column4Cache.isUseDefault()) {
                Boolean displayChild = column4Cache.getDisplayChild();
                List<Tuple<String, String, String>> tupleList = tupleMap.get(displayChild);
                if (tupleList == null) {
                    tupleList = new ArrayList<>(16);
                    tupleMap.put(displayChild, tupleList);
                }
                tupleList.add(Tuple.create(column4Cache.getProcess(), column4Cache.getAuditTrial(),
                    column4Cache.getCurrency()));
            }
        });

        // Starts from all types listed under COMPLATE and removes each one already present among
        // the columns; for example a default column with the same triple and flag as a type drops
        // that type, and an empty input list returns every COMPLATE type.
        List<WorkPaperTypeEnum> elements = WorkPaperTypeEnum.getList(WorkPaperEnum.COMPLATE.getNumber());
        Iterator<WorkPaperTypeEnum> iterator = elements.iterator();
        while (iterator.hasNext()) {
            WorkPaperTypeEnum workPaperTypeEnum = iterator.next();
            List<Tuple<String, String, String>> tuples = tupleMap.get(workPaperTypeEnum.isDisplayChild());
            // Membership is decided by Tuple equality over the three numbers.
            if (tuples != null && !tuples.isEmpty() && tuples
                .contains(Tuple.create(workPaperTypeEnum.getProcessNum(), workPaperTypeEnum.getAuditTrailNum(),
                    workPaperTypeEnum.getCurrencyNum()))) {
                iterator.remove();
            }
        }

        return elements;
    }

    /**
     * 以col_defined_开头的公式匹配替换，使其能正确引用对应新的编码
     * 
     * @param sb
     * @param formula
     * @param numberMap
     */
    public static void replaceFormulaNumber(StringBuilder sb, String formula, Map<String, String> numberMap) {

        // Precondition: the formula contains "col_defined_", as updateDefinedColAndFormula checks
        // before calling; the text before the first occurrence is copied unchanged.
        int index = formula.indexOf("col_defined_");
        sb.append(formula.substring(0, index));

        String lastFormula = formula.substring(index);

        // The greedy digit run matches "col_defined_12" whole, never as "col_defined_1" followed
        // by "2".
        Pattern p = Pattern.compile("col_defined_[0-9]*");
        Matcher m = p.matcher(lastFormula);
        if (m.find()) {
            String cvt = m.group();
            // Worked example: with the map {col_defined_5 -> col_defined_1, col_defined_9 ->
            // col_defined_2}, "A+col_defined_5*col_defined_9" becomes
            // "A+col_defined_1*col_defined_2"; names absent from the map are copied as they are.
            if (numberMap.containsKey(cvt)) {
                sb.append(numberMap.get(cvt));
            } else {
                sb.append(cvt);
            }
            lastFormula = lastFormula.substring(cvt.length());

            // Each further reference is handled by recursion on the remainder; once no reference
            // is left the rest is appended as is.
            if (lastFormula.contains("col_defined_")) {
                replaceFormulaNumber(sb, lastFormula, numberMap);
            } else {
                sb.append(lastFormula);
            }
        } else {
            sb.append(lastFormula);
        }
    }

    /**
     * 对含@等格式的公式重新编码，使其变为正确的公式
     * 
     * @param sb
     * @param formula
     */
    public static void setFormula(StringBuilder sb, String formula) {

        // Removes each "@" together with the text after it up to the next closing
        // quote-parenthesis; for example a("x@y")+b("z") becomes a("x")+b("z"), and
        // a("x@y")+b("p@q") becomes a("x")+b("p"). Precondition: the formula contains "@".
        String preStr = formula.substring(0, formula.indexOf("@"));
        String lastStr = formula.substring(formula.indexOf("@") + 1);

        // @当作一个常规字符跳过...
        sb.append(preStr);
        // When another "@" follows, the remainder is cut back to its first closing
        // quote-parenthesis and processed again, so the text between this "@" and that point is
        // dropped.
        if (lastStr.contains("@")) {
            // 需要考虑后面还有多个@的,需要递归追加
            lastStr = lastStr.substring(lastStr.indexOf("\")"));
            setFormula(sb, lastStr);
        } else if (lastStr.contains("(\"")) {
            sb.append(lastStr.substring(lastStr.indexOf("\")")));
        } else {
            sb.append("\")");
        }
    }

    /**
     * 获取前置公式列名称
     * 
     * @param sourceColumn
     * @return
     */
    public static Set<String> getPreHeadNname(Column4Cache sourceColumn) {

        // Collects header names of the built-in COMPLATE types other than the source column's own
        // type; with a null or non-built-in source column, the header name of every such type is
        // returned.
        Set<String> exitHeaderNames = new HashSet<>(16);
        WorkPaperTypeEnum typeEnum = null;
        if (sourceColumn != null) {
            typeEnum = getWorkPaperTypeEnum(sourceColumn);
        }

        // 附加前置公式
        for (WorkPaperTypeEnum workPaperTypeEnum : filterPreWorkEnum(new ArrayList<>(16))) {
            if (typeEnum == null || typeEnum != workPaperTypeEnum) {
                exitHeaderNames.add(workPaperTypeEnum.getHeaderName());
            }
        }
        return exitHeaderNames;
    }

    /**
     * 重新保存用户选择数据状态
     *
     * @param modelId
     * @param displayTypeEnum
     */
    public static void saveUserSelect(long modelId, DimensionMemberDisplayTypeEnum displayTypeEnum,
        ApplicationTypeEnum application) {
        // Stores only the display mode index in the config, for this model and application, with
        // the current request user as modifier and the model-only flag off.
        UserSelectModel userSelectModel = new UserSelectModel();
        Map<String, Object> configObj = new HashMap<>(2);
        configObj.put(ORGDISPLAYFORWP, displayTypeEnum.getIndex());

        userSelectModel.setConfig(configObj);
        userSelectModel.setModel(String.valueOf(modelId));
        userSelectModel.setOnlyModel(false);
        userSelectModel.setApplication(application);
        userSelectModel.setModifier(RequestContext.get().getUserId());
        UserSelectUtil.savetUserSelect(userSelectModel);
    }

    /**
     * 从用户选择中初始化单位显示方式
     * 
     * @param application
     * @return
     */
    public static DimensionMemberDisplayTypeEnum getOrgDisplayFromUserSelect(ApplicationTypeEnum application,
        long modelId) {
        DynamicObject userSelect = UserSelectUtil.getUserSelectById(String.valueOf(modelId), "config", application);
        // Number-and-name is the fallback when there is no record, no config text, no key, or a
        // value that fails to parse; parse errors are swallowed so a bad value falls back to the
        // default instead of throwing.
        DimensionMemberDisplayTypeEnum displayTypeEnum = DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
        if (userSelect != null) {
            String configJsonStr = userSelect.getString("config");
            if (StringUtils.isNotEmpty(configJsonStr)) {
                JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
                Object display = jsonObject.get(ORGDISPLAYFORWP);
                if (display != null) {
                    try {
                        displayTypeEnum =
                            DimensionMemberDisplayTypeEnum.getEnumByIndex(Integer.parseInt(display.toString()));
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        return displayTypeEnum;
    }

    public static void updateOrgDisplay(IFormView view, DimensionMemberDisplayTypeEnum displayTypeEnum) {
        // The caption is keyed by the current language tag with "-" replaced by "_", for example
        // "zh-CN" becomes "zh_CN", and sent as the "text" metadata of the btn_display control;
        // only the current language's text is set.
        Map<String, Object> language = new HashMap<>(16);
        Map<String, Object> parm = new HashMap<>(16);
        language.put(Lang.get().getLangTag().replace("-", "_"), displayTypeEnum.getText());
        parm.put("text", language);
        view.updateControlMetadata("btn_display", parm);
    }

    /**
     * 分组
     *
     * @param isContainFormula
     * @param columnList
     * @return
     */
    public static Map<Integer, Column> groupColumn(boolean isContainFormula, List<Column> columnList) {
        // Maps each spread column position to its helper column. A debit/credit (loan show) column
        // takes two positions and shifts every later column by one: columns with colIndex 3, 4
        // (loan) and 5 give keys 3, 4, 5 (both the loan column) and 6.
        Map<Integer, Column> columnMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(columnList)) {
            int offset = 0;
            for (int i = 0; i < columnList.size(); i++) {
                Column column = columnList.get(i);
                int curIndex = column.getColIndex() + offset;
                // With isContainFormula false, formula columns are skipped and leave their
                // positions unmapped, but they do not change the offset.
                if (isContainFormula || !column.hasFormula()) {
                    columnMap.put(curIndex, column);
                    if (column.getLoanShow()) {
                        offset++;
                        columnMap.put(curIndex + 1, column);
                    }
                }
            }
        }
        return columnMap;
    }

    public static RangeModel getDataRangeModel(List<AreaRangeEntry> areaRangeEntries) {
        // Builds the reference range from the first area and only stretches its end row to the
        // largest end row of any area; columns and start row come from the first area alone.
        // Returns null for a null or empty list.
        RangeModel rangeModel = null;
        if (CollectionUtils.isEmpty(areaRangeEntries)) {
            return rangeModel;
        }
        // 数据区域都以这个行列索引为基础，做编辑行列辅助
        for (AreaRangeEntry areaRangeEntry : areaRangeEntries) {
            if (rangeModel != null) {
                RangeModel model = new RangeModel(areaRangeEntry.getAreaRange());
                if (model.getY_end() > rangeModel.getY_end()) {
                    rangeModel.setY_end(model.getY_end());
                }
            } else {
                rangeModel = new RangeModel(areaRangeEntry.getAreaRange());
            }
        }
        return rangeModel;
    }

    /**
     * 对插入、删除的行列进行过滤 1.如果删除了列，且列包括行头，则不允许删除
     * 
     * @param info
     * @param areaRangeEntries
     * @param sm
     * @return
     */
    public static String operationRowColCheck(AskExcuteInfo info, List<AreaRangeEntry> areaRangeEntries,
        SpreadManager sm) {
        // Returns a message refusing the operation, or null to allow it; for some deletions it
        // also extends the operation's index list in place so the header row or row-dimension
        // columns go with the data.
        RowColExcuteEnum method = info.getMethod();
        // 插入行不做控制，直接跳过
        if (method == RowColExcuteEnum.INSERTROW) {
            return null;
        }
        String message = null;
        List<Column> columnList = getColumnList(sm);
        if (CollectionUtils.isEmpty(columnList) || CollectionUtils.isEmpty(areaRangeEntries)) {
            return message;
        }
        RangeModel rangeModel = getDataRangeModel(areaRangeEntries);
        if (rangeModel == null) {
            return message;
        }
        // 插入/删除的 行/列
        List<Integer> indexs = info.getOperationdata();
        // The set is built before any index is added below, so the checks see only the user's own
        // selection.
        Set<Integer> indexSet = new HashSet<>(indexs);
        // 行维索引固定，剩下的列就是指标/公式
        int rowDimSize = areaRangeEntries.get(0).getRowDimEntries().size();
        switch (method) {
            // 删除行时，列头所在行不允许单独删除
            case DELETEROW:
                // 列头位于数据区域的上一行
                Integer headerRow = rangeModel.getY_start() - 1;
                // The header row is the row just above the data area. Deleting it alone, or with
                // only part of the data rows, is refused; deleting every data row without it adds
                // it, so selecting all of data rows 5 to 7 yields 7, 6, 5, 4.
                List<Integer> rows = rangeModel.getRangeRowOrCols(true);
                boolean isAll = indexSet.containsAll(rows);
                boolean isContainHR = indexSet.contains(headerRow);
                if (isContainHR && !isAll) {
                    message = ResManager.loadKDString("数据区域列头所在行不允许删除。", "WorkPaperTemplatePlugin_35",
                        "fi-bcm-formplugin");
                } else if (!isContainHR && isAll) {
                    // Sorting descending puts the highest index first, so deleting in list order
                    // does not move indexes not yet processed.
                    indexs.add(headerRow);
                    // 反向排序
                    indexs.sort(Collections.reverseOrder());
                    info.setOperationdata(indexs);
                }
                break;
            case INSERTCOL:
                // 插入列时，如果不为列头则不允许
                int xstart = rangeModel.getX_start() - rowDimSize;
                // The range is widened left over the row-dimension columns. An insert exactly at
                // the first row-dimension column is allowed as an insert before the area; any
                // other index that isColInArea places inside the widened range is refused. E.g.
                // X_start 3 with two row dimensions gives xstart 1: inserting at 1 passes, at 2 is
                // refused.
                rangeModel.setX_start(xstart);
                if (indexs.stream().anyMatch(c -> c != xstart && rangeModel.isColInArea(c))) {
                    message = ResManager.loadKDString("数据区域不允许插入列。", "WorkPaperTemplatePlugin_36",
                        "fi-bcm-formplugin");
                }
                break;
            case DELETECOL:
                // 删除的不包全部列头 or 列头行头，不允许删除
                // x : [ x_start - rowDimSize, x_start ) 是行维区域
                List<Integer> rowDimCols = new ArrayList<>(16);
                // Row-dimension columns are [X_start - rowDimSize, X_start), e.g. 1 and 2 for
                // X_start 3 and two row dimensions. Touching any of them requires all of them and
                // all data columns to be deleted; deleting every data column but no row-dimension
                // column adds those columns so the whole area goes.
                for (int i = rangeModel.getX_start() - rowDimSize; i < rangeModel.getX_start(); i++) {
                    rowDimCols.add(i);
                }
                List<Integer> cols = rangeModel.getRangeRowOrCols(false);
                boolean isContainHC = indexSet.stream().anyMatch(rowDimCols::contains);
                isAll = indexSet.containsAll(cols);
                boolean isAllHeader = indexSet.containsAll(rowDimCols);
                if (isContainHC) {
                    if (!isAllHeader || !isAll) {
                        message = ResManager.loadKDString("数据区域行头所在的列不允许删除。", "WorkPaperTemplatePlugin_23",
                            "fi-bcm-formplugin");
                    }
                } else if (isAll) {
                    indexs.addAll(rowDimCols);
                    indexs.sort(Collections.reverseOrder());
                    info.setOperationdata(indexs);
                }
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * 处理添加、删除前台自带列
     */
    public static boolean dealAddorDelColumn(AskExcuteInfo info, List<AreaRangeEntry> areaRangeEntries,
        List<Column> columnList, boolean isCheck) {

        // 处理添加、删除列
        if (CollectionUtils.isNotEmpty(areaRangeEntries) && CollectionUtils.isNotEmpty(columnList)) {
            // Only the first area and its row-dimension count are used.
            AreaRangeEntry entry = areaRangeEntries.get(0);
            List<RowDimensionEntry> rowDimEntries = entry.getRowDimEntries();

            // 获取所有列（借贷显示的列各占一个索引）
            Map<Integer, Column> columnMap = groupColumn(true, columnList);

            Column firstColumn = columnList.get(0);
            // 行维区域范围
            int rStart = firstColumn.getColIndex() - rowDimEntries.size();
            int rEnd = firstColumn.getColIndex() - 1;
            // 列维区域范围
            int cStart = firstColumn.getColIndex();
            int cEnd = cStart + columnMap.size() - 1;
            // Indexes outside both ranges are ignored.
            boolean isAddCol = EventConstant.ActionName.ADD_COL == info.getActionname();
            // 插入/删除的index
            List<Integer> indexs = info.getOperationdata();
            for (Integer index : indexs) {
                // 行维区域
                if (index >= rStart && index <= rEnd) {
                    // 如果是列头并且是添加列操作则放过
                    if (index != rStart || !isAddCol) {
                        // In the row-dimension range only adding a column at its first position is
                        // allowed; any delete there, or an add elsewhere in it, rejects the
                        // operation at once.
                        return false;
                    }
                } else if (index >= cStart && index <= cEnd) {
                    // Adding inside the column range always rejects the operation.
                    if (isAddCol) {
                        return false;
                    } else {
                        // 手动删除移除
                        Column removeCol = columnMap.remove(index);
                        // A loan column sits under two keys: removing one key turns the loan
                        // display off, and removing the other as well then drops the column from
                        // the list. A key removed twice yields null, so duplicate indexes are
                        // harmless. The list is changed in place while indexes are processed.
                        if (removeCol != null) {
                            if (removeCol.getLoanShow()) {
                                removeCol.setLoanShow(false);
                            } else {
                                columnList.remove(removeCol);
                            }
                        }
                    }
                }
            }
            // 至少要保留一个非公式列
            boolean noAllFormulaCol = columnList.stream().anyMatch(c -> !c.hasFormula());
            // After removals the operation is rejected when no column without a formula remains,
            // including when the list became empty.
            if (!noAllFormulaCol) {
                return false;
            }
        }
        // Also true when either list is empty, since there is nothing to check.
        return true;
    }

    /**
     * 获取前台辅助列数据
     * 
     * @param sm
     * @return
     */
    public static List<Column> getColumnList(SpreadManager sm) {
        // A missing or empty "column_list" value gives a new empty list rather than null.
        String s = getColumnListStr(sm);
        return org.apache.commons.lang3.StringUtils.isNotEmpty(s)
            ? (List<Column>)SerializationUtils.deSerializeFromBase64(s) : new ArrayList<>(16);
    }

    public static String getColumnListStr(SpreadManager sm) {
        return (String)sm.getBook().getSheet(0).getUserObject("column_list");
    }

    public static void saveColumnList(SpreadManager sm, List<Column> columnList) {
        // An empty or null list removes the key instead of storing an empty list, so a later
        // getColumnList returns an empty list.
        if (CollectionUtils.isNotEmpty(columnList)) {
            sm.getBook().getSheet(0).putUserObject("column_list",
                SerializationUtils.serializeToBase64(columnList));
        } else {
            sm.getBook().getSheet(0).getUserObject().remove("column_list");
        }
    }

    /**
     * 调整前台辅助列
     * 
     */
    public static void adjustHeaderColumn(AskExcuteInfo info, TemplateModel tm, SpreadManager sm) {

        // Only column inserts and deletes are handled; other methods, or a missing template, area
        // list or helper column list, leave everything unchanged.
        if (tm == null) {
            return;
        }
        List<AreaRangeEntry> areaRangeEntries = tm.getAreaRangeEntries();
        List<Column> headerList = getColumnList(sm);

        if (CollectionUtils.isEmpty(areaRangeEntries) || CollectionUtils.isEmpty(headerList)) {
            return;
        }

        String method = info.getMethod().getMethod();

        if ("deleteCol".equals(method) || "insertCol".equals(method)) {

            // The first column's index is read before any change and anchors the renumbering
            // below.
            int startIndex = headerList.get(0).getColIndex();
            int offset = 0;

            if ("deleteCol".equals(method)) {
                // Deletions are applied to headerList in place and its boolean result is not used
                // here; the remaining columns are then renumbered consecutively from the old
                // start, e.g. columns 3, 4, 5 with 4 deleted become 3 and 4.
                dealAddorDelColumn(info, areaRangeEntries, headerList, false);
                // 删除后按顺序重新编排列索引
                for (Column column : headerList) {
                    column.setColIndex(startIndex + offset);
                    offset++;
                }
            } else {
                // 在数据区域之前插入列时，所有列索引后移一位
                info.getOperationdata().forEach(col -> headerList.forEach(column -> {
                    // Each inserted index left of the original start shifts every column right
                    // once, so two inserts before the area move all columns by two; inserts at or
                    // after the start do not move them.
                    if (col < startIndex) {
                        column.setColIndex(column.getColIndex() + 1);
                    }
                }));
            }

            // Order matters: defined columns and formulas are renumbered first, the template's
            // column dimensions are rebuilt from the updated list, and only then is the list saved
            // to the sheet.
            updateDefinedColAndFormula(headerList);

            syncSmColumnToAreaRangeEntry(areaRangeEntries.get(0), headerList, tm.getModelId());

            saveColumnList(sm, headerList);
        }
    }

    public static void updateDefinedColAndFormula(List<Column> headerList) {
        // Each col_defined_ column is renamed col_defined_ plus its position in the list, counting
        // every column, so [acct, col_defined_5, col_defined_9] gives col_defined_1 and
        // col_defined_2. The map records old to new number for all columns, mapping other numbers
        // to themselves.
        Map<String, String> numberMap = new HashMap<>(16);
        String COL_DEFINED = "col_defined_";

        // 对自定义列重新编码
        int offset = 0;
        for (Column column : headerList) {
            String number = column.getNumber();
            if (number.startsWith(COL_DEFINED)) {
                column.setNumber(COL_DEFINED + offset);
            }
            numberMap.put(number, column.getNumber());
            offset++;
        }

        // 对公式重新编码
        headerList.forEach(c -> {
            // Formulas referencing defined columns are rewritten through the map; when the
            // rewritten text contains "@", setFormula then strips each "@" segment. Other formulas
            // are left untouched.
            String oldFormula = c.getFormula();
            if (StringUtils.isNotEmpty(oldFormula) && oldFormula.contains(COL_DEFINED)) {
                StringBuilder sb = new StringBuilder();
                replaceFormulaNumber(sb, oldFormula, numberMap);

                String newFormula = sb.toString();
                if (sb.length() > 0 && newFormula.contains("@")) {
                    sb.setLength(0);
                    setFormula(sb, newFormula);
                    newFormula = sb.toString();
                }
                c.setFormula(newFormula);
            }
        });
    }

    public static void syncSmColumnToAreaRangeEntry(AreaRangeEntry entry, List<Column> columnList, long modelId) {
        // 清空原有列维度后按辅助列重建
        if (CollectionUtils.isNotEmpty(entry.getColDimEntriesExt())) {
            entry.getColDimEntriesExt().clear();
        }

        columnList.forEach(c -> {
            // Each column's own colIndex becomes the entry index.
            getColDimensionEntryExt(modelId, entry, c, c.getColIndex());
        });
    }

    /**
     * 从前台缓存列同步到列维度中
     * 
     * @param sm
     * @param tm
     */
    public static void syncSmColumnToTemplate(SpreadManager sm, TemplateModel tm) {
        List<Column> columnList = getColumnList(sm);
        List<AreaRangeEntry> entries = tm.getAreaRangeEntries();
        if (CollectionUtils.isNotEmpty(entries) && CollectionUtils.isNotEmpty(columnList)) {
            syncSmColumnToAreaRangeEntry(entries.get(0), columnList, tm.getModelId());
        }
    }

    public static ColDimensionEntryExt getColDimensionEntryExt(long modelId, AreaRangeEntry entry,
        AbstractColumn column, int index) {
        // Copies the column's formula, header, flags and number; seq is the entry's current list
        // size, and the extension is appended to the entry before being returned.
        ColDimensionEntryExt colDExt = new ColDimensionEntryExt(entry);
        colDExt.setFormula(column.getFormula());
        colDExt.setIndex(index);
        colDExt.setSeq(entry.getColDimEntriesExt().size());
        colDExt.setUseDefault(column.isUseDefault());
        colDExt.setHeader(column.getHeaderName());
        colDExt.setDisplayChild(column.getDisplayChild());
        colDExt.setLoanShow(column.getLoanShow());
        colDExt.setNumber(column.getNumber());

        // Cached columns carry member numbers as strings: the entity dimension is added with no
        // member and the other three with the member found by number. Full columns carry
        // dimension/member pairs, each added only when its dimension is set.
        if (column instanceof Column4Cache) {

            // 组织维不指定成员
            fillDimMembers(colDExt, modelId, DimTypesEnum.ENTITY.getNumber(), null);
            fillDimMembers(colDExt, modelId, DimTypesEnum.PROCESS.getNumber(),
                ((Column4Cache)column).getProcess());
            fillDimMembers(colDExt, modelId, DimTypesEnum.AUDITTRIAL.getNumber(),
                ((Column4Cache)column).getAuditTrial());
            fillDimMembers(colDExt, modelId, DimTypesEnum.CURRENCY.getNumber(),
                ((Column4Cache)column).getCurrency());
        } else if (column instanceof Column) {

            fillDimMembers(((Column)column).getOrg(), colDExt, modelId);
            fillDimMembers(((Column)column).getProcess(), colDExt, modelId);
            fillDimMembers(((Column)column).getAuditTrial(), colDExt, modelId);
            fillDimMembers(((Column)column).getCurrency(), colDExt, modelId);
        }

        entry.addColDimEntryExt(colDExt);

        return colDExt;
    }

    private static void fillDimMembers(Pair<Dimension, Member> pair, ColDimensionEntryExt colDExt, long modelId) {
        // Skipped when the pair or its dimension is null; a null member adds the dimension without
        // a member.
        if (pair != null && pair.p1 != null) {
            fillDimMembers(colDExt, modelId, pair.p1.getNumber(), pair.p2 == null ? null : pair.p2.getNumber());
        }
    }

    /**
     * 按照维度编码去赋值扩展表中的维度对象
     * 
     * @param colDExt
     * @param modelId
     * @param dimNum
     * @param memNum
     */
    public static void fillDimMembers(ColDimensionEntryExt colDExt, long modelId, String dimNum, String memNum) {
        // The dimension is looked up by number among the model's dimensions; the instanceof test
        // also excludes a missing entry, so an unknown dimension number adds nothing.
        Map<String, DynamicObject> dimDyoMap = MemberReader.getDimDyoByModelId(modelId);
        DynamicObject object = dimDyoMap.get(dimNum);

        if (object instanceof DynamicObject) {
            Dimension dimension = TemplateDimSettingUtil.convertDynaObj2Dimension(object);
            Member member = null;
            // An empty member number, or one not found in the thread cache, still adds the
            // dimension, with a null member.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(memNum)) {
                IDNumberTreeNode node =
                    BcmThreadCache.findMemberByNum(MemberReader.findModelNumberById(modelId), dimNum, memNum);
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    member = ObjectConvertUtils.toMember(node);
                    // The member's data entity is derived from the dimension number.
                    member.setDataEntityNumber(DimEntityNumEnum.getEntieyNumByNumber(dimNum));
                }
            }
            colDExt.addDimMember(dimension, member);
        }
    }

    /**
     * 设置列头显示
     * 
     * @param view
     * @param spreadKey
     * @param sm
     * @param tm
     */
    public static void setColHeaderName(IClientViewProxy view, String spreadKey, SpreadManager sm, TemplateModel tm) {
        List<AreaRangeEntry> areaRangeEntries = tm.getAreaRangeEntries();
        List<Column> headerList = getColumnList(sm);

        // 没有辅助列/区域,则直接跳过
        if (CollectionUtils.isEmpty(areaRangeEntries) || CollectionUtils.isEmpty(headerList)) {
            return;
        }
        RangeModel rangeModel = new RangeModel(areaRangeEntries.get(0).getAreaRange());
        // Maps each spread column from the area's start column to its caption; a loan column fills
        // two columns with its name plus the debit and the credit caption. E.g. start 3 with
        // columns A (loan) and B gives 3 "A借方", 4 "A贷方", 5 "B".
        Map<Integer, String> headNameMap = new HashMap<>(16);

        int startCol = rangeModel.getX_start();
        int offset = 0;
        for (Column column : headerList) {
            String name = column.getHeaderName();
            if (column.getLoanShow()) {
                headNameMap.put(startCol + offset, String
                    .format(ResManager.loadKDString("%s借方", "WorkPaperQueryUnit_2", "fi-bcm-formplugin"), name));
                name =
                    String.format(ResManager.loadKDString("%s贷方", "WorkPaperQueryUnit_3", "fi-bcm-formplugin"), column.getHeaderName());
                offset++;
            }
            headNameMap.put(startCol + offset, name);
            offset++;
        }

        // 定位到列头所在行
        rangeModel.setY_start(rangeModel.getY_start() - 1);
        // The range is narrowed to the single header row directly above the data area, keeping the
        // same columns.
        rangeModel.setY_end(rangeModel.getY_start());
        rangeModel.setY_end(rangeModel.getY_start());

        // Updates are batched: each cell is set in the sheet model and queued for the client, and
        // startToInvoke sends the batch. A cell with no mapped caption gets a null value.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        sm.getBook().getSheet(0).iteratorRangeCells(rangeModel, true, cell -> {
            cell.setValue(headNameMap.get(cell.getCol()));
            invoker.updataValue(cell.getRow(), cell.getCol(), cell.getValue());
        });
        invoker.startToInvoke();
    }

    /**
     * 返回当前辅助页面维和视点的数据成员
     * 
     * @param sm
     * @return
     */
    public static Map<String, String> getPageViewMember(SpreadManager sm) {
        // Viewpoint members are read first and page members second, so for a dimension in both the
        // page member's number wins, while the LinkedHashMap keeps each dimension at its first
        // insertion position.
        Map<String,String> dim2Membs = new LinkedHashMap<>(16);
        FilterView filterView = sm.getFilter();
        // 视点
        for (IDimMember member : filterView.getViewPointDomain().getAllMembers()) {
            dim2Membs.put(member.getDimension().getNumber(),
                kd.fi.bcm.business.util.TemplateUtil.getMemberNumber(member));
        }
        // 页面
        for (IDimMember member : filterView.getPageDomain().getAllMembers()) {
            dim2Membs.put(member.getDimension().getNumber(),
                kd.fi.bcm.business.util.TemplateUtil.getMemberNumber(member));
        }
        return dim2Membs;
    }
}
