package kd.fi.bcm.computing.member;

import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;

/**
 * A member of the Period dimension in a rule script.
 */
@KSObject
public class ScriptMemberPeriodNode extends ScriptMember {

    public ScriptMemberPeriodNode(String number, ScriptDimension dimension, long id) {
        super(number, dimension, id);
    }
}
