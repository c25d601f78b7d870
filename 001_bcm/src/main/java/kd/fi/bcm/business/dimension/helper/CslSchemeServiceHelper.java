package kd.fi.bcm.business.dimension.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The orgs of a model's consolidation schemes.
 */
public class CslSchemeServiceHelper {

    private CslSchemeServiceHelper() {
    }

    /**
     * The org rows (id, number, name, parent, longnumber of bcm_entitymembertree) the param asks
     * for, in dseq order: the model's orgs, of the scheme when one is set. Model, year, period and
     * scenario are the context the orgs are read in; an empty model reads the orgs of every model.
     */
    public static DynamicObjectCollection getOrgDynamicObjectCollection(QueryOrgParam param) {
        // This condition matches every row and serves as the base that the other conditions are
        // added to.
        QFilter filter = new QFilter("id", "is not null", null);
        Object model = param.get("model");
        // A null or empty model leaves the model condition out. Any other value must have numeric
        // text, or Long.valueOf throws.
        if (model != null && !"".equals(model)) {
            filter.and("model", "=", Long.valueOf(model.toString()));
        }
        if (param.getCslScheme() != null) {
            // Only the scheme's id (the left value) filters; its number is not used here.
            filter.and("cslscheme", "=", param.getCslScheme().getLeft());
        }
        return QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,parent,longnumber", filter.toArray(), "dseq");
    }

    /**
     * What to read the orgs by: named values (model, year, period, scenario) and the scheme (its id
     * and number).
     */
    public static class QueryOrgParam {

        /**
         * Insertion order is kept, and setting a key again replaces its value.
         */
        private final Map<String, Object> values = new LinkedHashMap<>(8);

        private Pair<Long, String> cslScheme;

        /**
         * Starts a param with one value; set returns the param, so calls chain.
         */
        public static QueryOrgParam of(String key, Object value) {
            QueryOrgParam param = new QueryOrgParam();
            param.set(key, value);
            return param;
        }

        public QueryOrgParam set(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Object get(String key) {
            return values.get(key);
        }

        public Pair<Long, String> getCslScheme() {
            return cslScheme;
        }

        public void setCslScheme(Pair<Long, String> cslScheme) {
            this.cslScheme = cslScheme;
        }
    }
}
