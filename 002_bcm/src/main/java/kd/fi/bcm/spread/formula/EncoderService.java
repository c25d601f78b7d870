package kd.fi.bcm.spread.formula;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the quoted strings of a formula apart while it is parsed: each string is swapped for a
 * numbered placeholder and can be fetched back by it.
 */
public class EncoderService {

    /**
     * Placeholders look like #S0#, #S1#, …; decode recognises them by this prefix and a closing
     * '#'.
     */
    private static final String MARK = "#S";

    private final List<String> strings = new ArrayList<>();

    /**
     * The formula with every double-quoted string replaced by a placeholder.
     */
    public String encode(String formula) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < formula.length()) {
            char c = formula.charAt(i);
            // An unmatched quote leaves end at -1, so that quote and the rest of the formula are
            // copied unchanged.
            int end = c == '"' ? formula.indexOf('"', i + 1) : -1;
            if (end > i) {
                strings.add(formula.substring(i + 1, end));
                // Indexes count across all encode calls on this instance. For example, "A"&"B"
                // becomes #S0#&#S1# on a fresh one.
                sb.append(MARK).append(strings.size() - 1).append('#');
                i = end + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * The string a placeholder stands for; null when the text is not a placeholder.
     */
    public String decode(String placeholder) {
        if (placeholder.startsWith(MARK) && placeholder.endsWith("#")) {
            // The number between #S and # is the position in encode order on this same instance.
            return strings.get(Integer.parseInt(placeholder.substring(MARK.length(), placeholder.length() - 1)));
        }
        return null;
    }
}
