/*
 * Checks that V_DM formulas run through CalculateService read cube cells of model M1, and that any
 * dimension a formula does not name is filled from the calculation context. Before each test,
 * setUp rebuilds the model, its nine dimensions and members, and three cells. It then binds a new
 * service to entity A, FY2024, M02, Actual and CNY. Each formula must be added with
 * addCalculateExpress, then batchCalculate must run, and only then does evalExpress return the
 * value or the exception for that status.
 */
package kd.fi.bcm.business.formula.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.StandIn;

class VDmCalculateTest {

    /**
     * Gives the column order of every CellSet that cell writes; the member array in cell must
     * follow it position by position.
     */
    static final String[] DIMS = {"Entity", "Account", "Year", "Period", "Scenario", "Currency", "Process", "AuditTrail", "ChangeType"};

    private CalculateService service;

    /**
     * Model M1 with the nine dimensions a V_DM formula fills by default, and three cells.
     */
    static void model() {
        // setUp calls model before each test, so this reset runs before any row of that test is
        // registered.
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1", "creator", 1L);
        // shorts holds the prefixes that formula references use, such as E.B or P.LastPeriod, and
        // entities holds the member tables; both are indexed in DIMS order.
        String[] shorts = {"E", "A", "FY", "P", "S", "C", "BP", "AT", "CT"};
        String[] entities = {"bcm_entitymembertree", "bcm_accountmembertree", "bcm_fymembertree", "bcm_periodmembertree", "bcm_scenemembertree",
                "bcm_currencymembertree", "bcm_processmembertree", "bcm_audittrialmembertree", "bcm_changetypemembertree"};
        String[][] members = {{"A", "B"}, {"Sales", "Cost"}, {"FY2024"}, {"M01", "M02", "LastPeriod"}, {"Actual"}, {"CNY"}, {"IRpt"}, {"EntityInput"}, {"YTD"}};
        // Because ++id increments before use, member ids start at 11: A is 11, B is 12, Sales 13,
        // Cost 14. The permission test relies on B being 12.
        long id = 10;
        for (int i = 0; i < DIMS.length; i++) {
            StandIn.row("bcm_dimension", "id", (long) i + 1, "number", DIMS[i], "shortnumber", shorts[i], "dseq", i + 1, "model", model);
            for (String number : members[i]) {
                StandIn.row(entities[i], "id", ++id, "number", number, "longnumber", number, "storagetype", "1", "model", model);
            }
        }
        // Only these three cells exist: A/Sales/M02 = 1000, A/Cost/M01 = 300 and B/Sales/M02 =
        // 250. Each of the other six dimensions has a single member.
        cell("A", "Sales", "M02", "1000");
        cell("A", "Cost", "M01", "300");
        cell("B", "Sales", "M02", "250");
    }

    private static void cell(String entity, String account, String period, String value) {
        CellSet cells = new CellSet(DIMS, new String[]{"fmoney"});
        cells.set(new String[]{entity, account, "FY2024", period, "Actual", "CNY", "IRpt", "EntityInput", "YTD"}, "fmoney", new BigDecimal(value));
        new OlapConnection("M1").save(new SaveCommandInfo(), cells);
    }

    @BeforeEach
    void setUp() {
        model();
        // Formula references override only the dimensions they name; everything else comes from
        // these context members.
        service = new CalculateService(new CalContext("M1", "A", "FY2024", "M02", "Actual", "CNY"));
    }

    private Object calculate(String express) {
        ExpressStatus status = service.addCalculateExpress(express);
        service.batchCalculate();
        Object value = service.evalExpress(status);
        // An exception result becomes its message, so the failure cases can be compared as plain
        // strings.
        return value instanceof Exception ? ((Exception) value).getMessage() : value;
    }

    @Test
    void formulasReadTheCubeCellsOfTheirMembers() {
        // Worked through: A.Sales reads A/Sales/M02 = 1000; A.Sales,E.B reads 250;
        // A.Cost,P.LastPeriod resolves to M01 and reads 300. 1000 + 250 − 300 = 950.
        assertEquals(new BigDecimal("950"), calculate("V_DM(\"M1\",\"A.Sales\")+V_DM(\"M1\",\"A.Sales,E.B\")-V_DM(\"M1\",\"A.Cost,P.LastPeriod\")"));
    }

    @Test
    void processAuditTrailAndChangeTypeFallBackOnce() {
        ExpressStatus status = service.addCalculateExpress("V_DM(\"M1\",\"A.Sales\")");
        service.batchCalculate();
        assertEquals(new BigDecimal("1000"), service.evalExpress(status));
        // After batchCalculate, the second parameter is expanded to all nine dimensions in DIMS
        // order. BP, AT and CT get their only members, which the context does not supply.
        assertEquals("E.A,A.Sales,FY.FY2024,P.M02,S.Actual,C.CNY,BP.IRpt,AT.EntityInput,CT.YTD",
                status.getFormulas().get(0).getParamList().get(1).toString());
    }

    @Test
    void formulasTheCodeCannotUseGetTheirError() {
        // Four separate failures: A is named twice, the prefix Q is unknown, the member Tax is
        // unknown, and the model M9 is unknown.
        assertEquals("参数个数与体系维度数量不同，请检查公式。", calculate("V_DM(\"M1\",\"A.Sales,A.Cost\")"));
        assertEquals("参数“Q.X”无效。", calculate("V_DM(\"M1\",\"A.Sales,Q.X\")"));
        assertEquals("Member \"Tax\" not found", calculate("V_DM(\"M1\",\"A.Tax\")"));
        assertEquals("体系不存在，请检查公式。", calculate("V_DM(\"M9\",\"A.Sales\")"));
    }

    @Test
    void aMemberTheUserHasNoPermissionOnStopsTheFormula() {
        RequestContext.get().setCurrUserId(2L);
        // User 2 has entity B (id 12) placed in permission class 5, so reading A still works but
        // any formula naming B is refused.
        StandIn.row("bcm_permclass_entity", "model", 1L, "entityname", "bcm_entitymembertree", "entityid", 12L, "permclass", 5L);
        assertEquals(new BigDecimal("1000"), calculate("V_DM(\"M1\",\"A.Sales\")"));
        assertEquals("公式中的维度组合无权。", calculate("V_DM(\"M1\",\"A.Sales,E.B\")"));
        // Two identical formulas in one batch must each carry the refusal, not only the first.
        ExpressStatus first = service.addCalculateExpress("V_DM(\"M1\",\"A.Sales,E.B\")");
        ExpressStatus second = service.addCalculateExpress("V_DM(\"M1\",\"A.Sales,E.B\")");
        service.batchCalculate();
        assertEquals("公式中的维度组合无权。", ((Exception) service.evalExpress(first)).getMessage());
        assertEquals("公式中的维度组合无权。", ((Exception) service.evalExpress(second)).getMessage());
    }

    @Test
    void aLastPeriodThatCannotBeResolvedLeavesTheOtherFormulasToCalculate() {
        // The context period "M" is not a member, so LastPeriod cannot be resolved. The explicit
        // P.M02 term still yields 1000 and the sum stays 1000.
        service = new CalculateService(new CalContext("M1", "A", "FY2024", "M", "Actual", "CNY"));
        assertEquals(new BigDecimal("1000"), calculate("V_DM(\"M1\",\"A.Sales,P.M02\")+V_DM(\"M1\",\"A.Cost,P.LastPeriod\")"));
    }
}
