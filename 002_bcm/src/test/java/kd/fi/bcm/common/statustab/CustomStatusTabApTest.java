/*
 * Tests the status-tab behaviour that ICustomStatusTabAp supplies to a form part, using
 * TabsOfAForm, which declares two tabs on one control and records the tab selected. Every call to
 * the front end is appended to the CustomControl's data list as an InvokeParam, and lastCall reads
 * the newest one. frontEndLoaded plays the front end's answer to the init call; only after it does
 * the control count as initialized, with the tabs, names and selection it reported.
 */
package kd.fi.bcm.common.statustab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;

class CustomStatusTabApTest {

    private static final String KEY = "customcontrolap";

    /**
     * A form plug-in part that shows two tabs on one status-tab control.
     */
    private static class TabsOfAForm implements ICustomStatusTabAp {
        /**
         * setUp adds the control to this view, so that lookups by key can find it.
         */
        private final FormView view = new FormView("bcm_workbench");
        /**
         * Set only through statusTabSelected, so it shows whether a selection event reached the
         * form part.
         */
        private String selected;

        @Override
        public Map<String, CustomStatusTabAp> fillInitTabsInfo() {
            CustomStatusTabAp ap = new CustomStatusTabAp(new java.util.ArrayList<>(Arrays.asList(
                    new CustomStatusTab("t1", "Balance", false), new CustomStatusTab("t2", "", true))), false);
            ap.setFocusTabId("t1");
            Map<String, CustomStatusTabAp> map = new HashMap<>();
            map.put(KEY, ap);
            return map;
        }

        @Override
        public IFormView getView() {
            return view;
        }

        @Override
        public void statusTabSelected(String cusControlKey, String statusTabId) {
            selected = statusTabId;
        }
    }

    private TabsOfAForm form;
    private CustomControl control;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        form = new TabsOfAForm();
        control = new CustomControl(KEY);
        // Without this control on the view, lookups for KEY would fail, as the "missing" key does
        // in invalidTabsAreRefused.
        form.view.addControl(control);
    }

    /**
     * Reads the newest element of the control's data list, which is the last front-end call made.
     */
    private InvokeParam lastCall() {
        List<Object> data = control.getDataList();
        return (InvokeParam) data.get(data.size() - 1);
    }

    private void frontEndLoaded() {
        // The callback arguments join three parts with ';': the tabs JSON, the selected tab id,
        // and the front method being answered.
        String tabs = "[{\"tabId\":\"t1\",\"tabName\":\"Balance\"},{\"tabId\":\"t2\",\"tabName\":\"Tab\"}]";
        form.statusTabCustomEvent(new CustomEventArgs(form, KEY, CustomEventEnum.STATUS_TAB_AFTER_OPERATION.getMethodName(),
                tabs + ";t2;" + FrontMethodEnum.INIT_STATUS_TABS.getMethodName()));
    }

    @Test
    void initSendsTheTabsAndTheFrontEndAnswerIsCached() {
        form.initStatusTabAp();
        assertEquals(FrontMethodEnum.INIT_STATUS_TABS.getMethodName(), lastCall().getFrontMethod());
        assertEquals(CustomEventEnum.STATUS_TAB_AFTER_OPERATION.getMethodName(), lastCall().getCallbackEndMethod());

        frontEndLoaded();
        assertTrue(form.curCustomInitialized(KEY));
        // The cached selection comes from the front end's answer ("t2"), not from the focus tab
        // set at init ("t1").
        assertEquals("t2", form.getCurSelStatusTabId(KEY));
        // The front end's name "Tab" replaces the empty name that t2 was declared with.
        assertEquals("Tab", form.getCustomStatusTabItemInfo(KEY, "t2").getTabName());

        // For a selection event the arguments are just the tab id. The event both calls
        // statusTabSelected and updates the cached current tab.
        form.statusTabCustomEvent(new CustomEventArgs(form, KEY, CustomEventEnum.STATUS_TAB_SELECTED.getMethodName(), "t1"));
        assertEquals("t1", form.selected);
        assertEquals("t1", form.getCurSelStatusTabId(KEY));
    }

    @Test
    void addCloseAndFocusAreSentToTheFrontEnd() {
        frontEndLoaded();
        form.addStatusTabs(KEY, new CustomStatusTab("t3", "New", true), "t3");
        assertEquals(FrontMethodEnum.ADD_STATUS_TABS.getMethodName(), lastCall().getFrontMethod());
        form.closeStatusTabs(KEY, "t1", null);
        // The close call sends an Object[] holding the set of closed ids and the second argument,
        // here null.
        Object[] sent = (Object[]) lastCall().getDataObject();
        assertEquals(Collections.singleton("t1"), sent[0]);
        assertNull(sent[1]);
        // Unknown tabs are not focused.
        form.focusStatusTab(KEY, "unknown");
        // The newest call is still the delete from closeStatusTabs, so nothing was sent for the
        // unknown tab.
        assertEquals(FrontMethodEnum.DEL_STATUS_TABS.getMethodName(), lastCall().getFrontMethod());
        form.focusStatusTab(KEY, "t1");
        assertEquals(FrontMethodEnum.FOCUS_STATUS_TAB.getMethodName(), lastCall().getFrontMethod());
    }

    @Test
    void invalidTabsAreRefused() {
        frontEndLoaded();
        // Adding an id that already exists ("t1") is refused.
        assertThrows(KDBizException.class, () -> form.addStatusTabs(KEY, new CustomStatusTab("t1", "Again", false), null));
        // An id holding ';', the separator of the callback arguments, is refused.
        assertThrows(KDBizException.class, () -> form.addStatusTabs(KEY, new CustomStatusTab("a;b", "Bad", false), null));
        // A reload whose tabs do not include the focus id "t1" is refused.
        assertThrows(KDBizException.class, () -> form.statusTabReLoad(KEY, Collections.singletonList(new CustomStatusTab("t9", "x", false)), "t1"));
        assertThrows(KDBizException.class, () -> form.getCusStatusTabControl("missing"));
        // Comparing two empty id lists gives true.
        assertTrue(form.compareTabIdsChange(Collections.emptyList(), Collections.emptyList()));
    }
}
