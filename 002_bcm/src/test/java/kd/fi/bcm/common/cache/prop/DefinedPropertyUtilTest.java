/*
 * Checks member defined properties. A definition maps a property number to a field on the member
 * tree, member values are read through that field, and a parameter setting raises the number of
 * property fields above ten.
 */
package kd.fi.bcm.common.cache.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.StandIn;

class DefinedPropertyUtilTest {

    private DynamicObject dim;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        // Dimension 7 names bcm_accountmembertree as its member entity, where the member values
        // below are stored.
        dim = StandIn.row("bcm_dimension", "id", 7L, "number", "Account", "model", model, "membermodel", "bcm_accountmembertree");
    }

    @Test
    void memberPropertyValuesAreReadThroughTheDimensionsDefinitions() {
        StandIn.row("bcm_definedproperty", "id", 31L, "number", "Nature", "name", "Nature", "propertyn", "dpropertyid2", "dimension", dim);
        DynamicObject asset = StandIn.row("bcm_definedpropertyvalue", "id", 41L, "number", "Asset");
        DynamicObject model = StandIn.row("bcm_model", "id", 3L, "number", "M3");
        // The members belong to model 3 while the manager is asked for M1; the assertions expect
        // the values to be found through dimension 7 anyway.
        StandIn.row("bcm_accountmembertree", "id", 51L, "number", "1001", "dimension", dim, "model", model, "dpropertyid2", asset);
        StandIn.row("bcm_accountmembertree", "id", 52L, "number", "1002", "dimension", dim, "model", model);

        MemberPropMamanger manager = MemberPropMamanger.getMemberPropMamanger(7L, "Account", "M1");
        // Only one definition exists for the dimension, so the map has one entry.
        assertEquals(1, manager.getMemberPropMap().size());
        assertEquals("Asset", manager.getPropVal(51L, "Nature"));
        assertNull(manager.getPropVal(51L, "Unknown"));
        // Member 52 has no value in dpropertyid2, so its property reads as null.
        assertNull(manager.getPropVal(52L, "Nature"));
        assertEquals("dpropertyid2", DimPropList.getDimPropList(7L).getFieldMapped("Nature"));
        assertEquals("Nature", DimPropList.getDimPropList(7L).getMapToField().get("dpropertyid2"));
    }

    @Test
    void theLimitParameterAddsFieldsBeyondTheTenDefaults() {
        assertEquals(10, DefinedPropertyUtil.getDefinedProperty(0L).size());
        // Limits are given per dimension number. Account gets 12, so dimension 7 lists
        // dpropertyid1 to dpropertyid12, the twelfth at index 11.
        StandIn.row("epbs_paramsetting", "model", 0L, "number", "DefinedPropertyLimit", "value", "{\"Account\":12,\"Entity\":15}");
        assertEquals(12, DefinedPropertyUtil.getDefinedProperty(7L).size());
        assertEquals("dpropertyid12", DefinedPropertyUtil.getDefinedProperty(7L).get(11));
        // The selector starts with id and then the number of the first property field.
        assertEquals("id,dpropertyid1.number", DefinedPropertyUtil.getSelector(null).substring(0, 22));
    }
}
