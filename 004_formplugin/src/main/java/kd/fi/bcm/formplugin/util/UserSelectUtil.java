package kd.fi.bcm.formplugin.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * A user's remembered choices per model and application (bcm_userselect): one row per user, model
 * and application, its config a JSON object.
 */
public class UserSelectUtil {

    private static final String ENTITY = "bcm_userselect";

    /**
     * The current user's row for the model in the application (the given fields), null when none.
     */
    public static DynamicObject getUserSelectById(String model, String selectFields, ApplicationTypeEnum application) {
        // The user comes from the request context, not from an argument, while saving uses the
        // model's modifier.
        return QueryServiceHelper.queryOne(ENTITY, selectFields,
            filters(RequestContext.get().getUserId(), model, application));
    }

    /**
     * Saves the model's config entries for its user into the user's row, keeping the entries already
     * there that the model does not set; the row is created when missing.
     */
    public static void savetUserSelect(UserSelectModel userSelectModel) {
        // Matched on the modifier of the model passed in, so this can write a row for any user.
        QFilter[] filters = filters(userSelectModel.getModifier(), userSelectModel.getModel(),
            userSelectModel.getApplication());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "modifier,model,application,onlymodel,config",
            filters);
        // A new row, or a stored config that is empty, starts from an empty object.
        JSONObject config = new JSONObject();
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("modifier", userSelectModel.getModifier());
            row.set("model", userSelectModel.getModel());
            row.set("application", userSelectModel.getApplication().getAppnum());
        } else if (StringUtils.isNotEmpty(row.getString("config"))) {
            // Stored entries are kept. Entries from the model overwrite the same keys, so
            // {a:1,b:2} plus {b:3} gives {a:1,b:3}.
            config = JSONObject.parseObject(row.getString("config"));
        }
        // A null config keeps the stored entries, but onlymodel is still rewritten and the row is
        // still saved.
        if (userSelectModel.getConfig() != null) {
            config.putAll(userSelectModel.getConfig());
        }
        row.set("onlymodel", userSelectModel.isOnlyModel());
        row.set("config", config.toJSONString());
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    private static QFilter[] filters(String userId, String model, ApplicationTypeEnum application) {
        // The application is compared by its appnum, the same value written into new rows, so a
        // saved row is found again.
        return new QFilter[] {new QFilter("modifier", "=", userId), new QFilter("model", "=", model),
            new QFilter("application", "=", application.getAppnum())};
    }
}
