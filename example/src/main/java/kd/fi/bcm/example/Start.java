package kd.fi.bcm.example;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.mq.PublishedMessage;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.script.ScriptObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Plays the host for one job described by a run file (see README): sets the user, runs the "sql"
 * statements, puts the "rows" into the store, starts the job and prints what came of it as JSON.
 */
public class Start {

    /**
     * The "sql" statements and "sql:" shows all go through this route.
     */
    private static final DBRoute ROUTE = DBRoute.of("bcm");

    /** Objects the steps of a job bound to names. */
    private static final Map<String, Object> BOUND = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // A wrong argument count ends the program with exit code 2.
        if (args.length != 1) {
            System.err.println("usage: Start <run file>");
            System.exit(2);
        }
        JSONObject run = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), Feature.OrderedField);
        // Null map values are printed, not dropped, and dates are printed as date text.
        System.out.println(JSON.toJSONString(run(run), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat));
    }

    public static Map<String, Object> run(JSONObject run) {
        RequestContext ctx = new RequestContext();
        // A run without "user" runs as user 0.
        ctx.setCurrUserId(run.getLongValue("user"));
        RequestContext.set(ctx);
        // The "sql" statements run before any rows are stored.
        for (Object sql : run.getJSONArray("sql") == null ? new JSONArray() : run.getJSONArray("sql")) {
            DB.execute(ROUTE, sql.toString());
        }
        // an operation's "rows" are the rows it saves; the rows stored before it come as "stored"
        JSONObject rows = run.get("rows") instanceof JSONArray ? run.getJSONObject("stored") : run.getJSONObject("rows");
        if (rows != null) {
            for (String entity : rows.keySet()) {
                for (Object row : rows.getJSONArray(entity)) {
                    MemoryStore.put(entity, toRow(entity, (JSONObject) row));
                }
            }
        }
        JSONObject cubes = run.getJSONObject("cells");
        if (cubes != null) {
            for (String cube : cubes.keySet()) {
                putCells(cube, cubes.getJSONArray(cube));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        Object call = run.get("call");
        // Only the first match decides the kind of job: a "call" array, then a single "call", then
        // "task", "message", "operation" and "form".
        if (call instanceof JSONArray) {
            List<Object> results = new ArrayList<>();
            for (Object one : (JSONArray) call) {
                results.add(call((JSONObject) one));
            }
            out.put("results", results);
        } else if (call != null) {
            // A single "call" is the run itself, read as one step.
            out.putAll(call(run));
        } else if (run.containsKey("task")) {
            out.putAll(task(run, ctx));
        } else if (run.containsKey("message")) {
            out.putAll(message(run));
        } else if (run.containsKey("operation")) {
            out.putAll(operation(run));
        } else if (run.containsKey("form")) {
            out.putAll(FormRun.run(run));
        }
        List<Object> published = new ArrayList<>();
        // Published messages are collected whatever the kind of job, including after a failed one.
        for (PublishedMessage message : MQFactory.published()) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("region", message.getRegion());
            one.put("queue", message.getQueue());
            one.put("message", plain(message.getMessage()));
            published.add(one);
        }
        out.put("published", published);
        JSONArray show = run.getJSONArray("show");
        // The shows are read last, so they show what the job wrote.
        if (show != null) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (Object what : show) {
                shown.put(what.toString(), show(what.toString()));
            }
            out.put("show", shown);
        }
        return out;
    }

    /**
     * One step of the job: "new" makes an object of a class, "call" runs "class#method" (a static
     * method, or the method of a new instance) or "$name#method" on an object bound before. "as" binds the result to a name ("quiet": true prints only its class); an argument "$name" is that object,
     * {"new": class, "args": [...]} an object made in place. A step with "message" delivers a queue
     * message, as the "message" kind does.
     */
    private static Map<String, Object> call(JSONObject job) {
        // A "message" step is delivered even from inside a "call" array.
        if (job.containsKey("message")) {
            return message(job);
        }
        boolean isNew = job.containsKey("new");
        String target = job.getString(isNew ? "new" : "call");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(isNew ? "new" : "call", target);
        try {
            Object[] values = resolve(job.getJSONArray("args"));
            Object result;
            if (isNew) {
                result = newInstance(Class.forName(target), values);
            } else {
                String[] parts = target.split("#");
                // A "$name" that is not bound leaves self null, and Class.forName then fails on
                // the "$name" text.
                Object self = parts[0].startsWith("$") ? BOUND.get(parts[0].substring(1)) : null;
                Class<?> clazz = self != null ? self.getClass() : Class.forName(parts[0]);
                Method method = null;
                Object[] converted = null;
                // A method matches on its name and argument count; one whose arguments do not
                // convert is passed over.
                for (Method candidate : clazz.getMethods()) {
                    if (candidate.getName().equals(parts[1]) && candidate.getParameterCount() == values.length) {
                        try {
                            converted = convert(candidate.getGenericParameterTypes(), candidate.getParameterTypes(), values);
                            method = candidate;
                            break;
                        } catch (RuntimeException notThisOne) {
                            // try the next method of that name
                        }
                    }
                }
                if (method == null) {
                    throw new NoSuchMethodException(target + " with " + values.length + " arguments of these types");
                }
                // This lets a public method of a class that is not public be invoked.
                method.setAccessible(true);
                // A static method gets no instance. Otherwise the bound object is used, or a new
                // one from the constructor without arguments.
                Object instance = Modifier.isStatic(method.getModifiers()) ? null
                        : self != null ? self : newInstance(clazz, new Object[0]);
                result = method.invoke(instance, converted);
            }
            // A null result is bound too.
            if (job.containsKey("as")) {
                BOUND.put(job.getString("as"), result);
            }
            // "quiet": a step whose result only feeds the next steps prints its class
            Object printed = job.getBooleanValue("quiet") && result != null ? "<" + result.getClass().getName() + ">" : plain(result);
            try {
                // The result is printed once as a trial, so that an unprintable result falls back
                // to its class name.
                JSON.toJSONString(printed);
            } catch (RuntimeException unprintable) {
                // an object whose getters do work (and throw) is printed as its class name
                printed = "<" + result.getClass().getName() + ">";
            }
            out.put("result", printed);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The exception thrown by the called method is reported, not its reflective wrapper.
            out.put("error", e.getCause().getClass().getName() + ": " + e.getCause().getMessage());
        } catch (Exception e) {
            out.put("error", e.getClass().getName() + ": " + e.getMessage());
        } finally {
            // each step is one request: the host empties the request's thread cache when it ends
            ThreadCache.clear();
        }
        return out;
    }

    /**
     * A scheduled task: execute(ctx, params) on a new instance, then what it fed back.
     */
    private static Map<String, Object> task(JSONObject run, RequestContext ctx) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("task", run.getString("task"));
        AbstractTask task = null;
        JSONArray before = run.getJSONArray("before");
        // "before" steps run ahead of the task. Their errors are printed with their results and do
        // not stop the task.
        if (before != null) {
            List<Object> results = new ArrayList<>();
            for (Object step : before) {
                results.add(call((JSONObject) step));
            }
            out.put("before", results);
        }
        try {
            task = (AbstractTask) newInstance(Class.forName(run.getString("task")), new Object[0]);
            JSONObject params = run.getJSONObject("params");
            Map<String, Object> values = new HashMap<>();
            if (params != null) {
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    // {"serialized": x}: the value as its callers pass it, serialized to text
                    boolean serialized = e.getValue() instanceof JSONObject && ((JSONObject) e.getValue()).containsKey("serialized");
                    values.put(e.getKey(), serialized
                            ? ObjectSerialUtil.toByteSerialized(plainList(resolve(((JSONObject) e.getValue()).get("serialized")))) : e.getValue());
                }
            }
            // A task without "params" gets an empty map.
            task.execute(ctx, params == null ? new HashMap<>() : values);
        } catch (Exception e) {
            out.put("error", e.getClass().getName() + ": " + e.getMessage());
        }
        // The feedback is printed even after a failure, as long as the task was made.
        out.put("feedback", task == null ? null : plain(task.getFeedback()));
        return out;
    }

    /**
     * An operation plug-in run as the host runs a save, one save per row (as the member forms save
     * one member at a time): its validators check the row (a row with errors is not saved), then
     * the transaction events run around the save. Work the saves queued on the pool is waited for.
     */
    private static Map<String, Object> operation(JSONObject run) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("operation", run.getString("operation"));
        List<Object> rejected = new ArrayList<>();
        try {
            AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) newInstance(Class.forName(run.getString("operation")), new Object[0]);
            JSONArray rows = run.getJSONArray("rows");
            // Each row is saved on its own, and a rejected row does not stop the next. Its index
            // in "rows" is reported.
            for (int index = 0; index < rows.size(); index++) {
                DynamicObject row = toRow(run.getString("entity"), rows.getJSONObject(index));
                List<String> errors = OperationServiceHelper.executeSave(plugIn, run.getString("entity"), run.getString("op"), row);
                if (!errors.isEmpty()) {
                    Map<String, Object> one = new LinkedHashMap<>();
                    one.put("row", index);
                    one.put("number", row.getString("number"));
                    one.put("errors", errors);
                    rejected.add(one);
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            out.put("error", e.getCause().getClass().getName() + ": " + e.getCause().getMessage());
        } catch (Exception e) {
            out.put("error", e.getClass().getName() + ": " + e.getMessage());
        } finally {
            // The pool work is awaited in finally, so queued work ends before the output is built,
            // even after an error.
            ThreadPools.awaitAll();
        }
        out.put("rejected", rejected);
        return out;
    }

    /**
     * A queue message: the body (text as is, JSON as its text) goes to onMessage of a new consumer
     * with message id "msg-1", not resent, and an acker that records what the consumer did with it.
     */
    private static Map<String, Object> message(JSONObject run) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("message", run.getString("message"));
        List<String> acks = new ArrayList<>();
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String messageId) {
                acks.add("ack " + messageId);
            }

            @Override
            public void discard(String messageId) {
                acks.add("discard " + messageId);
            }
        };
        try {
            Object body = run.get("body");
            MessageConsumer consumer = (MessageConsumer) newInstance(Class.forName(run.getString("message")), new Object[0]);
            // A JSON body is passed as its text and a text body as it is. Without "body" the
            // consumer gets null.
            consumer.onMessage(body instanceof JSON ? JSON.toJSONString(body) : body, "msg-1", false, acker);
        } catch (Exception e) {
            out.put("error", e.getClass().getName() + ": " + e.getMessage());
        }
        out.put("acker", acks);
        return out;
    }

    /** A resolved JSON array as a plain java.util.ArrayList (nested too), other values as they are. */
    private static Object plainList(Object value) {
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) value).forEach(v -> list.add(plainList(v)));
            return list;
        }
        return value;
    }

    private static Object[] resolve(JSONArray args) throws Exception {
        // Without "args" a method or constructor is called with no arguments.
        Object[] values = args == null ? new Object[0] : args.toArray();
        for (int i = 0; i < values.length; i++) {
            values[i] = resolve(values[i]);
        }
        return values;
    }

    /**
     * Bound names and objects made in place; whole numbers as long, as the host passes ids.
     */
    private static Object resolve(Object value) throws Exception {
        // A "$name" that is not bound stays plain text.
        if (value instanceof String && ((String) value).startsWith("$") && BOUND.containsKey(((String) value).substring(1))) {
            return BOUND.get(((String) value).substring(1));
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("new")) {
            return newInstance(Class.forName(((JSONObject) value).getString("new")), resolve(((JSONObject) value).getJSONArray("args")));
        }
        // An object with "$ref" is left as JSON so that toRow can fetch the stored row.
        if (value instanceof JSONObject && !((JSONObject) value).containsKey("$ref")) {
            JSONObject resolved = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                resolved.put(e.getKey(), resolve(e.getValue()));
            }
            return resolved;
        }
        if (value instanceof JSONArray) {
            return new JSONArray(java.util.Arrays.asList(resolve((JSONArray) value)));
        }
        return value;
    }

    private static Object newInstance(Class<?> clazz, Object[] values) throws Exception {
        // Package-private constructors too, as the host's own classes reach them (BizRuleExecutor).
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            // Private constructors are never tried. The first one whose arguments convert is used.
            if (constructor.getParameterCount() == values.length && !Modifier.isPrivate(constructor.getModifiers())) {
                try {
                    constructor.setAccessible(true);
                    return constructor.newInstance(convert(constructor.getGenericParameterTypes(), constructor.getParameterTypes(), values));
                } catch (RuntimeException notThisOne) {
                    // try the next constructor
                }
            }
        }
        throw new NoSuchMethodException(clazz.getName() + " has no constructor for " + values.length + " arguments of these types");
    }

    private static Object[] convert(Type[] types, Class<?>[] classes, Object[] values) {
        Object[] converted = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            // JSON values are always converted, even when the parameter type would accept them as
            // they are.
            if (values[i] != null && classes[i].isInstance(values[i]) && !(values[i] instanceof JSON)) {
                converted[i] = values[i];
            } else if (classes[i] == DynamicObject.class) {
                // With no entity given, the JSON must carry "$entity" or "$ref".
                converted[i] = toRow(null, (JSONObject) values[i]);
            } else if (classes[i] == DynamicObject[].class) {
                JSONArray array = (JSONArray) values[i];
                DynamicObject[] rows = new DynamicObject[array.size()];
                for (int j = 0; j < rows.length; j++) {
                    rows[j] = toRow(null, array.getJSONObject(j));
                }
                converted[i] = rows;
            } else {
                converted[i] = TypeUtils.cast(values[i], types[i], ParserConfig.getGlobalInstance());
            }
        }
        return converted;
    }

    /**
     * A JSON row as a stored row: an object is a referenced row, {"$ref": entity, "id": n} the row
     * already stored under that entity, an array an entry collection; "yyyy-MM-dd" text is a date,
     * a whole number a long (as the host keeps ids).
     * "$entity" names the entity of a row given as an argument.
     */
    static DynamicObject toRow(String entity, JSONObject json) {
        if (json.containsKey("$ref")) {
            // A "$ref" row is the row already stored, not a copy built from the JSON.
            return MemoryStore.get(json.getString("$ref"), json.get("id"));
        }
        DynamicObject row = new DynamicObject(json.containsKey("$entity") ? json.getString("$entity") : entity);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (!"$entity".equals(e.getKey())) {
                row.set(e.getKey(), toValue(e.getKey(), e.getValue()));
            }
        }
        return row;
    }

    private static Object toValue(String property, Object value) {
        if (value instanceof JSONObject) {
            // A nested row takes its property name as its entity: {"model": {...}} becomes a row
            // of entity "model".
            return toRow(property, (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            DynamicObjectCollection entries = new DynamicObjectCollection();
            for (Object entry : (JSONArray) value) {
                entries.add(toRow(property, (JSONObject) entry));
            }
            return entries;
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        // Ten characters are parsed as a date alone, and nineteen as a date with a time.
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(((String) value).length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse((String) value);
            } catch (ParseException e) {
                return value;
            }
        }
        return value;
    }

    /**
     * Cells of a cube: the text values of a cell are its members by dimension, the numbers its
     * measures.
     */
    private static void putCells(String cube, JSONArray cells) {
        OlapConnection connection = new OlapConnection(cube);
        for (Object one : cells) {
            JSONObject cell = (JSONObject) one;
            List<String> dims = new ArrayList<>();
            List<String> measures = new ArrayList<>();
            // Numbers are measures and all other values are member names, so a member must be
            // written as text. Each cell is saved on its own.
            cell.forEach((k, v) -> (v instanceof Number ? measures : dims).add(k));
            CellSet cellSet = new CellSet(dims.toArray(new String[0]), measures.toArray(new String[0]));
            String[] members = dims.stream().map(cell::getString).toArray(String[]::new);
            measures.forEach(m -> cellSet.set(members, m, cell.getBigDecimal(m)));
            connection.save(new SaveCommandInfo(), cellSet);
        }
    }

    private static Object show(String what) {
        List<Object> rows = new ArrayList<>();
        // The prefixes are checked before the ":" form, so "members:", "factors:", "olap:" and
        // "sql:" are never read as entity names.
        if (what.startsWith("members:")) {
            return new OlapConnection(what.substring(8)).getMembers();
        }
        if (what.startsWith("factors:")) {
            // "factors:cube:dimension@member": the member's factors and piecewise formulas
            String[] cubeAndPath = what.substring(8).split(":", 2);
            PropertyBag path = new PropertyBag();
            path.set("path", cubeAndPath[1]);
            return JSON.parse(new OlapConnection(cubeAndPath[0]).executeFunction("getFactorsV2", path).<String>get("result"));
        }
        if (what.startsWith("olap:")) {
            // Only the fmoney measure is read, and with no member filter every cell is returned.
            CellSet cells = new OlapConnection(what.substring(5)).query(new String[]{"fmoney"}, new ArrayList<>());
            for (String[] members : cells.getMembers()) {
                Map<String, Object> one = new LinkedHashMap<>();
                for (int i = 0; i < members.length; i++) {
                    one.put(cells.getDimensions()[i], members[i]);
                }
                one.put("fmoney", cells.get(members, "fmoney"));
                rows.add(one);
            }
        } else if (what.startsWith("sql:")) {
            try (DataSet ds = DB.queryDataSet("show", ROUTE, what.substring(4), new Object[0])) {
                String[] names = ds.getRowMeta().getFieldNames();
                for (Row row : ds) {
                    Map<String, Object> one = new LinkedHashMap<>();
                    for (String name : names) {
                        one.put(name, row.get(name));
                    }
                    rows.add(one);
                }
            }
        } else if (what.contains(":")) {
            // "entity:field1,field2": only those fields of each stored row
            String[] entityAndFields = what.split(":", 2);
            for (DynamicObject row : MemoryStore.rows(entityAndFields[0])) {
                Map<String, Object> one = new LinkedHashMap<>();
                for (String field : entityAndFields[1].split(",")) {
                    one.put(field.trim(), plain(row.get(field.trim())));
                }
                rows.add(one);
            }
        } else {
            for (DynamicObject row : MemoryStore.rows(what)) {
                rows.add(plain(row));
            }
        }
        return rows;
    }

    /**
     * Rows, maps, collections and arrays as plain maps and lists for printing; script objects and
     * member nodes as their text.
     */
    static Object plain(Object value) {
        // A Throwable is printed as "class: message".
        if (value instanceof Throwable) {
            return value.getClass().getName() + ": " + ((Throwable) value).getMessage();
        }
        // Non-String texts such as StringBuilder are printed as their text.
        if (value instanceof ScriptObject || value instanceof IDNumberTreeNode
                || value instanceof CharSequence && !(value instanceof String) || value instanceof java.util.StringJoiner
                || value instanceof kd.bos.dataentity.entity.LocaleString) {
            return value.toString();
        }
        // A data set can be read only once, so one printed here cannot be read again.
        if (value instanceof DataSet) {
            // a data set as its rows (read once), fields in the order of its row meta
            String[] names = ((DataSet) value).getRowMeta().getFieldNames();
            List<Object> rows = new ArrayList<>();
            for (Row row : (DataSet) value) {
                Map<String, Object> one = new LinkedHashMap<>();
                for (String name : names) {
                    one.put(name, plain(row.get(name)));
                }
                rows.add(one);
            }
            return rows;
        }
        if (value instanceof java.util.Optional) {
            return plain(((java.util.Optional<?>) value).orElse(null));
        }
        if (value instanceof DynamicObject) {
            return plain(((DynamicObject) value).getValues());
        }
        // Only Guava classes that are neither a Map nor a Collection take this path. Any other
        // Guava class is printed as its toString.
        if (value != null && value.getClass().getName().startsWith("com.google.common.collect.") && !(value instanceof Map)
                && !(value instanceof Collection)) {
            // a multimap (guava is not the start's own dependency): printed as its key -> values map
            try {
                Method asMap = value.getClass().getMethod("asMap");
                asMap.setAccessible(true);
                return plain(asMap.invoke(value));
            } catch (ReflectiveOperationException notAMultimap) {
                return value.toString();
            }
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        // A byte array is left as it is; every other array becomes a list.
        if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(plain(Array.get(value, i)));
            }
            return list;
        }
        return value;
    }
}
