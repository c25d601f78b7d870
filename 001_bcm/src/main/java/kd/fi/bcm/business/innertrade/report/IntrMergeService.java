/*
 * Runs in two modes. generate reads both sides' rows from the context's parameters and template,
 * pairs them, builds the merged rows and then calculates formulas. caculate4CslReport only
 * recalculates formulas on a table passed in through setMergeTable, which must be called first.
 * addRow records each generated row's seller and buyer values in the sources map, and
 * calculateFormulas reads that map to resolve seller. and buyer. names. IntrRow does not override
 * equals or hashCode, so these lookups go by object identity and only rows built by this instance
 * find their sources.
 */
package kd.fi.bcm.business.innertrade.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrMergeResult;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the merge node's intercompany rows: each seller row of an org below the node is matched
 * with the buyer row of its counterparty that has the same join-key values; a merged row takes a
 * field's value from the seller's data when the seller model has the field, else from the
 * buyer's. Then the formula fields are calculated, in their execution order. A formula is
 * arithmetic over field numbers of the row; "seller.X" and "buyer.X" read field X of the matched
 * seller and buyer rows. Empty values count as 0.
 */
public class IntrMergeService {

    /**
     * valueOf strips these prefixes; the rest of the name is the field number looked up in the
     * matched side's values.
     */
    private static final String SELLER_PREFIX = "seller.";
    private static final String BUYER_PREFIX = "buyer.";

    private final IntrMergeContext ctx;
    /**
     * Set by generate, or by setMergeTable before caculate4CslReport; calculateFormulas reads its
     * head, so it must not be null there.
     */
    private IntrTable mergeTable;
    /** The seller and buyer values behind each generated row. */
    private final Map<IntrRow, Pair<Map<String, Object>, Map<String, Object>>> sources = new HashMap<>(16);

    public IntrMergeService(IntrMergeContext ctx) {
        this.ctx = ctx;
    }

    public void setMergeTable(IntrTable mergeTable) {
        this.mergeTable = mergeTable;
    }

    /**
     * Recalculates the formula fields of the rows entered on the report.
     */
    public IntrMergeResult caculate4CslReport() {
        // Rows supplied through setMergeTable have no sources entry, so seller.X and buyer.X
        // evaluate to 0 for them; only plain field references carry values.
        calculateFormulas(mergeTable);
        return IntrMergeResult.success(mergeTable);
    }

    /**
     * Generates the merge node's rows from the sellers' and buyers' data.
     */
    public IntrMergeResult generate() {
        IntrMergeParam param = ctx.getParam();
        DynamicObject tmpl = ctx.getTemplate();
        Long tmplId = param.getTemplateId();
        // The map's keys become the org filter for both reads; an empty map makes readRows return
        // no rows at all.
        Map<String, List<Long>> orgs = IntrEntityHelper.getSortEntity(param.getModel().p1, param.getScenario().p1,
                param.getYear().p1, param.getPeriod().p1, Pair.onePair(param.getEntity().p2, param.getEntity().p3));
        // The number (p2) of the resolved currency is used because the data query filters by
        // numbers.
        String currencyNum = IntrReportHelper.getRealCurrencyId(param.getModel().p1, param.getEntity().p1,
                param.getCurrency().p1).p2;
        // Each side is read with its own fields and data model; a blank data model number gives an
        // empty list, so a one-sided template still yields rows from its one side.
        List<Map<String, Object>> sellers = readRows(QueryIntrDataHelper.querySellerFields(tmplId),
                tmpl.getString("seller.number"), currencyNum, orgs);
        List<Map<String, Object>> buyers = readRows(QueryIntrDataHelper.queryBuyerFields(tmplId),
                tmpl.getString("purchaser.number"), currencyNum, orgs);
        List<IntrField> head = ctx.getMergeFieldList();
        // The org and counterparty fields are left out here because key puts them first itself, in
        // a different order for each side.
        List<String> joinKeys = head.stream().filter(IntrField::isJoinKey).map(IntrField::getNumber)
                .filter(n -> !IntrConstant.FIELD_ORG_NUMBER.equals(n) && !IntrConstant.FIELD_IC_NUMBER.equals(n))
                .collect(Collectors.toList());
        Map<String, List<Map<String, Object>>> buyersByKey = new LinkedHashMap<>(16);
        for (Map<String, Object> buyer : buyers) {
            // A buyer's key puts its counterparty before its org, so a buyer of org B trading with
            // A, contract C1, gets "A|B|C1". That is the same key as a seller of org A trading
            // with B, contract C1, whose key puts its org first.
            buyersByKey.computeIfAbsent(key(buyer, IntrConstant.FIELD_IC_NUMBER, IntrConstant.FIELD_ORG_NUMBER, joinKeys),
                    k -> new ArrayList<>(2)).add(buyer);
        }
        List<IntrRow> rows = new ArrayList<>(sellers.size());
        for (Map<String, Object> seller : sellers) {
            List<Map<String, Object>> matched = buyersByKey.get(key(seller, IntrConstant.FIELD_ORG_NUMBER,
                    IntrConstant.FIELD_IC_NUMBER, joinKeys));
            // Removing the buyer means it can match at most one seller. With duplicate keys,
            // sellers take buyers in read order and any extra seller gets a null buyer.
            Map<String, Object> buyer = matched == null || matched.isEmpty() ? null : matched.remove(0);
            addRow(rows, head, seller, buyer);
        }
        // Unmatched buyers become rows of their own, grouped in the order their keys were first
        // seen, since the map is a LinkedHashMap.
        for (List<Map<String, Object>> rest : buyersByKey.values()) {
            for (Map<String, Object> buyer : rest) {
                addRow(rows, head, null, buyer);
            }
        }
        mergeTable = new IntrTable(head, rows);
        calculateFormulas(mergeTable);
        return IntrMergeResult.success(mergeTable);
    }

