package kd.fi.bcm.common;

/**
 * Numbers of the preset dimensions of every model.
 */
public class PresetConstant {

    public static final String ENTITY_DIM = "Entity";
    public static final String SCENE_DIM = "Scenario";
    public static final String FY_DIM = "Year";
    public static final String PERIOD_DIM = "Period";
    public static final String INTERNALCOMPANY_DIM = "InternalCompany";
}
