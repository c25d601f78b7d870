/*
 * Turns the stored common-dimension rows of a template into entries, each with its dimension and,
 * when one is fixed, its member looked up through MemberReader. loadDynaObject is an instance
 * method, but it builds fresh entries and leaves the one it is called on unchanged.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A common dimension of the template: the dimension and its fixed member id.
 */
public class CommDimensionEntry {

    private final AdjustTemplateModel template;
    private Dimension dimension;
    private IDNumberTreeNode member;

    public CommDimensionEntry(AdjustTemplateModel template) {
        this.template = template;
    }

    /**
     * One entry per stored row ("comdimension" the bcm_dimension row, "commembid" its fixed member,
     * none when 0), for the template the supplier gives.
     */
    public List<CommDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<AdjustTemplateModel> templateSupplier) {
        // Null rows give an empty list, not null.
        List<CommDimensionEntry> entries = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                CommDimensionEntry entry = new CommDimensionEntry(templateSupplier.get());
                DynamicObject dim = row.getDynamicObject("comdimension");
                // The number and the member entity both come from the same bcm_dimension row. The
                // scheme Dimension is written out in full because the template Dimension is the
                // one imported.
                entry.dimension = new Dimension(dim.getString("number"), new kd.fi.bcm.business.scheme.Dimension(dim).getEntity());
                long membId = row.getLong("commembid");
                // A zero id means no fixed member, so member stays null and getMember returns
                // null. The lookup reads the template's model id, so the template the supplier
                // returns must carry it.
                if (membId != 0L) {
                    entry.member = MemberReader.findMemberById(entry.template.getModelId(), entry.dimension.getMemberEntityNumber(), membId);
                }
                entries.add(entry);
            }
        }
        return entries;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public IDNumberTreeNode getMember() {
        return member;
    }
}
