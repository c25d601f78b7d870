package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.bcm.common.Pair;

/**
 * Reads the floating parts of a source-system formula such as
 * ACCT("org","1001","dept|D01,proj|P1","@cp"): its quoted parameters hold dimension items written
 * "dim|member" (separated by ',' or ';') and floating fields written "@name".
 */
public class AnalysisFormulaUtil {

    /**
     * A parameter has no escaping: the next quote always ends it.
     */
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    /**
     * A dimension name right before "|@". Quotes, '|', separators and '@' are excluded, so
     * "1001|dept|@" yields dept only.
     */
    private static final Pattern FLOAT_ITEM = Pattern.compile("([^\"|,;@]+)\\|@");

    /**
     * Never cleared, so it grows by one entry per distinct formula text. The concurrent map lets
     * several threads share it.
     */
    private static final Map<String, Pair<Map<String, List<String>>, List<String>>> CACHE = new ConcurrentHashMap<>();

    /**
     * p1: each floating field -> the indexes (from 0) of the quoted parameters it stands in; p2: the
     * dimensions of the "dim|member" items (also those after an account, "1001|dim|member") in the
     * order they appear. Kept per formula text.
     */
    public static Pair<Map<String, List<String>>, List<String>> getFormulaDimPairByCache(String formula) {
        return CACHE.computeIfAbsent(formula, AnalysisFormulaUtil::getFormulaDimPair);
    }

    private static Pair<Map<String, List<String>>, List<String>> getFormulaDimPair(String formula) {
        Map<String, List<String>> fields = new LinkedHashMap<>(4);
        List<String> dims = new ArrayList<>(4);
        Matcher m = QUOTED.matcher(formula);
        // index counts every quoted parameter, not just the floating ones. In ACCT("org","@cp"),
        // @cp gets "1".
        for (int index = 0; m.find(); index++) {
            String param = m.group(1).trim();
            // A floating field used in several parameters collects all their indexes, in order.
            if (param.startsWith("@")) {
                fields.computeIfAbsent(param, k -> new ArrayList<>()).add(String.valueOf(index));
                continue;
            }
            for (String item : param.split("[,;]")) {
                // "dim|member|dim|member", or after an account "account|dim|member|..."
                String[] parts = item.trim().split("\\|");
                // Starting at length % 2 skips a leading account when the part count is odd.
                // "1001|dept|D01" starts at 1 and takes dept, while "dept|D01" starts at 0.
                for (int i = parts.length % 2; i + 1 < parts.length; i += 2) {
                    if (!dims.contains(parts[i])) {
                        dims.add(parts[i]);
                    }
                }
            }
        }
        return Pair.onePair(fields, dims);
    }

    /**
     * Adds to result every combination that takes one member from each list of dims, from the
     * list at index on, after the members in current: [[01,02],[03]] gives [01,03] and [02,03].
     */
    public static void descartes(List<List<String>> dims, List<List<String>> result, int index, List<String> current) {
        if (index == dims.size()) {
            // No lists at all give no combination, not one empty one. An empty list among them
            // also gives none.
            if (!dims.isEmpty()) {
                result.add(new ArrayList<>(current));
            }
            return;
        }
        for (String member : dims.get(index)) {
            current.add(member);
            descartes(dims, result, index + 1, current);
            // Takes the member back off, so current is as it was for the next member and for the
            // caller.
            current.remove(current.size() - 1);
        }
    }

    /**
     * Adds the floating dimension items of a formula, written "dim|@" in its quoted parameters
     * (e.g. "1001|dept|@" or "dept|@,proj|@"), to pair: p1 the item text as it stands in the
     * formula, p2 its dimension, each item once, in the order they appear.
     */
    public static void generateFloatAcctDy(String formula, Pair<List<String>, List<String>> pair) {
        Matcher quoted = QUOTED.matcher(formula);
        while (quoted.find()) {
            Matcher m = FLOAT_ITEM.matcher(quoted.group(1));
            while (m.find()) {
                String dim = m.group(1).trim();
                String field = dim + "|@";
                // An item met again in another parameter is kept once, so p1 and p2 stay the same
                // length and in step.
                if (!pair.p1.contains(field)) {
                    pair.p1.add(field);
                    pair.p2.add(dim);
                }
            }
        }
    }
}
