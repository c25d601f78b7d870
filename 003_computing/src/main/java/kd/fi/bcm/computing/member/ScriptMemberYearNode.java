package kd.fi.bcm.computing.member;

import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;

/**
 * A member of the Year dimension in a rule script.
 */
@KSObject
public class ScriptMemberYearNode extends ScriptMember {

    public ScriptMemberYearNode(String number, ScriptDimension dimension, long id) {
        super(number, dimension, id);
    }
}
