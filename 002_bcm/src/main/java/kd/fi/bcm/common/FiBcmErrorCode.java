package kd.fi.bcm.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * The error codes of business rules with their message texts; the arguments of the exception that
 * carries a code fill its text.
 */
public class FiBcmErrorCode {

    /**
     * Each entry holds the default text, then its resource key. The %1$s and %2$s placeholders
     * take the method name and the parameter limit.
     */
    private static final Map<String, String[]> MESSAGES = new HashMap<>(4);

    static {
        MESSAGES.put("fi.bcm.paramOverLimit", new String[]{"%1$s方法的参数个数不能超过%2$s个。", "FiBcmErrorCode_0"});
        MESSAGES.put("fi.bcm.paramLessLimit", new String[]{"%1$s方法的参数个数不能少于%2$s个。", "FiBcmErrorCode_1"});
        MESSAGES.put("fi.bcm.scriptParamError", new String[]{"函数参数错误，请检查。", "FiBcmErrorCode_2"});
    }

    /**
     * An unknown code keeps the code itself as its text.
     */
    public static ErrorCode create(String code) {
        String[] message = MESSAGES.get(code);
        // The text is loaded by its resource key from the fi-bcm-common project, with the first
        // element as its default text.
        return new ErrorCode(code, message == null ? code : ResManager.loadKDString(message[0], message[1], "fi-bcm-common"));
    }
}
