// Stand-in for the host platform's application metadata cache.
package kd.bos.entity;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** The application of that number; in the stand-in an application's id is its number. */
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
