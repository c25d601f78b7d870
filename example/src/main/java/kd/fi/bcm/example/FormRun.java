package kd.fi.bcm.example;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * The "form" kind of job: opens a form the way the host does and plays the events of the run file.
 * The form's plain view is the resource forms/&lt;formId&gt;.json: "plugins" (class names), "controls"
 * (key -> control type), "fields" (key -> control type of the form's own fields) and "entries"
 * (entry key -> its fields, key -> control type); a base data field's type is "BasedataEdit:entity", and "Type=value"
 * gives a field its default (a check box, "CheckBoxEdit", holds false until it is set).
 */
final class FormRun {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
        "kd.bos.ext.form.control.", "kd.bos.list."};

    private FormRun() {
    }

    /**
     * "form": formId, "params": custom parameters, "parent": {"form": id, "pageCache": {...}} (optional, the form it
     * is opened from), "events": [...], each one of {"click": key},
     * {"itemClick": key, "op": operation}, {"set": field, "value": v, "row": n} (an entry row's field: the row gets the
     * focus), {"f7": field, "row": n},
     * {"rowClick": entry, "row": n}, {"confirm": callBackId, "result": "Yes"}, {"closed": actionId, "data": d}
     * (or "selectedRows": [id or {"id", "number", "name"}], a list picker's answer),
     * {"custom": key, "event": name, "args": text}, {"treeClick": treeKey, "node": id} (a tree view's node),
     * {"treeCheck": treeKey, "node": id, "checked": true} (checks or unchecks a tree view's node),
     * {"selectRows": listOrEntryKey, "rows": [indexes]} (picks rows of a list or an entry grid),
     * {"hyperLink": entry, "field": f, "row": n} (a hyperlink cell), {"search": key, "text": t} (a search box),
     * {"upload": panelKey, "urls": [{"url", "name", "uid", ...}]} (files uploaded into an attachment panel, or url texts
     * uploaded through an image button); for a list form
     * (the view's "list": {"key", "entity", "columns"}) also {"treeNode": id} (the list's tree) and
     * {"rowDoubleClick": listKey, "row": n}. "status": ADDNEW/EDIT/VIEW opens the form in that status.
     */
    static Map<String, Object> run(JSONObject run) {
        Map<String, Object> out = new LinkedHashMap<>();
        String formId = run.getString("form");
        out.put("form", formId);
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        int done = 0;
        JSONObject form;
        try {
            form = readView(formId);
        } catch (IOException e) {
            out.put("error", e.getClass().getName() + ": " + e.getMessage());
            return out;
        }
        JSONObject list = form.getJSONObject("list");
        // A view with "list" opens as a list form holding a BillList, and any other view opens as
        // a plain form.
        FormView view = list != null ? new ListView(formId) : new FormView(formId);
        try {
            if (list != null) {
                BillList billList = new BillList(list.getString("key"));
                billList.setEntityId(list.getString("entity"));
                billList.setListFieldKeys(list.getJSONArray("columns").toJavaList(String.class));
                view.addControl(billList);
            }
            FormDataModel model = (FormDataModel) view.getModel();
            addControls(view, form.getJSONObject("controls"));
            JSONObject fields = form.getJSONObject("fields");
            if (fields != null) {
                // Each field starts out present as null, so it is printed under "values" even if
                // no event sets it.
                fields.keySet().forEach(key -> model.getDataEntity().set(key, null));
                addControls(view, fields);
                // the form's fields are the properties of its data entity
                for (String key : fields.keySet()) {
                    // A property is added only where the data entity type lacks one, so a property
                    // the type already has is kept.
                    if (model.getDataEntityType().getProperties().get(key) == null) {
                        kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty property =
                                new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty();
                        property.setName(key);
                        model.getDataEntityType().addProperty(property);
                    }
                }
            }
            JSONObject entries = form.getJSONObject("entries");
            if (entries != null) {
                for (String entry : entries.keySet()) {
                    // An entry grid already declared under "controls" is reused; otherwise the
                    // grid is made here.
                    EntryGrid grid = view.getControl(entry);
                    if (grid == null) {
                        view.addControl(grid = new EntryGrid(entry));
                    }
                    entries.getJSONObject(entry).keySet().forEach(field -> model.registerEntryField(entry, field));
                    addControls(view, entries.getJSONObject(entry));
                    for (String field : entries.getJSONObject(entry).keySet()) {
                        // The grid's items are its field controls. A "set" event with a row finds
                        // its grid through these items.
                        grid.getItems().add(view.getControl(field));
                    }
                    // Every entry starts with no rows. Being a collection, it is printed under
                    // "entries" and not "values".
                    model.getDataEntity().set(entry, new DynamicObjectCollection());
                }
            }
            JSONObject parent = run.getJSONObject("parent");
            if (parent != null) {
                // the form this one is opened from: its form id and what its page cache holds
                FormView parentView = new FormView(parent.getString("form"));
                JSONObject cache = parent.getJSONObject("pageCache");
                if (cache != null) {
                    // Page cache values are kept as text: 5 is cached as "5".
                    cache.forEach((k, v) -> parentView.getPageCache().put(k, String.valueOf(v)));
                }
                view.setParentView(parentView);
                view.getFormShowParameter().setParentFormId(parentView.getFormId());
            }
            if (run.containsKey("status")) {
                view.getFormShowParameter().setStatus(kd.bos.bill.OperationStatus.valueOf(run.getString("status")));
            }
            JSONObject params = run.getJSONObject("params");
            if (params != null) {
                // a whole number is passed as the Long ids the host's forms pass; {"int": n} passes an Integer
                params.forEach((k, v) -> view.getFormShowParameter().setCustomParam(k, v instanceof Integer ? Long.valueOf((Integer) v)
                        : v instanceof JSONObject && ((JSONObject) v).size() == 1 && ((JSONObject) v).containsKey("int")
                        ? ((JSONObject) v).getInteger("int") : v));
            }
            for (Object name : form.getJSONArray("plugins")) {
                // Plug-ins are made in the order the view lists them, and every event reaches them
                // in that order.
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                model.addDataModelChangeListener(plugin);
                plugins.add(plugin);
            }
            // Each open step runs on every plug-in before the next step starts: initialize,
            // preOpenForm, registerListener, afterCreateNewData, beforeBindData, afterBindData.
            plugins.forEach(AbstractFormPlugin::initialize);
            EventObject opened = new EventObject(view);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.preOpenForm(new PreOpenFormEventArgs(view, view.getFormShowParameter()));
            }
            plugins.forEach(plugin -> plugin.registerListener(opened));
            plugins.forEach(plugin -> plugin.afterCreateNewData(opened));
            plugins.forEach(plugin -> plugin.beforeBindData(opened));
            plugins.forEach(plugin -> plugin.afterBindData(opened));
            // A list's rows are loaded only after the plug-ins have bound the data.
            if (view instanceof ListView) {
                ((ListView) view).refreshLists();
            }
            JSONArray events = run.getJSONArray("events");
            // "done" counts the events that finished. If the third event throws, "eventsDone" is
            // 2.
            for (int i = 0; events != null && i < events.size(); i++) {
                event(view, plugins, events.getJSONObject(i));
                done = i + 1;
            }
        } catch (Exception e) {
            // A plug-in whose constructor throws arrives wrapped in InvocationTargetException. The
            // plug-in's own exception is the one reported.
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            out.put("error", cause.getClass().getName() + ": " + cause.getMessage());
            out.put("eventsDone", done);
        }
        // The form's state is printed even after an error, as it stood when the error came.
        out.putAll(printed(view));
        return out;
    }

    private static JSONObject readView(String formId) throws IOException {
        try (InputStream in = FormRun.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                throw new IOException("no view forms/" + formId + ".json");
            }
            // The "\\A" delimiter reads the whole stream as one token. OrderedField keeps the
            // file's key order, so controls and fields are added in that order.
            return JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), Feature.OrderedField);
        }
    }

    /** The controls of the view, each of its type's class in the host's control packages. */
    private static void addControls(FormView view, JSONObject controls) throws ReflectiveOperationException {
        if (controls == null) {
            return;
        }
        for (Map.Entry<String, Object> e : controls.entrySet()) {
            Class<?> type = null;
            String typeName = e.getValue().toString();
            // "Type=value": the field's default, the value it holds until it is set (a check box holds false)
            String defaultValue = typeName.indexOf('=') > 0 ? typeName.substring(typeName.indexOf('=') + 1) : null;
            typeName = defaultValue != null ? typeName.substring(0, typeName.indexOf('=')) : typeName;
            // The default is split off first, so the entity name of "BasedataEdit:entity=x" is
            // "entity" and its default is "x".
            if (typeName.indexOf(':') > 0) {
                // "BasedataEdit:entity": a base data field holding a row of the entity
                ((FormDataModel) view.getModel()).registerBasedataField(e.getKey(), typeName.substring(typeName.indexOf(':') + 1));
                typeName = typeName.substring(0, typeName.indexOf(':'));
            }
            // The first package that holds a class of that name wins, so the order of
            // CONTROL_PACKAGES matters.
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    type = Class.forName(pkg + typeName);
                    break;
                } catch (ClassNotFoundException notHere) {
                    // the next package
                }
            }
            if (type == null) {
                throw new ClassNotFoundException("control type " + e.getValue() + " of " + e.getKey());
            }
            Control control;
            // A constructor taking the key is preferred. Otherwise the no-argument constructor is
            // used and the key is set afterwards.
            try {
                Constructor<?> withKey = type.getConstructor(String.class);
                control = (Control) withKey.newInstance(e.getKey());
            } catch (NoSuchMethodException noKeyConstructor) {
                control = (Control) type.getConstructor().newInstance();
                control.setKey(e.getKey());
            }
            if (defaultValue != null) {
                // a check box's default is true or false
                kd.bos.form.field.FieldEdit field = (kd.bos.form.field.FieldEdit) control;
                field.setDefaultValue(field.getDefaultValue() instanceof Boolean ? (Object) Boolean.valueOf(defaultValue) : defaultValue);
            }
            view.addControl(control);
        }
    }

    private static void event(FormView view, List<AbstractFormPlugin> plugins, JSONObject event) {
        // -1 means no row: "set" then goes to a field of the form itself.
        int row = event.containsKey("row") ? event.getIntValue("row") : -1;
        if (event.containsKey("click")) {
            Object source = control(view, event.getString("click"));
            plugins.forEach(plugin -> plugin.click(new EventObject(source)));
        } else if (event.containsKey("itemClick")) {
            String key = event.getString("itemClick");
            String op = event.containsKey("op") ? event.getString("op") : key;
            plugins.forEach(plugin -> plugin.itemClick(new ItemClickEvent(view, key, op)));
        } else if (event.containsKey("set")) {
            Object value = event.get("value");
            // Whole numbers are set as Long, the way ids are held.
            if (value instanceof Integer) {
                value = ((Integer) value).longValue();
            }
            if (row < 0) {
                view.getModel().setValue(event.getString("set"), value);
            } else {
                // the row being edited is the focused row of the field's entry grid
                for (Control grid : view.getControls().values()) {
                    if (grid instanceof EntryGrid
                            && ((EntryGrid) grid).getItems().stream().anyMatch(c -> event.getString("set").equals(c.getKey()))) {
                        focus((EntryGrid) grid, view, row);
                    }
                }
                view.getModel().setValue(event.getString("set"), value, row);
            }
        } else if (event.containsKey("f7")) {
            // The picker is shown only if no plug-in cancels. Every plug-in still gets the event,
            // even after one has cancelled.
            FormShowParameter picker = new ListShowParameter();
            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(control(view, event.getString("f7")), event.getString("f7"), row, picker);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.beforeF7Select(evt);
            }
            if (!evt.isCancel()) {
                view.showForm(picker);
            }
        } else if (event.containsKey("rowClick")) {
            Control grid = control(view, event.getString("rowClick"));
            // Only an entry grid takes the focus. A tree entry grid also fires its own row click
            // after the plug-ins have run.
            if (grid instanceof EntryGrid) {
                focus((EntryGrid) grid, view, row);
            }
            plugins.forEach(plugin -> plugin.entryRowClick(new RowClickEvent(grid, row)));
            if (grid instanceof kd.bos.form.control.TreeEntryGrid) {
                ((kd.bos.form.control.TreeEntryGrid) grid).fireRowClick(new RowClickEvent(grid, row));
            }
        } else if (event.containsKey("confirm")) {
            // Without "result" the answer is "Yes".
            String result = event.containsKey("result") ? event.getString("result") : "Yes";
            plugins.forEach(plugin -> plugin.confirmCallBack(new MessageBoxClosedEvent(view, event.getString("confirm"), result)));
        } else if (event.containsKey("closed")) {
            Object answer = event.get("data");
            if (event.containsKey("selectedRows")) {
                // a list picker's answer: the rows picked, by id
                kd.bos.entity.datamodel.ListSelectedRowCollection picked = new kd.bos.entity.datamodel.ListSelectedRowCollection();
                for (Object one : event.getJSONArray("selectedRows")) {
                    // an id, or {"id", "number", "name"}
                    Object id = one instanceof JSONObject ? ((JSONObject) one).get("id") : one;
                    kd.bos.entity.datamodel.ListSelectedRow selected = new kd.bos.entity.datamodel.ListSelectedRow(
                            id instanceof Integer ? Long.valueOf((Integer) id) : id);
                    if (one instanceof JSONObject) {
                        selected.setNumber(((JSONObject) one).getString("number"));
                        selected.setName(((JSONObject) one).getString("name"));
                    }
                    picked.add(selected);
                }
                answer = picked;
            }
            // "answer" is reassigned above, so the lambda below needs this final copy.
            Object data = answer;
            plugins.forEach(plugin -> plugin.closedCallBack(new ClosedCallBackEvent(view, event.getString("closed"), data)));
        } else if (event.containsKey("treeCheck")) {
            ((kd.bos.form.control.TreeView) control(view, event.getString("treeCheck"))).treeNodeCheck(event.getString("node"),
                    !event.containsKey("checked") || event.getBooleanValue("checked"));
        } else if (event.containsKey("treeClick")) {
            ((kd.bos.form.control.TreeView) control(view, event.getString("treeClick"))).treeNodeClick(event.getString("node"));
        } else if (event.containsKey("treeNode")) {
            ((ListView) view).clickTreeNode(event.getString("treeNode"));
        } else if (event.containsKey("selectRows")) {
            Control picked = view.getControl(event.getString("selectRows"));
            // Any JSON number is taken as an int row index.
            int[] rows = event.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray();
            // Any control that is not an entry grid is taken as a BillList.
            if (picked instanceof EntryGrid) {
                ((EntryGrid) picked).selectRows(rows);
            } else {
                ((BillList) picked).selectRows(rows);
            }
        } else if (event.containsKey("rowDoubleClick")) {
            BillList billList = view.getControl(event.getString("rowDoubleClick"));
            billList.doubleClickRow(row);
        } else if (event.containsKey("hyperLink")) {
            // a click on the hyperlink cell of "field" in the row of an entry grid
            EntryGrid grid = view.getControl(event.getString("hyperLink"));
            grid.hyperLinkClick(event.getString("field"), row);
        } else if (event.containsKey("search")) {
            // the text entered in a search box
            ((kd.bos.form.control.Search) view.getControl(event.getString("search"))).enter(event.getString("text"));
        } else if (event.containsKey("upload")) {
            // files uploaded into an attachment panel, each a map (url, name, uid, size, type)
            // (the host hands each as a LinkedHashMap)
            // (the host hands each as a LinkedHashMap); an image button's uploads are plain url texts
            List<Object> urls = new ArrayList<>();
            for (Object url : event.getJSONArray("urls")) {
                // A JSON object is copied into a LinkedHashMap. A url text is passed as it is.
                urls.add(url instanceof JSONObject ? new LinkedHashMap<String, Object>((JSONObject) url) : url);
            }
            // an attachment panel is uploaded into as an image button
            ((kd.bos.form.control.Image) view.getControl(event.getString("upload"))).upload(urls.toArray());
        } else if (event.containsKey("custom")) {
            plugins.forEach(plugin -> plugin.customEvent(new CustomEventArgs(control(view, event.getString("custom")),
                    event.getString("custom"), event.getString("event"), event.getString("args"))));
        } else {
            // An unknown event ends the run. run() then reports the error and how many events were
            // done.
            throw new IllegalArgumentException("unknown event " + event.toJSONString());
        }
    }

    /** The user puts the focus on the row of the entry grid. */
    private static void focus(EntryGrid grid, FormView view, int row) {
        // Both the grid's focus row and the model's current row index are set, so either one reads
        // the same row.
        grid.getEntryState().setFocusRow(row);
        ((FormDataModel) view.getModel()).setEntryCurrentRowIndex(grid.getKey(), row);
    }

    private static Control control(FormView view, String key) {
        Control control = view.getControl(key);
        // A key the view lacks still yields a bare control with that key, so the event reaches the
        // plug-ins.
        return control != null ? control : new Control(key);
    }

    /** The form's values, entry rows, control states, messages, opened forms and returned data. */
    private static Map<String, Object> printed(FormView view) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, Object> entries = new LinkedHashMap<>();
        // Collections are printed under "entries" as row lists, and every other value under
        // "values".
        view.getModel().getDataEntity().getValues().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(Start.plain(row));
                }
                entries.put(key, rows);
            } else {
                values.put(key, Start.plain(value));
            }
        });
        out.put("values", values);
        out.put("entries", entries);
        Map<String, Object> controls = new LinkedHashMap<>();
        // Each control is printed as what its getters return.
        view.getControls().forEach((key, control) -> controls.put(key, JSON.toJSON(control)));
        out.put("controls", controls);
        out.put("visible", view.getVisible());
        out.put("enabled", view.getEnabled());
        List<String> messages = new ArrayList<>();
        view.getShownMessages().forEach(message -> messages.add(message.toString()));
        out.put("messages", messages);
        List<Object> opened = new ArrayList<>();
        for (FormShowParameter parameter : view.getShownForms()) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("formId", parameter.getFormId());
            one.put("params", Start.plain(parameter.getCustomParams()));
            if (parameter.getCloseCallBack() != null) {
                one.put("closeCallBack", parameter.getCloseCallBack().getActionId());
            }
            opened.add(one);
        }
        out.put("opened", opened);
        out.put("returned", Start.plain(view.getReturnData()));
        out.put("metadata", view.getControlMetadata());
        out.put("actions", ((kd.bos.form.ClientViewProxy) view.getService(kd.bos.form.IClientViewProxy.class)).getActions());
        out.put("closed", view.isClosed());
        return out;
    }
}
