package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;

/**
 * Calculates formulas in a context. A formula is arithmetic over numbers and names: + - * /,
 * unary minus, parentheses; a name (letters, digits, '_' and '.', not starting with a digit) takes
 * its value from the context's external data provider.
 */
public class CalculateService {

    private final ICalContext _ctx;

    public CalculateService(ICalContext ctx) {
        this._ctx = ctx;
    }

    public ICalContext get_ctx() {
        return _ctx;
    }

    /**
     * The value of one formula as a Double. A formula that cannot be calculated (a syntax error, a
     * name the provider does not know, a division by zero) gives back the exception instead of
     * throwing it.
     */
    public Object singleCalculate(String express) {
        try {
            Parser parser = new Parser(express);
            BigDecimal value = parser.expr();
            if (parser.pos < express.length()) {
                throw new IllegalArgumentException("unexpected '" + express.substring(parser.pos) + "' in " + express);
            }
            return value.doubleValue();
        } catch (Exception e) {
            return e;
        }
    }

    private class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        BigDecimal expr() {
            BigDecimal value = term();
            while (true) {
                if (eat('+')) {
                    value = value.add(term());
                } else if (eat('-')) {
                    value = value.subtract(term());
                } else {
                    return value;
                }
            }
        }

        BigDecimal term() {
            BigDecimal value = unary();
            while (true) {
                if (eat('*')) {
                    value = value.multiply(unary());
                } else if (eat('/')) {
                    BigDecimal divisor = unary();
                    if (divisor.signum() == 0) {
                        throw new ArithmeticException("division by zero in " + text);
                    }
                    value = value.divide(divisor, MathContext.DECIMAL64);
                } else {
                    return value;
                }
            }
        }

        BigDecimal unary() {
            if (eat('-')) {
                return unary().negate();
            }
            if (eat('+')) {
                return unary();
            }
            if (eat('(')) {
                BigDecimal value = expr();
                if (!eat(')')) {
                    throw new IllegalArgumentException("missing ')' in " + text);
                }
                return value;
            }
            skipBlanks();
            int start = pos;
            if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new BigDecimal(text.substring(start, pos));
            }
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("value expected at " + pos + " in " + text);
            }
            String name = text.substring(start, pos);
            IExternalDataProvider provider = _ctx.getExternalDataProvider();
            if (provider == null || !provider.containsKey(name)) {
                throw new IllegalArgumentException("unknown name " + name + " in " + text);
            }
            Object value = provider.get(name);
            if (value == null) {
                throw new IllegalArgumentException(name + " has no value");
            }
            return new BigDecimal(value.toString());
        }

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
