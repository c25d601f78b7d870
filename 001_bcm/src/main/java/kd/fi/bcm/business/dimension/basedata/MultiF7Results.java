package kd.fi.bcm.business.dimension.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;

/**
 * The members a multi-select reference holds, with the dimension they belong to.
 */
public class MultiF7Results {

    /**
     * Members keep the order they were added, and both buildParam methods keep their input order.
     */
    private final List<MultiF7Result> list = new ArrayList<>(10);
    private DynamicObject dimDy;

    public List<MultiF7Result> getList() {
        return list;
    }

    public DynamicObject getDimDy() {
        return dimDy;
    }

    public void setDimDy(DynamicObject dimDy) {
        this.dimDy = dimDy;
    }

    /**
     * The members a multi-member picker returned: rows of id, name, number, scope and, for a
     * defined property value, pid (its property).
     */
    public static MultiF7Results buildParam(DynamicObjectCollection rows) {
        MultiF7Results results = new MultiF7Results();
        for (DynamicObject row : rows) {
            MultiF7Result result = new MultiF7Result();
            result.setId(row.getLong("id"));
            result.setName(row.getString("name"));
            result.setNumber(row.getString("number"));
            result.setScope(row.getInt("scope"));
            // Rows of ordinary members may have no pid column, so they keep pid 0.
            if (row.containsProperty("pid")) {
                result.setPid(row.getLong("pid"));
            }
            results.getList().add(result);
        }
        return results;
    }

    /**
     * The members of the scopes; a defined property value gets its property (looked up in the
     * model) as pid.
     */
    public static MultiF7Results buildParam(long modelId, List<DynaMembScopeInfo> scopes) {
        // Member ids are parsed from their text, so each must print as a whole number that fits a
        // long.
        List<Long> propValueIds = scopes.stream().filter(DynaMembScopeInfo::isPropValue)
                .map(scope -> Long.valueOf(String.valueOf(scope.getMember().getId()))).collect(Collectors.toList());
        Map<Long, Long> propertyOfValue = new HashMap<>(propValueIds.size());
        // The query runs only when some scope is a property value, so no empty in-filter is sent.
        if (!propValueIds.isEmpty()) {
            QFilter filter = new QFilter("model", "=", modelId).and("id", "in", propValueIds);
            for (DynamicObject row : QueryServiceHelper.query("bcm_definedpropertyvalue", "id,propertyid.id", filter.toArray())) {
                propertyOfValue.put(row.getLong("id"), row.getLong("propertyid.id"));
            }
        }
        MultiF7Results results = new MultiF7Results();
        for (DynaMembScopeInfo scope : scopes) {
            MultiF7Result result = new MultiF7Result();
            result.setId(Long.parseLong(String.valueOf(scope.getMember().getId())));
            result.setName(scope.getMember().getName());
            result.setNumber(scope.getMember().getNumber());
            result.setScope(scope.getRangeType());
            if (scope.isPropValue()) {
                // A value not found in the model gets pid 0, the same as an ordinary member.
                result.setPid(propertyOfValue.getOrDefault(result.getId(), 0L));
            }
            results.getList().add(result);
        }
        return results;
    }

    /** The members as shown in a field: "name(range)" each, joined by ";". */
    public String getShowText() {
        return list.stream().map(result -> {
            RangeEnum range = RangeEnum.getRangeByVal(result.getScope());
            // A scope with no matching range shows the name alone, e.g. "A(range);B".
            return range == null ? result.getName() : result.getName() + "(" + range.getName() + ")";
        }).collect(Collectors.joining(";"));
    }

    /** The members as maps of id, name, number, scope and pid (empty when none), to keep as json. */
    public List<Map<String, String>> toList() {
        List<Map<String, String>> maps = new ArrayList<>(list.size());
        for (MultiF7Result result : list) {
            Map<String, String> map = new LinkedHashMap<>(8);
            map.put("id", String.valueOf(result.getId()));
            map.put("name", result.getName());
            map.put("number", result.getNumber());
            map.put("scope", String.valueOf(result.getScope()));
            // A pid of 0 stands for no property, so it is kept as an empty string.
            map.put("pid", result.getPid() == 0L ? "" : String.valueOf(result.getPid()));
            maps.add(map);
        }
        return maps;
    }
}
