package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;

/**
 * What an import row refers to among the saved members, and the values validators attach to the
 * row for the save that follows.
 */
public final class RowDataExtUtil {

    private RowDataExtUtil() {
    }

    /** The saved member (not a share) with the row's number. */
    public static Optional<DynamicObject> getExistingRecord(ImportBillData bill) {
        return first(ImportHelper.getImportBillProp(bill, "number").toString());
    }

    /** The saved member (not a share) that is the row's parent. */
    public static Optional<DynamicObject> getParent(ImportBillData bill) {
        // The parent is looked up by number, so it must already be saved; a parent only in this
        // file is not found.
        return first(ImportHelper.getImportBillProp(bill, "parent.number").toString());
    }

    private static Optional<DynamicObject> first(String number) {
        // One store query per call; when several members match, the first one returned is taken.
        List<DynamicObject> found = PersistProxy.instance.batchGetNonShareMember(Collections.singletonList(number));
        return found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
    }

    /** The id of the member the row saves: the saved member's, else the row's own. */
    public static long getId(ImportBillData bill) {
        // The saved member's id wins over the row's, so an overwrite keeps the saved id.
        Optional<DynamicObject> existing = getExistingRecord(bill);
        if (existing.isPresent()) {
            return existing.get().getLong("id");
        }
        Object id = bill.getData().get("id");
        // A missing or empty id gives 0; a non-numeric id throws NumberFormatException.
        return id == null || id.toString().isEmpty() ? 0L : Long.parseLong(id.toString());
    }

    /** The enum item the row's enum name resolved to. */
    public static void addValue(ImportBillData bill, Long enumItemId) {
        // These methods write into the row's data map, so later validators and the save read the
        // values under these keys.
        bill.getData().put("enumitemid", enumItemId);
    }

    /** The associated storage member found for the row. */
    public static void addAssoDy(ImportBillData bill, DynamicObject assoMember) {
        bill.getData().put("assostoremem", assoMember);
    }

    /** Any value under the key. */
    public static void addExtObject(ImportBillData bill, Object value, String key) {
        bill.getData().put(key, value);
    }

    /** The base currency the row's currency number resolved to, in place of the number. */
    public static void addCurrency(ImportBillData bill, DynamicObject currency) {
        // Overwrites the currency number the row was read with.
        bill.getData().put("currency", currency);
    }

    /** Whether the row's number is longer than the entity's number field holds. */
    public static boolean checkNumberLength(MainEntityType entityType, ImportBillData bill) {
        IDataEntityProperty property = entityType.getProperties().get("number");
        // A number field that is not text, or has no positive limit, counts as unlimited and the
        // check is false.
        int maxLength = property instanceof TextProp ? ((TextProp) property).getMaxLenth() : 0;
        return maxLength > 0 && ImportHelper.getImportBillProp(bill, "number").toString().length() > maxLength;
    }
}
