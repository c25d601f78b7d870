/*
 * Turns formula text into formula objects. It repeatedly matches a call whose arguments hold no
 * parentheses, builds that call's formula with a random uuid and parameters, and writes '@uuid@'
 * in its place, so the enclosing call can match on the next pass. parse works on the coder's
 * encoded text. toParam turns any argument the coder decodes to a non-null value into a
 * StringExpr. An argument that equals '@uuid@' becomes the formula built earlier for it, which is
 * how nesting survives the flattening.
 */
package kd.fi.bcm.business.formula.express;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.RefFormula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.model.excelformula.ROUNDFormula;
import kd.fi.bcm.business.formula.model.gl.AcctCFFormula;
import kd.fi.bcm.business.formula.model.gl.AcctFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Splits a formula expression into its function calls. Innermost calls are taken first, so the
 * outermost call is the last formula of the list; each call is replaced in the expression by its
 * formula's uuid between '@'.
 */
public class ExpressParser {

    /**
     * A name followed by parentheses with no '(' or ')' inside, so only innermost calls match; a
     * bare group such as (1+2) never matches and stays in the text.
     */
    private static final Pattern CALL = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\(([^()]*)\\)");
    /**
     * Optional minus, digits and an optional fraction; '+1', '.5' or '1e3' do not match and are
     * kept as raw strings.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    public Pair<String, List<IFormula>> parse(String formula, EncoderService coder) {
        String expr = coder.encode(formula);
        List<IFormula> formulas = new ArrayList<>();
        Matcher m = CALL.matcher(expr);
        while (m.find()) {
            IFormula f = newFormula(m.group(1));
            f.setUUID(UUID.randomUUID().toString());
            ParamList params = new ParamList();
            // 'f()' or 'f( )' gets an empty ParamList. split drops trailing empty pieces, so
            // 'f(a,)' has one parameter, while 'f(a,,b)' has an empty-string middle one.
            if (!m.group(2).trim().isEmpty()) {
                for (String arg : m.group(2).split(",")) {
                    params.add(new ParamItem(toParam(arg.trim(), coder, formulas)));
                }
            }
            f.initParam(params);
            formulas.add(f);
            // Example, with the coder decoding none of the arguments: ROUND(V(x),2) first matches
            // V(x), which becomes '@u1@' and leaves ROUND(@u1@,2); ROUND then gets the V formula
            // and BigDecimal 2 as parameters and becomes '@u2@', the returned text, with the list
            // [V, ROUND].
            expr = expr.substring(0, m.start()) + "@" + f.getUUID() + "@" + expr.substring(m.end());
            // A fresh matcher is needed because the old one is bound to the previous string; the
            // scan restarts from the beginning.
            m = CALL.matcher(expr);
        }
        return Pair.onePair(expr, formulas);
    }

    private static Object toParam(String arg, EncoderService coder, List<IFormula> formulas) {
        String str = coder.decode(arg);
        if (str != null) {
            return new StringExpr(str);
        }
        if (NUMBER.matcher(arg).matches()) {
            return new BigDecimal(arg);
        }
        // Only formulas built earlier in this parse are searched; the innermost-first order means
        // each nested call is already among them.
        for (IFormula f : formulas) {
            if (arg.equals("@" + f.getUUID() + "@")) {
                return f;
            }
        }
        return arg;
    }

    private static IFormula newFormula(String name) {
        if ("ROUND".equalsIgnoreCase(name)) {
            return new ROUNDFormula();
        }
        if ("V_DM".equalsIgnoreCase(name)) {
            return new VDmFormula();
        }
        if ("REF".equalsIgnoreCase(name)) {
            return new RefFormula();
        }
        if ("V".equalsIgnoreCase(name)) {
            return new VFormula();
        }
        if ("GETJLENTRY".equalsIgnoreCase(name)) {
            return new GetJLEntryFormula();
        }
        if ("ACCT".equalsIgnoreCase(name)) {
            return new AcctFormula();
        }
        if ("ACCTCF".equalsIgnoreCase(name)) {
            return new AcctCFFormula();
        }
        // Any other name, e.g. SUM, aborts the whole parse. Names are compared ignoring case.
        throw new KDBizException("Unsupported formula: " + name);
    }
}
