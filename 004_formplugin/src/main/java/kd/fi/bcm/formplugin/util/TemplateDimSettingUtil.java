package kd.fi.bcm.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * Template dimension settings.
 */
public class TemplateDimSettingUtil {

    /**
     * The template dimension of a dimension row (bcm_dimension): its number and the entity of its
     * members.
     */
    public static Dimension convertDynaObj2Dimension(DynamicObject dimension) {
        // The member entity is found from the dimension number alone. No other column of the row
        // is read.
        String number = dimension.getString("number");
        return new Dimension(number, DimEntityNumEnum.getEntieyNumByNumber(number));
    }
}
