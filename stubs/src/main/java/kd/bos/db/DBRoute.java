// Stand-in for the host platform's database route (which database a statement goes to).
package kd.bos.db;

/** All routes lead to the one in-memory database; the name is kept for display. */
public class DBRoute {

    /** The route of the log database. */
    public static final DBRoute log = new DBRoute("log");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return "DBRoute(" + routeKey + ")";
    }
}
