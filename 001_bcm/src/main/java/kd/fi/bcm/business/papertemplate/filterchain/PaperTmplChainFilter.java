package kd.fi.bcm.business.papertemplate.filterchain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

/**
 * Runs filter steps one after another on the paper templates of one kind in a model.
 */
public class PaperTmplChainFilter {

    private final Long modelId;
    private final PaperTemplateTypeEnum type;
    /** Whether a null start set stands for every template of the kind in the model. */
    private final boolean startFromAll;
    private final List<AbstractPaperFilter> filters = new ArrayList<>(8);

    public PaperTmplChainFilter(Long modelId, PaperTemplateTypeEnum type, boolean startFromAll) {
        this.modelId = modelId;
        this.type = type;
        this.startFromAll = startFromAll;
    }

    public Long getModelId() {
        return modelId;
    }

    public PaperTemplateTypeEnum getType() {
        return type;
    }

    public PaperTmplChainFilter addFilter(AbstractPaperFilter filter) {
        // A step added to a second chain keeps only the last chain as its common parameter.
        filter.setCommonParam(this);
        filters.add(filter);
        return this;
    }

    /**
     * The template ids, of the given ones (null: see startFromAll), that pass every step in the
     * order the steps were added.
     */
    public Set<Long> doFilter(Set<Long> tmplIds) {
        Set<Long> current = tmplIds;
        if (current == null) {
            // A null start with startFromAll false gives an empty set, so every step runs on no
            // templates.
            current = startFromAll ? PaperTemplateHelper.findTmplIds(modelId, type) : new HashSet<>(1);
        }
        for (AbstractPaperFilter filter : filters) {
            // A fresh copy each time, so a step that changes its input never touches the caller's
            // set or the set the step before returned.
            current = filter.doFilter(new HashSet<>(current));
        }
        // With no steps, this is the caller's own set, not a copy.
        return current;
    }
}
