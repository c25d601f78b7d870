/*
 * Recursive-descent parser turning expression text into a tree of FelNode values. parse starts at
 * sum, which reads terms through product, which reads factors through unary. unary recurses back
 * into sum for a parenthesised group, so * and / bind tighter than + and -, and operators of one
 * level group left to right. The Reader's position is its only state and only moves forward.
 */
package kd.fi.bcm.fel.parser;

import kd.fi.bcm.fel.FelEngine;

/**
 * Parses the expressions of an engine into nodes: numbers, names (letters, digits, '_' and '.',
 * not starting with a digit), calculated calls written '@uuid@', + - * /, unary minus and
 * parentheses, with the usual precedence.
 */
public class AntlrParser {

    /**
     * The engine the parsed expressions are calculated with.
     */
    private final FelEngine engine;

    public AntlrParser(FelEngine engine) {
        this.engine = engine;
    }

    /**
     * The root node of the expression; a syntax error throws an IllegalArgumentException.
     */
    public FelNode parse(String expr) {
        Reader reader = new Reader(expr);
        FelNode node = reader.sum();
        // sum stops at the first character it cannot use, so leftovers such as "1 2" are reported
        // here rather than dropped.
        reader.skipBlanks();
        if (reader.pos < expr.length()) {
            throw new IllegalArgumentException("unexpected '" + expr.substring(reader.pos) + "' in " + expr);
        }
        return node;
    }

    private static class Reader {
        private final String text;
        private int pos;

        Reader(String text) {
            this.text = text;
        }

        FelNode sum() {
            FelNode left = product();
            while (peek('+') || peek('-')) {
                // pos++ consumes the sign before product reads the right side; the new node
                // becomes the left operand, so 8-3-2 parses as (8-3)-2, which is 3.
                left = operator(text.charAt(pos++), left, product());
            }
            return left;
        }

        FelNode product() {
            FelNode left = unary();
            while (peek('*') || peek('/')) {
                left = operator(text.charAt(pos++), left, unary());
            }
            return left;
        }

        FelNode unary() {
            if (peek('-') || peek('+')) {
                // A sign node has one child, unlike a binary operator node with two; recursing
                // allows chains such as --x.
                FelNode node = new FelNode(FelNode.Kind.OPERATOR, String.valueOf(text.charAt(pos++)));
                node.getChildren().add(unary());
                return node;
            }
            if (peek('(')) {
                pos++;
                FelNode node = sum();
                if (!peek(')')) {
                    throw new IllegalArgumentException("missing ')' in " + text);
                }
                pos++;
                return node;
            }
            if (peek('@')) {
                // The call id is the text up to the next '@', e.g. "@ab@*2" gives a CALL node
                // "ab", so an id cannot contain '@'.
                int end = text.indexOf('@', pos + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("missing '@' in " + text);
                }
                FelNode node = new FelNode(FelNode.Kind.CALL, text.substring(pos + 1, end));
                pos = end + 1;
                return node;
            }
            // The peek calls above have already skipped blanks, so the value starts exactly at
            // pos.
            int start = pos;
            // Digits and dots are read as one run without checking, so ".5" is a number and
            // "1.2.3" becomes a single NUMBER node.
            if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new FelNode(FelNode.Kind.NUMBER, text.substring(start, pos));
            }
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                pos++;
            }
            // Nothing consumed means an operator, ')' or the end stands where a value must come,
            // e.g. "1+" or "*2".
            if (start == pos) {
                throw new IllegalArgumentException("value expected at " + pos + " in " + text);
            }
            return new FelNode(FelNode.Kind.NAME, text.substring(start, pos));
        }

        private static FelNode operator(char sign, FelNode left, FelNode right) {
            FelNode node = new FelNode(FelNode.Kind.OPERATOR, String.valueOf(sign));
            node.getChildren().add(left);
            node.getChildren().add(right);
            return node;
        }

        /**
         * Skips blanks; true when the next character is ch.
         */
        private boolean peek(char ch) {
            // Every check skips blanks first, so spaces may surround operators and parentheses.
            skipBlanks();
            return pos < text.length() && text.charAt(pos) == ch;
        }

        private void skipBlanks() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
