// Stand-in for the host platform's OLAP connection: one in-memory cube per cube number, read with
// dimension filters, written with save commands, its metadata (members, aggregation factors, piecewise
// formulas, data scopes, shield rules) changed with metadata commands and read with cube functions.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;

public class OlapConnection implements AutoCloseable {

    private static final Map<String, Cube> CUBES = new HashMap<String, Cube>();

    private final String cubeName;

    public OlapConnection(String cubeName) {
        this.cubeName = cubeName;
    }

    public String getCubeName() {
        return cubeName;
    }

    /** Drops every cube. */
    public static synchronized void clearAll() {
        CUBES.clear();
    }

    /** True once something was saved to the cube or its metadata was created, until it is dropped. */
    public boolean exists() {
        synchronized (OlapConnection.class) {
            return CUBES.containsKey(cubeName);
        }
    }

    /** True when some cell of the cube holds the measure (the stand-in cube learns its measures from its cells). */
    public boolean hasMeasure(String measure) {
        synchronized (OlapConnection.class) {
            if (!CUBES.containsKey(cubeName)) {
                return false;
            }
            for (Map<String, Object> values : cube().cells.values()) {
                if (values.containsKey(measure)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Stand-in helper for the start and tests: dimension -> member -> parent (null at the top), a copy. */
    public Map<String, Map<String, String>> getMembers() {
        synchronized (OlapConnection.class) {
            Map<String, Map<String, String>> copy = new LinkedHashMap<String, Map<String, String>>();
            if (CUBES.containsKey(cubeName)) {
                cube().members.forEach((dim, members) -> copy.put(dim, new LinkedHashMap<String, String>(members)));
            }
            return copy;
        }
    }

    /**
     * The cells whose members pass every filter, on all dimensions the cube's cells have, with
     * the given measures.
     */
    public CellSet query(String[] measures, List<DimensionFilterItem> filters) {
        synchronized (OlapConnection.class) {
            Map<Map<String, String>, Map<String, Object>> cells = CUBES.containsKey(cubeName) ? cube().cells
                    : new HashMap<Map<String, String>, Map<String, Object>>();
            Set<String> dimensions = new LinkedHashSet<String>();
            for (Map<String, String> members : cells.keySet()) {
                dimensions.addAll(members.keySet());
            }
            String[] dims = dimensions.toArray(new String[0]);
            CellSet result = new CellSet(dims, measures);
            for (Map.Entry<Map<String, String>, Map<String, Object>> cell : cells.entrySet()) {
                if (passes(cell.getKey(), filters)) {
                    String[] members = new String[dims.length];
                    for (int i = 0; i < dims.length; i++) {
                        members[i] = cell.getKey().get(dims[i]);
                    }
                    for (String measure : measures) {
                        if (cell.getValue().get(measure) != null) {
                            result.set(members, measure, cell.getValue().get(measure));
                        }
                    }
                }
            }
            return result;
        }
    }

    private static boolean passes(Map<String, String> members, List<DimensionFilterItem> filters) {
        for (DimensionFilterItem filter : filters) {
            if (!filter.accepts(members.get(filter.getName()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the cells, each with the command's fixed members: a measure set to a value gets it, a
     * measure set to null is cleared; a cell given a value also gets the command's fixed measures.
     */
    public void save(SaveCommandInfo info, CellSet cells) {
        synchronized (OlapConnection.class) {
            String[] dims = cells.getDimensions();
            for (String[] members : cells.getMembers()) {
                Map<String, String> key = new LinkedHashMap<String, String>();
                for (FixedDimension fixed : info.getFixedDimensions()) {
                    key.put(fixed.getName(), fixed.getValue());
                }
                for (int i = 0; i < dims.length; i++) {
                    key.put(dims[i], members[i]);
                }
                Map<String, Object> values = cube().cells.get(key);
                if (values == null) {
                    values = new LinkedHashMap<String, Object>();
                }
                boolean written = false;
                for (String measure : cells.getMeasures()) {
                    Object value = cells.get(members, measure);
                    if (value != null) {
                        values.put(measure, value);
                        written = true;
                    } else if (cells.isSet(members, measure)) {
                        values.remove(measure);
                    }
                }
                if (written) {
                    values.putAll(info.getFixedMeasures());
                }
                if (values.isEmpty()) {
                    cube().cells.remove(key);
                } else {
                    cube().cells.put(key, values);
                }
            }
        }
    }

    /** Creates or drops the command's items under its owner path (see MetadataTypes). */
    public void executeMetadata(MetadataCommandInfo info) {
        synchronized (OlapConnection.class) {
            String owner = info.getOwnerName();
            String path = owner.equals(cubeName) ? "" : owner.substring(cubeName.length() + 1);
            boolean create = info.getCommandType() == CommandTypes.create;
            Cube cube = cube();
            switch (info.getMetadataType()) {
                case Cube:
                    CUBES.remove(cubeName);
                    break;
                case Member:
                    String[] dimAndParent = path.split("\\.", 2);
                    Map<String, String> members = cube.members.get(dimAndParent[0]);
                    if (members == null) {
                        members = new LinkedHashMap<String, String>();
                        cube.members.put(dimAndParent[0], members);
                    }
                    for (MetadataItem item : info.getItems()) {
                        if (create) {
                            String parent = dimAndParent.length > 1 ? dimAndParent[1] : null;
                            members.put(item.getName(), parent);
                            if (parent != null && item instanceof AggFactorMetadataItem) {
                                put(list(cube.factors, dimAndParent[0] + "." + parent), item);
                            }
                        } else {
                            dropMember(cube, dimAndParent[0], item.getName());
                        }
                    }
                    break;
                case AggFactor:
                    change(list(cube.factors, path), create, info.getItems());
                    break;
                case PiecewiseExpression:
                    change(list(cube.piecewise, path), create, info.getItems());
                    break;
                case CubeDataScope:
                    if (path.isEmpty()) {
                        for (MetadataItem item : info.getItems()) {
                            if (create) {
                                cube.scopes.put(item.getName(), (BlackWhiteScopeItem) item);
                            } else {
                                cube.scopes.remove(item.getName());
                            }
                        }
                    } else {
                        // "scope.whites.item": points added to a white item of a scope
                        String[] parts = path.split("\\.");
                        for (DiscretePointScopeItem white : cube.scopes.get(parts[0]).getWhiteList()) {
                            if (white.getName().equals(parts[2])) {
                                for (MetadataItem item : info.getItems()) {
                                    white.getPoints().addAll(((DiscretePointScopeItem) item).getPoints());
                                }
                            }
                        }
                    }
                    break;
                case AggShieldRule:
                    for (MetadataItem item : info.getItems()) {
                        if (path.isEmpty()) {
                            if (create) {
                                cube.shieldRules.put(item.getName(), (AggShieldRuleMetadataItem) item);
                            } else {
                                cube.shieldRules.remove(item.getName());
                            }
                        } else if (create) {
                            cube.memberRules.put(path, item.getName());
                        } else {
                            cube.memberRules.remove(path);
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown metadata type " + info.getMetadataType());
            }
        }
    }

    private static void dropMember(Cube cube, String dimension, String member) {
        cube.members.get(dimension).remove(member);
        cube.factors.remove(dimension + "." + member);
        cube.piecewise.remove(dimension + "." + member);
        cube.memberRules.remove(dimension + "." + member);
        for (Map.Entry<String, List<MetadataItem>> factors : cube.factors.entrySet()) {
            if (factors.getKey().startsWith(dimension + ".")) {
                remove(factors.getValue(), member);
            }
        }
    }

    private static List<MetadataItem> list(Map<String, List<MetadataItem>> map, String key) {
        List<MetadataItem> items = map.get(key);
        if (items == null) {
            items = new ArrayList<MetadataItem>();
            map.put(key, items);
        }
        return items;
    }

    private static void change(List<MetadataItem> items, boolean create, MetadataItem[] changed) {
        for (MetadataItem item : changed) {
            if (create) {
                put(items, item);
            } else {
                remove(items, item.getName());
            }
        }
    }

    /** Adds the item, replacing one of the same name. */
    private static void put(List<MetadataItem> items, MetadataItem item) {
        remove(items, item.getName());
        items.add(item);
    }

    private static void remove(List<MetadataItem> items, String name) {
        items.removeIf(one -> one.getName().equals(name));
    }

    /**
     * Cube functions, answering JSON text under "result": getFactorsV2 (parameter "path"
     * "dimension@member": the member with its factors and piecewise formulas), getCubeDataScopes
     * (the data scopes with their white items) and getAggShieldRules (the shield rules).
     */
    public PropertyBag executeFunction(String name, PropertyBag parameters) {
        synchronized (OlapConnection.class) {
            Cube cube = CUBES.containsKey(cubeName) ? cube() : new Cube();
            JSONArray result = new JSONArray();
            if ("getFactorsV2".equals(name)) {
                String[] path = parameters.<String>get("path").split("@", 2);
                String key = path[0] + "." + path[1];
                Map<String, String> members = cube.members.get(path[0]);
                if ((members != null && members.containsKey(path[1])) || cube.factors.containsKey(key)
                        || cube.piecewise.containsKey(key)) {
                    JSONObject member = new JSONObject(true);
                    member.put("name", path[1]);
                    member.put("factors", factors(cube.factors.get(key)));
                    JSONArray expressions = new JSONArray();
                    for (MetadataItem item : cube.piecewise.containsKey(key) ? cube.piecewise.get(key)
                            : new ArrayList<MetadataItem>()) {
                        PiecewisePairMetadataItem piecewise = (PiecewisePairMetadataItem) item;
                        JSONObject expression = new JSONObject(true);
                        expression.put("name", piecewise.getName());
                        expression.put("priority", piecewise.getPriority());
                        expression.put("scope", piecewise.getScopeName());
                        expression.put("factors", factors(new ArrayList<MetadataItem>(piecewise.getFactors())));
                        expressions.add(expression);
                    }
                    JSONObject calcExpression = new JSONObject();
                    calcExpression.put("expressions", expressions);
                    member.put("calcExpression", calcExpression);
                    result.add(member);
                }
            } else if ("getCubeDataScopes".equals(name)) {
                for (BlackWhiteScopeItem scope : cube.scopes.values()) {
                    JSONObject one = new JSONObject(true);
                    one.put("name", scope.getName());
                    JSONArray whites = new JSONArray();
                    for (DiscretePointScopeItem white : scope.getWhiteList()) {
                        JSONObject item = new JSONObject(true);
                        item.put("name", white.getName());
                        item.put("dimensions", white.getDimensions());
                        item.put("points", white.getPoints());
                        whites.add(item);
                    }
                    one.put("whites", whites);
                    result.add(one);
                }
            } else if ("getAggShieldRules".equals(name)) {
                for (AggShieldRuleMetadataItem rule : cube.shieldRules.values()) {
                    JSONObject one = new JSONObject(true);
                    one.put("name", rule.getName());
                    one.put("dimensions", rule.getDimensions());
                    one.put("year", rule.getYear());
                    one.put("months", rule.getMonths());
                    List<String> members = new ArrayList<String>();
                    cube.memberRules.forEach((member, ruleName) -> {
                        if (ruleName.equals(rule.getName())) {
                            members.add(member);
                        }
                    });
                    one.put("members", members);
                    result.add(one);
                }
            } else {
                throw new IllegalArgumentException("unknown OLAP function " + name);
            }
            PropertyBag answer = new PropertyBag();
            answer.set("result", JSON.toJSONString(result));
            return answer;
        }
    }

    private static JSONArray factors(List<MetadataItem> items) {
        JSONArray factors = new JSONArray();
        if (items != null) {
            for (MetadataItem item : items) {
                JSONObject factor = new JSONObject(true);
                factor.put("name", item.getName());
                factor.put("operator", String.valueOf(((AggFactorMetadataItem) item).getOperator()));
                factors.add(factor);
            }
        }
        return factors;
    }

    private Cube cube() {
        Cube cube = CUBES.get(cubeName);
        if (cube == null) {
            cube = new Cube();
            CUBES.put(cubeName, cube);
        }
        return cube;
    }

    /**
     * Closing does nothing in this stub, and the cube stays in memory for later connections of the
     * same name, unlike the host platform's connection, which releases its link to the OLAP
     * server.
     */
    @Override
    public void close() {
    }

    private static class Cube {
        /** (dimension -> member of a cell) -> (measure -> value). */
        final Map<Map<String, String>, Map<String, Object>> cells = new LinkedHashMap<Map<String, String>, Map<String, Object>>();
        /** dimension -> member -> parent (null at the top). */
        final Map<String, Map<String, String>> members = new LinkedHashMap<String, Map<String, String>>();
        /** "dimension.member" -> aggregation factors. */
        final Map<String, List<MetadataItem>> factors = new LinkedHashMap<String, List<MetadataItem>>();
        /** "dimension.member" -> piecewise formulas. */
        final Map<String, List<MetadataItem>> piecewise = new LinkedHashMap<String, List<MetadataItem>>();
        final Map<String, BlackWhiteScopeItem> scopes = new LinkedHashMap<String, BlackWhiteScopeItem>();
        final Map<String, AggShieldRuleMetadataItem> shieldRules = new LinkedHashMap<String, AggShieldRuleMetadataItem>();
        /** "dimension.member" -> shield rule. */
        final Map<String, String> memberRules = new LinkedHashMap<String, String>();
    }
}
