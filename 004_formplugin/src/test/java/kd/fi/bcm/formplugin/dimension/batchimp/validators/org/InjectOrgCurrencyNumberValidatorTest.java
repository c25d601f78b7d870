/*
 * Tests InjectOrgCurrencyNumberValidator on entity-member rows in model M1, which has Entity and
 * Currency dimensions, a root Currency member and a USD base currency. The validate helper
 * installs a fresh NEW import context with the given dry-run flag before each call. usdMembers
 * counts the USD members of model 1 in bcm_currencymembertree. Together they show that the
 * validator replaces the row's currency reference with the full currency row and adds ctrlorg. The
 * model's currency member is written only outside a dry run, and once however many rows share the
 * currency.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;

class InjectOrgCurrencyNumberValidatorTest {

    private DynamicObject model;
    private DynamicObject dim;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1");
        dim = StandIn.row("bcm_dimension", "id", 11L, "model", model, "number", "Entity", "membermodel", "bcm_entitymembertree");
        StandIn.row("bcm_dimension", "id", 12L, "model", model, "number", "Currency", "membermodel", "bcm_currencymembertree");
        // Root of the Currency dimension (parent 0, dseq 1); the USD member the validator adds is
        // counted by usdMembers.
        StandIn.row("bcm_currencymembertree", "id", 20L, "model", model, "number", "Currency", "longnumber", "Currency", "parent", 0L, "dseq", 1);
        StandIn.row("bd_currency", "id", 7L, "number", "USD", "name", "US Dollar");
    }

    /**
     * The context is set on every call so each row can run with its own dry-run flag.
     */
    private static Optional<String> validate(ImportBillData bill, boolean dryRun, DynamicObject model, DynamicObject dim) {
        ImportContextHolder.setImportContext(new DimensionImportContext("bcm_entitymembertree", ImportOperateType.NEW, model, dim,
                dryRun, Collections.<ImportBillData>emptyList()));
        return new InjectOrgCurrencyNumberValidator().validate(bill);
    }

    private static long usdMembers() {
        return QueryServiceHelper.query("bcm_currencymembertree", "id",
                new QFilter("model", "=", 1L).and("number", "=", "USD").toArray()).size();
    }

    @Test
    void theRowsCurrencyIsResolvedAndTheModelGetsItsCurrencyMemberOnce() {
        ImportBillData row = new ImportBillData(JSON.parseObject("{number:'E1',currency:{number:'USD'}}"));
        // In a dry run the row passes but no currency member is written, so the count stays 0.
        assertEquals(Optional.empty(), validate(row, true, model, dim));
        assertEquals(0, usdMembers());
        assertEquals(Optional.empty(), validate(row, false, model, dim));
        // A second row with the same currency adds no second member, as the count of 1 below
        // shows.
        assertEquals(Optional.empty(), validate(new ImportBillData(JSON.parseObject("{number:'E2',currency:{number:'USD'}}")), false, model, dim));

        assertEquals(1, usdMembers());
        // The row's currency now holds the base currency row, so its name is readable.
        assertEquals("US Dollar", ((DynamicObject) row.getData().get("currency")).getString("name"));
        assertTrue(row.getData().containsKey("ctrlorg"));
    }

    @Test
    void aRowWithoutCurrencyNeedsCny() {
        // A row with no currency is refused with this message.
        assertEquals(Optional.of("币种编码不存在。"), validate(new ImportBillData(JSON.parseObject("{number:'E1'}")), false, model, dim));
    }
}
