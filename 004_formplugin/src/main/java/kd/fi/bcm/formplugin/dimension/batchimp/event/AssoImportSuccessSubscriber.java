package kd.fi.bcm.formplugin.dimension.batchimp.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * Links to associated storage members that are themselves rows of the same import: the link of a
 * row is kept until that member has been imported.
 */
public final class AssoImportSuccessSubscriber {

    /** One pending link: the row's member id, the number of its associated member, the row. */
    private static final ThreadLocal<List<Object[]>> PENDING = ThreadLocal.withInitial(ArrayList::new);

    private AssoImportSuccessSubscriber() {
    }

    /**
     * Links are kept per thread. The same member may be added more than once.
     */
    public static void addDependCtrlOrgListener(long memberId, String assoNumber, ImportBillData bill) {
        PENDING.get().add(new Object[] {memberId, assoNumber, bill});
    }
}
