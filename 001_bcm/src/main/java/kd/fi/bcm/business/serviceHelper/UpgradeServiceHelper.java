/*
 * Extends permission grants in the system database: each role, or user grant per org, that holds a
 * reference permission item on a reference entity also gets the new item on the new entity.
 * Current holders of both items are read as value tuples, the difference is inserted in one batch,
 * and the counts are logged.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Permission upgrades: a new permission item goes to whoever already holds a related one.
 */
public class UpgradeServiceHelper {

    /**
     * Both the role and user permission tables are read and written through this sys route.
     */
    private static final DBRoute PERM = DBRoute.of("sys");

    private UpgradeServiceHelper() {
    }

    /**
     * Grants permItemId on entityNum to every role, and every user with a direct grant (per org),
     * that holds refPermItemId on refEntityNum and lacks the new item; running it again grants
     * nothing twice.
     */
    public static void doUpgrade(WatchLogger logger, String permItemId, String entityNum, String refPermItemId, String refEntityNum) {
        logger.startWatch();
        int roles = grant("t_perm_roleperm", "froleid", permItemId, entityNum, refPermItemId, refEntityNum);
        // User grants are keyed by user and org together, so a user holding the reference item in
        // two orgs gets two new rows.
        int users = grant("t_perm_userperm", "fuserid, forgid", permItemId, entityNum, refPermItemId, refEntityNum);
        logger.infoEnd(String.format("permission item %s on %s granted to %s roles and %s user grants holding %s on %s",
                permItemId, entityNum, roles, users, refPermItemId, refEntityNum));
    }

    private static int grant(String table, String holder, String permItemId, String entityNum, String refPermItemId, String refEntityNum) {
        // Splits the holder columns on a comma and any spaces, e.g. "fuserid, forgid" into fuserid
        // and forgid, so each row can be read column by column.
        String[] holderFields = holder.split(",\\s*");
        Set<List<Object>> granted = holders(table, holder, holderFields, entityNum, permItemId);
        List<Object[]> params = new ArrayList<>(16);
        for (List<Object> one : holders(table, holder, holderFields, refEntityNum, refPermItemId)) {
            // add returns false for a tuple that already holds the new item or is already queued,
            // so existing grants and duplicates are skipped.
            if (granted.add(one)) {
                List<Object> param = new ArrayList<>(one.size() + 3);
                // Parameter order matches the insert columns: new id, holder columns, entity,
                // item.
                param.add(GlobalIdUtil.genGlobalLongId());
                param.addAll(one);
                param.add(entityNum);
                param.add(permItemId);
                params.add(param.toArray());
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(PERM, String.format("insert into %s (fid, %s, fentitytypeid, fpermitemid) values (?, %s, ?, ?)",
                    table, holder, String.join(", ", java.util.Collections.nCopies(holderFields.length, "?"))), params);
        }
        return params.size();
    }

    private static Set<List<Object>> holders(String table, String holder, String[] holderFields, String entityNum, String permItemId) {
        Set<List<Object>> holders = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("UpgradeServiceHelper.holders", PERM,
                String.format("select %s from %s where fentitytypeid = ? and fpermitemid = ?", holder, table),
                new Object[]{entityNum, permItemId})) {
            for (Row row : ds) {
                List<Object> one = new ArrayList<>(holderFields.length);
                for (String field : holderFields) {
                    one.add(row.get(field));
                }
                holders.add(one);
            }
        }
        return holders;
    }
}
