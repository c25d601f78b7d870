/*
 * Parses by recursive descent, with one method for each priority level, from loosest to tightest:
 * comparison, concat, additive, term, power, unary, primary. Each level reads operands by calling
 * the next tighter level, then loops while its own operator follows, so every binary operator
 * groups to the left. All the methods of one Parser share the text and the pos cursor, and each
 * call moves pos past what it read. Any input that does not fit throws an
 * IllegalArgumentException.
 */
package kd.fi.bcm.spread.formula;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.OperationType;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

/**
 * Parses a sheet formula (with or without a leading '=') into its expression tree: comparisons
 * (= &lt;&gt; &lt; &gt; &lt;= &gt;=), '&amp;', + -, * /, ^, signs, parentheses, numbers, quoted
 * strings, cell references (B3, $B$3), areas (A1:B3) and function calls NAME(arg, ...).
 */
public class ExcelFormulaPaserHelper {

    /**
     * The '$' marks are matched but not captured, so only the letters and digits reach pos2Point;
     * "$B$3" gives the groups "B" and "3", and the tree does not keep the marks.
     */
    private static final Pattern CELL = Pattern.compile("\\$?([A-Za-z]+)\\$?(\\d+)");

    /**
     * Two-character operators come before their one-character prefixes, so "<=" is not read as "<"
     * followed by "=".
     */
    private static final String[] COMPARISONS = {"<>", "<=", ">=", "=", "<", ">"};

    public static Expression parse(String formula) {
        // Only a '=' that comes first after trimming is dropped: " =A1+1" is parsed as "A1+1".
        Parser parser = new Parser(formula.trim().startsWith("=") ? formula.trim().substring(1) : formula);
        Expression expr = parser.comparison();
        // Once the top-level expression is read, anything but blanks that is left is rejected; "1
        // 2" fails with "unexpected '2'".
        parser.skipBlanks();
        if (parser.pos < parser.text.length()) {
            throw new IllegalArgumentException("unexpected '" + parser.text.substring(parser.pos) + "' in " + formula);
        }
        return expr;
    }

    /**
     * One Parser is made for each formula, because pos holds the state of a single pass over the
     * text.
     */
    private static class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Expression comparison() {
            Expression left = concat();
            while (true) {
                String op = null;
                skipBlanks();
                for (String candidate : COMPARISONS) {
                    if (text.startsWith(candidate, pos)) {
                        op = candidate;
                        break;
                    }
                }
                if (op == null) {
                    return left;
                }
                pos += op.length();
                // operationType maps the operator text to its OperationType code, e.g. "<=" to LE;
                // "1<2=3" becomes (1<2)=3.
                left = binary(operationType(op), left, concat());
            }
        }

        Expression concat() {
            Expression left = additive();
            while (eat('&')) {
                left = binary(OperationType.CONCAT, left, additive());
            }
            return left;
        }

        Expression additive() {
            Expression left = term();
            while (true) {
                if (eat('+')) {
                    left = binary(OperationType.ADD, left, term());
                } else if (eat('-')) {
                    // A left-to-right loop, so "8-2-1" becomes (8-2)-1, which is 5.
                    left = binary(OperationType.SUB, left, term());
                } else {
                    return left;
                }
            }
        }

        Expression term() {
            Expression left = power();
            while (true) {
                if (eat('*')) {
                    left = binary(OperationType.MUL, left, power());
                } else if (eat('/')) {
                    left = binary(OperationType.DIV, left, power());
                } else {
                    return left;
                }
            }
        }

        Expression power() {
            Expression left = unary();
            while (eat('^')) {
                // Also groups to the left, so "2^3^2" becomes (2^3)^2.
                left = binary(OperationType.POW, left, unary());
            }
            return left;
        }

        /**
         * Signs bind tighter than '^' and may repeat, so "-2^2" becomes (-2)^2 and "--1" becomes
         * -(-1).
         */
        Expression unary() {
            if (eat('-')) {
                return new UnaryOperationExpr("-", unary());
            }
            if (eat('+')) {
                return new UnaryOperationExpr("+", unary());
            }
            return primary();
        }

