package kd.fi.bcm.business.extdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.enums.ExtendDimGroupType;

/**
 * Reads extension data. Rows of COMMON groups are stored in bcm_extenddata, the others in
 * bcm_extenddata_bus; a row carries its model show number, group, data model, the members of its
 * dimensions and its extension field values, each in the column the dimension or field maps to.
 */
public class ExtDataServiceHelper {

    private ExtDataServiceHelper() {
    }

    /**
     * The rows of the data model that match the dimension filters, keyed by the selected
     * dimensions and extension fields. With needSum, rows with the same selected dimension members
     * become one row whose numeric fields are summed.
     */
    public static EDResultSet queryData(EdQueryComInfo info) {
        ExtFieldMappedService mapService = new ExtFieldMappedService(info.getModelId(), info.getExtGroup());
        DynamicObject group = mapService.getParentObject();
        String entity = group != null && ExtendDimGroupType.COMMON.getIndex().equals(group.getString("grouptype")) ? "bcm_extenddata" : "bcm_extenddata_bus";
        String[] dims = info.getDimselects() == null ? new String[0] : info.getDimselects();
        String[] cols = info.getExtselects() == null ? new String[0] : info.getExtselects();
        Map<String, String> dimColumns = mapService.getDimsFieldMapped(dims);
        Map<String, String> extColumns = mapService.getColsFieldMapped(cols);

        QFilter filter = new QFilter("modelnumber", "=", info.getShowNumber())
                .and(new QFilter("extendsgroup", "=", info.getExtGroup()))
                .and(new QFilter("datamodel", "=", info.getDatamodel()));
        Map<String, String> filterColumns = mapService.getDimsFieldMapped(info.getDimFilter().keySet().toArray(new String[0]));
        info.getDimFilter().forEach((dim, members) -> filter.and(new QFilter(filterColumns.get(dim), "in", members)));

        List<String> selects = new ArrayList<>(dimColumns.values());
        selects.addAll(extColumns.values());
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>(16);
        int seq = 0;
        for (DynamicObject data : QueryServiceHelper.query(entity, String.join(",", selects), filter.toArray())) {
            Map<String, Object> values = new HashMap<>(16);
            StringBuilder key = new StringBuilder();
            dimColumns.forEach((dim, column) -> {
                values.put(dim, data.get(column));
                key.append(data.get(column)).append('|');
            });
            Map<String, Object> row = rows.get(key.toString());
            if (row == null || !info.isNeedSum()) {
                extColumns.forEach((field, column) -> values.put(field, data.get(column)));
                rows.put(info.isNeedSum() ? key.toString() : key.append(seq++).toString(), values);
                continue;
            }
            extColumns.forEach((field, column) -> {
                Object value = data.get(column);
                if (value instanceof BigDecimal && row.get(field) instanceof BigDecimal) {
                    row.put(field, ((BigDecimal) row.get(field)).add((BigDecimal) value));
                } else if (row.get(field) == null) {
                    row.put(field, value);
                }
            });
        }
        return new EDResultSet(rows.values().stream().map(EDRow::new).toArray(EDRow[]::new));
    }
}
