package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;

/**
 * One choice of a drop-down property sent to the Excel add-in: its shown text and stored value.
 */
public class ComboItem implements Serializable {

    /**
     * Fixed, so serialized choices stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String text;
    private String value;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
