package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Reads the members of a template's sheet.
 */
public class SpreadMemUtil {

    /**
     * Per area of the sheet, the members it takes of each of the given dimensions that the area
     * names (a dimension it does not name is left out of its map).
     */
    public static List<Map<String, Set<String>>> analysisMemberFromSheet(SpreadManager sm, TemplateModel t, String[] dims) {
        List<Map<String, Set<String>>> result = new ArrayList<>(sm.getAreas().size());
        // One map per area, in area order, even when the area names none of the dims.
        for (Map<String, List<String>> area : sm.getAreas()) {
            // Keys follow the order of dims.
            Map<String, Set<String>> members = new LinkedHashMap<>(dims.length);
            for (String dim : dims) {
                if (area.containsKey(dim)) {
                    // Repeated members of an area collapse into one.
                    members.put(dim, new HashSet<>(area.get(dim)));
                }
            }
            result.add(members);
        }
        return result;
    }
}
