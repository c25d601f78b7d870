/*
 * Tests four row validators of the account import: SupportValidator, NonShareMemberValidator,
 * EnumAndDataTypeValidator and DataIntegrationValidator. Every test starts from model M1 without
 * CM043 and an OVERRIDE context on the account dimension. Some then add saved members, enum items
 * or cube data, and compare each result to the message ImportMsgUtils builds, with
 * Optional.empty() meaning the row passes.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;

class RowValidatorsTest {

    @BeforeEach
    void setUp() {
        ImportRows.model(false);
        ImportRows.context(ImportRows.ACCOUNT, ImportOperateType.OVERRIDE);
    }

    @Test
    void supportedImportsByDimension() {
        SupportValidator support = new SupportValidator();
        // The row's number "Account" is the dimension's own number, the root node, which an
        // override import may not touch; share member A1 (storagetype "2") passes.
        assertEquals(Optional.of(ImportMsgUtils.rootNodeNotSupportOverrideImport()), support.validate(ImportRows.row("{number:'Account'}")));
        assertEquals(Optional.empty(), support.validate(ImportRows.row("{number:'A1',storagetype:'2'}")));
        // The period dimension with a NEW import refuses share members.
        ImportRows.context("bcm_periodmembertree", ImportOperateType.NEW);
        assertEquals(Optional.of(ImportMsgUtils.curDimensionNotSupportShareMem()), support.validate(ImportRows.row("{number:'P1',storagetype:'2'}")));
        // The entity dimension with no operation type gets orgOnlySupportNewAndOverride.
        ImportRows.context("bcm_entitymembertree", null);
        assertEquals(Optional.of(ImportMsgUtils.orgOnlySupportNewAndOverride()), support.validate(ImportRows.row("{number:'E1'}")));
    }

    @Test
    void memberWithSharesCannotBecomeNeverShared() {
        // A1 is saved twice, as id 5 with storagetype "1" and as id 6 with storagetype "2".
        ImportRows.member("id", 5L, "number", "A1", "storagetype", "1");
        ImportRows.member("id", 6L, "number", "A1", "storagetype", "2");
        // Changing A1, which has a share row, to storagetype "5" is refused; A2 has no saved rows
        // and passes.
        assertEquals(Optional.of(ImportMsgUtils.noPermitToChangeStoreType()),
                new NonShareMemberValidator().validate(ImportRows.row("{number:'A1',storagetype:'5'}")));
        assertEquals(Optional.empty(), new NonShareMemberValidator().validate(ImportRows.row("{number:'A2',storagetype:'5'}")));
    }

    @Test
    void enumNameIsResolvedAndDatesTakeNoSum() {
        ImportRows.member("id", 5L, "number", "A1");
        // The enum item Grade gets id 81 in model 1.
        kd.fi.bcm.common.StandIn.row("bcm_enumitem", "id", 81L, "model", 1L, "name", "Grade", "datatype", "3");
        EnumAndDataTypeValidator validator = new EnumAndDataTypeValidator();
        ImportBillData grade = ImportRows.row("{number:'A1',datatype:'6',enumitem:{name:'Grade'}}");

        assertEquals(Optional.empty(), validator.validate(grade));
        // On success the validator writes the resolved id into the row as enumitemid.
        assertEquals(81L, grade.getData().get("enumitemid"));
        assertEquals(Optional.of(ImportMsgUtils.invalidEnumError("Size")),
                validator.validate(ImportRows.row("{number:'A1',datatype:'6',enumitem:{name:'Size'}}")));
        // Datatype "6" without any enumitem gives enumTypeError; an unknown name such as Size
        // gives invalidEnumError for that name.
        assertEquals(Optional.of(ImportMsgUtils.enumTypeError()), validator.validate(ImportRows.row("{number:'A1',datatype:'6'}")));
        // Datatype "4" with aggoprt "1" gives dateTypeError, and aggoprt "0" passes.
        assertEquals(Optional.of(ImportMsgUtils.dateTypeError()), validator.validate(ImportRows.row("{number:'A1',datatype:'4',aggoprt:'1'}")));
        assertEquals(Optional.empty(), validator.validate(ImportRows.row("{number:'A1',datatype:'4',aggoprt:'0'}")));
    }

    @Test
    void membersWithCubeDataKeepTheirParentAndStorage() {
        // P1 (5) is the parent of A1 (6), and A1 gets an amount of 1 in the cube.
        ImportRows.member("id", 5L, "number", "P1", "storagetype", "1");
        ImportRows.member("id", 6L, "number", "A1", "storagetype", "1", "parent", 5L);
        CellSet cells = new CellSet(new String[]{"Account"}, new String[]{"fmoney"});
        cells.set(new String[]{"A1"}, "fmoney", BigDecimal.ONE);
        new OlapConnection("M1").save(new SaveCommandInfo(), cells);
        DataIntegrationValidator validator = new DataIntegrationValidator();

        // A1 holds cube data, so storagetype "4" is refused with prohibitSetLabelWhenHasData.
        assertEquals(Optional.of(ImportMsgUtils.prohibitSetLabelWhenHasData()),
                validator.validate(ImportRows.row("{number:'A1',storagetype:'4',parent:{number:'P1'}}")));
        // A new member under A1 is refused, because A1 is a leaf with cube data.
        assertEquals(Optional.of(ImportMsgUtils.leafNodeAndHasOlapData()),
                validator.validate(ImportRows.row("{number:'A2',storagetype:'1',parent:{number:'A1'}}")));
        // A3 goes under P1, and the validator accepts it.
        assertEquals(Optional.empty(), validator.validate(ImportRows.row("{number:'A3',storagetype:'1',parent:{number:'P1'}}")));
    }
}
