/*
 * Runs two queries: one maps each given template id in the chain's model to its group, the other
 * gathers the scenes recorded for those groups. Each template is then judged by its group's scene
 * set.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;

/**
 * Keeps the templates whose group is used in the scenario (bcm_papertemplatescene rows); a group
 * with no scenario rows is used in every scenario.
 */
public class SceneFilter extends AbstractPaperFilter {

    private final Long sceneId;

    public SceneFilter(Long sceneId) {
        this.sceneId = sceneId;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        Long modelId = getCommonParam().getModelId();
        // Ids not found in the model drop out here; if an id came back twice, the first group is
        // kept.
        java.util.Map<Long, Long> tmpl2Group = QueryServiceHelper.query("bcm_papertemplate", "id,group",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("id", "in", tmplIds) })
                .stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("group"), (a, b) -> a));
        java.util.Map<Long, Set<Long>> group2Scenes = QueryServiceHelper.query("bcm_papertemplatescene", "group,scene",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("group", "in", tmpl2Group.values()) })
                .stream().collect(Collectors.groupingBy((DynamicObject e) -> e.getLong("group"),
                        Collectors.mapping(e -> e.getLong("scene"), Collectors.toSet())));
        // Example: group 7 has rows for scenes 1 and 2. With sceneId 2 its templates stay; with
        // sceneId 3 they go. A group with no rows stays for any sceneId.
        return tmpl2Group.entrySet().stream()
                .filter(e -> !group2Scenes.containsKey(e.getValue()) || group2Scenes.get(e.getValue()).contains(sceneId))
                .map(java.util.Map.Entry::getKey).collect(Collectors.toSet());
    }
}
