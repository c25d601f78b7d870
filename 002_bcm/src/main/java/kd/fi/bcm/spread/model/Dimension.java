package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dimension of a spread by its number, with the members it is fixed to.
 */
public class Dimension implements IDimension, Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    /**
     * Starts empty and can be changed, so addMember works here, unlike with the interface default.
     */
    private final List<IDimMember> members = new ArrayList<>(2);

    /** The name and the key its caller knows it by are not kept. */
    public Dimension(String name, String number, String uniqueKey) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public List<IDimMember> getMembers() {
        return members;
    }
}
