/*
 * Restricts report-entry controls for users without data permission: administrators and users with
 * data permission keep every control, while for others each control not of type 2 is hidden when
 * the context's control type is button, or disabled when it is text or base data.
 */
package kd.fi.bcm.business.adjust.controller.newstrategy;

import java.util.Map;

import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;

/**
 * 通用使用中报告条目权限控制
 *
 */
public class AdjustCommonUsePermAdjustStrategy extends AbstractNewAdjustStrategy {

    @Override
    public void check(Map<String, Integer> pageControls) {
        PermissionService permImpl = PermissionServiceImpl.getInstance(_ctx().getModelId());
        // An empty map or an administrator ends the check before the data permission is consulted.
        if (pageControls == null || pageControls.isEmpty() || permImpl.isAdmin()) {
            return;
        }
        if (!pageControls.isEmpty() && !_ctx().getDataPerm()) {
            pageControls.forEach((key, type) -> {
                // Controls whose type value is 2 are left untouched whatever the permission.
                if (type != 2) {
                    switch (_ctx().getControlType()) {
                        case BTN_CONTROL:
                            hideControl(key);
                            break;
                        case TEXT_CONTROL:
                        case BASEDATA_CONTROL:
                            disableControl(key);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

}
