package kd.fi.bcm.formplugin.report.multi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * The data a report form works on. A template comes with its page dimensions (entry
 * "pagedimentry" of bcm_templateentity: pagedim, the dimension; pagememb, a member of it;
 * pagescope, the member's range) and its filter dimensions (entry "filterdimentry": filterdim).
 */
public class ModelDataProvider {

    public static TemplateModel getTemplateModel(long templateId) {
        TemplateModel model = TemplateServiceHelper.getTemplateModelById(templateId);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(templateId, "bcm_templateentity");
        if (row.containsProperty("pagedimentry")) {
            PageDimensionEntry entry = null;
            for (DynamicObject page : row.getDynamicObjectCollection("pagedimentry")) {
                DynamicObject dim = page.getDynamicObject("pagedim");
                // Rows of the same dimension follow each other; each adds one member.
                if (entry == null || !entry.getDimension().getNumber().equals(dim.getString("number"))) {
                    entry = new PageDimensionEntry(toDimension(dim));
                    model.getPageDimensionEntries().add(entry);
                }
                DynamicObject memb = page.getDynamicObject("pagememb");
                if (memb != null) {
                    Member member = new Member();
                    member.setId(memb.getLong("id"));
                    member.setNumber(memb.getString("number"));
                    member.setName(memb.getString("name"));
                    member.setScope(page.getInt("pagescope"));
                    member.setDataEntityNumber(dim.getString("membermodel"));
                    member.setDimension(entry.getDimension());
                    entry.getMembers().add(member);
                }
            }
        }
        if (row.containsProperty("filterdimentry")) {
            for (DynamicObject filter : row.getDynamicObjectCollection("filterdimentry")) {
                model.getFilterDimensionEntries().add(new FilterDimensionEntry(toDimension(filter.getDynamicObject("filterdim"))));
            }
        }
        return model;
    }

    private static Dimension toDimension(DynamicObject dim) {
        return new Dimension(dim.getString("number"), dim.getString("membermodel"));
    }
}
