/*
 * Checks which toolbar buttons the common-use adjustment report form shows. refresh builds that
 * form's view for model 1 and has the controller set button visibility, with or without data
 * permission. The model's creator, user 7, keeps every button either way.
 */
package kd.fi.bcm.business.adjust.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.business.adjust.model.AdjustTemplateModel;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.adjust.AdjustControlTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustSrcPageControlEnum;

class AdjustShowStyleNewControllerTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1", "creator", 7L);
    }

    /**
     * Ids 11, 21 and 31 follow the model id and stay fixed; only the data permission flag changes
     * between calls.
     */
    private static FormView refresh(boolean dataPerm) {
        FormView view = new FormView("bcm_rptadjust_commonuse");
        AdjustStyleNewContext ctx = new AdjustStyleNewContext(1L, 11L, 21L, 31L);
        ctx.setDataPerm(dataPerm);
        AdjustShowStyleNewController.refreshCommonUseReportShowStyle(view, ctx, new AdjustTemplateModel());
        return view;
    }

    @Test
    void withoutDataPermissionTheEditingButtonsAreHidden() {
        FormView view = refresh(false);

        assertEquals(Boolean.FALSE, view.getVisible().get("bar_save"));
        assertEquals(Boolean.FALSE, view.getVisible().get("bar_submit"));
        assertEquals(Boolean.TRUE, view.getVisible().get("bar_refresh"));
    }

    @Test
    void theModelOwnerAndUsersWithDataPermissionKeepEveryButton() {
        assertTrue(refresh(true).getVisible().values().stream().allMatch(Boolean.TRUE::equals));
        // From here the current user is the model's creator. The next call shows that ownership
        // alone keeps every button, as the call above showed for data permission alone.
        RequestContext.get().setCurrUserId(7L);
        assertTrue(refresh(false).getVisible().values().stream().allMatch(Boolean.TRUE::equals));
        assertTrue(AdjustShowStyleNewController.getPageControls(AdjustSrcPageControlEnum.MannualAdjustList, AdjustControlTypeEnum.BTN_CONTROL).isEmpty());
    }
}
