package kd.fi.bcm.business.bizrule.logicconfig.component;

/**
 * A part of a rule logic set up on the logic form (for example its conditions), which turns
 * itself into rule script.
 */
public interface BizRuleComponent {

    /**
     * @return the script of this part, empty when it has nothing to say
     */
    String generateJsScript();
}
