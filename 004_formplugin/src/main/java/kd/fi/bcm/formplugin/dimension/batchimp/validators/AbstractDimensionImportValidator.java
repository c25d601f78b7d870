package kd.fi.bcm.formplugin.dimension.batchimp.validators;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;

/**
 * One check of the dimension batch import: validates one import row and gives its error text, or
 * none when the row passes. Validators with a higher weight run later.
 */
public abstract class AbstractDimensionImportValidator {

    /**
     * Empty means the row passes; otherwise the text is the row's error.
     */
    public abstract Optional<String> validate(ImportBillData bill);

    /**
     * Every validator that does not override this has weight 0.
     */
    public int getWeight() {
        return 0;
    }

    /** The model of the import running on this thread. */
    public long getModelId() {
        return ImportContextHolder.getModelId();
    }
}
