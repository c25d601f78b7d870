package kd.fi.bcm.formplugin.template;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Base of the template pages: the report template being edited and its spread (sheet and areas).
 * The template comes from the custom parameter "templateId" (else a blank one of the page's model);
 * the spread from the page cache, else the custom parameter "spreadmodel" (json), else the
 * template's sheet data, else a blank spread; whatever was not cached is cached.
 */
public abstract class AbstractTemplateBasePlugin extends AbstractBaseFormPlugin implements ISpreadModelSupplier {

    protected static final String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";

    /**
     * Both fields are loaded once per plug-in instance and reused after that.
     */
    private TemplateModel templateModel;

    private SpreadManager spread;

    public TemplateModel getTemplateModel() {
        if (templateModel != null) {
            return templateModel;
        }
        Object templateId = getFormCustomParam("templateId");
        // A templateId of 0 counts as absent and gives a blank template of the page's model. A
        // non-numeric one throws NumberFormatException.
        if (templateId != null && Long.parseLong(templateId.toString()) != 0L) {
            templateModel = TemplateServiceHelper.getTemplateModelById(Long.parseLong(templateId.toString()));
        } else {
            templateModel = new TemplateModel();
            templateModel.setModelId(getModelId());
        }
        return templateModel;
    }

    @Override
    public SpreadManager getSpreadModel() {
        if (spread != null) {
            return spread;
        }
        String json = getPageCache().get(KEY_SPREAD_MODEL);
        // Only a spread built here, from the parameter, from the template or blank, gets cached;
        // one read from the cache is not stored again.
        if (StringUtils.isEmpty(json)) {
            json = (String) getFormCustomParam("spreadmodel");
            if (StringUtils.isEmpty(json)) {
                json = getTemplateModel().getRptData();
            }
            spread = StringUtils.isEmpty(json) ? new SpreadManager() : JsonSerializerUtil.toSpreadManager(json);
            cacheSpreadModel(spread);
        } else {
            spread = JsonSerializerUtil.toSpreadManager(json);
        }
        return spread;
    }

    @Override
    public void cacheSpreadModel(SpreadManager spread) {
        // Sets the field too, so the next getSpreadModel returns this spread without parsing it
        // again.
        this.spread = spread;
        getPageCache().put(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(spread));
    }

    /** The filter on the page's model ("model" = the model id). */
    protected QFilter getQFilterByModelID() {
        return new QFilter("model", "=", getModelId());
    }
}
