package kd.fi.bcm.business.page.model.entry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.control.EntryAp;
import kd.fi.bcm.business.page.model.Element;

/**
 * An entry grid of a page built at runtime; its sign is the entry's key, its elements the columns.
 */
public class DynamicEntry {

    private final String sign;
    private final EntryAp entryAp = new EntryAp();
    private final List<Element> elements = new ArrayList<>(10);

    public DynamicEntry(String sign) {
        this.sign = sign;
        // The entry layout is keyed by the sign, which Element.getContainer uses to find the grid
        // on the view.
        entryAp.setKey(sign);
    }

    public String getSign() {
        return sign;
    }

    public EntryAp getEntryAp() {
        return entryAp;
    }

    public void addElement(Element element) {
        // The back-reference is set before adding; the entry then wins over any area in
        // Element.getContainer.
        element.setEntry(this);
        elements.add(element);
    }

    public List<Element> getElements() {
        return elements;
    }
}
