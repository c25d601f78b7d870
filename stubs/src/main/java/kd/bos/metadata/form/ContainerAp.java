// Stand-in for the host platform's design layout of a container: the layouts it holds.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ContainerAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<ControlAp>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Control buildRuntimeControl() {
        Container container = newContainer();
        for (ControlAp item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }

    /** The runtime control that buildRuntimeControl fills with the items' controls. */
    protected Container newContainer() {
        return new Container(getKey());
    }
}
