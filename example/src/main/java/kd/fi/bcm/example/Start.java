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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MQFactory;
import kd.bos.mq.PublishedMessage;
import kd.bos.orm.impl.MemoryStore;

/**
 * Plays the host for one job described by a run file (see README): sets the user, runs the "sql"
 * statements, puts the "rows" into the store, starts the job and prints what came of it as JSON.
 */
public class Start {

    private static final DBRoute ROUTE = DBRoute.of("bcm");

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Start <run file>");
            System.exit(2);
        }
        JSONObject run = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), Feature.OrderedField);
        System.out.println(JSON.toJSONString(run(run), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat));
    }

    public static Map<String, Object> run(JSONObject run) {
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(run.getLongValue("user"));
        RequestContext.set(ctx);
        for (Object sql : run.getJSONArray("sql") == null ? new JSONArray() : run.getJSONArray("sql")) {
            DB.execute(ROUTE, sql.toString());
        }
        JSONObject rows = run.getJSONObject("rows");
        if (rows != null) {
            for (String entity : rows.keySet()) {
                for (Object row : rows.getJSONArray(entity)) {
                    MemoryStore.put(entity, toRow(entity, (JSONObject) row));
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        Object call = run.get("call");
        if (call instanceof JSONArray) {
            List<Object> results = new ArrayList<>();
            for (Object one : (JSONArray) call) {
                results.add(call((JSONObject) one));
            }
            out.put("results", results);
        } else if (call != null) {
            out.putAll(call(run));
        }
        List<Object> published = new ArrayList<>();
        for (PublishedMessage message : MQFactory.published()) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("region", message.getRegion());
            one.put("queue", message.getQueue());
            one.put("message", plain(message.getMessage()));
            published.add(one);
        }
        out.put("published", published);
        JSONArray show = run.getJSONArray("show");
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
     * Calls "class#method" with the "args" converted to its parameter types: a static method, or the
     * method of a new instance, made with the "this" arguments when they are given.
     */
    private static Map<String, Object> call(JSONObject job) {
        String target = job.getString("call");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("call", target);
        Object[] values = job.getJSONArray("args") == null ? new Object[0] : job.getJSONArray("args").toArray();
        try {
            String[] parts = target.split("#");
            Class<?> clazz = Class.forName(parts[0]);
            Method method = null;
            Object[] converted = null;
            for (Method candidate : clazz.getMethods()) {
                if (candidate.getName().equals(parts[1]) && candidate.getParameterCount() == values.length) {
                    try {
                        converted = convert(candidate, values);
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
            Object instance = Modifier.isStatic(method.getModifiers()) ? null : newInstance(clazz, job.getJSONArray("this"));
            out.put("result", plain(method.invoke(instance, converted)));
        } catch (java.lang.reflect.InvocationTargetException e) {
            out.put("error", e.getCause().getClass().getName() + ": " + e.getCause().getMessage());
        } catch (Exception e) {
            out.put("error", e.getClass().getName() + ": " + e.getMessage());
        }
        return out;
    }

    private static Object newInstance(Class<?> clazz, JSONArray args) throws Exception {
        Object[] values = args == null ? new Object[0] : args.toArray();
        for (Constructor<?> constructor : clazz.getConstructors()) {
            if (constructor.getParameterCount() == values.length) {
                try {
                    return constructor.newInstance(convert(constructor.getGenericParameterTypes(), constructor.getParameterTypes(), values));
                } catch (RuntimeException notThisOne) {
                    // try the next constructor
                }
            }
        }
        throw new NoSuchMethodException(clazz.getName() + " has no constructor for " + values.length + " arguments of these types");
    }

    private static Object[] convert(Method method, Object[] values) {
        return convert(method.getGenericParameterTypes(), method.getParameterTypes(), values);
    }

    /**
     * A value of a class that can be made from it with a one-argument constructor is made so.
     */
    private static Object[] convert(Type[] types, Class<?>[] classes, Object[] values) {
        Object[] converted = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            if (classes[i] == DynamicObject.class) {
                converted[i] = toRow(null, (JSONObject) values[i]);
            } else if (classes[i] == DynamicObject[].class) {
                JSONArray array = (JSONArray) values[i];
                DynamicObject[] rows = new DynamicObject[array.size()];
                for (int j = 0; j < rows.length; j++) {
                    rows[j] = toRow(null, array.getJSONObject(j));
                }
                converted[i] = rows;
            } else {
                try {
                    converted[i] = TypeUtils.cast(values[i], types[i], ParserConfig.getGlobalInstance());
                } catch (RuntimeException e) {
                    try {
                        converted[i] = classes[i].getConstructor(Object.class).newInstance(values[i]);
                    } catch (ReflectiveOperationException noConstructor) {
                        throw e;
                    }
                }
            }
        }
        return converted;
    }

    /**
     * A JSON row as a stored row: an object is a referenced row, {"$ref": entity, "id": n} the row
     * already stored under that entity, an array an entry collection; "yyyy-MM-dd" text is a date.
     * "$entity" names the entity of a row given as an argument.
     */
    static DynamicObject toRow(String entity, JSONObject json) {
        if (json.containsKey("$ref")) {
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
            return toRow(property, (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            DynamicObjectCollection entries = new DynamicObjectCollection();
            for (Object entry : (JSONArray) value) {
                entries.add(toRow(property, (JSONObject) entry));
            }
            return entries;
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(((String) value).length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse((String) value);
            } catch (ParseException e) {
                return value;
            }
        }
        return value;
    }

    private static Object show(String what) {
        List<Object> rows = new ArrayList<>();
        if (what.startsWith("sql:")) {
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
        } else {
            for (DynamicObject row : MemoryStore.rows(what)) {
                rows.add(plain(row));
            }
        }
        return rows;
    }

    /**
     * Rows, maps, collections and arrays as plain maps and lists for printing.
     */
    static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return plain(((DynamicObject) value).getValues());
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
