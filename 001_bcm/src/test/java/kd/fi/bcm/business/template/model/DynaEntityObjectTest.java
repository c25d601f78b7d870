/*
 * Tests DynaEntityObject, a map bound to the data entity bcm_templateentity. The seeded row for
 * that entity has the keys number, name, model and entries but no remark. The tests show that keys
 * match regardless of case, and that getId gives a nonzero id that later calls repeat. They also
 * show that toString and genDynamicObject leave out "remark", and that a list under "entries"
 * makes genDynamicObject throw. Equality and hashCode go by number and name and ignore the id.
 */
package kd.fi.bcm.business.template.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.StandIn;

class DynaEntityObjectTest {

    private DynaEntityObject template;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("bcm_templateentity", "id", 5L, "number", "T1", "name", "Balance", "model", 1L, "entries", null);
        template = new DynaEntityObject();
        template.setDataEntityNumber("bcm_templateentity");
        template.setNumber("T2");
        template.setName("Income");
        // "Model" is stored with a capital M on purpose, so that reading "MODEL" and asking for
        // "model" both test case-insensitive keys.
        template.put("Model", 1L);
        // The seeded row has no "remark" key, so this value must be left out of toString and out
        // of the generated row.
        template.put("remark", "not a field");
    }

    @Test
    void keysIgnoreCaseAndANewObjectGetsAnId() {
        assertEquals(1L, (long) template.get("MODEL"));
        assertTrue(template.containsKey("model"));
        // The first getId produces the id, and the second call must return the same value.
        long id = template.getId();
        assertNotEquals(0L, id);
        assertEquals(id, template.getId());
        assertTrue(template.toString().contains("number=T2"));
        assertFalse(template.toString().contains("remark"));
    }

    @Test
    void onlyTheEntityFieldsGoIntoTheDataPackage() {
        DynamicObject row = template.genDynamicObject();
        assertEquals("T2", row.getString("number"));
        assertEquals("Income", row.getString("name"));
        assertEquals(1L, row.getLong("model"));
        assertFalse(row.getDataEntityType().getProperties().containsKey("remark"));
    }

    @Test
    void entriesNeedASubclassThatBuildsThem() {
        // A list of DynaEntityObject under "entries" is enough to make genDynamicObject throw on
        // this base class.
        template.put("entries", Collections.singletonList(new DynaEntityObject()));
        assertThrows(RuntimeException.class, () -> template.genDynamicObject());
    }

    @Test
    void equalityGoesByNumberAndName() {
        DynaEntityObject same = new DynaEntityObject();
        same.setNumber("T2");
        same.setName("Income");
        // The id 99 differs from the template's own id but does not affect equality.
        same.setId(99L);
        assertEquals(template, same);
        assertEquals(template.hashCode(), same.hashCode());
    }
}
