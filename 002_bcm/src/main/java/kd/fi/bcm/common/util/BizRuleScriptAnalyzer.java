/*
 * Scans the script once, character by character, and counts lines by newlines. Line comments are
 * skipped up to their newline, while block comments, quoted strings and backtick strings are
 * jumped over whole, so brackets inside them are ignored. Each opening bracket goes on a stack
 * with its line, and each closing bracket must match the top. The first problem found is returned
 * as a localized message with its line.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.resource.ResManager;

/**
 * Grammar check of a business rule script, done without a script engine: strings and comments
 * must be closed and brackets ( [ { must pair up in order.
 */
public class BizRuleScriptAnalyzer {

    private final String script;

    public BizRuleScriptAnalyzer(String script) {
        this.script = script;
    }

    /**
     * @return the first grammar error with its line, or "" when the script is fine
     */
    public String checkValidate() {
        // A null script has nothing to check and passes.
        if (script == null) {
            return "";
        }
        Deque<int[]> open = new ArrayDeque<>();
        int line = 1;
        int len = script.length();
        for (int i = 0; i < len; i++) {
            char c = script.charAt(i);
            if (c == '\n') {
                line++;
            } else if (c == '/' && i + 1 < len && script.charAt(i + 1) == '/') {
                // Stops before the newline so that the loop's next step still counts it.
                while (i + 1 < len && script.charAt(i + 1) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < len && script.charAt(i + 1) == '*') {
                int start = line;
                int end = script.indexOf("*/", i + 2);
                if (end < 0) {
                    return error(start, ResManager.loadKDString("注释未结束。", "BizRuleScriptAnalyzer_1", "fi-bcm-common"));
                }
                // Adds the newlines the comment spans, because the jump bypasses the line counter;
                // i ends on the closing slash.
                line += countLines(i, end);
                i = end + 1;
            } else if (c == '"' || c == '\'' || c == '`') {
                int start = line;
                int j = i + 1;
                // Single and double quotes end at a newline, but backtick strings may span lines.
                // A backslash skips the next character, so "a\"b" stays one string.
                while (j < len && script.charAt(j) != c && (c == '`' || script.charAt(j) != '\n')) {
                    if (script.charAt(j) == '\\') {
                        j++;
                    }
                    j++;
                }
                if (j >= len || script.charAt(j) != c) {
                    return error(start, ResManager.loadKDString("字符串未结束。", "BizRuleScriptAnalyzer_2", "fi-bcm-common"));
                }
                line += countLines(i, j);
                i = j;
            } else if (c == '(' || c == '[' || c == '{') {
                // Each entry keeps the bracket character and its line for the error text.
                open.push(new int[]{c, line});
            } else if (c == ')' || c == ']' || c == '}') {
                char expected = c == ')' ? '(' : c == ']' ? '[' : '{';
                if (open.isEmpty() || open.peek()[0] != expected) {
                    return error(line, String.format(ResManager.loadKDString("多余的“%s”。", "BizRuleScriptAnalyzer_3", "fi-bcm-common"), c));
                }
                open.pop();
            }
        }
        if (!open.isEmpty()) {
            // Reports the innermost unclosed bracket; for "f({" that is the "{", with its line.
            int[] last = open.peek();
            return error(last[1], String.format(ResManager.loadKDString("“%s”未闭合。", "BizRuleScriptAnalyzer_4", "fi-bcm-common"), (char) last[0]));
        }
        return "";
    }

    private int countLines(int from, int to) {
        int n = 0;
        for (int k = from; k < to; k++) {
            if (script.charAt(k) == '\n') {
                n++;
            }
        }
        return n;
    }

    private static String error(int line, String what) {
        return String.format(ResManager.loadKDString("脚本语法错误，第%1$s行：%2$s", "BizRuleScriptAnalyzer_0", "fi-bcm-common"), line, what);
    }
}
