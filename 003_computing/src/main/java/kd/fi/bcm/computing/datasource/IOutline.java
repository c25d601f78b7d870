package kd.fi.bcm.computing.datasource;

import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScriptBuiltin;

/**
 * The model a rule script runs on: its members and extension fields by number, and the rule's
 * context.
 */
public interface IOutline {

    /**
     * The model number that scopes and extension lookups filter by.
     */
    String getModelNum();

    /**
     * The running rule's context: scope members and extension field numbers.
     */
    ComputingContext getComputingContext();

    ScriptBuiltin getBuiltin();

    /**
     * The member of the dimension with that number; null when there is none.
     */
    OutlineNode getAggNode(String dimNumber, String memberNumber);

    /**
     * The extension field of the model with that number; null when there is none.
     */
    ExtOutlineNode getExtAggNode(String number, String modelNum);
}
