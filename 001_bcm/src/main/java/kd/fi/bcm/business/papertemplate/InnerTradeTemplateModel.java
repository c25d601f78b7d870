package kd.fi.bcm.business.papertemplate;

/**
 * The paper template of internal trade (and investment) pages.
 */
public class InnerTradeTemplateModel extends CommonPaperTemplateModel {

    /**
     * Adds no fields; keep this id stable so instances serialized earlier still read.
     */
    private static final long serialVersionUID = 1L;
}
