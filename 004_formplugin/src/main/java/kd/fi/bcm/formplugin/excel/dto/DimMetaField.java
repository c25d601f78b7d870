package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A property of a dimension's members as the Excel add-in shows it: name and caption, whether it
 * is shown and where, whether it may stay empty or is read-only, the shown property of a reference
 * and the choices of a drop-down.
 */
public class DimMetaField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String displayName;
    /**
     * Until set, a new field is hidden, may not stay empty and is editable, because the booleans
     * start false.
     */
    private boolean visible;
    /**
     * 0 until set, so fields whose position is never set share the first position.
     */
    private int sequ;
    private boolean enableNull;
    private boolean readonly;
    /**
     * Only a reference property has one: the property of the referenced data that is shown.
     */
    private String displayProp;
    /**
     * Null until set, also for drop-downs.
     */
    private List<ComboItem> comboItems;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The position among the shown properties. */
    public int getSequ() {
        return sequ;
    }

    public void setSequ(int sequ) {
        this.sequ = sequ;
    }

    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
