package kd.fi.bcm.computing.member;

import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;

/**
 * A member of the Scenario dimension in a rule script.
 */
@KSObject
public class ScriptMemberScenarioNode extends ScriptMember {

    public ScriptMemberScenarioNode(String number, ScriptDimension dimension, long id) {
        super(number, dimension, id);
    }
}
