/*
 * Checks the scheme helper. prepareScheme builds the preset scheme preScheme for a model with one
 * entry per process member, and queryExpandPath reads the path stored for a process number in a
 * given scheme. setUp seeds a Process root with CC, which is not a leaf, and the leaves EJE and
 * Rpt.
 */
package kd.fi.bcm.formplugin.linkdata.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.StandIn;

class DataTraceSchemeUtilsTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_dimension", "id", 5L, "number", "Process", "shortnumber", "BP", "membermodel", "bcm_processmembertree", "model", model);
        DynamicObject root = member(10L, "Process", null, false);
        member(11L, "CC", root, false);
        member(12L, "EJE", root, true);
        member(13L, "Rpt", root, true);
    }

    private DynamicObject member(long id, String number, DynamicObject parent, boolean leaf) {
        return StandIn.row("bcm_processmembertree", "id", id, "number", number, "name", number, "parent", parent,
                "isleaf", leaf, "model", MemoryStore.get("bcm_model", 1L));
    }

    @Test
    void thePresetSchemeIsSavedWithTheExpandPathOfEachProcess() {
        // The second argument is false; the preset is then looked up by its number.
        DataTraceSchemeUtils.prepareScheme(1L, false);
        List<DynamicObject> schemes = new java.util.ArrayList<>(BusinessDataServiceHelper
                .loadFromCache("bcm_datatracescheme", new QFilter[] {new QFilter("number", "=", "preScheme")}).values());
        assertEquals(1, schemes.size());
        Map<Long, String> paths = new HashMap<>();
        schemes.get(0).getDynamicObjectCollection("entryentity").forEach(e -> paths.put(e.getLong("process"), e.getString("expandpath")));
        // CC (11) and Rpt (13) get preset paths, while EJE (12) has an entry whose path is null,
        // so the entry list covers every member even without a path.
        assertEquals("EJE,PRPT", paths.get(11L));
        assertEquals("IRpt,RAdj", paths.get(13L));
        assertTrue(paths.containsKey(12L) && paths.get(12L) == null, paths.toString());
    }

    @Test
    void theExpandPathIsReadFromTheSchemeEntryOfTheProcess() {
        // Builds scheme 500 by hand, with one entry linking process CC to the path EJE,PRPT.
        DynamicObjectCollection entries = new DynamicObjectCollection();
        DynamicObject entry = new DynamicObject("bcm_datatracescheme_entry");
        entry.set("process", MemoryStore.get("bcm_processmembertree", 11L));
        entry.set("expandpath", "EJE,PRPT");
        entries.add(entry);
        StandIn.row("bcm_datatracescheme", "id", 500L, "model", 1L, "number", "S1", "entryentity", entries);
        // The scheme id is passed as text.
        assertEquals("EJE,PRPT", DataTraceSchemeUtils.queryExpandPath(1L, "500", "CC"));
        // An unknown process number and an unknown scheme id both give an empty string, not null.
        assertEquals("", DataTraceSchemeUtils.queryExpandPath(1L, "500", "NOPE"));
        assertEquals("", DataTraceSchemeUtils.queryExpandPath(1L, "999", "CC"));
    }
}
