/*
 * Builds the shared data set for the investment paper tests through StandIn, starting from
 * StandIn.reset. It keeps the model row, the EJE process row and the Group row in static fields
 * for tests that add rows of their own. setUp must run before each test, since it reassigns these
 * fields. The ids are fixed so that tests can pass them directly: orgs 11 to 13, intercompany
 * members 21 to 23, template 700 and data model 601.
 */
package kd.fi.bcm.business.invest.sheet;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.StandIn;

/**
 * A model M1 (Actual, FY2024, M02) with the merge org Group (9) over A (11), B (12) and C (13),
 * the intercompany members A, B, C (21..23), the accounts LTI, EQ and InvChecked, the processes ADJ
 * and EJE, and an enabled
 * investment elimination template T01 (700) of EJE distributed to Group: a row-floating paper with
 * the accounts "ratio" (GETINVPER()) and "cost" (100), stored in the data model InvDM; A holds B
 * (60%) and C (30%) under Group; A has a paper of T01 stored by hand.
 */
public final class InvPaperFixture {

    /**
     * The template sheet in JSON. Head row 0 names the columns, and its ratio and cost cells carry
     * the numbers and ids of extended fields 611 and 612. Row 1 is the template line, with the
     * GETINVPER() formula and the constant 100. startRow, startCol and dataunit are all 0.
     */
    public static final String TEMPLATE_DATA = "{\"sheets\":[{\"name\":\"T01\",\"u\":{\"startRow\":0,\"startCol\":0,\"dataunit\":0},\"cells\":["
            + "{\"r\":0,\"c\":0,\"v\":\"type\"},{\"r\":0,\"c\":1,\"v\":\"org\"},{\"r\":0,\"c\":2,\"v\":\"holder\"},{\"r\":0,\"c\":3,\"v\":\"invested\"},"
            + "{\"r\":0,\"c\":4,\"v\":\"ratio\",\"u\":{\"number\":\"ratio\",\"id\":611}},{\"r\":0,\"c\":5,\"v\":\"cost\",\"u\":{\"number\":\"cost\",\"id\":612}},"
            + "{\"r\":1,\"c\":4,\"f\":\"GETINVPER()\"},{\"r\":1,\"c\":5,\"v\":100}]}]}";

    /**
     * Filled by setUp and reassigned on each call, so they are only valid within the test that
     * called it.
     */
    public static DynamicObject model;
    public static DynamicObject eje;
    public static DynamicObject group;

    private InvPaperFixture() {
    }

