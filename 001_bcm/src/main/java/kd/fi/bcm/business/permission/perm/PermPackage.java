/*
 * Pairs one permission level with the set of member ids it applies to; PermPackageList checks
 * these sets in order to find a member's permission.
 */
package kd.fi.bcm.business.permission.perm;

import java.io.Serializable;
import java.util.Set;

import kd.fi.bcm.common.enums.PermEnum;

public class PermPackage implements Serializable{

    private static final long serialVersionUID = -2147351135316943881L;
    
    PermEnum perm ;
    
    Set<Long> permSet;

    public PermEnum getPerm() {
        return perm;
    }

    public void setPerm(PermEnum perm) {
        this.perm = perm;
    }

    public Set<Long> getPermSet() {
        return permSet;
    }

    public void setPermSet(Set<Long> permSet) {
        this.permSet = permSet;
    }
    
    
}
