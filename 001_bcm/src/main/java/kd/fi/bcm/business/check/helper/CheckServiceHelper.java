/*
 * Reads intercompany amounts from the cube and stores their comparison as reconciliation records.
 * The first check builds one record per counterparty, fills it through reconcile and then replaces
 * the older records of the same version, entity, template and counterparties. The second loads
 * existing records and either reconciles them again or marks their differences accepted. Both rely
 * on recordFilter, loadTemplate and amountQuery, and both call the task callback with false once
 * per record.
 */
package kd.fi.bcm.business.check.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.DiffModeEnum;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * Intercompany reconciliation of one entity. The check template (bcm_checktemplate) names the
 * entity's own accounts ("myaccounts") and the counterparty's accounts ("oppaccounts"), comma
 * separated. For each counterparty the entity's amount (its own accounts against the counterparty)
 * is compared with the counterparty's amount (its accounts against the entity), both read from the
 * cube for the scenario, year, period, currency and the input process (with the adjustment process
 * when adjustments count). Each pair is written as a reconciliation record (bcm_checkrecord):
 * status "1" when balanced, "2" when there is a difference, "3" once the difference was accepted.
 */
public class CheckServiceHelper {

    public static final String STATUS_BALANCED = "1";
    public static final String STATUS_DIFFERENT = "2";
    public static final String STATUS_ACCEPTED = "3";

    private static final String RECORD = "bcm_checkrecord";

    private CheckServiceHelper() {
    }

    /**
     * Reconciles the entity with its counterparties (those given, or else every counterparty it
     * holds amounts against) and replaces their records. Data: "entity|counterparty" -> difference.
     */
    public static CheckResult check(CheckParam param) {
        // The template is loaded first, so a missing one ends the run before any cube query or
        // write.
        DynamicObject template = loadTemplate(param);
        if (template == null) {
            return CheckResult.fail(templateMissing(param));
        }
        // A TreeSet keeps counterparties unique and sorted: a number that appears on several cube
        // rows still yields one record, and records are built in number order.
        Set<String> ics = new TreeSet<>();
        if (param.getIcNumbers() != null && !param.getIcNumbers().isEmpty()) {
            ics.addAll(param.getIcNumbers());
        } else {
            // With no counterparties given, one query over the entity's own accounts, selected by
            // intercompany member with no counterparty filter, lists every counterparty it has
            // amounts against. No rows means nothing is deleted and an empty array is saved.
            MDResultSet rs = OlapServiceHelper.queryData(amountQuery(param, param.getEntity().p2, null, accounts(template, "myaccounts"), true));
            while (rs.next()) {
                ics.add(rs.getString(DimTypesEnum.INTERCOMPANY.getNumber()));
            }
        }
        Map<String, Object> data = new HashMap<>(16);
        List<DynamicObject> records = new ArrayList<>(ics.size());
        for (String ic : ics) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
            record.set("model", param.getModel().p1);
            record.set("scenario", param.getScene().p1);
            record.set("year", param.getYear().p1);
            record.set("period", param.getPeriod().p1);
            record.set("entity", param.getEntity().p1);
            record.set("icnumber", ic);
            record.set("template", template.getLong("id"));
            record.set("createtype", param.getCreateTypeEnum() == null ? null : param.getCreateTypeEnum().getValue());
            reconcile(param, template, record);
            records.add(record);
            // Example: entity E01 and counterparty E02 give the key "E01|E02", mapped to that
            // record's difference.
            data.put(param.getEntity().p2 + "|" + ic, record.getBigDecimal("diffamount"));
            if (param.getTaskCallback() != null) {
                param.getTaskCallback().accept(false);
            }
        }
        // Deletion happens only after every new record is built, and only for this template and
        // the counterparties just reconciled, so records of other counterparties or templates
        // stay.
        if (!ics.isEmpty()) {
            QFilter old = recordFilter(param).and(new QFilter("template", "=", template.getLong("id"))).and(new QFilter("icnumber", "in", ics));
            DeleteServiceHelper.delete(RECORD, old.toArray());
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        return CheckResult.success(data);
    }

