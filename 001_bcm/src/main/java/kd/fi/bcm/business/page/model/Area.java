package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ContainerAp;

/**
 * A panel of a page holding elements; its sign is the key of the panel.
 */
public class Area {

    private final String sign;
    private final ContainerAp containerap = new ContainerAp();
    private final List<Element> elements = new ArrayList<>(10);

    public Area(String sign) {
        this.sign = sign;
        // The layout is keyed by the sign, so Element.getContainer finds this panel on the view by
        // the same sign.
        containerap.setKey(sign);
    }

    public String getSign() {
        return sign;
    }

    public ContainerAp getContainerap() {
        return containerap;
    }

    public void addElement(Element element) {
        // The back-reference is set first; an element also added to an entry keeps both links, and
        // the entry wins in getContainer.
        element.setArea(this);
        elements.add(element);
    }

    public List<Element> getElements() {
        return elements;
    }
}
