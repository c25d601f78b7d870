/*
 * Maps the two root paper-template catalogs to their numbers. For a model, getCatalogIds collects
 * the ids of the root catalog of that number and of every catalog below it, querying
 * bcm_papertemplatecatalog one tree level at a time. getInnerTemplateCatalogIds applies this to
 * the intercompany root.
 */
package kd.fi.bcm.common.enums;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Root catalogs of paper templates (bcm_papertemplatecatalog), by number.
 */
public enum TemplateCatalogEnum {

    INNERTRADE("IntrTrade"),
    INVELIM("InvElim");

    private final String number;

    TemplateCatalogEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Ids of the model's catalog of this kind and of every catalog below it.
     */
    public Set<Long> getCatalogIds(Long modelId) {
        Set<Long> ids = QueryServiceHelper.query("bcm_papertemplatecatalog", "id", new QFilter[] {
                new QFilter("model", "=", modelId), new QFilter("number", "=", number) })
                .stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Walks the tree breadth first: each pass asks only for children of the previous level and
        // drops ids already collected. A parent cycle therefore ends the loop, and no matching
        // root means no further query.
        Set<Long> level = ids;
        while (!level.isEmpty()) {
            level = QueryServiceHelper.query("bcm_papertemplatecatalog", "id", new QFilter[] {
                    new QFilter("model", "=", modelId), new QFilter("parent", "in", level) })
                    .stream().map(e -> e.getLong("id")).filter(id -> !ids.contains(id)).collect(Collectors.toSet());
            ids.addAll(level);
        }
        // Returns a new set, not the one built during the walk.
        return new HashSet<>(ids);
    }

    /**
     * Ids of the model's intercompany template catalogs.
     */
    public static Set<Long> getInnerTemplateCatalogIds(Long modelId) {
        return INNERTRADE.getCatalogIds(modelId);
    }
}
