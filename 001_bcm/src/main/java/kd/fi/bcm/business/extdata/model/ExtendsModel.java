package kd.fi.bcm.business.extdata.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * An extension data model (bcm_extendsmodel): its group (bcm_structofextend), the extension
 * fields it holds (bcm_extmodelfield) and the dimensions its rows carry (bcm_extmodeldim), both in
 * their sequence.
 */
public class ExtendsModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    /**
     * These lists are filled only by initData.
     */
    private final List<ExtFieldEntry> extFieldEntry = new ArrayList<>(8);
    private final List<DimFieldEntry> dimFieldEntry = new ArrayList<>(8);
    private final List<FieldEntry> fieldEntry = new ArrayList<>(16);

    public ExtendsModel() {
        setDataEntityNumber("bcm_extendsmodel");
    }

    /**
     * Loads the model with the id; a model that is not stored keeps only its id.
     */
    public ExtendsModel(long id) {
        // this() sets the entity number before the id.
        this();
        setId(id);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "bcm_extendsmodel");
        // A model that is not stored keeps empty field lists, and getModelId returns null.
        if (row == null) {
            return;
        }
        // The field and dimension rows are both filtered by model id and loaded in sequence order.
        QFilter[] byModel = new QFilter("extmodelid", "=", id).toArray();
        initData(row,
                Arrays.asList(BusinessDataServiceHelper.load("bcm_extmodelfield", "id,extmodelid,extfield,sequence,isnecessary,uniquecheck", byModel, "sequence")),
                Arrays.asList(BusinessDataServiceHelper.load("bcm_extmodeldim", "id,extmodelid,dimension,sequence,isnecessary,uniquecheck", byModel, "sequence")));
    }

    /**
     * Fills the model from its row and its field and dimension entry rows (in sequence).
     */
    public void initData(DynamicObject extendsModel, List<DynamicObject> fieldEntries, List<DynamicObject> dimEntries) {
        setId(extendsModel.getLong("id"));
        setNumber(extendsModel.getString("number"));
        setName(extendsModel.getString("name"));
        put("modelid", extendsModel.getLong("model.id"));
        put("extendsgroupnumber", extendsModel.getString("extendsgroup.number"));
        put("extendsgrouptype", extendsModel.getString("extendsgroup.grouptype"));
        // Stored as the string "1" or "0", not as a boolean.
        put("enable", extendsModel.getBoolean("enable") ? "1" : "0");
        put("modelshownumber", extendsModel.getString("model.shownumber"));
        for (DynamicObject entry : fieldEntries) {
            // Every field entry must reference a field row, otherwise getLong fails on null.
            DynamicObject fieldRow = entry.getDynamicObject("extfield");
            ExtField extField = new ExtField();
            extField.setId(fieldRow.getLong("id"));
            extField.setNumber(fieldRow.getString("number"));
            extField.setName(fieldRow.getString("name"));
            extField.put("fieldmapped", fieldRow.getString("fieldmapped"));
            extField.put("datatype", fieldRow.getString("datatype"));
            extField.put("enumitemid", fieldRow.getLong("enumitem.id"));
            extFieldEntry.add(necessaryAndUnique(new ExtFieldEntry(extField), entry));
        }
        for (DynamicObject entry : dimEntries) {
            dimFieldEntry.add(necessaryAndUnique(new DimFieldEntry(new Dimension(entry.getDynamicObject("dimension"))), entry));
        }
        // Dimensions come before extension fields. The lists are appended to, not cleared, so a
        // second call adds every entry again.
        fieldEntry.addAll(dimFieldEntry);
        fieldEntry.addAll(extFieldEntry);
    }

    /**
     * Copies the entry's flags onto the column and returns it, so the caller can add it in one
     * step.
     */
    private static <T extends FieldEntry> T necessaryAndUnique(T fieldEntry, DynamicObject entry) {
        fieldEntry.put("isnecessary", entry.getBoolean("isnecessary"));
        fieldEntry.put("uniquecheck", entry.getBoolean("uniquecheck"));
        return fieldEntry;
    }

    public Long getModelId() {
        return get("modelid");
    }

    /**
     * "1" when the model is enabled.
     */
    public String getEnable() {
        return get("enable");
    }

    public String getModelShowNumber() {
        return get("modelshownumber");
    }

    public String getExtendsGroupNumber() {
        return get("extendsgroupnumber");
    }

    /**
     * The group's type, an ExtendDimGroupType index.
     */
    public String getExtendsGroupType() {
        return get("extendsgrouptype");
    }

    public List<ExtFieldEntry> getExtFieldEntry() {
        return extFieldEntry;
    }

    /**
     * Every column of the model: its dimensions, then its extension fields, each in sequence.
     */
    public List<FieldEntry> getFieldEntry() {
        return fieldEntry;
    }

    /**
     * The column with the number; null when none.
     */
    public FieldEntry getFieldEntryByNumber(String number) {
        // number must not be null. The first match wins, so a dimension hides an extension field
        // with the same number.
        return fieldEntry.stream().filter(entry -> number.equals(entry.getNumber())).findFirst().orElse(null);
    }

    public List<DimFieldEntry> getDimFieldEntry() {
        return dimFieldEntry;
    }

    /** The stored model of the id, loaded afresh. */
    public ExtendsModel getExtendsModel(Long id) {
        // Leaves this instance untouched.
        return new ExtendsModel(id);
    }

    /** The numbers of the extension fields whose data type is one of these, in field order. */
    public List<String> getColsByExtendModel(List<String> dataTypes) {
        // dataTypes holds DataTypeEnum oIndex strings, compared with each field's getDataType.
        return extFieldEntry.stream().map(ExtFieldEntry::getExtField).filter(field -> dataTypes.contains(field.getDataType()))
                .map(ExtField::getNumber).collect(Collectors.toList());
    }
}
