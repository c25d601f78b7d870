/*
 * Tests the validator that resolves a dynamic member's associated storage member on account
 * import. DYNAMIC_ROW describes dynamic member D1 (storagetype 3), with its datatype and storage
 * member number filled in. ImportRows seeds the model, the optional CM043 parameter, saved members
 * and the import context. Each test sets the context after the rows it needs, because the context
 * holds the model and dimension rows.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;

class AssoStorageValidatorTest {

    /**
     * The first %s is the datatype and the second is the number of the storage member to resolve.
     */
    private static final String DYNAMIC_ROW = "{number:'D1',longnumber:'Account!D1',storagetype:'3',datatype:'%s',assostoremem:{number:'%s'}}";

    @Test
    void dynamicMemberGetsItsSavedStorageMemberOrAnError() {
        ImportRows.model(true);
        // The saved storage member S1 (id 5) is a leaf with storagetype "1" and datatype "0",
        // under Account!D1.
        ImportRows.member("id", 5L, "number", "S1", "longnumber", "Account!D1!S1", "isleaf", true, "storagetype", "1", "datatype", "0");
        ImportRows.context(ImportRows.ACCOUNT, ImportOperateType.NEW);
        ImportBillData good = ImportRows.row(String.format(DYNAMIC_ROW, "1", "S1"));

        assertEquals(Optional.empty(), new AssoStorageValidator().validate(good));
        // On success the validator replaces the number-only assostoremem with the saved member,
        // here id 5.
        assertEquals(5L, ((DynamicObject) good.getData().get("assostoremem")).getLong("id"));
        // S9 matches no saved or batch member, so the result is notExistOfAssoMem.
        assertEquals(Optional.of(ImportMsgUtils.notExistOfAssoMem()),
                new AssoStorageValidator().validate(ImportRows.row(String.format(DYNAMIC_ROW, "1", "S9"))));
    }

    @Test
    void rowsNeedCm043AndADynamicMember() {
        ImportRows.model(false);
        ImportRows.context(ImportRows.ACCOUNT, ImportOperateType.NEW);
        // Without CM043 the row is refused before any member lookup, even though the same row
        // passes once CM043 is saved.
        assertEquals(Optional.of(ImportMsgUtils.paramNoOpenOfCM043()),
                new AssoStorageValidator().validate(ImportRows.row(String.format(DYNAMIC_ROW, "1", "S1"))));
        ImportRows.model(true);
        // model(true) reseeds the model, so the context is set again to hold the new rows.
        ImportRows.context(ImportRows.ACCOUNT, ImportOperateType.NEW);
        // A row with storagetype "1" is not dynamic and gets onlyDynamicMemInput.
        assertEquals(Optional.of(ImportMsgUtils.onlyDynamicMemInput()), new AssoStorageValidator()
                .validate(ImportRows.row("{number:'D1',storagetype:'1',assostoremem:{number:'S1'}}")));
    }

    @Test
    void batchRowWithUnknownDatatypeIsSkippedNotTheWholeSearch() {
        ImportRows.model(true);
        // The batch holds one row whose datatype is not a known value and one currency row; the
        // lookup still finds S1 among the batch rows.
        ImportBillData unknown = ImportRows.row("{number:'S1',longnumber:'Account!D1!S1',storagetype:'1',datatype:'bogus'}");
        ImportBillData currency = ImportRows.row("{number:'S1',longnumber:'Account!D1!S1',storagetype:'1',datatype:'"
                + DataTypeEnum.CURRENCY.getName() + "'}");
        ImportRows.context(ImportRows.ACCOUNT, ImportOperateType.NEW, unknown, currency);

        // found among the batch rows: nothing saved is needed
        assertEquals(Optional.empty(), new AssoStorageValidator().validate(ImportRows.row(String.format(DYNAMIC_ROW, "1", "S1"))));
    }

    @Test
    void savedMemberOfTheSameDatatypeMatches() {
        ImportRows.model(true);
        ImportRows.member("id", 5L, "number", "S1", "longnumber", "Account!D1!S1", "isleaf", true, "storagetype", "1", "datatype", "4");
        ImportRows.context(ImportRows.ACCOUNT, ImportOperateType.NEW);

        // The saved S1 has datatype "4". A row of datatype "4" matches it, while datatype "3"
        // returns an error.
        ImportBillData date = ImportRows.row(String.format(DYNAMIC_ROW, "4", "S1"));
        assertEquals(Optional.empty(), new AssoStorageValidator().validate(date));
        assertFalse(new AssoStorageValidator().validate(ImportRows.row(String.format(DYNAMIC_ROW, "3", "S1"))).equals(Optional.empty()));
    }
}
