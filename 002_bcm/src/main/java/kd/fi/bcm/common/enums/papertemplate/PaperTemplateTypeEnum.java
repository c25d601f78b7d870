package kd.fi.bcm.common.enums.papertemplate;

import kd.fi.bcm.common.enums.TemplateCatalogEnum;

/**
 * Kinds of paper template; each kind lives under its own template catalog.
 */
public enum PaperTemplateTypeEnum {

    INNERTRADE(TemplateCatalogEnum.INNERTRADE);

    private final TemplateCatalogEnum catalog;

    PaperTemplateTypeEnum(TemplateCatalogEnum catalog) {
        this.catalog = catalog;
    }

    /**
     * Never null, since the only constant passes a catalog constant to the constructor.
     */
    public TemplateCatalogEnum getCatalog() {
        return catalog;
    }
}
