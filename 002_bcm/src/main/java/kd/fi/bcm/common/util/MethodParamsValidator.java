package kd.fi.bcm.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.exception.BizRuleException;

/**
 * Checks the arguments a rule script passes to a built-in function against the argument lists
 * the function accepts, given as the simple class names of the arguments.
 */
public class MethodParamsValidator {

    /**
     * This map is filled only by the static block below and is only read after that.
     */
    private static final Map<String, List<String[]>> METHOD_PARAMS = new HashMap<>(4);

    static {
        // getXDMSet: the position of each list is the type AbstractBizRuleExtFuncService switches on.
        METHOD_PARAMS.put("getXDMSet", Arrays.asList(
                new String[]{"String", "String"},
                new String[]{"String", "XDMScopeInfo"},
                new String[]{"String", "XDMScopeInfo", "String"},
                new String[]{"String", "XDMScopeInfo", "String", "String"},
                new String[]{"XDMScopeInfo", "String"},
                new String[]{"XDMScopeInfo", "String", "String"},
                new String[]{"String"},
                new String[]{"XDMScopeInfo"}));
    }

    /**
     * The position of the first accepted argument list the arguments match; throws when none
     * does.
     */
    public static int checkAndReturnParamType(String method, Object[] args) {
        // An unknown method name gets no argument lists, so it always ends in the exception below.
        List<String[]> paramLists = METHOD_PARAMS.getOrDefault(method, Collections.emptyList());
        for (int type = 0; type < paramLists.size(); type++) {
            String[] params = paramLists.get(type);
            // Only argument lists of the same length are compared, position by position.
            if (params.length != args.length) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < params.length && match; i++) {
                // A null argument never matches. The exact class's simple name is compared, so a
                // subclass of an expected type does not match.
                match = args[i] != null && params[i].equals(args[i].getClass().getSimpleName());
            }
            if (match) {
                // The first matching list wins. Callers switch on this position, so inserting a
                // list shifts every later one.
                return type;
            }
        }
        throw new BizRuleException(String.format(ResManager.loadKDString("%s函数参数定义错误。", "MethodParamsValidator_0", "fi-bcm-common"), method));
    }
}
