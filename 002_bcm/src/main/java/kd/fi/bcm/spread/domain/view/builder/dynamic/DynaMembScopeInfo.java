package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

import kd.fi.bcm.spread.model.IDimMember;

/**
 * The member a line of a base point takes its members from.
 */
public class DynaMembScopeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IDimMember member;

    public DynaMembScopeInfo(IDimMember member) {
        this.member = member;
    }

    public IDimMember getMember() {
        return member;
    }
}
