package kd.fi.bcm.computing.bizrule.log;

/**
 * Where script objects get their audit proxy. The constructor types and arguments let a proxy
 * class be built the way the object was; without a bytecode library on the class path no proxy
 * class can be made, so the object itself is used.
 */
public class AuditLogHelper {

    public static Object proxyWithAuditEvent(Object target, Class<?>[] constructorTypes, Object[] constructorArgs) {
        // Callers get back the same instance, so identity with the target still holds.
        return target;
    }
}
