package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;

/**
 * A page built at runtime: entry grids whose columns are elements, and panels (areas) holding elements.
 */
public class Page {

    private final List<DynamicEntry> entryList = new ArrayList<>(2);
    private final List<Area> areaList = new ArrayList<>(2);

    public void addEntry(DynamicEntry entry) {
        entryList.add(entry);
    }

    public List<DynamicEntry> getEntryList() {
        return entryList;
    }

    public void addArea(Area area) {
        areaList.add(area);
    }

    public List<Area> getAreaList() {
        return areaList;
    }

    /** Gives each element's runtime control to its container on the view (the entry grid or panel), once per key. */
    public void bindTo(IFormView view) {
        List<Element> elements = new ArrayList<>(8);
        for (DynamicEntry entry : entryList) {
            elements.addAll(entry.getElements());
        }
        for (Area area : areaList) {
            elements.addAll(area.getElements());
        }
        for (Element element : elements) {
            // The container is null when the view has no control of that key; such elements are
            // skipped.
            Container container = element.getContainer(view);
            // Checking the container's items by key keeps repeated bindTo calls from adding a
            // second control for the same sign.
            if (container != null && container.getItems().stream().noneMatch(c -> element.getSign().equals(c.getKey()))) {
                container.getItems().add(element.getControl(view));
            }
        }
    }

    /** Builds the layout of every element of the page and sends each entry's new columns to the view. */
    public void updatePage(IFormView view) {
        for (DynamicEntry entry : entryList) {
            // Entries send their element signs under "columns", areas under "items".
            layout(view, entry.getEntryAp().getItems(), entry.getElements(), entry.getSign(), "columns");
        }
        for (Area area : areaList) {
            layout(view, area.getContainerap().getItems(), area.getElements(), area.getSign(), "items");
        }
    }

    /**
     * Lays the elements out anew in the container's items and sends their signs to the view as the
     * control's metadata under the key.
     */
    private static void layout(IFormView view, List<?> items, List<Element> elements, String sign, String key) {
        // Clearing first makes this a rebuild: since addToFront appends, calling updatePage twice
        // still leaves each element once.
        items.clear();
        for (Element element : elements) {
            element.addToFront();
        }
        // The signs keep element order, e.g. elements "a", "b" send {key: ["a", "b"]}.
        java.util.Map<String, Object> metadata = new java.util.LinkedHashMap<>(2);
        List<String> keys = new ArrayList<>(elements.size());
        for (Element element : elements) {
            keys.add(element.getSign());
        }
        metadata.put(key, keys);
        // Only the signs go to the view here; the layouts built above stay on the entry or area.
        view.updateControlMetadata(sign, metadata);
    }
}
