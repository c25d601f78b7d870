package kd.fi.bcm.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.lang3.ClassUtils;

/**
 * Calls into classes of other parts by name, so that a part need not depend on them at build time.
 */
public class InvokeUtils {

    /**
     * Runs the public static method of that name whose parameters take the arguments; an exception
     * the method throws reaches the caller as it is.
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] params) {
        // Null params means no arguments.
        Object[] args = params == null ? new Object[0] : params;
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("class not found: " + className, e);
        }
        for (Method method : clazz.getMethods()) {
            // Only public methods are seen. The first one in getMethods order whose parameters
            // take the arguments runs; that order is not fixed, so two overloads that both fit are
            // ambiguous.
            if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers()) && accepts(method.getParameterTypes(), args)) {
                try {
                    return method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    // Runtime exceptions reach the caller unchanged. Checked exceptions and errors
                    // come wrapped in IllegalStateException.
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Reached when no public static method of that name accepts the arguments.
        throw new IllegalStateException(String.format("no static method %s.%s for %s arguments", className, methodName, args.length));
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // Wrapper types let boxed arguments match primitive parameters, e.g. an Integer for an
            // int. There is no widening, so an Integer does not fit a long.
            Class<?> type = ClassUtils.primitiveToWrapper(types[i]);
            // Null fits any reference parameter but never a primitive one.
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
