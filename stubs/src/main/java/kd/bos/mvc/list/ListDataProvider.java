// Stand-in for the host platform's provider of a list's pages: it queries the list's entity with the list's filters and order.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private String entityId;
    private String selectFields;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;

    /** Stand-in helper: the list sets its query before it reads a page. */
    public void setQuery(String entityId, String selectFields, QFilter[] filters, String orderBy) {
        this.entityId = entityId;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** The rows from startRow (0-based) on, at most pageSize of them; each holds the list's fields by their keys. */
    public DynamicObjectCollection getData(int startRow, int pageSize) {
        DynamicObjectCollection all = QueryServiceHelper.query(entityId, selectFields, filters, orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = startRow; i < all.size() && page.size() < pageSize; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
