// Stand-in for the host platform's list control: it loads its entity's rows through its listeners (filter, columns, data provider) and keeps the rows picked.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    /** Rows in one page of the list. */
    private static final int PAGE_SIZE = 100;

    private String entityId;
    private final List<String> listFieldKeys = new ArrayList<String>();
    private final transient List<SetFilterListener> setFilterListeners = new ArrayList<SetFilterListener>();
    private final transient List<ListRowClickListener> doubleClickListeners = new ArrayList<ListRowClickListener>();
    private final transient List<CreateListDataProviderListener> providerListeners = new ArrayList<CreateListDataProviderListener>();
    private final transient List<CreateListColumnsListener> columnsListeners = new ArrayList<CreateListColumnsListener>();
    private final List<ListColumn> columns = new ArrayList<ListColumn>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private String orderBy;

    public BillList(String key) {
        super(key);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addListRowDoubleClickListener(ListRowClickListener listener) {
        doubleClickListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    /** Unpicks every row. */
    public void clearSelection() {
        selectedRows.clear();
    }

    /** The rows picked. */
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Stand-in helper: the entity whose rows the list shows. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** Stand-in helper: the fields the list's columns show, e.g. "orgcur.name". */
    public void setListFieldKeys(List<String> keys) {
        listFieldKeys.clear();
        listFieldKeys.addAll(keys);
    }

    /** Stand-in helper: the columns as the listeners left them. */
    public List<ListColumn> getColumns() {
        return columns;
    }

    /** Stand-in helper: the order of the last load. */
    public String getOrderBy() {
        return orderBy;
    }

    /** Stand-in helper: the rows shown, each its values by field key. */
    public List<Map<String, Object>> getRows() {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (DynamicObject row : rows) {
            out.add(new LinkedHashMap<String, Object>(row.getValues()));
        }
        return out;
    }

    /**
     * Stand-in helper: the list loads its first page. The columns are made and shown to their
     * listeners, the filter listeners add filters and the order, a listener may give its own data
     * provider, and the page is read with the id and the columns' fields.
     */
    public void refresh() {
        columns.clear();
        List<IListColumn> listColumns = new ArrayList<IListColumn>();
        for (String key : listFieldKeys) {
            ListColumn column = new ListColumn();
            column.setKey(key);
            column.setListFieldKey(key);
            column.setHyperlink(true);
            columns.add(column);
            listColumns.add(column);
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, listColumns);
        for (CreateListColumnsListener listener : columnsListeners) {
            listener.createListColumns(columnsArgs);
        }
        SetFilterEvent filterEvent = new SetFilterEvent(this);
        for (SetFilterListener listener : setFilterListeners) {
            listener.setFilter(filterEvent);
        }
        orderBy = filterEvent.getOrderBy();
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (CreateListDataProviderListener listener : providerListeners) {
            listener.beforeCreateListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        StringBuilder fields = new StringBuilder("id");
        for (String key : listFieldKeys) {
            if (!"id".equals(key)) {
                fields.append(',').append(key);
            }
        }
        provider.setQuery(entityId, fields.toString(), filterEvent.getCustomQFilters().toArray(new QFilter[0]), orderBy);
        rows = provider.getData(0, PAGE_SIZE);
    }

    /** Stand-in helper: the user picks the rows at these indexes of the page. */
    public void selectRows(int... indexes) {
        for (int index : indexes) {
            DynamicObject row = rows.get(index);
            selectedRows.add(new ListSelectedRow(row.getPkValue()));
        }
    }

    /** Stand-in helper: the user double-clicks the row; true when no listener cancelled it. */
    public boolean doubleClickRow(int index) {
        ListRowClickEvent evt = new ListRowClickEvent(this, index);
        for (ListRowClickListener listener : doubleClickListeners) {
            listener.listRowDoubleClick(evt);
        }
        return !evt.isCancel();
    }
}
