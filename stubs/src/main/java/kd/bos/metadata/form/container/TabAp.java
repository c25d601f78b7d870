// Stand-in for the host platform's design layout of a tab container: its pages built into client metadata.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

public class TabAp extends ContainerAp {

    private int grow;

    public int getGrow() {
        return grow;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    @Override
    protected Container newContainer() {
        return new Tab(getKey());
    }

    /** The tab's client metadata: key, name, grow and its pages ("items") in order. */
    public Map<String, Object> createControl() {
        Map<String, Object> features = new LinkedHashMap<String, Object>();
        features.put("key", getKey());
        features.put("name", getName() == null ? null : getName().toString());
        features.put("grow", grow);
        List<Map<String, Object>> pages = new ArrayList<Map<String, Object>>();
        for (ControlAp item : getItems()) {
            if (item instanceof TabPageAp) {
                pages.add(((TabPageAp) item).createControl());
            }
        }
        features.put("items", pages);
        return features;
    }
}
