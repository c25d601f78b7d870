package kd.fi.bcm.common.enums;

import kd.bos.orm.query.QFilter;

/**
 * Kinds of template catalogs (catalogtype of bcm_templatecatalog).
 */
public enum TemplateCatalogTypeEnum {

    /** Catalogs of report templates. */
    TEMPLATE("1");

    private final String type;

    TemplateCatalogTypeEnum(String type) {
        this.type = type;
    }

    /**
     * The filter that keeps the catalogs of report templates.
     */
    public static QFilter getTemplateCalcog() {
        // Only TEMPLATE exists, so this filter always matches catalogtype "1" and no other kind of
        // catalog.
        return new QFilter("catalogtype", "=", TEMPLATE.type);
    }
}
