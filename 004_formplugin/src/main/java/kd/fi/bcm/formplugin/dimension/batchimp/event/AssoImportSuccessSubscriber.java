package kd.fi.bcm.formplugin.dimension.batchimp.event;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;

/**
 * Links to associated storage members that are themselves rows of the same import: the link of a
 * row is kept with the running import until that member has been imported.
 */
public final class AssoImportSuccessSubscriber {

    private AssoImportSuccessSubscriber() {
    }

    public static void addDependCtrlOrgListener(long memberId, String assoNumber, ImportBillData bill) {
        // One pending link of the running import: the row's member id, the number of its
        // associated member, the row.
        ImportContextHolder.getImportContext().getPendingAssoLinks().add(new Object[] {memberId, assoNumber, bill});
    }
}
