package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.function.Supplier;

import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;

/**
 * Calculates plain arithmetic texts (numbers, + - * /, unary minus, parentheses) that formulas
 * were rewritten to; each result is kept in a value the engine's factory makes.
 */
public class FelCalculateEngine {

    private final AntlrParser parser = new AntlrParser(new FelEngine());

    private final Supplier<? extends Value> valueFactory;

    private FelCalculateEngine(Supplier<? extends Value> valueFactory) {
        this.valueFactory = valueFactory;
    }

    public static FelCalculateEngine engine(Supplier<? extends Value> valueFactory) {
        return new FelCalculateEngine(valueFactory);
    }

    /**
     * The value of the text as a BigDecimal; a text that is not plain arithmetic (a name, a call,
     * a syntax error) or a division by zero gives back the exception instead of throwing it.
     */
    public Object calculate(String expr) {
        try {
            Value value = valueFactory.get();
            value.setValue(eval(parser.parse(expr)));
            return value.getValue();
        } catch (Exception e) {
            return e;
        }
    }

    private static BigDecimal eval(FelNode node) {
        switch (node.getKind()) {
            case NUMBER:
                return new BigDecimal(node.getText());
            case OPERATOR:
                BigDecimal left = eval(node.getChildren().get(0));
                if (node.getChildren().size() == 1) {
                    return "-".equals(node.getText()) ? left.negate() : left;
                }
                BigDecimal right = eval(node.getChildren().get(1));
                switch (node.getText()) {
                    case "+":
                        return left.add(right);
                    case "-":
                        return left.subtract(right);
                    case "*":
                        return left.multiply(right);
                    default:
                        if (right.signum() == 0) {
                            throw new ArithmeticException("division by zero");
                        }
                        return left.divide(right, MathContext.DECIMAL64);
                }
            default:
                throw new IllegalArgumentException(node + " is not a number");
        }
    }
}
