package kd.fi.bcm.business.page.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;

/**
 * An element of a page built at runtime, known by its sign (the key of its field and control). It
 * sits either in an entry (a grid column) or in an area (a panel).
 */
public abstract class Element implements Serializable {

    /**
     * Changing this id makes elements serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private String sign;
    private String lock;
    private LocaleString width;
    // A field added at runtime has no column in the table.
    private boolean dbIgnore = true;
    /**
     * Set by DynamicEntry.addElement; when set, it decides the container even if an area is set
     * too.
     */
    private DynamicEntry entry;
    /**
     * Set by Area.addElement; used only when no entry is set.
     */
    private Area area;
    protected EntityMetadata entityMeta;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /** The states the element is locked in, e.g. "new,edit,view". */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** The entry holding the element, or null when it sits in an area. */
    public DynamicEntry getEntry() {
        return entry;
    }

    public void setEntry(DynamicEntry entry) {
        this.entry = entry;
    }

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    /** The control of the view holding the element's control: the entry grid, else the area's panel. */
    public Container getContainer(IFormView view) {
        // An element in an entry yields the entry grid, even when it also has an area; with
        // neither set, this throws NullPointerException.
        return view.getControl(entry != null ? entry.getSign() : area.getSign());
    }

    /** Gives the layout the element's common style. */
    protected void setDefaultStyle(ControlAp ap) {
        // A null width leaves whatever width the layout already has rather than overwriting it
        // with null.
        if (width != null) {
            ap.setWidth(width);
        }
    }

    /** Adds the element's layout to the layout of its entry or area. */
    public abstract void addToFront();

    /** Adds the element's data property and control to a live view. */
    public abstract void bindCtrlMapping(IFormView view);

    /** A runtime control of the element for the view. */
    public abstract Control getControl(IFormView view);
}