    public static void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1");
        StandIn.row("bcm_dimension", "id", 5L, "number", "Entity", "shortnumber", "E", "model", model);
        StandIn.row("bcm_dimension", "id", 7L, "number", "Account", "shortnumber", "A", "model", model);
        StandIn.row("bcm_accountmembertree", "id", 81L, "number", "LTI", "model", model);
        StandIn.row("bcm_accountmembertree", "id", 82L, "number", "EQ", "model", model);
        StandIn.row("bcm_accountmembertree", "id", 91L, "number", "InvChecked", "model", model);
        StandIn.row("bcm_scenemembertree", "id", 51L, "number", "Actual", "model", model);
        StandIn.row("bcm_fymembertree", "id", 31L, "number", "FY2024", "model", model);
        StandIn.row("bcm_periodmembertree", "id", 42L, "number", "M02", "model", model);
        StandIn.row("bcm_processmembertree", "id", 70L, "number", "ADJ", "model", model);
        eje = StandIn.row("bcm_processmembertree", "id", 71L, "number", "EJE", "model", model);
        DynamicObject cny = StandIn.row("bcm_currencymembertree", "id", 61L, "number", "CNY", "model", model);
        // Group (id 9) is the merge org, and A, B and C below name it as their parent.
        group = StandIn.row("bcm_entitymembertree", "id", 9L, "number", "Group", "longnumber", "Group", "storagetype", "1",
                "model", model, "currency", cny);
        DynamicObject[] orgs = new DynamicObject[3];
        DynamicObject[] ics = new DynamicObject[3];
        String[] numbers = {"A", "B", "C"};
        // Index i gives org id 11+i and intercompany id 21+i, so A is 11/21, B is 12/22 and C is
        // 13/23.
        for (int i = 0; i < numbers.length; i++) {
            orgs[i] = StandIn.row("bcm_entitymembertree", "id", 11L + i, "number", numbers[i], "longnumber", "Group!" + numbers[i],
                    "storagetype", "1", "parent", group, "model", model, "currency", cny);
            ics[i] = StandIn.row("bcm_icmembertree", "id", 21L + i, "number", numbers[i], "model", model);
        }
        // Type 81 has number 1, which the relations use as invrelatype. Type 82 (number D) is the
        // one the template lists.
        StandIn.row("bcm_invrelationtype", "id", 81L, "number", "1", "name", "Direct", "isuse", true, "catalog", "1", "model", 1L);
        DynamicObject direct = StandIn.row("bcm_invrelationtype", "id", 82L, "number", "D", "name", "Direct holding", "model", 1L);
        // The relations go under org 9 with confirmscale as a fraction: 0.6 for B and 0.3 for C.
        relation(ics[0], orgs[1], "0.6");
        relation(ics[0], orgs[2], "0.3");
        // The template's templatecatalog points to catalog 901, and a test deletes it to check the
        // no-catalog case.
        StandIn.row("bcm_papertemplatecatalog", "id", 901L, "number", "InvElim", "model", 1L);
        DynamicObject extGroup = StandIn.row("bcm_extendsgroup", "id", 602L, "number", "InvGrp");
        // Data model 601 is the template's extdimid, and extField adds its fields.
        StandIn.row("bcm_extendsmodel", "id", 601L, "number", "InvDM", "extendsgroup", extGroup);
        DynamicObject extRoot = StandIn.row("bcm_structofextend", "id", 610L, "number", "InvGrp", "model", 1L);
        extField(611L, "ratio", extRoot);
        extField(612L, "cost", extRoot);
        DynamicObject template = template(700L, "T01", direct);
        // A hand-saved paper (from 2) of A, org 11, not of Group, so it does not stop Group's
        // paper from being generated.
        StandIn.row("bcm_invlimsheetentity", "number", "T01_V1.0", "template", template, "entity", orgs[0], "model", 1L,
                "scenario", 51L, "year", 31L, "period", 42L, "from", "2");
    }

    /**
     * Each relation is live (isdelete 0) in scenario 51, year 31 and period 42 under merge org 9.
     */
    private static void relation(DynamicObject holder, DynamicObject invested, String scale) {
        StandIn.row("bcm_invrelation", "model", 1L, "scenario", 51L, "year", 31L, "period", 42L, "orgunit", 9L, "isdelete", "0",
                "invrelatype", "1", "shareholder", holder, "investeecompany", invested, "confirmscale", new BigDecimal(scale));
    }

    /**
     * Adds the extended field under root 610 and links it to data model 601. Ids 611 and 612 match
     * the u ids in TEMPLATE_DATA.
     */
    private static void extField(long id, String number, DynamicObject parent) {
        StandIn.row("bcm_structofextend", "id", id, "number", number, "name", number, "datatype", "1", "model", 1L, "parent", parent);
        StandIn.row("bcm_extmodelfield", "extmodelid", 601L, "extfield", id);
    }

    /**
     * The template's org entries hold only Group, and its relation types hold only the given type.
     * Status C, catalog 901, process EJE, data model 601 and spread type 1 are set on it as well.
     */
    private static DynamicObject template(long id, String number, DynamicObject relationType) {
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        DynamicObject org = new DynamicObject("bcm_papertemplate.entity");
        org.set("fbasedataid", group);
        orgs.add(org);
        DynamicObjectCollection types = new DynamicObjectCollection();
        DynamicObject type = new DynamicObject("bcm_papertemplate.invrelationtype");
        type.set("fbasedataid", relationType);
        types.add(type);
        return StandIn.row("bcm_papertemplate", "id", id, "number", number, "name", "Long-term investment", "model", 1L, "status", "C",
                "group", id, "process", eje, "executeorder", BigDecimal.ONE, "data", TEMPLATE_DATA, "spreadtype", "1",
                "versionnumber", BigDecimal.ONE, "templatecatalog", 901L, "extdimid", 601L, "entity", orgs, "invrelationtype", types,
                "effectivedate", new GregorianCalendar(2024, 0, 1).getTime());
    }
}
