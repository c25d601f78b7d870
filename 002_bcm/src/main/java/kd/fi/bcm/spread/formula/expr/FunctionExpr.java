/*
 * Holds a name and a list of arguments, and writes them as NAME(a,b). The parser fills the
 * arguments through getParameters, so the list it returns is the live list, not a copy.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A function call: NAME(p1,p2,...).
 */
public class FunctionExpr extends Expression {

    private String funcionName;

    /**
     * Typed Object, so it can also hold plain values that are not Expressions.
     */
    private List<Object> parameters = new ArrayList<>();

    public FunctionExpr(String funcionName) {
        this.funcionName = funcionName;
    }

    public String getFuncionName() {
        return funcionName;
    }

    public void setFuncionName(String funcionName) {
        this.funcionName = funcionName;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public void setParameters(List<Object> parameters) {
        this.parameters = parameters;
    }

    /**
     * The format sees the function before its name is written, so it may rename it.
     */
    @Override
    public void output(StringBuffer sb, ICustomerFormat format) {
        format.beforeOutput(this, sb);
        sb.append(funcionName).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                // Commas are written with no spaces between the arguments.
                sb.append(',');
            }
            Object param = parameters.get(i);
            if (param instanceof Expression) {
                ((Expression) param).output(sb, format);
            } else {
                // A value that is not an Expression is written as its String.valueOf form, so null
                // is written as "null" and the format hooks are not called for it.
                sb.append(param);
            }
        }
        sb.append(')');
        format.afterOutput(this, sb);
    }
}
