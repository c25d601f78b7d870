/*
 * Builds the row conditions for one import. For each target dimension it resolves the import's
 * member number, loads the scheme's single maps onto that member and turns each map into a filter
 * holding one condition, then appends the scheme parameters. The LinkedHashMap result keeps the
 * order Entity, Scenario, Year, Period, Currency, schemeparam, and a dimension that had no maps
 * has no key.
 */
package kd.fi.bcm.business.integration.di.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.model.CellFilterInfo;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 数据集成（DI）导入的取数条件。
 */
public class DIImportDataUtil {

    /**
     * Index i here matches index i of memberIds in getParamMap, so Entity is read with orgId;
     * reordering one array without the other pairs dimensions with the wrong member ids.
     */
    private static final String[] TARGET_DIMS = {"Entity", "Scenario", "Year", "Period", "Currency"};

    /**
     * The source conditions of one import, per target dimension (Entity, Scenario, Year, Period,
     * Currency): one filter per single-member map (bcm_issinglemap) of the scheme onto the target
     * member, its source members as conditions on the source column (scope 1 equal, 2 between,
     * 3 like with "*" as any text, 4 in); a dimension without a map puts no condition. The scheme's
     * own parameters (entry schemeparam: field = value) come last under "schemeparam".
     */
    public static Map<String, List<DimMappingFilter>> getParamMap(DynamicObject scheme, Long modelId, long scenarioId,
                                                                  Long yearId, Long periodId, Long currencyId, Long orgId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        Long[] memberIds = {orgId, scenarioId, yearId, periodId, currencyId};
        Map<Long, String> srcColumns = new HashMap<>(16);
        // These are the source column numbers by base entity id. cell looks up the column of a
        // map's first entry here, and an id that is not present gives a null column.
        QueryServiceHelper.query("bcm_isbaseentlist", "id,number", new QFilter[]{new QFilter("scheme", "=", scheme.getPkValue())})
                .forEach(row -> srcColumns.put(row.getLong("id"), row.getString("number")));
        Map<String, List<DimMappingFilter>> result = new LinkedHashMap<>(16);
        for (int i = 0; i < TARGET_DIMS.length; i++) {
            String dim = TARGET_DIMS[i];
            String entity = MemberReader.getEntityNumberByDim(modelNum, dim);
            String member = MemberReader.findMemberById(modelNum, entity, memberIds[i]).getNumber();
            // A map is picked by scheme, by the target dimension's id and by the member's number,
            // so maps onto other members of the same dimension are ignored.
            QFilter filter = new QFilter("schemeid", "=", scheme.getPkValue())
                    .and(new QFilter("targdim", "=", MemberReader.getDimensionIdByNum(modelId, dim)))
                    .and(new QFilter("targmembnumber", "=", member));
            List<DimMappingFilter> filters = new ArrayList<>();
            for (DynamicObject map : BusinessDataServiceHelper.load("bcm_issinglemap",
                    "scope,srcmembnumber,targmembnumber,issinglemapentry.srcdim,issinglemapentry.srcmemnumber,issinglemapentry.seq",
                    new QFilter[]{filter})) {
                DimMappingFilter dimFilter = new DimMappingFilter();
                dimFilter.getCellInfo().add(cell(map, srcColumns));
                filters.add(dimFilter);
            }
            // A dimension without maps gets no key rather than an empty list.
            if (!filters.isEmpty()) {
                result.put(dim, filters);
            }
        }
        // All parameters go into one filter as equality conditions on their own field, e.g. field
        // bookid with value "5" gives " = ?" on bookid with parameter "5".
        DynamicObjectCollection params = scheme.getDynamicObjectCollection("schemeparam");
        if (params != null && !params.isEmpty()) {
            DimMappingFilter paramFilter = new DimMappingFilter();
            for (DynamicObject param : params) {
                paramFilter.getCellInfo().add(new CellFilterInfo(param.getString("field"), " = ?",
                        Collections.singletonList(param.getString("value")), param.getString("value")));
            }
            result.put("schemeparam", Collections.singletonList(paramFilter));
        }
        return result;
    }

    /**
     * Entries are sorted by seq in place, so the column comes from the entry with the lowest seq
     * and members keep seq order. For example, members A1 and A9 give between with A1 and A9, the
     * member 60* gives like with 60%, and three members give " in (?,?,?)".
     */
    private static CellFilterInfo cell(DynamicObject map, Map<Long, String> srcColumns) {
        DynamicObjectCollection entries = map.getDynamicObjectCollection("issinglemapentry");
        entries.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
        String column = entries.isEmpty() ? null : srcColumns.get(entries.get(0).getLong("srcdim"));
        List<Object> members = new ArrayList<>();
        entries.forEach(e -> members.add(e.getString("srcmemnumber")));
        String scope = map.getString("scope");
        if ("2".equals(scope)) {
            return new CellFilterInfo(column, " between ? and ?", members.subList(0, 2), (String) members.get(0));
        } else if ("3".equals(scope)) {
            String like = ((String) members.get(0)).replace('*', '%');
            return new CellFilterInfo(column, " like ?", Collections.singletonList(like), (String) members.get(0));
        } else if ("4".equals(scope)) {
            StringBuilder sql = new StringBuilder(" in (");
            for (int i = 0; i < members.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            return new CellFilterInfo(column, sql.append(")").toString(), members, (String) members.get(0));
        }
        // Scope 1 and any other value ignore the entries' members and use the map's own
        // srcmembnumber, though the column still comes from the entries.
        String member = map.getString("srcmembnumber");
        return new CellFilterInfo(column, " = ?", Collections.singletonList(member), member);
    }
}
