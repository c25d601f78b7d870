/*
 * Tests OrgChangeRecordInputFormatValidator, which parses the bizchangerds text of an entity row.
 * The text holds records ended by semicolons, each type|start date|optional end date, and the type
 * is looked up by number among the model's change types. setUp creates model M1, its FY2024 year
 * and four change types, where change 1 marks an add and 2 a disposal. It then sets the import
 * context the validator reads. validate builds a row E1 with the given text.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;

/** Model M1 opened in FY2024 with the preset change types and a user-defined add type "Buy". */
class OrgChangeRecordInputFormatValidatorTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1");
        DynamicObject dim = StandIn.row("bcm_dimension", "id", 11L, "model", model, "number", "Entity", "membermodel", "bcm_entitymembertree");
        StandIn.row("bcm_fymembertree", "id", 30L, "model", model, "number", "FY2024");
        // Three preset types (isdefault true); Buy is a user type with change 1, so it also counts
        // as an add.
        type(model, "InitAdd", "1", true);
        type(model, "LiqDisposal", "2", true);
        type(model, "LiqReAdd", "1", true);
        type(model, "Buy", "1", false);
        ImportContextHolder.setImportContext(new DimensionImportContext("bcm_entitymembertree", ImportOperateType.NEW, model, dim,
                false, Collections.<ImportBillData>emptyList()));
    }

    private static void type(DynamicObject model, String number, String change, boolean preset) {
        StandIn.row("bcm_changetypemembertree", "model", model, "number", number, "name", number, "change", change, "isdefault", preset);
    }

    private static Optional<String> validate(String bizChangeRds) {
        JSONObject data = new JSONObject();
        data.put("number", "E1");
        data.put("bizchangerds", bizChangeRds);
        // the currency validator before this one resolved the row's currency
        data.put("currency", StandIn.row("bd_currency", "number", "CNY", "name", "Yuan"));
        return new OrgChangeRecordInputFormatValidator().validate(new ImportBillData(data));
    }

    @Test
    void anOrgsBusinessChangesAlternateAddAndDisposalInDateOrder() {
        // Add, then disposal, then re-add, each ending before the next starts; the spaces in 2024
        // - 07 - 01 are accepted.
        assertEquals(Optional.empty(), validate("InitAdd|2024-01-01|2024-06-30;\nLiqDisposal|2024 - 07 - 01|2024-08-31;\nLiqReAdd|2024-09-01;"));
        // Two adds in a row fail at record 2.
        assertEquals(Optional.of("业务变更记录第2条的变更类型不能和上一条记录同为新增类型。"), validate("InitAdd|2024-01-01|2024-06-30;\nBuy|2024-07-01;"));
        // After a disposal only the preset re-add type is accepted, so Buy fails at record 3.
        assertEquals(Optional.of("业务变更记录第3条的变更类型只能选择“清算后重新回购新增”。"),
                validate("InitAdd|2024-01-01|2024-06-30;\nLiqDisposal|2024-07-01|2024-08-31;\nBuy|2024-09-01;"));
    }

    @Test
    void badTypesDatesAndShapesAreNamed() {
        // An unknown type is reported by its number.
        assertEquals(Optional.of(ImportMsgUtils.bizChangeTypeNotExist("Sell")), validate("Sell|2024-01-01;"));
        // Slashes are not the accepted date form.
        assertEquals(Optional.of(ImportMsgUtils.orgChangeRecordDateInputFormatError()), validate("InitAdd|2024/01/01;"));
        // An end date before its start date is a date error.
        assertEquals(Optional.of(ImportMsgUtils.orgChangeRecordDateInputError()), validate("InitAdd|2024-03-01|2024-02-01;\nLiqDisposal|2024-04-01;"));
        // The first record has no end date yet another record follows, so the shape error comes
        // back, prefixed with the field's label.
        assertEquals(Optional.of("业务变更记录" + ImportMsgUtils.orgChangeRdFormatError()), validate("InitAdd|2024-01-01;\nLiqDisposal|2024-04-01;"));
        // The first record must be an add type, and LiqDisposal is change 2.
        assertEquals(Optional.of("业务变更记录首条记录的变更类型可选项仅为“系统上线初始化新增”、“新设合并变更启用”，以及合并范围变动为“新增”的业务变更类型。"),
                validate("LiqDisposal|2024-01-01;"));
    }
}
