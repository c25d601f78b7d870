/*
 * Sets the visibility and enablement of form controls by running strategy objects over a page's
 * control map. refreshCommonUseReportShowStyle marks the context as coming from the common-use
 * report with button controls, stores the template model under "data", and supplies one permission
 * strategy. refreshPageControlShowStyle gives each strategy the context and control map, unions
 * their hide and disable sets, then shows and enables every control before hiding and disabling
 * the collected ones.
 */
package kd.fi.bcm.business.adjust.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.controller.newstrategy.AbstractNewAdjustStrategy;
import kd.fi.bcm.business.adjust.controller.newstrategy.AdjustCommonUsePermAdjustStrategy;
import kd.fi.bcm.business.adjust.model.AdjustTemplateModel;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.AdjustControlConstant;
import kd.fi.bcm.common.enums.adjust.AdjustControlTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustSrcPageControlEnum;
import kd.fi.bcm.common.util.CollectionUtil;

/**
 *
 * @description 控制界面字段的显示样式 内部处理
 *
 */
public class AdjustShowStyleNewController {

    /**
     * @description 通用使用报告 页面控制
     */
    public static void refreshCommonUseReportShowStyle(IFormView curPageView, AdjustStyleNewContext _ctx, AdjustTemplateModel adjustTemplateModel) {
        _ctx.setSrcPage(AdjustSrcPageControlEnum.CommonUseReport);
        _ctx.addProperty("data", adjustTemplateModel);
        _ctx.setControlType(AdjustControlTypeEnum.BTN_CONTROL);
        refreshPageControlShowStyle(curPageView, _ctx, getPageControls(_ctx.getSrcPage(), AdjustControlTypeEnum.BTN_CONTROL),
                strategy -> {
                    strategy.add(new AdjustCommonUsePermAdjustStrategy());
                });
    }

    private static void refreshPageControlShowStyle(IFormView curPageView, AdjustStyleNewContext _ctx,
                                                    Map<String, Integer> getPageControls, Consumer<List<AbstractNewAdjustStrategy>> func) {

        // A page with no controls of this type leaves the view untouched.
        if (getPageControls == null || CollectionUtil.isEmpty(getPageControls.keySet())) {
            return;
        }

        List<AbstractNewAdjustStrategy> btnStrategyList = new ArrayList<>(4);
        // With no consumer the list stays empty, so every control ends up visible and enabled.
        if (func != null) {
            func.accept(btnStrategyList);
        }
        Set<String> hideControls = new HashSet<>(16);
        Set<String> disEnableControls = new HashSet<>(16);
        btnStrategyList.forEach(strategy -> {
            strategy.setCtx(_ctx);
            strategy.check(getPageControls);
            hideControls.addAll(strategy.getHideSet());
            disEnableControls.addAll(strategy.getDisEnableSet());
        });

        String[] wholePageControls = getPageControls.keySet().toArray(new String[0]);
        // Resetting all controls first is what lets a control hidden or disabled by an earlier
        // refresh come back when no strategy flags it now.
        curPageView.setVisible(Boolean.TRUE, wholePageControls);
        curPageView.setVisible(Boolean.FALSE, hideControls.toArray(new String[0]));

        curPageView.setEnable(Boolean.TRUE, wholePageControls);
        curPageView.setEnable(Boolean.FALSE, disEnableControls.toArray(new String[0]));
    }

    public static Map<String, Integer> getPageControls(AdjustSrcPageControlEnum srcPage, AdjustControlTypeEnum controlType) {
        if (controlType == AdjustControlTypeEnum.BTN_CONTROL) {
            // Copies the constant map so strategies receive their own instance; types other than
            // button and text get an empty map, which makes the refresh return early.
            return new HashMap<>(AdjustControlConstant.getBtnControls(srcPage.getIndex()));
        } else if (controlType == AdjustControlTypeEnum.TEXT_CONTROL) {
            return new HashMap<>(AdjustControlConstant.getTextControls(srcPage.getIndex()));
        } else {
            return new HashMap<>(16);
        }
    }

    /**
     * @description F7 字段处理
     */
    public static String buildF7Key(Dimension dim) {
        // For example, entity number BCM_AccountMemberTree and dimension number Account give
        // bcm_accountmembertree_account.
        return (dim.getMemberEntityNumber() + '_' + dim.getNumber()).toLowerCase(Locale.ENGLISH);
    }

    private String splitDimNumByF7key(String f7key) {
        // Takes the text after the last underscore, so bcm_accountmembertree_account yields
        // account; a dimension number that holds an underscore comes back as its last segment
        // only.
        return f7key.substring(f7key.lastIndexOf('_') + 1);
    }

}
