/*
 * Keeps the state of a custom status-tab control on the server and drives that control in the
 * browser. Each control's tab list and focused tab id are stored as JSON in the view's page cache,
 * under a key made from a prefix and the control key. getCustomStatusTabInfo reads that entry back
 * as a fresh copy. The mutators (reload, add, close, update) change the copy, validate it with
 * checkCustomStatusTabInfo, and push an InvokeParam to the control. They do not write the cache;
 * the cache is refreshed when the front end reports back through STATUS_TAB_AFTER_OPERATION, which
 * statusTabCustomEvent routes to afterOperation.
 */
package kd.fi.bcm.common.statustab;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public interface ICustomStatusTabAp {

    /**
     * Prefix of the page-cache key that holds one control's serialized CustomStatusTabAp, which
     * carries its tab list and focus id.
     */
    String CACHE_CUSTOM_TABINFOS = "bcm_cache_customtabinfos_";
    /**
     * Prefix of the page-cache key that holds the flag "true" once the front end has confirmed the
     * initial tab load.
     */
    String CACHE_INITIALIZED_PRE = "bcm_cache_initialize_";
    Log log = LogFactory.getLog(ICustomStatusTabAp.class);

    /**
     * Implementers return the starting tab info keyed by control key. initStatusTabAp validates
     * each entry and sends it to the front end.
     */
    Map<String, CustomStatusTabAp> fillInitTabsInfo();


    IFormView getView();

    default void initStatusTabAp() {
        Map<String, CustomStatusTabAp> initTabInfo = fillInitTabsInfo();
        if (MapUtils.isNotEmpty(initTabInfo)) {
            initTabInfo.forEach((k, v) -> {
                checkCustomStatusTabInfo(v, v.getFocusTabId());
                // The whole map, not just v, is sent as the data for every control key. A
                // validation failure throws before that entry is sent.
                invokeFrontMethod(FrontMethodEnum.INIT_STATUS_TABS, k, initTabInfo, v.getFocusTabId());
            });
        }
    }

    /**
     * Routes a front-end custom event by its event name. Names that give no CustomEventEnum (null)
     * are silently ignored.
     */
    default void statusTabCustomEvent(CustomEventArgs e) {
        String controlKey = e.getKey();
        String name = e.getEventName();
        String args = e.getEventArgs();
        CustomEventEnum enumByName = CustomEventEnum.getEnumByName(name);
        if (null != enumByName) {
            switch (enumByName) {
                case STATUS_TAB_SELECTED:
                    // 页签选中后事件
                    cacheCurSelStatusTabId(controlKey, args);
                    statusTabSelected(controlKey, args);
                    break;
                case STATUS_TAB_ADD_CLICK:
                    // 新增 页签 点击事件
                    statusTabAddNewClick(controlKey);
                    break;
                case STATUS_TAB_CLOSE_CLICK:
                    // 页签关闭事件
                    if (StringUtils.isNotEmpty(args)) {
                        // args is parsed as a JSON set of tab ids. Empty args skip the hook
                        // completely.
                        statusTabCloseClick(controlKey, ObjectSerialUtil.parseObject(args, Set.class));
                    }
                    break;
                case STATUS_TAB_AFTER_OPERATION:
                    // 前端页签加载，及其他一些操作完成后，会触发到该事件
                    // After the front-end tab is loaded, and some other operations are completed, this event will be triggered.
                    afterOperation(controlKey, args);
                    break;
            }
        }
    }

    /**
     * Override hook; does nothing by default. The same holds for the two hooks below and for the
     * after* hooks other than afterInitStatusTabs.
     */
    default void statusTabSelected(String cusControlKey, String statusTabId) {

    }

    default void statusTabCloseClick(String cusControlKey, Set<String> statusTabIds) {

    }

    default void statusTabAddNewClick(String cusControlKey) {

    }


    /**
     * 用于JS 回调 CustomEvent ： STATUS_TAB_AFTER_OPERATION
     */
    default void afterOperation(String cusControlKey, String args) {
        //cusControlKey , 自定义控件key
        //args 格式：页签列表Json;选中页签id;操作方法名
        if (StringUtils.isEmpty(args) || args.split(";").length < 3) {
            log.info("afterOperation callBackData is exist error. " + args);
            return;
        }
        // The args are split on ';' into three parts, for example "[...];t1;op": the tab-list
        // JSON, the focused id, and the front-method name. This is why checkCustomStatusTabInfo
        // rejects tab ids that contain ';'.
        String[] split = args.split(";");
        String customStatusTabInfoJson = split[0];
        String focusId = split[1];
        String operation = split[2];
        // The tab list must be cached before the focus. cacheCurSelStatusTabId stores only an id
        // found in the cached list, so a tab that was just added would otherwise lose focus.
        cacheCustomStatusTabInfo(cusControlKey, customStatusTabInfoJson);
        cacheCurSelStatusTabId(cusControlKey, focusId);
        // An operation name with no FrontMethodEnum match still updates the cache, but no
        // after-hook runs.
        FrontMethodEnum frontMethodEnum = FrontMethodEnum.getEnumByName(operation);
        if (frontMethodEnum != null) {
            switch (frontMethodEnum) {
                case INIT_STATUS_TABS:
                    afterInitStatusTabs(cusControlKey);
                    break;
                case RELOAD_STATUS_TABS:
                    afterReloadStatusTabs(cusControlKey);
                    break;
                case FOCUS_STATUS_TAB:
                    afterFocusStatusTab(cusControlKey);
                    break;


                case ADD_STATUS_TABS:
                    afterAddStatusTabs(cusControlKey);
                    break;
                case DEL_STATUS_TABS:
                    afterDelStatusTabs(cusControlKey);
                    break;
                case UPDATE_STATUS_TABS:
                    afterUpdateStatusTabs(cusControlKey);
                    break;

            }
        }

    }

    default void afterInitStatusTabs(String controlKey) {
        // This flag is what curCustomInitialized checks.
        getView().getPageCache().put(CACHE_INITIALIZED_PRE + controlKey, "true");
    }

    default void afterReloadStatusTabs(String controlKey) {

    }

    default void afterFocusStatusTab(String controlKey) {

    }

    default void afterAddStatusTabs(String controlKey) {

    }

    default void afterDelStatusTabs(String controlKey) {

    }

    default void afterUpdateStatusTabs(String controlKey) {

    }



    /**
     * Replaces the whole list. If validation throws a KDBizException, nothing is sent to the front
     * end.
     */
    default void statusTabReLoad(String cusControlKey, List<CustomStatusTab> tabs, String afterOperateFocusTabId) {
        CustomStatusTabAp tabInfo = getCustomStatusTabInfo(cusControlKey);
        tabInfo.setCustomStatusTabs(tabs);
        checkCustomStatusTabInfo(tabInfo, afterOperateFocusTabId);
        invokeFrontMethod(FrontMethodEnum.RELOAD_STATUS_TABS, cusControlKey, tabs, afterOperateFocusTabId);
    }

    default void addStatusTabs(String cusControlKey, List<CustomStatusTab> tabs, String afterOperateFocusTabId) {
        CustomStatusTabAp tabInfo = getCustomStatusTabInfo(cusControlKey);
        // Appends to the deserialized copy, so the duplicate-id check below covers both the old
        // tabs and the new ones. Only the new tabs are sent.
        tabInfo.getCustomStatusTabs().addAll(tabs);
        checkCustomStatusTabInfo(tabInfo, afterOperateFocusTabId);
        invokeFrontMethod(FrontMethodEnum.ADD_STATUS_TABS, cusControlKey, tabs, afterOperateFocusTabId);
    }


    default void addStatusTabs(String cusControlKey, CustomStatusTab tab, String afterOperateFocusTabId) {
        this.addStatusTabs(cusControlKey, Collections.singletonList(tab), afterOperateFocusTabId);
    }


    default void closeStatusTabs(String cusControlKey, Set<String> tabIds, String afterOperateFocusTabId) {
        CustomStatusTabAp tabInfo = getCustomStatusTabInfo(cusControlKey);
        //根据 tabIds 删除 CustomStatusTabs 对应的值
        tabInfo.getCustomStatusTabs().removeIf(e -> tabIds.contains(e.getTabId()));
        checkCustomStatusTabInfo(tabInfo, afterOperateFocusTabId);
        invokeFrontMethod(FrontMethodEnum.DEL_STATUS_TABS, cusControlKey, tabIds, afterOperateFocusTabId);
    }

    default void closeStatusTabs(String cusControlKey, String tabId, String afterOperateFocusTabId) {
        this.closeStatusTabs(cusControlKey, Collections.singleton(tabId), afterOperateFocusTabId);
    }

    /**
     * Ids that are not in the cached list are ignored without an error. The data sent is the bare
     * tabId, with a null focus and a null callback method.
     */
    default void focusStatusTab(String cusControlKey, String tabId) {
        CustomStatusTab tabItemInfo = this.getCustomStatusTabItemInfo(cusControlKey, tabId);
        if (null != tabItemInfo) {
            cacheCurSelStatusTabId(cusControlKey, tabId);
            invokeFrontMethod(FrontMethodEnum.FOCUS_STATUS_TAB, cusControlKey, tabId, null, null);
        }

    }

    /**
     * 按 tabId 更新已有页签的名称、状态名称、状态背景色、关闭按钮及图标。
     */
    default void updateStatusTabs(String cusControlKey, Set<CustomStatusTab> tabs, String afterOperateFocusTabId) {
        // Collectors.toMap throws IllegalStateException if two incoming tabs share a tabId. An
        // incoming tab with no matching cached tab changes nothing here, but it is still sent to
        // the front end.
        Map<String, CustomStatusTab> updateTabsInfo = tabs.stream().collect(Collectors.toMap(CustomStatusTab::getTabId, t -> t));
        CustomStatusTabAp tabInfo = getCustomStatusTabInfo(cusControlKey);
        tabInfo.getCustomStatusTabs().forEach(tab -> {
            // refresh old tab info with new tab by tabId.
            CustomStatusTab updateTab = updateTabsInfo.get(tab.getTabId());
            if (null != updateTab) {
                tab.setTabName(updateTab.getTabName());
                tab.setTabStatusName(updateTab.getTabStatusName());
                tab.setTabStatusBackColor(updateTab.getTabStatusBackColor());
                tab.setShowClose(updateTab.isShowClose());
                tab.setIconClass(updateTab.getIconClass());
            }
        });
        checkCustomStatusTabInfo(tabInfo, afterOperateFocusTabId);
        invokeFrontMethod(FrontMethodEnum.UPDATE_STATUS_TABS, cusControlKey, tabs, afterOperateFocusTabId);
    }

    default void updateStatusTabs(String cusControlKey, CustomStatusTab tab, String afterOperateFocusTabId) {
        this.updateStatusTabs(cusControlKey, Collections.singleton(tab), afterOperateFocusTabId);
    }


    // region public tool


    default CustomStatusTabAp getCustomStatusTabInfo(String cusControlKey) {
        String cache = getView().getPageCache().get(CACHE_CUSTOM_TABINFOS + cusControlKey);
        // With no cache entry, an empty holder is returned, so callers never get null.
        return cache != null ? SerializationUtils.fromJsonString(cache, CustomStatusTabAp.class) : new CustomStatusTabAp();
    }

    default CustomStatusTab getCustomStatusTabItemInfo(String cusControlKey, String tabId) {
        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        return customStatusTabInfo.getStatusTabByTabId(tabId);
    }


    /**
     * Reads only what was last cached. It is accurate once a selection or an operation callback
     * has been stored.
     */
    default String getCurSelStatusTabId(String cusControlKey) {
        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        return customStatusTabInfo.getFocusTabId();
    }

    /**
     * 缓存 当前选中的页签id。因为页签是由前端控制，选中动作后，仅仅触发 CustomEventEnum.STATUS_TAB_SELECTED 事件，
     * 并把 该事件的 args 作为当前选中page tab id 进行缓存下来。
     *
     * @param tabId 选中页签id, 在页签中不存在时不缓存。
     */
    default void cacheCurSelStatusTabId(String cusControlKey, String tabId) {
        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        CustomStatusTab statusTab = customStatusTabInfo.getStatusTabByTabId(tabId);
        if (null != statusTab) {
            customStatusTabInfo.setFocusTabId(tabId);
            // The write happens only when the id exists, so a bad id leaves the previous focus in
            // place.
            getView().getPageCache().put(CACHE_CUSTOM_TABINFOS + cusControlKey, SerializationUtils.toJsonString(customStatusTabInfo));
        }
    }

    default void invokeFrontMethod(FrontMethodEnum frontMethodEnum, String cusControlKey, Object dataObject, String afterOperateFocusTabId) {
        // The callback defaults to the STATUS_TAB_AFTER_OPERATION method name, so the front end
        // answers through afterOperation and the cache gets refreshed.
        this.invokeFrontMethod(frontMethodEnum, cusControlKey, dataObject, afterOperateFocusTabId, CustomEventEnum.STATUS_TAB_AFTER_OPERATION.getMethodName());
    }


    /**
     * 后端直接调用前端对应的方法，通过 invokeParam
     *
     * @param afterOperateFocusTabId 操作后选中的页签id
     * @param callbackEndMethod      前端执行完成后回调的事件名
     */
    default void invokeFrontMethod(FrontMethodEnum frontMethodEnum, String cusControlKey, Object dataObject, String afterOperateFocusTabId, String callbackEndMethod) {
        InvokeParam invokeParam = new InvokeParam();
        // A new id is made on every call, so two consecutive pushes of the same data still differ.
        invokeParam.setUuidString(getUuidIdWithDataString());
        invokeParam.setFrontMethod(frontMethodEnum.getMethodName());
        // The front end receives a two-element array: [operation data, focus id after the
        // operation].
        Object[] data = {dataObject, afterOperateFocusTabId};
        invokeParam.setDataObject(data);
        invokeParam.setCallbackEndMethod(callbackEndMethod);
        CustomControl customControl = getCusStatusTabControl(cusControlKey);
        customControl.setData(invokeParam);
    }


    /**
     * 获取由 日期+时分秒毫秒+uuid 组装的uuid.
     */
    static String getUuidIdWithDataString() {
        // The result has the form date_time-to-millis_ plus 32 hex digits.
        return DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS").format(LocalDateTime.now()) + "_" + getSimpleUuidIdString();
    }

    /**
     * 获取去掉分隔符的 uuid
     */
    static String getSimpleUuidIdString() {
        // Removing the four hyphens from the 36-character UUID text leaves 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }





    /**
     * 校验 页签信息项是否合法，包括 tabId 为空、含 ; 或重复，并补全默认名称、状态名称及背景色。
     */
    default void checkCustomStatusTabInfo(CustomStatusTabAp customStatusTabAp, String afterOperateFocusTabId) {
        List<CustomStatusTab> customStatusTabs = customStatusTabAp.getCustomStatusTabs();
        // An empty or null list skips every check, including the focus-id check.
        if (CollectionUtils.isNotEmpty(customStatusTabs)) {
            // A null focus id skips the existence check. A non-null id must match a tab, or the
            // method throws.
            if (afterOperateFocusTabId != null) {
                CustomStatusTab customStatusTab = customStatusTabs.stream().filter(e -> e.getTabId().equals(afterOperateFocusTabId)).findFirst().orElse(null);
                if (customStatusTab == null) {
                    throw new KDBizException(ResManager.loadKDString("操作后选中页签id在页签中不存在。", "ICustomStatusTabAp_0", "fi-bcm-common", new Object[0]));
                }
            }
            Set<String> tabIds = new HashSet<>(customStatusTabs.size());
            customStatusTabs.forEach(tab -> {
                // Blank ids are rejected, and so are ids containing ';', because afterOperation
                // splits its callback text on ';'.
                if (StringUtils.isBlank(tab.getTabId()) || tab.getTabId().contains(";")) {
                    throw new KDBizException(ResManager.loadKDString("当前页签项不合法，请修改。", "ICustomStatusTabAp_1", "fi-bcm-common", new Object[0]));
                }
                // HashSet.add returns false for a repeat, for example ids t1, t2, t1, which fails
                // on the third tab.
                if (!tabIds.add(tab.getTabId())) {
                    throw new KDBizException(ResManager.loadKDString("存在相同id的页签项，请修改。", "ICustomStatusTabAp_2", "fi-bcm-common", new Object[0]));
                }
                // Missing display values are filled in place: a localized default name, an empty
                // status name, and the background colour "blue".
                if (StringUtils.isBlank(tab.getTabName())) {
                    tab.setTabName(ResManager.loadKDString("页签", "ICustomStatusTabAp_3", "fi-bcm-common", new Object[0]));
                }
                if (tab.getTabStatusName() == null) {
                    tab.setTabStatusName("");
                }
                if (StringUtils.isBlank(tab.getTabStatusBackColor())) {
                    tab.setTabStatusBackColor("blue");
                }
            });
        }
    }


    default void cacheCustomStatusTabInfo(String cusControlKey, String customStatusTabInfoJson) {
        if (StringUtils.isBlank(customStatusTabInfoJson)) {
            log.info("customStatusTabInfoJson is blank." + "cusControlKey:" + cusControlKey);
            return;
        }
        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        try {
            // The JSON is parsed as a raw List. On failure, a tip is shown and the existing cache
            // entry is kept.
            List<CustomStatusTab> tabList = ObjectSerialUtil.parseObject(customStatusTabInfoJson, List.class);
            customStatusTabInfo.setCustomStatusTabs(tabList);
        } catch (Exception ex) {
            getView().showTipNotification(ResManager.loadKDString("序列化异常，前端返回Json数据格式有误。", "ICustomStatusTabAp_4", "fi-bcm-common", new Object[]{ex.getCause().getMessage()}));
            log.info("cacheCustomStatusTabInfo error : " + customStatusTabInfoJson);
            return;
        }
        // The focus id from the old cache entry is kept here. afterOperation sets the new focus
        // next.
        getView().getPageCache().put(CACHE_CUSTOM_TABINFOS + cusControlKey, SerializationUtils.toJsonString(customStatusTabInfo));
    }

    default CustomControl getCusStatusTabControl(String cusStatusTabControlKey) {
        // A control key that is not on the view throws a KDBizException instead of returning null.
        CustomControl customControl = getView().getControl(cusStatusTabControlKey);
        if (null == customControl) {
            throw new KDBizException(ResManager.loadKDString("当前页面不存在该自定义控件。", "ICustomStatusTabAp_5", "fi-bcm-common", new Object[0]));
        }
        return customControl;
    }


    default boolean curCustomInitialized(String cusStatusTabControlKey) {
        // Returns true only after the init callback has run for this control.
        return "true".equals(getView().getPageCache().get(CACHE_INITIALIZED_PRE + cusStatusTabControlKey));
    }


    /**
     * Returns a fixed limit of 2000.
     */
    default int MAX_TAB_ITEM_SIZE() {
        return 2000;
    }

    // endregion
    default boolean compareTabIdsChange(List<CustomStatusTab> aTabs, List<CustomStatusTab> bTabs) {
        // Returns true (changed) if either list is empty, including when both are empty.
        if (CollectionUtils.isEmpty(aTabs) || CollectionUtils.isEmpty(bTabs)) {
            return true;
        }
        // Ids are compared as sets, so order and duplicates do not count. For example, [t1,t2]
        // against [t2,t1] gives false, and [t1,t2] against [t1,t3] gives true.
        Set<String> aTabIds = aTabs.stream().map(CustomStatusTab::getTabId).collect(Collectors.toSet());
        Set<String> bTabIds = bTabs.stream().map(CustomStatusTab::getTabId).collect(Collectors.toSet());
        return aTabIds.size() != bTabIds.size() || !aTabIds.containsAll(bTabIds);
    }
}
