package kd.fi.bcm.business.extdata.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    private final List<ExtFieldEntry> extFieldEntry = new ArrayList<>(8);
    private final List<DimFieldEntry> dimFieldEntry = new ArrayList<>(8);

    public ExtendsModel() {
        setDataEntityNumber("bcm_extendsmodel");
    }

    /**
     * Loads the model with the id; a model that is not stored keeps only its id.
     */
    public ExtendsModel(long id) {
        this();
        setId(id);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "bcm_extendsmodel");
        if (row == null) {
            return;
        }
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
        for (DynamicObject entry : fieldEntries) {
            DynamicObject fieldRow = entry.getDynamicObject("extfield");
            ExtField extField = new ExtField();
            extField.setId(fieldRow.getLong("id"));
            extField.setNumber(fieldRow.getString("number"));
            extField.setName(fieldRow.getString("name"));
            extFieldEntry.add(new ExtFieldEntry(extField));
        }
        for (DynamicObject entry : dimEntries) {
            dimFieldEntry.add(new DimFieldEntry(new Dimension(entry.getDynamicObject("dimension"))));
        }
    }

    public Long getModelId() {
        return get("modelid");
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

    public List<DimFieldEntry> getDimFieldEntry() {
        return dimFieldEntry;
    }
}
