package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * A dimension as a template places it: its number and the entity that holds its members.
 */
public class Dimension implements Serializable {

    /**
     * Both fields are fixed at construction.
     */
    private final String number;
    private final String memberEntityNumber;

    /**
     * memberEntityNumber names the entity holding the dimension's members; TemplateModel passes
     * the "membermodel" field here.
     */
    public Dimension(String number, String memberEntityNumber) {
        this.number = number;
        this.memberEntityNumber = memberEntityNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getMemberEntityNumber() {
        return memberEntityNumber;
    }

    /** The dimension's name; a model's dimension (scheme.Dimension) has one, a placed one only its number. */
    public String getName() {
        return number;
    }
}
