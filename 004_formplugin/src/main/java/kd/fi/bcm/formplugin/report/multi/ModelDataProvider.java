package kd.fi.bcm.formplugin.report.multi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * The data a report form works on. A template comes with its page dimensions (entry
 * "pagedimentry" of bcm_templateentity: pagedim, the dimension; pagememb, a member of it;
 * pagescope, the member's range) and its filter dimensions (entry "filterdimentry": filterdim).
 */
public class ModelDataProvider {

    public static TemplateModel getTemplateModel(long templateId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(templateId, "bcm_templateentity");
        // the model of the row takes its page dimensions too
        TemplateModel model = TemplateModel.genImmutableModel(row);
        // A row without the entry gives a model with no filter dimension entries added.
        if (row.containsProperty("filterdimentry")) {
            for (DynamicObject filter : row.getDynamicObjectCollection("filterdimentry")) {
                // Each filter entry is appended to the model's list, in entry order.
                model.getFilterDimensionEntries().add(new FilterDimensionEntry(toDimension(filter.getDynamicObject("filterdim"))));
            }
        }
        return model;
    }

    private static Dimension toDimension(DynamicObject dim) {
        // Built from the number and membermodel of the entry's filterdim.
        return new Dimension(dim.getString("number"), dim.getString("membermodel"));
    }
}
