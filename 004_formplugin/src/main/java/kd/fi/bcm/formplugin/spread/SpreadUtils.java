package kd.fi.bcm.formplugin.spread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;

/**
 * Member lookups of the report spreads.
 */
public class SpreadUtils {

    private SpreadUtils() {
    }

    /**
     * The members (id, name, number) of the dimension whose custom and built-in property fields
     * hold the given values, in member order.
     */
    public static DynamicObjectCollection queryMemberByMembProperty(Map<String, Object> customProperties,
                                                                    Map<String, Object> allMembProperties, Dimension dimension) {
        List<QFilter> filters = new ArrayList<>(4);
        // Every property becomes an equality filter, and all filters must match. With both maps
        // empty, no filter applies and every member is returned. Neither map may be null.
        customProperties.forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
        allMembProperties.forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
        return QueryServiceHelper.query(SpreadUtils.class.getName(), dimension.getMemberEntityNumber(), "id,name,number",
                filters.toArray(new QFilter[0]), "dseq");
    }
}
