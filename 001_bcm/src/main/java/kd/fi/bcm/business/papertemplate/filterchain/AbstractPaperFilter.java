package kd.fi.bcm.business.papertemplate.filterchain;

import java.util.Set;

/**
 * One step of a paper-template filter chain: takes the template ids that passed the steps before
 * and returns those that pass this one.
 */
public abstract class AbstractPaperFilter {

    private PaperTmplChainFilter commonParam;

    /**
     * The chain this step runs in: its model and template kind.
     */
    public PaperTmplChainFilter getCommonParam() {
        return commonParam;
    }

    /**
     * Only PaperTmplChainFilter.addFilter sets this, so getCommonParam is null in a step not yet
     * added to a chain.
     */
    void setCommonParam(PaperTmplChainFilter commonParam) {
        this.commonParam = commonParam;
    }

    /**
     * The chain hands each step its own copy of the ids.
     */
    public abstract Set<Long> doFilter(Set<Long> tmplIds);
}
