package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;

/**
 * A paper template as its page keeps it: its name and its spread data (the spread's JSON).
 */
public class CommonPaperTemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * There are no setters here, so both fields stay null unless a subclass sets them.
     */
    protected String name;
    protected String data;

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }
}
