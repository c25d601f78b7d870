package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * What a dimension batch import runs on: the member entity imported into, how existing members are
 * treated, the model and dimension, whether it is a dry run, every row waiting to be imported, and
 * the links of its rows to associated members not imported yet.
 */
public class DimensionImportContext {

    private final String entityName;
    private final ImportOperateType importType;
    private final DynamicObject importModel;
    private final DynamicObject importDimension;
    private final boolean dryRun;
    private final List<ImportBillData> allWaitingImportData;
    private final List<Object[]> pendingAssoLinks = new ArrayList<>();

    public DimensionImportContext(String entityName, ImportOperateType importType, DynamicObject importModel,
                                  DynamicObject importDimension, boolean dryRun, List<ImportBillData> allWaitingImportData) {
        this.entityName = entityName;
        this.importType = importType;
        this.importModel = importModel;
        this.importDimension = importDimension;
        this.dryRun = dryRun;
        this.allWaitingImportData = allWaitingImportData;
    }

    public String getEntityName() {
        return entityName;
    }

    public ImportOperateType getImportType() {
        return importType;
    }

    public DynamicObject getImportModel() {
        return importModel;
    }

    public DynamicObject getImportDimension() {
        return importDimension;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public List<ImportBillData> getAllWaitingImportData() {
        return allWaitingImportData;
    }

    /** The links to associated members of this import still waiting for their member. */
    public List<Object[]> getPendingAssoLinks() {
        return pendingAssoLinks;
    }
}
