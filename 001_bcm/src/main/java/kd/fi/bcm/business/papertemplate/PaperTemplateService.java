package kd.fi.bcm.business.papertemplate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads settings of paper templates (bcm_papertemplate).
 */
public class PaperTemplateService {

    private PaperTemplateService() {
    }

    /**
     * How the template's relations float (spreadtype); null for an unknown template.
     */
    public static String querySpreadType(long templateId) {
        // Only spreadtype is selected; the id filter matches at most one row.
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "spreadtype", new QFilter[]{new QFilter("id", "=", templateId)});
        return template == null ? null : template.getString("spreadtype");
    }

    /**
     * The number of the first relation type the template lists (invrelationtype); null when it
     * lists none.
     */
    public static String getDefaultRelationTypeNumber(long templateId) {
        // The full object is loaded so invrelationtype can be read as a collection of its rows; no
        // match gives an empty array.
        DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_papertemplate", "id,invrelationtype", new QFilter[]{new QFilter("id", "=", templateId)});
        if (templates.length == 0) {
            return null;
        }
        DynamicObjectCollection relationTypes = templates[0].getDynamicObjectCollection("invrelationtype");
        // "First" means the collection's first row; "fbasedataid.number" reads the number of the
        // base data that row points to.
        return relationTypes == null || relationTypes.isEmpty() ? null : relationTypes.get(0).getString("fbasedataid.number");
    }
}
