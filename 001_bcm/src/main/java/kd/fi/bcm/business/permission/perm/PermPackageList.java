/*
 * Resolves a member's permission in one model. A user with root permission on the model gets
 * READWRITE; otherwise the first package in the list whose id set contains the member wins, and
 * the default applies when none does.
 */
package kd.fi.bcm.business.permission.perm;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;

public class PermPackageList implements Serializable{

    private static final long serialVersionUID = 7332746277293967558L;
    private Long modelId;
    private PermEnum defaultPerm;
    /**
     * getList returns this list as-is, so packages are added through it. Their order decides which
     * one wins when a member is in several sets.
     */
    private List<PermPackage> list = Lists.newArrayListWithCapacity(2);
    
    public PermPackageList() {}
    
    public PermPackageList(long modelId) {
        super();
        this.modelId = modelId;
    }

    public PermEnum getDefaultPerm() {
        return defaultPerm;
    }

    public void setDefaultPerm(PermEnum defaultPerm) {
        this.defaultPerm = defaultPerm;
    }

    public List<PermPackage> getList() {
        return list;
    }
    

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public PermEnum getPermEnum(long memberId, long userId) {
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
          return PermEnum.READWRITE;
        }
        for(PermPackage permPackage : getList()){
            if(permPackage.getPermSet().contains(memberId)){
                return permPackage.getPerm();
            }
        }
        // May be null if setDefaultPerm was never called.
        return getDefaultPerm();
    }

    public PermEnum getPermEnum(long memberId) {
        // Uses the user of the current request context.
        return getPermEnum(memberId, RequestContext.get().getCurrUserId());
    }

    public PermEnum getPermEnum(String memberId) {
        return getPermEnum(LongUtil.toLong(memberId).longValue());
    }
}
