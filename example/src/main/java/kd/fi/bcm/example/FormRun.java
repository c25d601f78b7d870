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
import kd.bos.mvc.form.FormView;

/**
 * The "form" kind of job: opens a form the way the host does and plays the events of the run file.
 * The form's plain view is the resource forms/&lt;formId&gt;.json: "plugins" (class names), "controls"
 * (key -> control type), "fields" (key -> control type of the form's own fields) and "entries"
 * (entry key -> its fields, key -> control type).
 */
final class FormRun {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
        "kd.bos.ext.form.control."};

    private FormRun() {
    }

    /**
     * "form": formId, "params": custom parameters, "events": [...], each one of {"click": key},
     * {"itemClick": key, "op": operation}, {"set": field, "value": v, "row": n}, {"f7": field, "row": n},
     * {"rowClick": entry, "row": n}, {"confirm": callBackId, "result": "Yes"}, {"closed": actionId, "data": d},
     * {"custom": key, "event": name, "args": text}.
     */
    static Map<String, Object> run(JSONObject run) {
        Map<String, Object> out = new LinkedHashMap<>();
        String formId = run.getString("form");
        out.put("form", formId);
        FormView view = new FormView(formId);
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        int done = 0;
        try {
            JSONObject form = readView(formId);
            FormDataModel model = (FormDataModel) view.getModel();
            addControls(view, form.getJSONObject("controls"));
            JSONObject fields = form.getJSONObject("fields");
            if (fields != null) {
                addControls(view, fields);
                fields.keySet().forEach(key -> model.getDataEntity().set(key, null));
            }
            JSONObject entries = form.getJSONObject("entries");
            if (entries != null) {
                for (String entry : entries.keySet()) {
                    EntryGrid grid = view.getControl(entry);
                    if (grid == null) {
                        view.addControl(grid = new EntryGrid(entry));
                    }
                    addControls(view, entries.getJSONObject(entry));
                    model.getDataEntity().set(entry, new DynamicObjectCollection());
                }
            }
            JSONObject params = run.getJSONObject("params");
            if (params != null) {
                params.forEach(view.getFormShowParameter()::setCustomParam);
            }
            for (Object name : form.getJSONArray("plugins")) {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                model.addDataModelChangeListener(plugin);
                plugins.add(plugin);
            }
            EventObject opened = new EventObject(view);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.preOpenForm(new PreOpenFormEventArgs(view, view.getFormShowParameter()));
            }
            plugins.forEach(plugin -> plugin.registerListener(opened));
            plugins.forEach(plugin -> plugin.afterCreateNewData(opened));
            plugins.forEach(plugin -> plugin.beforeBindData(opened));
            plugins.forEach(plugin -> plugin.afterBindData(opened));
            JSONArray events = run.getJSONArray("events");
            for (int i = 0; events != null && i < events.size(); i++) {
                event(view, plugins, events.getJSONObject(i));
                done = i + 1;
            }
        } catch (Exception e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            out.put("error", cause.getClass().getName() + ": " + cause.getMessage());
            out.put("eventsDone", done);
        }
        out.putAll(printed(view));
        return out;
    }

    private static JSONObject readView(String formId) throws IOException {
        try (InputStream in = FormRun.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                throw new IOException("no view forms/" + formId + ".json");
            }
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
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    type = Class.forName(pkg + e.getValue());
                    break;
                } catch (ClassNotFoundException notHere) {
                    // the next package
                }
            }
            if (type == null) {
                throw new ClassNotFoundException("control type " + e.getValue() + " of " + e.getKey());
            }
            Control control;
            try {
                Constructor<?> withKey = type.getConstructor(String.class);
                control = (Control) withKey.newInstance(e.getKey());
            } catch (NoSuchMethodException noKeyConstructor) {
                control = (Control) type.getConstructor().newInstance();
                control.setKey(e.getKey());
            }
            view.addControl(control);
        }
    }

    private static void event(FormView view, List<AbstractFormPlugin> plugins, JSONObject event) {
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
            if (value instanceof Integer) {
                value = ((Integer) value).longValue();
            }
            if (row < 0) {
                view.getModel().setValue(event.getString("set"), value);
            } else {
                view.getModel().setValue(event.getString("set"), value, row);
            }
        } else if (event.containsKey("f7")) {
            FormShowParameter picker = new FormShowParameter();
            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(control(view, event.getString("f7")), event.getString("f7"), row, picker);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.beforeF7Select(evt);
            }
            if (!evt.isCancel()) {
                view.showForm(picker);
            }
        } else if (event.containsKey("rowClick")) {
            Control grid = control(view, event.getString("rowClick"));
            if (grid instanceof EntryGrid) {
                ((EntryGrid) grid).getEntryState().setFocusRow(row);
            }
            plugins.forEach(plugin -> plugin.entryRowClick(new RowClickEvent(grid, row)));
        } else if (event.containsKey("confirm")) {
            String result = event.containsKey("result") ? event.getString("result") : "Yes";
            plugins.forEach(plugin -> plugin.confirmCallBack(new MessageBoxClosedEvent(view, event.getString("confirm"), result)));
        } else if (event.containsKey("closed")) {
            Object data = event.get("data");
            plugins.forEach(plugin -> plugin.closedCallBack(new ClosedCallBackEvent(view, event.getString("closed"), data)));
        } else if (event.containsKey("custom")) {
            plugins.forEach(plugin -> plugin.customEvent(new CustomEventArgs(control(view, event.getString("custom")),
                    event.getString("custom"), event.getString("event"), event.getString("args"))));
        } else {
            throw new IllegalArgumentException("unknown event " + event.toJSONString());
        }
    }

    private static Control control(FormView view, String key) {
        Control control = view.getControl(key);
        return control != null ? control : new Control(key);
    }

    /** The form's values, entry rows, control states, messages, opened forms and returned data. */
    private static Map<String, Object> printed(FormView view) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, Object> entries = new LinkedHashMap<>();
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
        out.put("closed", view.isClosed());
        return out;
    }
}
