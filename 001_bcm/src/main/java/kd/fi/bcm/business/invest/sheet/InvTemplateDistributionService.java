package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;

/**
 * Which investment elimination paper templates are distributed to an org.
 */
public class InvTemplateDistributionService {

    /**
     * The fields of a template that papers are generated from.
     */
    private static final String FIELDS = "id,number,name,status,group,process.number,executeorder,data,floatfieldorder,"
            + "spreadtype,versionnumber,spreadjson,templatecatalog,extdimid";

    /**
     * Only static methods; never instantiated.
     */
    private InvTemplateDistributionService() {
    }

    /**
     * The model's templates in the investment elimination catalogs (and those below them) that are
     * distributed to the org (its entity rows name the org's base member), in stored order. The
     * year, period and scenario are not narrowed here: versions are chosen by the caller.
     */
    public static List<DynamicObject> queryTemplateByEntityId(long modelId, long orgId, long fyId, long periodId, long scenarioId) {
        Set<Long> catalogIds = TemplateCatalogEnum.INVELIM.getCatalogIds(modelId);
        QFilter filter = new QFilter("model", "=", modelId)
                .and(new QFilter("templatecatalog", "in", catalogIds))
                .and(new QFilter("entity.fbasedataid.id", "=", TreeStructureServiceHelper.getEntityBaseMemberId(orgId)));
        // Copied into a list the caller may change or reorder.
        return new ArrayList<>(QueryServiceHelper.query("bcm_papertemplate", FIELDS, filter.toArray()));
    }
}
