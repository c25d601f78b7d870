// Stand-in for the host platform's design layout of a tab page.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp {

    @Override
    public Control buildRuntimeControl() {
        return new Container(getKey());
    }

    /** The page's client metadata: key and name. */
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> features = new java.util.LinkedHashMap<String, Object>();
        features.put("key", getKey());
        features.put("name", getName() == null ? null : getName().toString());
        return features;
    }
}