        Expression primary() {
            if (eat('(')) {
                // Brackets start again at the loosest level, so comparisons may appear inside
                // them.
                Expression inner = comparison();
                expect(')');
                return inner;
            }
            skipBlanks();
            // Empty input and a trailing operator such as "1+" both end up here.
            if (pos >= text.length()) {
                throw new IllegalArgumentException("value expected at the end of " + text);
            }
            char c = text.charAt(pos);
            if (c == '"') {
                return string();
            }
            int start = pos;
            // Digits and dots are read together and handed to BigDecimal, so text such as "1.2.3"
            // makes it throw a NumberFormatException.
            if (Character.isDigit(c) || c == '.') {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new NumberExpr(new BigDecimal(text.substring(start, pos)));
            }
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '$')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("unexpected '" + c + "' in " + text);
            }
            String name = text.substring(start, pos);
            // Any name followed by '(' is treated as a function, whatever its shape.
            if (eat('(')) {
                return function(name);
            }
            Matcher cell = CELL.matcher(name);
            if (!cell.matches()) {
                throw new IllegalArgumentException("unknown name " + name + " in " + text);
            }
            // Point.x is the column and Point.y the row, as the ReferenceExpr below uses them.
            Point from = ExcelUtils.pos2Point(cell.group(1) + cell.group(2));
            if (eat(':')) {
                int end = pos;
                // This scan starts right at pos without skipping blanks, so the second cell must
                // follow the ':' directly; "A1: B3" fails.
                while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '$')) {
                    end++;
                }
                Matcher to = CELL.matcher(text.substring(pos, end));
                if (!to.matches()) {
                    throw new IllegalArgumentException("cell expected after ':' in " + text);
                }
                pos = end;
                Point last = ExcelUtils.pos2Point(to.group(1) + to.group(2));
                // The corners are put in order, so "B3:A1" gives the same area as "A1:B3".
                return new AreaExpr(Math.min(from.y, last.y), Math.min(from.x, last.x), Math.max(from.y, last.y), Math.max(from.x, last.x));
            }
            ReferenceExpr ref = new ReferenceExpr();
            ref.setRow(from.y);
            ref.setCol(from.x);
            return ref;
        }

        private Expression function(String name) {
            FunctionExpr function = new FunctionExpr(name);
            // A call with no arguments, such as "NOW()", keeps an empty parameter list.
            if (eat(')')) {
                return function;
            }
            do {
                // Each argument is a full expression, and the arguments are split on commas.
                function.getParameters().add(comparison());
            } while (eat(','));
            expect(')');
            return function;
        }

        /**
         * A quoted string; a doubled quote inside stands for one quote.
         */
        private Expression string() {
            StringBuilder sb = new StringBuilder();
            // Skips the opening quote; the matching quote is found by indexOf.
            pos++;
            while (true) {
                int quote = text.indexOf('"', pos);
                if (quote < 0) {
                    throw new IllegalArgumentException("unclosed string in " + text);
                }
                sb.append(text, pos, quote);
                pos = quote + 1;
                // Two quotes in a row are kept as one quote and reading goes on, so "a""b" gives
                // a"b.
                if (pos < text.length() && text.charAt(pos) == '"') {
                    sb.append('"');
                    pos++;
                } else {
                    return new StringExpr(sb.toString());
                }
            }
        }

        private static Expression binary(int type, Expression left, Expression right) {
            BinaryOperationExpr expr = new BinaryOperationExpr(type);
            expr.setLeft(left);
            expr.setRight(right);
            return expr;
        }

        private static int operationType(String op) {
            // Compares the text against each code from EQ to POW using the table in OperationType,
            // so the parser's operators must match that table's text.
            for (int type = OperationType.EQ; type <= OperationType.POW; type++) {
                if (OperationType.getOperation(type).equals(op)) {
                    return type;
                }
            }
            throw new IllegalArgumentException(op);
        }

        private void expect(char ch) {
            if (!eat(ch)) {
                throw new IllegalArgumentException("'" + ch + "' expected at " + pos + " in " + text);
            }
        }

        /**
         * Blanks are skipped before the test, which lets blanks stand between any two tokens.
         */
        private boolean eat(char ch) {
            skipBlanks();
            if (pos < text.length() && text.charAt(pos) == ch) {
                pos++;
                return true;
            }
            return false;
        }

        private void skipBlanks() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
