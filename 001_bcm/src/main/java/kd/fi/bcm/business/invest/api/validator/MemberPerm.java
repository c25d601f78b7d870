package kd.fi.bcm.business.invest.api.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.fi.bcm.business.invest.api.dto.MemberCheckEnum;

/**
 * An API request field holding a member id the current user must be allowed to write.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MemberPerm {

    /**
     * Runtime retention is needed because InvMsCheckHelper reads this annotation by reflection.
     */
    MemberCheckEnum value();
}
