package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.util.OperationLogUtil;

/**
 * What the member save operations share.
 */
public class SaveDimMemberHelper {

    private SaveDimMemberHelper() {
    }

    /**
     * Writes the operation log of a member save: "number name" under the member's model and entity.
     */
    public static void saveLog(DynamicObject member) {
        // The operation name is a localized resource, so the log shows it in the user's language.
        String opName = ResManager.loadKDString("保存", "SaveDimMemberHelper_0", "fi-bcm-business", new Object[0]);
        String description = member.getString("number") + " " + member.getString("name");
        // The member must carry its model. The log is filed under that model id and the member's
        // entity name.
        OperationLogUtil.writeOperationLog(opName, description, member.getLong("model.id"),
                member.getDataEntityType().getName());
    }
}
