/*
 * Checks each model before save. The shown number must not be blank and, once trimmed, no other
 * model may hold it. The data source id must be present in epbs_datasource. The data source check
 * runs even when the number fails, so one row can get two messages, with the number message first.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What the model save relies on: a shown number no other model has (the cube number is made of
 * it) and a data source that is registered.
 */
public class ModelSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extended : getDataEntities()) {
            DynamicObject model = extended.getDataEntity();
            String showNumber = model.getString("shownumber");
            if (showNumber == null || showNumber.trim().isEmpty()) {
                // A blank number skips the clash lookup. The lookup uses the trimmed value, so "
                // M1 " clashes with a stored M1.
                addErrorMessage(extended, ResManager.loadKDString("编码不能为空。", "ModelSaveValidator_0", "fi-bcm-opplugin", new Object[0]));
            } else if (QueryServiceHelper.exists("bcm_model", new QFilter[]{new QFilter("shownumber", "=", showNumber.trim()),
                new QFilter("id", "!=", model.getLong("id"))})) {
                addErrorMessage(extended, String.format(ResManager.loadKDString("体系编码“%s”已存在。", "ModelSaveValidator_1",
                    "fi-bcm-opplugin", new Object[0]), showNumber.trim()));
            }
            if (!QueryServiceHelper.exists("epbs_datasource", new QFilter[]{new QFilter("id", "=", model.getLong("datasource.id"))})) {
                addErrorMessage(extended, ResManager.loadKDString("请选择数据源。", "ModelSaveValidator_2", "fi-bcm-opplugin", new Object[0]));
            }
        }
    }
}
