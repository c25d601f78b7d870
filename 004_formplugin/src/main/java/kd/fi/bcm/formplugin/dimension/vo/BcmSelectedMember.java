/*
 * Extends the platform's picked member with a storage type, which loadMember fills from the member
 * tree after the base class has loaded the pick.
 */
package kd.fi.bcm.formplugin.dimension.vo;

import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A member picked in the range pickers, with the member's storage type (the index of
 * StorageTypeEnum; empty for a property value).
 */
public class BcmSelectedMember extends SelectedMember {

    private static final long serialVersionUID = 1L;

    private String storageType;

    @Override
    public BcmSelectedMember loadMember(Long id, String type, AbstractMemberF7Parameter f7Param) {
        // When the base class cannot load the pick, this returns null and no storage type is read.
        if (super.loadMember(id, type, f7Param) == null) {
            return null;
        }
        IDNumberTreeNode member = MemberReader.findMemberById(f7Param.getModelId(), f7Param.getEntityNumber(), id);
        // Property-value picks and members without a storage type leave the field as it was, which
        // is null unless it was set.
        if (SelectedMember.TYPE_MEMBER.equals(type) && member.getStorageType() != null) {
            storageType = member.getStorageType().getOIndex();
        }
        return this;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }
}
