package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

/**
 * A numbered, named part of an exported intercompany template (the template, an elimination
 * entry); the name may be multi-language text.
 */
public class IntrExportItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    /**
     * Held as Object rather than String so multi-language text survives export.
     * IntrTemplate.getLocalName turns it into text.
     */
    private Object name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }
}
