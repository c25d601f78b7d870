package kd.fi.bcm.business.papertemplate;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

/**
 * Paper templates (bcm_papertemplate) by kind, catalog and version.
 */
public class PaperTemplateHelper {

    private PaperTemplateHelper() {
    }

    /**
     * Ids of the model's template catalogs of the kind, sub-catalogs included.
     */
    public static Set<Long> findTmpCatalogIds(Long modelId, PaperTemplateTypeEnum type) {
        return type.getCatalog().getCatalogIds(modelId);
    }

    /**
     * Ids of every template of the kind in the model.
     */
    public static Set<Long> findTmplIds(Long modelId, PaperTemplateTypeEnum type) {
        // Templates of every version are returned, not just those in effect; queryEffectiveTmpls
        // narrows them.
        return QueryServiceHelper.query("bcm_papertemplate", "id", new QFilter[] {
                new QFilter("model", "=", modelId), new QFilter("templatecatalog", "in", findTmpCatalogIds(modelId, type)) })
                .stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Those of the given templates that are the version of their group in effect in the year and
     * period.
     */
    public static Set<Long> queryEffectiveTmpls(long modelId, long fyId, long periodId, Set<Long> tmplIds) {
        // Only the map's values are used, as the ids of the versions in effect; the HashSet keeps
        // each contains check cheap.
        Set<Long> rightIds = new HashSet<>(IntrTemplateHelper.getRightTplIdByVersioned(modelId, fyId, periodId, tmplIds).values());
        // Filtering tmplIds keeps the result within the given ids, e.g. tmplIds {1,2,3} with
        // values {2,5} gives {2}.
        return tmplIds.stream().filter(rightIds::contains).collect(Collectors.toSet());
    }
}
