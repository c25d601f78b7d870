package kd.fi.bcm.business.formula.calculate;

import java.util.function.Supplier;

import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.parser.AntlrParser;

/**
 * Calculates plain arithmetic texts (numbers, + - * /, unary minus, parentheses) that formulas
 * were rewritten to; each result is kept in a value the engine's factory makes.
 */
public class FelCalculateEngine {

    /**
     * One parser is shared by all texts this engine calculates.
     */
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
            // Any name or call node throws at once; "(1+2)*3" gives 9, "A1+1" an exception.
            value.setValue(parser.parse(expr).eval(node -> {
                throw new IllegalArgumentException(node + " is not a number");
            }));
            return value.getValue();
        } catch (Exception e) {
            return e;
        }
    }
}