    /**
     * Settles the entity's records named in the parameter "checkRecordIds": ACCEPT closes each with
     * its difference, RECHECK reconciles it again. Data: record id -> its status now.
     */
    public static CheckResult check(CheckContext ctx, DiffModeEnum diffMode) {
        CheckParam param = ctx.getParam();
        // Must be a Set of Long under this key; recordFilter's entity and version conditions keep
        // out ids that belong elsewhere.
        Set<Long> ids = param.get("checkRecordIds");
        QFilter filter = recordFilter(param).and(new QFilter("id", "in", ids));
        // Only RECHECK narrows to the parameter's template, because it recomputes amounts from
        // that template's accounts; ACCEPT settles records of any template.
        if (diffMode == DiffModeEnum.RECHECK && param.getCheckTmpl() != null) {
            filter = filter.and(new QFilter("template", "=", param.getCheckTmpl().p1));
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(RECORD, "id,entity,icnumber,template,myamount,oppamount,diffamount,status,diffmode",
                filter.toArray());
        if (records.length == 0) {
            return CheckResult.fail(String.format(ResManager.loadKDString("组织%s没有可处理的对账记录。", "CheckServiceHelper_1", "fi-bcm-business", new Object[0]),
                    param.getEntity().p2));
        }
        DynamicObject template = loadTemplate(param);
        if (diffMode == DiffModeEnum.RECHECK && template == null) {
            return CheckResult.fail(templateMissing(param));
        }
        Map<String, Object> data = new HashMap<>(16);
        for (DynamicObject record : records) {
            // RECHECK recomputes against the current cube and leaves status 1 or 2. ACCEPT turns
            // only status 2 into 3, so balanced or already accepted records keep their status, yet
            // every record gets the mode written.
            if (diffMode == DiffModeEnum.RECHECK) {
                reconcile(param, template, record);
            } else if (STATUS_DIFFERENT.equals(record.getString("status"))) {
                record.set("status", STATUS_ACCEPTED);
            }
            record.set("diffmode", String.valueOf(diffMode.getValue()));
            // The record id as text maps to its status after this pass, for example "1001" to "3"
            // for a difference just accepted.
            data.put(String.valueOf(record.getLong("id")), record.getString("status"));
            if (param.getTaskCallback() != null) {
                param.getTaskCallback().accept(false);
            }
        }
        SaveServiceHelper.save(records);
        return CheckResult.success(data);
    }

    /**
     * Null when no template is named; otherwise it is the row queryOne finds by id, and callers
     * report a null row as a missing template.
     */
    private static DynamicObject loadTemplate(CheckParam param) {
        if (param.getCheckTmpl() == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("bcm_checktemplate", "id,number,myaccounts,oppaccounts",
                new QFilter[]{new QFilter("id", "=", param.getCheckTmpl().p1)});
    }

    /**
     * The message names the template number, or nothing when no template was named.
     */
    private static String templateMissing(CheckParam param) {
        Pair<Long, String> tmpl = param.getCheckTmpl();
        return String.format(ResManager.loadKDString("对账模板%s不存在。", "CheckServiceHelper_0", "fi-bcm-business", new Object[0]),
                tmpl == null ? "" : tmpl.p2);
    }

    /**
     * Covers the version (model, scenario, year and period) and the entity; it is shared by the
     * delete of old records and the load of records to settle.
     */
    private static QFilter recordFilter(CheckParam param) {
        return new QFilter("model", "=", param.getModel().p1)
                .and(new QFilter("scenario", "=", param.getScene().p1))
                .and(new QFilter("year", "=", param.getYear().p1))
                .and(new QFilter("period", "=", param.getPeriod().p1))
                .and(new QFilter("entity", "=", param.getEntity().p1));
    }

    /**
     * Mine is the entity's amount on its accounts against the counterparty, and theirs swaps the
     * roles and uses the counterparty's accounts. Example: 100 against 80 gives difference 20 and
     * status 2. signum makes 0.00 count as balanced, which equals against ZERO would not.
     */
    private static void reconcile(CheckParam param, DynamicObject template, DynamicObject record) {
        String ic = record.getString("icnumber");
        BigDecimal mine = amount(amountQuery(param, param.getEntity().p2, ic, accounts(template, "myaccounts"), false));
        BigDecimal theirs = amount(amountQuery(param, ic, param.getEntity().p2, accounts(template, "oppaccounts"), false));
        BigDecimal diff = mine.subtract(theirs);
        record.set("myamount", mine);
        record.set("oppamount", theirs);
        record.set("diffamount", diff);
        record.set("status", diff.signum() == 0 ? STATUS_BALANCED : STATUS_DIFFERENT);
    }

    /**
     * Blank pieces are dropped: " A01, ,A02 " gives A01 and A02, and a null field gives no
     * accounts.
     */
    private static String[] accounts(DynamicObject template, String field) {
        String text = template.getString(field);
        return text == null ? new String[0] : Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    /**
     * byIc selects the intercompany field so rows come back per counterparty; otherwise the entity
     * field is selected. A null ic leaves the intercompany dimension open.
     */
    private static SQLBuilder amountQuery(CheckParam param, String entity, String ic, String[] accounts, boolean byIc) {
        SQLBuilder sql = new SQLBuilder(param.getModel().p2);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.addSelectField(byIc ? DimTypesEnum.INTERCOMPANY.getNumber() : DimTypesEnum.ENTITY.getNumber());
        sql.addFilter(DimTypesEnum.ENTITY.getNumber(), entity);
        if (ic != null) {
            sql.addFilter(DimTypesEnum.INTERCOMPANY.getNumber(), ic);
        }
        sql.addFilter(DimTypesEnum.ACCOUNT.getNumber(), accounts);
        sql.addFilter(DimTypesEnum.SCENARIO.getNumber(), param.getScene().p2);
        sql.addFilter(DimTypesEnum.YEAR.getNumber(), param.getYear().p2);
        sql.addFilter(DimTypesEnum.PERIOD.getNumber(), param.getPeriod().p2);
        if (param.getCurrency() != null) {
            sql.addFilter(DimTypesEnum.CURRENCY.getNumber(), param.getCurrency().p2);
        }
        sql.addFilter(DimTypesEnum.PROCESS.getNumber(), param.isIncludeAdj() ? new String[]{"EIRpt", "ERAdj"} : new String[]{"EIRpt"});
        return sql;
    }

    /**
     * Rows with a null amount are skipped and no rows give zero. Values are parsed from their
     * text, so amounts 50 and 30.5 sum to 80.5.
     */
    private static BigDecimal amount(SQLBuilder sql) {
        BigDecimal sum = BigDecimal.ZERO;
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        while (rs.next()) {
            Object value = rs.getRow().get(FacTabFieldDefEnum.FIELD_MONEY.getField());
            if (value != null) {
                sum = sum.add(new BigDecimal(value.toString()));
            }
        }
        return sum;
    }
}
