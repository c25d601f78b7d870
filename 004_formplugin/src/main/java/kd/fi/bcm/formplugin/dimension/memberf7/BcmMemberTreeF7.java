/*
 * Member tree selector whose pre-selection view hook does nothing beyond the base behaviour.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.epbs.formplugin.member.f7.MemberTreeF7Base;

public class BcmMemberTreeF7 extends MemberTreeF7Base {

    @Override
    protected void beforeF7Select_view(BeforeF7SelectEvent evt) {
        super.beforeF7Select_view(evt);
    }
}
