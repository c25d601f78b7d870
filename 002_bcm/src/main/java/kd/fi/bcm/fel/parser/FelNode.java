package kd.fi.bcm.fel.parser;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A node of a parsed expression: a number, a name, a calculated call ('@uuid@'), or an operator
 * with its operands as children. Its text form (toString) has no blanks and puts each binary
 * operation in parentheses, so expressions that differ only in blanks or redundant parentheses
 * give the same text.
 */
public class FelNode {

    public enum Kind {
        NUMBER, NAME, CALL, OPERATOR
    }

    private final Kind kind;
    private final String text;
    /**
     * There is one child for a sign and two for a binary operation, left operand first.
     */
    private final List<FelNode> children = new ArrayList<>(2);

    public FelNode(Kind kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * For a name the name, for a call the uuid between the '@', for an operator its sign.
     */
    public String getText() {
        return text;
    }

    public List<FelNode> getChildren() {
        return children;
    }

    /**
     * The value of the node: numbers as written, the operators on their operands' values (division
     * with 16 significant digits; a division by zero throws an ArithmeticException), and the value
     * of each name and call as the given function gives it.
     */
    public BigDecimal eval(Function<FelNode, BigDecimal> nameOrCallValue) {
        switch (kind) {
            case NUMBER:
                // The number text is parsed at each evaluation; text such as "1.2" converts, but
                // "1.2.3" throws NumberFormatException.
                return new BigDecimal(text);
            case NAME:
            case CALL:
                return nameOrCallValue.apply(this);
            default:
                BigDecimal left = children.get(0).eval(nameOrCallValue);
                // One child means a sign. "+" leaves the value as it is.
                if (children.size() == 1) {
                    return "-".equals(text) ? left.negate() : left;
                }
                BigDecimal right = children.get(1).eval(nameOrCallValue);
                switch (text) {
                    case "+":
                        return left.add(right);
                    case "-":
                        return left.subtract(right);
                    case "*":
                        return left.multiply(right);
                    default:
                        // Checked before dividing, so the message names the expression.
                        if (right.signum() == 0) {
                            throw new ArithmeticException("division by zero in " + this);
                        }
                        // DECIMAL64 keeps 16 significant digits rounding half-even: 1/3 gives
                        // 0.3333333333333333.
                        return left.divide(right, MathContext.DECIMAL64);
                }
        }
    }

    @Override
    public String toString() {
        if (kind == Kind.CALL) {
            // Calls print with their '@' so the text can be parsed again.
            return "@" + text + "@";
        }
        if (kind != Kind.OPERATOR) {
            return text;
        }
        if (children.size() == 1) {
            // A sign has no parentheses: "-a".
            return text + children.get(0);
        }
        // "a + b*c" prints as "(a+(b*c))".
        return "(" + children.get(0) + text + children.get(1) + ")";
    }
}
