package kd.fi.bcm.business.adjust.model;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;

/**
 * What an adjustment operation loads: the fields of the adjustments (bcm_rptadjust) and of their entries
 * (bcm_rptadjustdata), and how they are read. Adjustments always bring id and number, entries their adjustment and
 * org members (entity, process, merge).
 */
public class AdjustOperQueryParam {

    /**
     * LinkedHashSet keeps the fields in the order added and drops repeats, so addAdjustField("id")
     * changes nothing.
     */
    private final Set<String> adjustFields = new LinkedHashSet<>();
    private final Set<String> entryFields = new LinkedHashSet<>();
    private AdjustLoadTypeEnum adjustLoadType = AdjustLoadTypeEnum.LoadWithFields;
    private AdjustLoadTypeEnum entryLoadType = AdjustLoadTypeEnum.LoadWithFields;

    public AdjustOperQueryParam() {
        adjustFields.add("id");
        adjustFields.add("number");
        entryFields.add("adjust");
        entryFields.add("entity.number");
        entryFields.add("process.number");
        entryFields.add("merge.number");
    }

    /**
     * Reads adjustments and entries the same way, by the ordinal of AdjustLoadTypeEnum (2: query).
     */
    public void setLoadType(int loadType) {
        // loadType must be a valid ordinal; any other value throws ArrayIndexOutOfBoundsException.
        // Reordering the enum constants changes what each number means.
        this.adjustLoadType = AdjustLoadTypeEnum.values()[loadType];
        this.entryLoadType = this.adjustLoadType;
    }

    public void addAdjustField(String field) {
        adjustFields.add(field);
    }

    public void addEntryField(String field) {
        entryFields.add(field);
    }

    public AdjustLoadTypeEnum getAdjustLoadType() {
        return adjustLoadType;
    }

    public AdjustLoadTypeEnum getEntryLoadType() {
        return entryLoadType;
    }

    /**
     * Comma joined in insertion order, e.g. "id,number" before any field is added.
     */
    public String getAdjustFieldStr() {
        return String.join(",", adjustFields);
    }

    public String getEntryFieldStr() {
        return String.join(",", entryFields);
    }
}
