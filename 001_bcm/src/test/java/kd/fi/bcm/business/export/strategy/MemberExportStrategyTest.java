/*
 * Exports dimension members and extend structure members through the export strategies with a
 * stored import template, then reads the sheet back. template() stores template 900 from key-name
 * pairs, and member() stores members with a name built from the number and a level of 1 or 2.
 * readRows() turns each data row into a pipe-joined string, so each test compares the whole output
 * as one list.
 */
package kd.fi.bcm.business.export.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.StandIn;

class MemberExportStrategyTest {

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
    }

    /**
     * Arguments come in key, name pairs, and each pair becomes one template column, in order.
     */
    private void template(String... keyNames) {
        DynamicObjectCollection cols = new DynamicObjectCollection();
        for (int i = 0; i < keyNames.length; i += 2) {
            DynamicObject col = new DynamicObject("fieldentry");
            col.set("fieldkey", keyNames[i]);
            col.set("fieldname", keyNames[i + 1]);
            cols.add(col);
        }
        StandIn.row("bos_importtemplate", "id", 900L, "number", "T1", "fieldentry", cols);
    }

    private DynamicObject member(String entity, long id, String number, DynamicObject parent, DynamicObject dim, long dseq,
            Object... more) {
        // The name is the number plus " name", and the level is 1 without a parent and 2
        // otherwise. Parent and dimension are added in a separate step because List.of rejects
        // null elements.
        List<Object> values = new ArrayList<>(List.of("id", id, "number", number, "name", number + " name", "status", "C",
                "storagetype", "1", "level", parent == null ? 1 : 2, "dseq", dseq, "model", model));
        Collections.addAll(values, "parent", parent, "dimension", dim);
        Collections.addAll(values, more);
        return StandIn.row(entity, values.toArray());
    }

    private static List<String> readRows(String path) throws Exception {
        List<String> rows = new ArrayList<>();
        DataFormatter fmt = new DataFormatter();
        try (XSSFWorkbook wb = new XSSFWorkbook(new File(path))) {
            Sheet sheet = wb.getSheetAt(0);
            // Data starts at row index 4, so rows 0 to 3 are skipped as headers. DataFormatter
            // turns each cell into text, and the cells are joined with |.
            for (int r = 4; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                StringBuilder text = new StringBuilder();
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    text.append(c == 0 ? "" : "|").append(fmt.formatCellValue(row.getCell(c)));
                }
                rows.add(text.toString());
            }
        }
        return rows;
    }

    @Test
    void dimensionMembersAreWrittenUnderTheirParentsAndReadBack() throws Exception {
        DynamicObject dim = StandIn.row("bcm_dimension", "id", 105L, "number", "Currency", "shortnumber", "C",
                "membermodel", "bcm_currencymembertree", "model", model);
        // The root Currency member is not written. CNY, with dseq 1, comes before USD, with dseq
        // 2, even though USD is stored first, and USD1 follows its parent USD.
        DynamicObject root = member("bcm_currencymembertree", 40L, "Currency", null, dim, 1);
        DynamicObject usd = member("bcm_currencymembertree", 42L, "USD", root, dim, 2);
        member("bcm_currencymembertree", 41L, "CNY", root, dim, 1);
        member("bcm_currencymembertree", 43L, "USD1", usd, dim, 1);
        template("number", "Number", "name", "Name", "parent", "Parent");
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 1L);
        params.put("dimId", 105L);

        String path = new DimensionMemberExportStrategy().export("bcm", 900L, "bcm_currencymembertree", "bcm_currencymembertree", params);

        assertEquals(List.of("CNY|CNY name|Currency", "USD|USD name|Currency", "USD1|USD1 name|USD"), readRows(path));
    }

    @Test
    void sceneMembersOfAModelWithoutCurrencyMembersAreExported() throws Exception {
        DynamicObject dim = StandIn.row("bcm_dimension", "id", 107L, "number", "Scenario", "shortnumber", "S",
                "membermodel", "bcm_scenemembertree", "model", model);
        // This model has no currency members at all, and only Actual under the Scenario root is
        // written.
        DynamicObject root = member("bcm_scenemembertree", 70L, "Scenario", null, dim, 1);
        member("bcm_scenemembertree", 71L, "Actual", root, dim, 1);
        template("number", "Number", "name", "Name", "parent", "Parent");
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 1L);
        params.put("dimId", 107L);

        String path = new DimensionMemberExportStrategy().export("bcm", 900L, "bcm_scenemembertree", "bcm_scenemembertree", params);

        assertEquals(List.of("Actual|Actual name|Scenario"), readRows(path));
    }

    @Test
    void withoutTemplateNothingIsWritten() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 1L);
        params.put("dimId", 105L);
        // No template 901 is stored, so export returns null instead of a path.
        assertNull(new DimensionMemberExportStrategy().export("bcm", 901L, "bcm_currencymembertree", "bcm_currencymembertree", params));
    }

    @Test
    void fullExportOfExtensionMembersKeepsTheirAssociatedMembers() throws Exception {
        DynamicObject dim = StandIn.row("bcm_dimension", "id", 106L, "number", "Account", "name", "Account",
                "membermodel", "bcm_accountmembertree", "model", model);
        // Member 51, numbered 1001, is the account the association entry below refers to by id.
        StandIn.row("bcm_accountmembertree", "id", 51L, "number", "1001", "name", "Cash", "model", model);
        DynamicObject root = member("bcm_structofextend", 60L, "Loans", null, null, 1);
        // The entry links extend member amount to the Account dimension with subtype 0, member 51
        // and scope 20. The export writes this as Child(1001); followed by the dimension name
        // Account.
        DynamicObjectCollection asso = new DynamicObjectCollection();
        DynamicObject entry = new DynamicObject("entryentityasso");
        entry.set("assodim", dim);
        entry.set("subtype", "0");
        entry.set("assomem", 51L);
        entry.set("scope", 20);
        asso.add(entry);
        member("bcm_structofextend", 61L, "amount", root, null, 1, "entryentityasso", asso);
        template("number", "Number", "assomember", "Members", "assodimension", "Dimension");
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 1L);

        // No dimId is passed here. The output holds amount but not its root Loans.
        String path = new ExtendsPropertyExportStrategy().export("bcm", 900L, "bcm_structofextend", "bcm_structofextend", params);

        assertEquals(List.of("amount|Child(1001);|Account"), readRows(path));
    }
}
