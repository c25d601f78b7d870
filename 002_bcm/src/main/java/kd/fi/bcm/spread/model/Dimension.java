package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dimension of a spread by its name and number (and the key its caller knows it by), with the
 * members it is fixed to.
 */
public class Dimension implements IDimension, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String number;
    private final String uniqueKey;
    private final List<IDimMember> members = new ArrayList<>(2);

    public Dimension(String name, String number, String uniqueKey) {
        this.name = name;
        this.number = number;
        this.uniqueKey = uniqueKey;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public List<IDimMember> getMembers() {
        return members;
    }

    public void addMember(IDimMember member) {
        members.add(member);
    }
}
