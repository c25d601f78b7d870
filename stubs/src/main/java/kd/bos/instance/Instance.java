// Stand-in for the host platform's running instance information (deployment of applications).
package kd.bos.instance;

/**
 * Values come from the setters, else the system properties "kd.instance.appsplit" (true/false,
 * default false) and "kd.instance.appids" (comma separated, default none: null).
 */
public final class Instance {

    private static volatile Boolean appSplit;
    private static volatile String[] appIds;

    private Instance() {
    }

    public static boolean isAppSplit() {
        Boolean configured = appSplit;
        return configured != null ? configured.booleanValue() : Boolean.parseBoolean(System.getProperty("kd.instance.appsplit", "false"));
    }

    public static String[] getAppIds() {
        String[] configured = appIds;
        if (configured != null) {
            return configured.clone();
        }
        String property = System.getProperty("kd.instance.appids");
        return property == null || property.trim().isEmpty() ? null : property.trim().split("\\s*,\\s*");
    }

    /** Stand-in helper. */
    public static void setAppSplit(Boolean split) {
        appSplit = split;
    }

    /** Stand-in helper (null goes back to the system property). */
    public static void setAppIds(String... ids) {
        appIds = ids == null ? null : ids.clone();
    }
}
