/*
 * Keeps the running dimension import's context per thread, so validators and helpers reach the
 * model, entity and rows without passing them along; every getter below reads through
 * getImportContext.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.List;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * The context of the dimension batch import running on this thread; the import sets it before
 * its validators run.
 */
public final class ImportContextHolder {

    /**
     * Each thread sees only the context it set itself, and that context stays until it is set
     * again.
     */
    private static final ThreadLocal<DimensionImportContext> CONTEXT = new ThreadLocal<>();

    private ImportContextHolder() {
    }

    public static void setImportContext(DimensionImportContext context) {
        CONTEXT.set(context);
    }

    public static DimensionImportContext getImportContext() {
        return CONTEXT.get();
    }

    /**
     * Throws NullPointerException when no context was set on this thread, and so do the other
     * getters.
     */
    public static long getModelId() {
        return getImportContext().getImportModel().getLong("id");
    }

    public static String getEntityName() {
        return getImportContext().getEntityName();
    }

    public static boolean isDryRun() {
        return getImportContext().isDryRun();
    }

    public static List<ImportBillData> getAllWaitingImportData() {
        return getImportContext().getAllWaitingImportData();
    }
}
