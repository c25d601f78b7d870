package kd.fi.bcm.formplugin.util;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/**
 * Single-member pickers opened from code.
 */
public class SingleMemberF7Util {

    /**
     * A single-member picker field of the key on the view, picking members of the dimension in the
     * model (with the extra filter when given).
     */
    public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel model, Long modelId, Long dimensionId,
            String key, QFilter filter, boolean entryField, SingleF7TypeEnum f7Type) {
        // Key, view and model are set before the scope. The scope gets the filter, the entry-field
        // flag and the picker type exactly as given.
        BasedataEditSingleMemberF7 f7 = new BasedataEditSingleMemberF7();
        f7.setKey(key);
        f7.setView(view);
        f7.setModel(model);
        f7.setMemberScope(modelId, dimensionId, filter, entryField, f7Type);
        return f7;
    }
}
