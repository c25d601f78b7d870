package kd.fi.bcm.spread.domain.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Reads a report sheet from the JSON a template stores, e.g. {"areas":[{"Account":["1001"]}]}, with
 * its sheets when it has them: {"sheets":[{"name":"s1","cells":[{"r":0,"c":1,"v":5,"f":"A1*2",
 * "u":{"membid":81,"member":["Account"]}}],"u":{"startRow":1}}]} (row and column 0-based; "u" the cell's user objects,
 * whole numbers as longs, "member" the numbers of the dimensions of the members it carries; the
 * sheet's "u" its user objects as they are); or a spread stored serialized.
 */
public class JsonSerializerUtil {

    /**
     * An empty or missing text gives a sheet without areas.
     */
    public static SpreadManager toSpreadManager(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new SpreadManager();
        }
        // Text not starting with '{' is taken as a serialized spread in text form.
        if (!json.trim().startsWith("{")) {
            // a spread stored serialized (ObjectSerialUtil.toByteSerialized), as papers store it
            return (SpreadManager) ObjectSerialUtil.deSerializedBytes(json);
        }
        // The JSON is read twice: once bound to SpreadManager, and once as a tree from which the
        // sheets are built by hand below.
        SpreadManager sm = JSON.parseObject(json, SpreadManager.class);
        JSONArray sheets = JSON.parseObject(json).getJSONArray("sheets");
        if (sheets != null) {
            for (int i = 0; i < sheets.size(); i++) {
                JSONObject jsonSheet = sheets.getJSONObject(i);
                // A sheet without "name" gets a null name.
                Sheet sheet = new Sheet(jsonSheet.getString("name"));
                JSONObject sheetObjects = jsonSheet.getJSONObject("u");
                if (sheetObjects != null) {
                    sheetObjects.forEach(sheet::putUserObject);
                }
                JSONArray cells = jsonSheet.getJSONArray("cells");
                for (int j = 0; cells != null && j < cells.size(); j++) {
                    JSONObject jsonCell = cells.getJSONObject(j);
                    // getIntValue gives 0 for a missing "r" or "c", so such a cell lands in row or
                    // column 0.
                    Cell cell = sheet.getCell(jsonCell.getIntValue("r"), jsonCell.getIntValue("c"));
                    cell.setValue(jsonCell.get("v"));
                    cell.setFormula(jsonCell.getString("f"));
                    JSONObject userObjects = jsonCell.getJSONObject("u");
                    if (userObjects != null) {
                        for (Map.Entry<String, Object> e : userObjects.entrySet()) {
                            cell.setUserObject(e.getKey(), "member".equals(e.getKey()) ? toMembers((JSONArray) e.getValue())
                                    : e.getValue() instanceof Integer ? Long.valueOf((Integer) e.getValue()) : e.getValue());
                        }
                    }
                }
                // Appended after any sheets already in the book.
                sm.getBook().getSheets().add(sheet);
            }
        }
        return sm;
    }

    /**
     * The JSON toSpreadManager reads back: the areas and the sheets with their cells (only the
     * cells that hold something) and user objects, a cell's "member" written as the numbers of its
     * members' dimensions. The filter is not written.
     */
    public static String toJson(SpreadManager sm) {
        // true keeps keys in insertion order, so the text reads "areas" first, then "sheets".
        JSONObject json = new JSONObject(true);
        json.put("areas", sm.getAreas());
        JSONArray sheets = new JSONArray();
        for (Sheet sheet : sm.getBook().getSheets()) {
            JSONObject jsonSheet = new JSONObject(true);
            jsonSheet.put("name", sheet.getSheetName());
            // A copy, so later changes to the sheet's user objects do not reach this JSON.
            jsonSheet.put("u", new JSONObject(new java.util.LinkedHashMap<String, Object>(sheet.getUserObject())));
            JSONArray cells = new JSONArray();
            sheet.iteratorCells(cell -> {
                // A cell with no value, formula or user object is left out.
                if (cell.getValue() == null && cell.getFormula() == null && cell.getUserObject().isEmpty()) {
                    return;
                }
                JSONObject jsonCell = new JSONObject(true);
                jsonCell.put("r", cell.getRow());
                jsonCell.put("c", cell.getCol());
                jsonCell.put("v", cell.getValue());
                jsonCell.put("f", cell.getFormula());
                JSONObject userObjects = new JSONObject(true);
                for (Map.Entry<String, Object> e : cell.getUserObject().entrySet()) {
                    // Only dimension numbers are written, which is all toMembers can read back.
                    // The member numbers themselves are not kept.
                    userObjects.put(e.getKey(), "member".equals(e.getKey()) ? toDimensionNumbers(e.getValue()) : e.getValue());
                }
                jsonCell.put("u", userObjects);
                cells.add(jsonCell);
            });
            jsonSheet.put("cells", cells);
            sheets.add(jsonSheet);
        }
        json.put("sheets", sheets);
        return json.toJSONString();
    }

    private static List<String> toDimensionNumbers(Object members) {
        List<String> numbers = new ArrayList<>(4);
        if (members instanceof List) {
            for (Object member : (List<?>) members) {
                // A null member is written as null.
                numbers.add(member == null ? null : ((IDimMember) member).getDimension().getNumber());
            }
        }
        return numbers;
    }

    private static List<IDimMember> toMembers(JSONArray dimensionNumbers) {
        List<IDimMember> members = new ArrayList<>(dimensionNumbers.size());
        for (Object number : dimensionNumbers) {
            // Both are built as lambdas, so the dimension answers only its number, e.g. "Account",
            // and the member answers only its dimension.
            IDimension dimension = () -> String.valueOf(number);
            members.add(() -> dimension);
        }
        return members;
    }
}
