package kd.fi.bcm.formplugin.template.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * Rules on the extension models a template refers to.
 */
public class TemplateExtendModelRefUtil {

    /**
     * Whether the template is only read or queried: its reports are not edited.
     */
    public static boolean isOnlyReadOrQueryTm(TemplateModel tm) {
        return tm.isOnlyRead();
    }

    /**
     * The data columns among the columns: extension fields mapped to a numeric column and not of
     * the enum type (with onlyNumeric; else every extension field), in column order.
     */
    public static List<String> getCurDataCols(Map<String, DynaEntityObject> numberMap, List<String> cols, boolean onlyNumeric) {
        List<String> dataCols = new ArrayList<>(cols.size());
        for (String col : cols) {
            DynaEntityObject entry = numberMap.get(col);
            // Dimension columns and columns missing from numberMap are never data columns.
            if (!(entry instanceof ExtFieldEntry)) {
                continue;
            }
            ExtField field = ((ExtFieldEntry) entry).getExtField();
            // && binds before ||, so without onlyNumeric every extension field passes. With
            // onlyNumeric, a field whose mapping contains numext but whose type is enum is left
            // out.
            if (!onlyNumeric || field.getMapped() != null && field.getMapped().contains("numext")
                    && !DataTypeEnum.ENUMTP.getOIndex().equals(field.getDataType())) {
                dataCols.add(col);
            }
        }
        return dataCols;
    }

    /** Throws unless the columns hold at least one column of the extension model (dimension or extension field). */
    public static void checkMinCols(Map<String, DynaEntityObject> numberMap, List<String> selectFields) {
        // An empty selection throws too.
        boolean hasModelCol = selectFields.stream()
                .anyMatch(col -> numberMap.get(col) instanceof DimFieldEntry || numberMap.get(col) instanceof ExtFieldEntry);
        if (!hasModelCol) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一个多维字段或拓展字段。", "TemplateExtendModelRefUtil_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /** The numbers with their names, "number|name" each, joined by "、". */
    public static String showNumberAndNameFromMap(Map<String, String> numberToName, List<String> numbers) {
        // A number missing from the map shows as number|null. Example: a and b with names A and B
        // give a|A、b|B.
        return numbers.stream().map(number -> number + "|" + numberToName.get(number)).collect(Collectors.joining("、"));
    }

    /** Throws when the top setting names an "other" column that is no longer among the columns. */
    public static void checkOtherShowSetting(Map<String, DynaEntityObject> numberMap, List<String> selectFields, Map<String, String> customColName) {
        if (customColName == null) {
            return;
        }
        // The keys are the columns the Top setting names. The first key not among the selected
        // columns throws. The message uses its extension field or dimension name, else the key
        // itself.
        for (String col : customColName.keySet()) {
            if (!selectFields.contains(col)) {
                DynaEntityObject entry = numberMap.get(col);
                String name = entry instanceof ExtFieldEntry ? ((ExtFieldEntry) entry).getExtField().getName()
                        : entry instanceof DimFieldEntry ? ((DimFieldEntry) entry).getDimension().getName() : col;
                throw new KDBizException(String.format(ResManager.loadKDString("Top设置中的字段%s已不在列字段中，请重新设置Top。", "TemplateExtendModelRefUtil_1",
                        "fi-bcm-formplugin", new Object[0]), name));
            }
        }
    }

    /**
     * Throws when another area of the sheet (not the one starting where ps starts) shows the same
     * extension model with the same columns.
     */
    public static void checkRepeatExtDataModel(SpreadManager spread, PositionInfo ps, List<String> cols, String extNum) {
        for (PositionInfo other : spread.getAreaManager().getPostionInfoSet()) {
            ExtendInfo otherExt = other.getExtendInfo();
            // Areas without an extension model are skipped. So is the area being edited, matched
            // by identity or by start position. A null ps checks every area.
            if (otherExt == null || ps != null && (other == ps || ps.getStartPosition().equals(other.getStartPosition()))) {
                continue;
            }
            // Columns compare as sets, so order and repeats do not count: a, b equals b, a, a.
            if (extNum.equals(otherExt.getExtModelNumber()) && new HashSet<>(cols).equals(new HashSet<>(otherExt.getCols(true)))) {
                throw new KDBizException(String.format(ResManager.loadKDString("区域%1$s已引用拓展模型%2$s的相同列字段，不能重复引用。", "TemplateExtendModelRefUtil_2",
                        "fi-bcm-formplugin", new Object[0]), other.getAreaRange(), extNum));
            }
        }
    }

    /**
     * Brings the saved enum value ranges (field -> (value id, name)) up to date with the values of
     * each field's enum item (bcm_enumvalue): names are refreshed and, unless keepMissing, values
     * no longer in the item are dropped.
     */
    public static void updateEnumMemRange(long modelId, Map<String, List<Pair<Long, String>>> enumValueRangeMap, Map<String, Long> fieldToEnumItem,
            boolean keepMissing) {
        for (Map.Entry<String, Long> field : fieldToEnumItem.entrySet()) {
            List<Pair<Long, String>> range = enumValueRangeMap.get(field.getKey());
            // Fields with no saved range are left as they are and get no entry.
            if (range == null || range.isEmpty()) {
                continue;
            }
            Map<Long, String> names = new HashMap<>(16);
            QFilter filter = new QFilter("model", "=", modelId).and("enumitemid", "=", field.getValue());
            // One query per field that has a saved range.
            for (DynamicObject value : QueryServiceHelper.query("bcm_enumvalue", "id,name", filter.toArray())) {
                names.put(value.getLong("id"), value.getString("name"));
            }
            List<Pair<Long, String>> updated = new ArrayList<>(range.size());
            // The saved order is kept. Example: range (1, Old), (2, X) with item values {1: New}
            // becomes (1, New), or (1, New), (2, X) with keepMissing.
            for (Pair<Long, String> value : range) {
                if (names.containsKey(value.p1)) {
                    updated.add(Pair.onePair(value.p1, names.get(value.p1)));
                } else if (keepMissing) {
                    updated.add(value);
                }
            }
            // Replaces the field's list in the caller's map.
            enumValueRangeMap.put(field.getKey(), updated);
        }
    }
}
