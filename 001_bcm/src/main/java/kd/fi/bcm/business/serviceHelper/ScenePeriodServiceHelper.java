package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The periods that apply to the scenarios of a model.
 */
public class ScenePeriodServiceHelper {

    private ScenePeriodServiceHelper() {
    }

    /**
     * Scenario number -> the ids of the periods that apply to it (the scenario member's "period"
     * entries); a scenario not found has no entry.
     */
    public static Map<String, List<Long>> getScenePeriodByModel(Long modelId, Collection<String> sceneNumbers) {
        Map<String, List<Long>> result = new HashMap<>(4);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "in", sceneNumbers);
        // Loaded rather than queried so that each scenario carries its "period" entry collection.
        for (DynamicObject scene : BusinessDataServiceHelper.load("bcm_scenemembertree", "id,number,period", qf.toArray())) {
            // The list is created before the periods are read, so a scenario found with no period
            // entries maps to an empty list.
            List<Long> periodIds = result.computeIfAbsent(scene.getString("number"), k -> new ArrayList<>(12));
            DynamicObjectCollection periods = scene.getDynamicObjectCollection("period");
            for (DynamicObject period : periods) {
                // The entry may hold the loaded period object or only its id; both give the period
                // id.
                Object value = period.get("fbasedataid");
                periodIds.add(value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : period.getLong("fbasedataid"));
            }
        }
        return result;
    }
}