    /**
     * The rows of the data model whose org and counterparty are both below the merge node and
     * meet first there, as field number -> value.
     */
    private List<Map<String, Object>> readRows(List<IntrField> fields, String dataModelNum, String currencyNum,
            Map<String, List<Long>> orgs) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        // With no data model or no orgs, nothing is queried.
        if (StringUtils.isBlank(dataModelNum) || orgs.isEmpty()) {
            return result;
        }
        IntrMergeParam param = ctx.getParam();
        DynamicObjectCollection records = QueryIntrDataHelper.querySellerOrBuyerData(param.getModel().p2,
                dataModelNum, param.getScenario().p2, param.getYear().p2, param.getPeriod().p2, currencyNum,
                orgs.keySet());
        String modelNum = param.getModelNumber();
        for (DynamicObject record : records) {
            String org = record.getString("entity");
            String ic = record.getString("internalcompany");
            // Records that fail the common-parent check, against the node's long number (p3) and
            // the long numbers of the org and counterparty, are skipped. The member lookups are
            // used without a null check.
            if (!IntrEntityHelper.checkCommonParentEntity(param.getEntity().p3,
                    MemberReader.findEntityMemberByNum(modelNum, org).getLongNumber(),
                    MemberReader.findEntityMemberByNum(modelNum, ic).getLongNumber())) {
                continue;
            }
            // Every field of this side is put in the map, even when its value is null. So in
            // addRow a seller field with a null value still takes precedence over the buyer's
            // value.
            Map<String, Object> values = new HashMap<>(16);
            for (IntrField field : fields) {
                values.put(field.getNumber(), record.get(field.getBoundField()));
            }
            result.add(values);
        }
        return result;
    }

    private static String key(Map<String, Object> values, String orgField, String icField, List<String> joinKeys) {
        List<String> parts = new ArrayList<>(joinKeys.size() + 2);
        // String.valueOf gives "null" for a missing value, so two missing values match each other.
        parts.add(String.valueOf(values.get(orgField)));
        parts.add(String.valueOf(values.get(icField)));
        for (String joinKey : joinKeys) {
            Object value = values.get(joinKey);
            // Decimals are normalised so scale doesn't block a match: 100.00 and 1E+2 both become
            // "100".
            parts.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                    : String.valueOf(value));
        }
        return String.join("|", parts);
    }

    private void addRow(List<IntrRow> rows, List<IntrField> head, Map<String, Object> seller, Map<String, Object> buyer) {
        IntrRow row = new IntrRow();
        for (IntrField field : head) {
            String number = field.getNumber();
            Object value = null;
            // A field is chosen by presence, not by value: the seller side decides whenever its
            // model has the field.
            if (seller != null && seller.containsKey(number)) {
                value = seller.get(number);
            } else if (buyer != null && buyer.containsKey(number)) {
                value = buyer.get(number);
            }
            row.getData().put(number, value);
        }
        // generate never passes both sides as null, so when the seller is null, the buyer here is
        // not.
        if (seller == null) {
            // A buyer row alone names the seller as its counterparty.
            row.getData().put(IntrConstant.FIELD_ORG_NUMBER, buyer.get(IntrConstant.FIELD_IC_NUMBER));
            row.getData().put(IntrConstant.FIELD_IC_NUMBER, buyer.get(IntrConstant.FIELD_ORG_NUMBER));
        }
        // Keyed by the row object itself; calculateFormulas uses this to find the row's two sides.
        sources.put(row, Pair.onePair(seller, buyer));
        rows.add(row);
    }

    private void calculateFormulas(IntrTable table) {
        // Formulas are ordered by formulaSeq, with a missing value taken as 0. Stream sorting is
        // stable, so equal values keep head order: sequences null, 2 and 1 run in the order null,
        // 1, 2.
        List<IntrField> formulaFields = table.getHead().stream().filter(f -> StringUtils.isNotBlank(f.getFormula()))
                .sorted(Comparator.comparing(f -> f.getFormulaSeq() == null ? 0 : f.getFormulaSeq()))
                .collect(Collectors.toList());
        if (formulaFields.isEmpty() || table.getRows() == null) {
            return;
        }
        // One parser serves all fields, and each formula is parsed once, then evaluated per row.
        AntlrParser parser = new AntlrParser(new FelEngine());
        for (IntrField field : formulaFields) {
            FelNode node = parser.parse(field.getFormula());
            for (IntrRow row : table.getRows()) {
                Pair<Map<String, Object>, Map<String, Object>> source = sources.get(row);
                // Fields form the outer loop and results go back into the row's data, so a later
                // formula sees the results of earlier formulas for the same row.
                row.getData().put(field.getNumber(), node.eval(n -> valueOf(n.getText(), row, source)));
            }
        }
    }

    private static BigDecimal valueOf(String name, IntrRow row, Pair<Map<String, Object>, Map<String, Object>> source) {
        Object value;
        if (name.startsWith(SELLER_PREFIX)) {
            // A missing side, or a row with no sources entry, gives null here, which becomes 0
            // below.
            value = source == null || source.p1 == null ? null : source.p1.get(name.substring(SELLER_PREFIX.length()));
        } else if (name.startsWith(BUYER_PREFIX)) {
            value = source == null || source.p2 == null ? null : source.p2.get(name.substring(BUYER_PREFIX.length()));
        } else {
            value = row.getData().get(name);
        }
        // Blank text, as well as null, counts as 0.
        if (value == null || StringUtils.isBlank(value.toString())) {
            return BigDecimal.ZERO;
        }
        // Other types are converted through their text, so text that is not a number makes the
        // BigDecimal constructor throw NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
