package kd.fi.bcm.common.mq;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.mq.MessageAcker;

/**
 * A queue message that asks for a service call: the service class, its method and the arguments,
 * sent as JSON text, e.g. {"serviceName":"a.b.C","methodName":"m","params":[1,"x"]}.
 */
public class MQMsServiceMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private String serviceName;
    private String methodName;
    private List<Object> params;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public List<Object> getParams() {
        return params;
    }

    public void setParams(List<Object> params) {
        this.params = params;
    }

    public String genSendMQFormatMessage() {
        return JSON.toJSONString(this);
    }

    /**
     * Reads the text that genSendMQFormatMessage wrote; text of another layout fails.
     */
    public static MQMsServiceMessage cast(String json) {
        JSONObject obj = JSON.parseObject(json);
        if (obj == null || !obj.containsKey("serviceName") || !obj.containsKey("methodName")) {
            throw new IllegalArgumentException("not a service message: " + json);
        }
        return obj.toJavaObject(MQMsServiceMessage.class);
    }

    /**
     * Calls the method of that name and argument count (static, or on a new instance of the
     * service); the caller acks the message when this returns.
     */
    public void onMessage(String messageId, boolean resend, MessageAcker acker) throws Exception {
        // Null params means a call with no arguments.
        Object[] args = params == null ? new Object[0] : params.toArray();
        Class<?> service = Class.forName(serviceName);
        // getMethods sees public methods only, inherited ones included. Overloads are told apart
        // by argument count alone, and the first match in getMethods order wins; that order is not
        // fixed.
        for (Method method : service.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // Each argument arrives as parsed JSON, such as a number, string, map or list,
                    // and is converted to the declared parameter type.
                    values[i] = TypeUtils.castToJavaBean(args[i], types[i]);
                }
                // An instance method needs a public no-argument constructor, and each message gets
                // a new instance.
                Object target = Modifier.isStatic(method.getModifiers()) ? null : service.newInstance();
                try {
                    method.invoke(target, values);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so the caller sees the service's own
                    // exception. A cause that is an Error is rethrown still wrapped.
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
                return;
            }
        }
        // Reached when no public method has that name and that argument count.
        throw new NoSuchMethodException(serviceName + "#" + methodName + " with " + args.length + " arguments");
    }
}
