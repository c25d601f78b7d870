// Stand-in for the host platform's store of the users' grid layouts: rows of bos_gridconfig (user, formid, gridkey, fieldkey, hide).
package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.StoreQuery;
import kd.bos.orm.query.QFilter;

public class GridConfigDAO {

    /** The current user's saved column settings of the grid of the form, in stored order. */
    public List<kd.bos.entity.operate.GridConfigurationRow> getGridConfig(String formId, String gridKey) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("formid", "=", formId).and("gridkey", "=", gridKey);
        List<kd.bos.entity.operate.GridConfigurationRow> rows = new ArrayList<kd.bos.entity.operate.GridConfigurationRow>();
        for (DynamicObject row : StoreQuery.load("bos_gridconfig", filter.toArray())) {
            rows.add(new kd.bos.entity.operate.GridConfigurationRow(row.getString("fieldkey"), row.getBoolean("hide")));
        }
        return rows;
    }
}
