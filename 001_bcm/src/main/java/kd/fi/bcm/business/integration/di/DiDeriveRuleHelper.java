/*
 * Derives rows within a single import table, with one insert-select statement for each enabled
 * rule, run in rule sequence order. A rule's field names a column by taking an "f" prefix and
 * being lower-cased, and rules whose column is not in the table are skipped. Because only rows
 * with fdatafrom '0' are copied, rows derived by one rule are never the source for a later rule.
 */
package kd.fi.bcm.business.integration.di;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;

/**
 * 数据拓展规则：导入后按规则由已导入的行派生新行。
 */
public class DiDeriveRuleHelper {

    /**
     * For each enabled derive rule of the scheme (di_deriverule: field, srcvalue, targetvalue), in
     * sequence, copies the execution's imported rows (fdatafrom '0') whose column f+field holds
     * srcvalue as new rows holding targetvalue there, marked as derived (fdatafrom '1'). Returns the
     * number of rows derived.
     */
    public static int generateDeriveRuleData(long schemeId, Long executeId, String importTable) {
        QFilter filter = new QFilter("scheme", "=", schemeId).and(new QFilter("enable", "=", true));
        List<DynamicObject> rules = QueryServiceHelper.query("di_deriverule", "field,srcvalue,targetvalue",
                new QFilter[]{filter}, "sequence");
        if (rules.isEmpty()) {
            return 0;
        }
        // The column list is read from database metadata, so the insert names every column and the
        // select copies each one except the target and fdatafrom.
        List<String> columns = DB.getFieldInfo(BCMConstant.DBROUTE, importTable).stream().map(FieldInfo::getFieldName)
                .collect(Collectors.toList());
        int count = 0;
        for (DynamicObject rule : rules) {
            // For example, the field "Account" maps to the column "faccount".
            String target = "f" + rule.getString("field").toLowerCase(java.util.Locale.ENGLISH);
            if (!columns.contains(target)) {
                continue;
            }
            StringBuilder select = new StringBuilder();
            for (String column : columns) {
                // This adds a comma before every column except the first.
                select.append(select.length() == 0 ? "" : ",");
                if (column.equals(target)) {
                    select.append("?");
                } else if ("fdatafrom".equals(column)) {
                    select.append("'1'");
                } else {
                    select.append(column);
                }
            }
            // For columns fexecuteid, fdatafrom and faccount this gives "insert into
            // T(fexecuteid,fdatafrom,faccount) select fexecuteid,'1',? from T where fexecuteid = ?
            // and fdatafrom = '0' and faccount = ?". The placeholders take the target value, the
            // execution id and the source value, in that order.
            String sql = "insert into " + importTable + "(" + String.join(",", columns) + ") select " + select
                    + " from " + importTable + " where fexecuteid = ? and fdatafrom = '0' and " + target + " = ?";
            // The affected-row counts of all the rules are added up to give the number of derived
            // rows.
            count += DB.update(BCMConstant.DBROUTE, sql,
                    new Object[]{rule.getString("targetvalue"), executeId, rule.getString("srcvalue")});
        }
        return count;
    }
}
