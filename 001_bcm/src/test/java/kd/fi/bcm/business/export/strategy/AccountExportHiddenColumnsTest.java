/*
 * Exports account members through DimensionMemberExportStrategy using template T1 and checks which
 * template columns the written sheet hides. The model has Account, ChangeType and AuditTrail
 * dimensions. The template's last three columns are keyed effectivecombinationct,
 * effectivecombinationat and effectivecombinationic, and only the fourth is expected to be hidden.
 */
package kd.fi.bcm.business.export.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.StandIn;

class AccountExportHiddenColumnsTest {

    @Test
    void onlyTheColumnsOfDimensionsTheModelLacksAreHidden() throws Exception {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        // Account is the exported dimension, found through dimId 5. Its one member is the root
        // Account with storagetype 4.
        DynamicObject account = StandIn.row("bcm_dimension", "id", 5L, "number", "Account", "shortnumber", "A",
                "membermodel", "bcm_accountmembertree", "dseq", 1, "model", model);
        StandIn.row("bcm_dimension", "id", 6L, "number", "ChangeType", "shortnumber", "CT", "dseq", 2, "model", model);
        StandIn.row("bcm_dimension", "id", 7L, "number", "AuditTrail", "shortnumber", "AT", "dseq", 3, "model", model);
        StandIn.row("bcm_accountmembertree", "id", 50L, "number", "Account", "name", "Account", "status", "C",
                "storagetype", "4", "level", 1, "dseq", 1, "dimension", account, "model", model);
        DynamicObjectCollection cols = new DynamicObjectCollection();
        // The template's column order sets the sheet column indexes: number is 0, ct is 1, at is 2
        // and ic is 3.
        for (String key : new String[]{"number", "effectivecombinationct", "effectivecombinationat", "effectivecombinationic"}) {
            DynamicObject col = new DynamicObject("fieldentry");
            col.set("fieldkey", key);
            col.set("fieldname", key);
            cols.add(col);
        }
        StandIn.row("bos_importtemplate", "id", 900L, "number", "T1", "fieldentry", cols);
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 1L);
        params.put("dimId", 5L);

        // export returns the path of the written workbook, which is opened below with POI.
        String path = new DimensionMemberExportStrategy().export("bcm", 900L, "bcm_accountmembertree", "bcm_accountmembertree", params);

        try (XSSFWorkbook wb = new XSSFWorkbook(new File(path))) {
            Sheet sheet = wb.getSheetAt(0);
            // ChangeType and AuditTrail are in the model, InternalCompany is not
            assertEquals(Arrays.asList(false, false, true),
                    Arrays.asList(sheet.isColumnHidden(1), sheet.isColumnHidden(2), sheet.isColumnHidden(3)));
        }
    }
}
