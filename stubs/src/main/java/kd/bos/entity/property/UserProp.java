// Stand-in for the host platform's a user (bos_user) reference property of an entity.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
    public UserProp() {
        super(null, "bos_user");
    }
}
