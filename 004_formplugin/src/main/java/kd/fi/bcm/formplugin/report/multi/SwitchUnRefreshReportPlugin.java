/*
 * Hosts several reports as closable pages of one tab control, each page showing a report form
 * inside that page's container. The tab list comes from a serialized postman passed in as a form
 * custom parameter: each of its pairs becomes one tab carrying its own single-pair postman copy.
 * The ReportTabManager holding these tabs is serialized into the page cache after each change, so
 * later requests see the same list. Selecting a tab opens its report form the first time and
 * reuses it afterwards. Closing one tab, several tabs or the whole window goes through
 * batchCheckAndCloseTab, which closes directly or first asks for confirmation when any report is
 * modified.
 */
package kd.fi.bcm.formplugin.report.multi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

import org.apache.commons.collections.CollectionUtils;

/**
 * 全局替换单据变化：
 * 1.将原打开一张报表页改为打开一页签包含了一张报表
 * 2.报表由一张动态报表变成多张（可批量插入）
 * 3.关闭页面改变为关闭页签之操作
 */
public class SwitchUnRefreshReportPlugin extends AbstractBaseFormPlugin implements MainPage, TabSelectListener, IIncreaseReportTab {
    /**
     * 报表页签key
     */
    protected final static String REPORT_TAB = "tabap";

    /**
     * Used both as the custom event name received from the client and as the client command sent
     * to close one tab.
     */
    protected final static String CMDNAMEKEY = "closeTab";
    /**
     * Custom event name for closing several tabs at once; its argument is a JSON array of objects
     * with an "id" field.
     */
    protected final static String CMDNAMEKEYS = "closeTabs";
    /**
     * Page-cache key under which the serialized ReportTabManager is stored.
     */
    private final static String KEY_TAB_MANAGER = "KEY_TAB_MANAGER";
    /**
     * Key in a tab's record info that holds the page id of the report form opened in that tab; it
     * is set on first selection.
     */
    protected final static String PAGEID = "pageId";
    /**
     * Page-cache key holding the keys of a close request that is waiting for the user's
     * confirmation.
     */
    private static final String CLOSETABKEYS = "closeTabKeys" ;
    /**
     * In-memory copy of the manager that saves repeated deserialization; changes reach the page
     * cache only through cacheReportTabInfoManager.
     */
    private ReportTabManager manager;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab reporttab = (Tab) this.getControl(REPORT_TAB);
        // The tab control is built at runtime by contructReportTab, so selection events are
        // handled here to load each report lazily.
        if (reporttab != null) { // 监听基本页签选择事件
            reporttab.addTabSelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The manager must be filled before the tab control is built, because contructReportTab
        // creates one tab page per managed tab.
        initReportTabInfoByPostman();
        contructReportTab();
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        BcmDLockUtil.lockOpenReport(this.getView().getPageId());
        String tabKey = evt.getTabKey();
        // A non-null cache entry under the tab key means the report form was already opened in
        // this tab.
        Object seledPage = getPageCache().get(tabKey);
        if (seledPage == null) {
            getReportTabInfoManager().setSelectReportTabInfo(tabKey);
            FormShowParameter formShowParameter = new FormShowParameter();
            // The child form inherits every custom parameter of this form; "reportpostman" is then
            // replaced with the tab's own single-pair postman.
            formShowParameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
            if( getReportTabInfoManager()==null || getReportTabInfoManager().getCurrSelectReportTabInfo()==null || getReportTabInfoManager().getCurrSelectReportTabInfo().getListRecordInfo()==null){
                return;
            }
            Map<String, Object> recordInfo = getReportTabInfoManager().getCurrSelectReportTabInfo().getListRecordInfo();
            formShowParameter.getCustomParams().put("reportpostman", recordInfo.get("postman"));
            formShowParameter.setFormId(getReportFrom());
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey(tabKey);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, tabKey));
            if (recordInfo.containsKey("numtomems")) {
                // numtomems is removed from the record, so it is passed to the child only once.
                formShowParameter.setCustomParam("numtomems", recordInfo.remove("numtomems"));
            }
            addCustomParam(formShowParameter);
            this.getView().showForm(formShowParameter);
            // Marks the tab as opened so later selections go to selectOldTab instead of opening a
            // second form.
            getPageCache().put(tabKey, "1");
            // Storing the child page id lets selectOldTab and checkTabIsChange find the report
            // view later.
            getReportTabInfoManager().getCurrSelectReportTabInfo().getListRecordInfo().put(PAGEID, formShowParameter.getPageId());
            cacheReportTabInfoManager(getReportTabInfoManager());
        } else {
            selectOldTab(tabKey);
        }
        BcmDLockUtil.unLockOpenReport(this.getView().getPageId());
    }

    /**
     * Hook for subclasses to add parameters before the report form is shown; the base does
     * nothing.
     */
    protected void addCustomParam(FormShowParameter formShowParameter){ }

    /**
     * Form shown in each tab; it also decides in getTabMsgFromPm whether templateId and reportId
     * are filled.
     */
    protected String getReportFrom() {
        return "bcm_cslreportprocess";
    }

    protected Long getMemId(String key) {
        return 0l;
    }

    protected void selectOldTab(String tabKey) {
        getReportTabInfoManager().setSelectReportTabInfo(tabKey);
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null) return;
        Map<String, Object> recordInfo = getReportTabInfoManager().getCurrSelectReportTabInfo().getListRecordInfo();
        // The tab must already have been opened by tabSelected, since the page id is only recorded
        // there.
        String repPageId = recordInfo.get(PAGEID).toString();
        if (recordInfo.containsKey("numtomems")) {
            // numtomems is handed over through ThreadCache and removed from the record, so the
            // refresh below happens once per hand-over.
            ThreadCache.put("numtomems", recordInfo.remove("numtomems"));
            IFormView repView = this.getView().getView(repPageId);
            FormViewPluginProxy pluginProxy = (FormViewPluginProxy) repView.getService(FormViewPluginProxy.class);
            pluginProxy.getPlugIns().forEach(e -> {
                if (CslReportProcessPlugin.class.isAssignableFrom(e.getClass())) {
                    ((CslReportProcessPlugin)e).selectCurAgain();//重新执行 刷新报表
                    ((CslReportProcessPlugin)e).selectCurAnnotateTabAgain();
                    ((CslReportProcessPlugin)e).destory();
                }
            });
            // Pushes the actions produced by the child plugins (reselect, annotate-tab reselect)
            // to the client.
            this.getView().sendFormAction(repView);
        }
        // 页面池中只保留当前选中报表页签对应的页面
        Map<String, String> pagePool = getPagePool(getPageCache());
        // Only one report page is kept in the pool: every entry valued "bcm_workbenchreport" is
        // dropped before the current page is added.
        pagePool.entrySet().removeIf(s -> "bcm_workbenchreport".equals(s.getValue()));
        pagePool.put(repPageId, "bcm_workbenchreport");
        getPageCache().put("pagePool", SerializationUtils.toJsonString(pagePool));
        cacheReportTabInfoManager(getReportTabInfoManager());
    }

    /**
     * Converts the postman's pairs into new tab infos; a numtomems value in ThreadCache is copied
     * into each one for use on first open or reselection.
     */
    protected List<ReportTabInfo> getAddReportInfoByPostman(AbstractReportPostman postman) {
        List<Map<String, Object>> msf = getTabMsgFromPm(postman);
        List<ReportTabInfo> insertInfo = new ArrayList<>(msf.size());
        for (Map<String, Object> tabMsg : msf) {
            ReportTabInfo tri = new ReportTabInfo(tabMsg.get( "tabKey").toString(), tabMsg.get( "tabName").toString(), tabMsg.get("reportId"), tabMsg.get("templateId"));
            tri.getListRecordInfo().put("postman", tabMsg.get("postman"));
            if (ThreadCache.exists("numtomems")) {
                tri.getListRecordInfo().put("numtomems", ThreadCache.get("numtomems"));
            }
            insertInfo.add(tri);
        }
        return insertInfo;
    }

    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        String newTabSelKey = null;
        List<ReportTabInfo> insertInfo = getAddReportInfoByPostman(postman);
        for (ReportTabInfo tabInfo : insertInfo) {
            // addReportTabInfo4List returns false for a tab it does not add; only the first tab
            // actually added becomes the one to activate.
            boolean hasAdd = getReportTabInfoManager().addReportTabInfo4List(tabInfo);
            if( hasAdd && newTabSelKey == null ) newTabSelKey = tabInfo.getTabKey();
        }
        openNewReportTab(newTabSelKey, insertInfo);
        cacheReportTabInfoManager(getReportTabInfoManager());
        // Releases the open-report lock for this page once the tabs are in place.
        BcmDLockUtil.unLockOpenReport(this.getView().getPageId());
    }

    protected void openNewReportTab(String newTabSelKey, List<ReportTabInfo> insertInfo){
        Tab reporttab = (Tab) this.getControl(REPORT_TAB);
        // If at least one tab is new, the whole tab control is rebuilt and the first new tab is
        // activated.
        if (newTabSelKey != null) {
            contructReportTab();//新增
            reporttab.activeTab(newTabSelKey);
        } else if( CollectionUtils.isNotEmpty(insertInfo)) {
            // If every tab already existed, the first one is matched to its existing tab by the
            // first two "|" segments of its key.
            String oldTabKey = findOldKey(insertInfo.get(0).getTabKey());
            if (ThreadCache.exists("numtomems")) {
                getReportTabInfoManager().searchTab(oldTabKey).getListRecordInfo().put("numtomems", ThreadCache.get("numtomems"));
            }
            reporttab.activeTab(oldTabKey);
            // When the matched tab is already the current selection, selectOldTab is called
            // directly so the numtomems refresh still runs.
            if (oldTabKey.equals(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey())) {
                selectOldTab(oldTabKey);
            }
        }
    }

    /**
     * Example: for key "A|B|X" and an existing tab "A|B|Y", returns "A|B|Y". Keys with fewer than
     * two segments, or with no match, come back unchanged.
     */
    protected String findOldKey(String key) {
        String[] newKeyArr = key.split("\\|");
        if( newKeyArr.length >= 2){
            for (ReportTabInfo e : getReportTabInfoManager().getTabs()) {
                String[] oldKeyArr = e.getTabKey().split("\\|");
                if( oldKeyArr.length >= 2 && oldKeyArr[0].equals(newKeyArr[0]) && oldKeyArr[1].equals(newKeyArr[1])){
                    return e.getTabKey();
                }
            }
        }
        return key;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the tab key given to CloseCallBack when the report form was shown, so
        // the tab of the closed form is released.
        String key = closedCallBackEvent.getActionId();
        doCloseTab(key, true);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        List<String> closeKeys = getAllTabKeys(); //关闭窗口，关闭所有页签
        // Clearing pending keys means a later confirmation with Yes closes every tab, not an
        // earlier partial request.
        getPageCache().remove(CLOSETABKEYS);
        // A false result means modified reports exist and a confirm was shown; closing is
        // cancelled and finished in confirmCallBack.
        if(!batchCheckAndCloseTab(closeKeys)){
            evt.setCancel(true);
        }
        BcmDLockUtil.unLockOpenReport( this.getView().getPageId());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String name = e.getEventName();
        String key = e.getEventArgs();
        // Both events run the same path: one key from the plain argument, or many parsed from the
        // JSON array argument.
        if (CMDNAMEKEY.equals(name) || CMDNAMEKEYS.equals(name)) {
            List<String> closeKeys = new ArrayList<>();
            if(CMDNAMEKEY.equals(name)){
                closeKeys = new ArrayList<>();
                closeKeys.add(key);
            }
            if(CMDNAMEKEYS.equals(name)){
                closeKeys = getCloseKeysFromArgs(key);
            }
            // The keys are kept in the page cache because confirmCallBack runs in a later request
            // and needs to know which tabs to close.
            getPageCache().put(CLOSETABKEYS, toByteSerialized(closeKeys));
            batchCheckAndCloseTab(closeKeys);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // A non-empty value is the tab key of a clicked link in the confirm message (see
        // batchCheckAndCloseTab), meaning the user wants to go to that report.
        String tabKey = (String) e.getCustomVaule();
        if ("jumpPage".equals(callBackId)) {
            if (StringUtils.isNotEmpty(tabKey)) {
                selectRealReportTab(tabKey);
                fallBackChange();
            } else {
                if (MessageBoxResult.Yes.equals(e.getResult())) { // 确定
                    // With no pending keys cached, the request came from closing the window, so
                    // all tabs are closed.
                    String closeTabkeysStr = getPageCache().get(CLOSETABKEYS);
                    List<String> closeKeys = getAllTabKeys(); //关闭窗口，取该窗口下的所有报表
                    if(closeTabkeysStr!=null) {
                        closeKeys = (List<String>) deSerializedBytes(closeTabkeysStr);
                        getPageCache().remove(CLOSETABKEYS);
                    }
                    // isCloseCus is false here, unlike the close callback path that passes true.
                    for( String closeKey : closeKeys) doCloseTab(closeKey, false);
                    closeAllCustomTab(closeKeys);
                    quitMainPage();
                } else if (MessageBoxResult.No.equals(e.getResult())) { // 取消
                    fallBackChange();
                }
            }
        }
    }

    /**
     * Hook run after a confirmed close of all chosen tabs; the base does nothing.
     */
    protected void quitMainPage() { }

    protected void showF7Form() { }

    protected void fallBackChange() {
        // 撤销
    }

    /**
     * Selects and activates the given tab and saves the new selection in the page cache.
     */
    protected void selectRealReportTab(String tabKey) {
        getReportTabInfoManager().setSelectReportTabInfo(tabKey);
        cacheReportTabInfoManager(getReportTabInfoManager());
        Tab reporttab = (Tab) this.getControl(REPORT_TAB);
        reporttab.selectTab(tabKey);
        reporttab.activeTab(tabKey);
    }

    protected AbstractReportPostman getReportPostman() {
        // Each call deserializes a fresh postman, so callers may change the returned copy without
        // affecting the stored parameter.
        String postmanSerial = (String) getFormCustomParam("reportpostman");
        // The form cannot work without the postman parameter, so its absence raises a business
        // exception.
        if (StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        }return (AbstractReportPostman) deSerializedBytes(postmanSerial);
    }

    protected List<Map<String, Object>> getTabMsgFromPm(AbstractReportPostman postman){
        List<Map<String, Object>> tabmsgs = new ArrayList<>(postman.getPairs().size());
        // Names are loaded in one query for all pairs and matched by each pair's sort primary key.
        Map<Object, DynamicObject> names = collectSortNameByIds(postman);
        for (Pair<Object, Object> e : postman.getPairs()) {
            Map<String, Object> msg = new HashMap<>();
            msg.put( "tabKey", postman.getTabKey(e));
            msg.put("tabName", names.get(postman.querySortPrimaryPK(e)).getString("name"));
            AbstractReportPostman newpm = getReportPostman();
            // The fresh copy keeps only the current pair, so each tab's report sees exactly one
            // pair.
            newpm.getPairs().clear();
            newpm.addPair(e.p1, e.p2);//newpm只保留当前这一对数据
            msg.put("postman", toByteSerialized(newpm));
            // Only the workbench report form gets templateId (first pair value as long) and
            // reportId (second pair value); other forms leave both null.
            if (getReportFrom().equals("bcm_workbenchreport")) {
                msg.put("templateId", LongUtil.toLong(e.p1));
                msg.put("reportId", e.p2);
            }
            tabmsgs.add(msg);
        }
        return tabmsgs;
    }

    /**
     * Fills the manager from the startup postman and caches it; used on first creation, while
     * later additions go through increaseReportTab.
     */
    protected void initReportTabInfoByPostman() {
        ReportTabManager rtm = getReportTabInfoManager();
        for (Map<String, Object> tabMsg : getTabMsgFromPm(getReportPostman())) {
            ReportTabInfo tri = new ReportTabInfo(tabMsg.get("tabKey").toString(), tabMsg.get("tabName").toString(), tabMsg.get("reportId"), tabMsg.get("templateId"));
            tri.getListRecordInfo().put("postman", tabMsg.get("postman"));
            rtm.addReportTabInfo(tri);
        }
        cacheReportTabInfoManager(rtm);
    }

    /**
     * Rebuilds the entire tab control metadata from the manager's current tabs, so existing and
     * new pages are re-sent together.
     */
    protected void contructReportTab() {
        TabAp tabap = new TabAp();
        tabap.setKey(REPORT_TAB);
        tabap.setName(new LocaleString(REPORT_TAB));
        tabap.setGrow(0);
        List<String> keys = new ArrayList<>( getReportTabInfoManager().getTabs().size() );
        for (ReportTabInfo tabInfo : getReportTabInfoManager().getTabs()) {
            TabPageAp page = new TabPageAp();
            page.setKey(tabInfo.getTabKey());
            page.setName(new LocaleString(tabInfo.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        // The busy tip is only provided under the zh_CN locale key.
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata(REPORT_TAB, features);
        Map<String, Object> closeMap = new HashMap<>( 2 );
        closeMap.put( "closable", true );
        // Each tab page is made closable separately after the tab control itself is updated.
        keys.forEach(key -> this.getView().updateControlMetadata(key, closeMap) );
        // An empty manager leaves no tab active.
        if( CollectionUtils.isNotEmpty(keys) ) activeFirstTab(REPORT_TAB, keys.get(0));
    }

    protected void activeFirstTab(String controlKey, String tabKey) {
        Tab reporttab = (Tab) this.getControl(controlKey);
        reporttab.activeTab(tabKey);
    }

    // -------------------------------------------------------------------------关闭操作 begin

    protected void doCloseTab(String key, boolean isCloseCus) {
        // An empty key is ignored.
        if (StringUtils.isNotEmpty(key)) {
            ReportTabManager reportTabManager = getReportTabInfoManager();
            reportTabManager.releaseByKey(key);
            // Removing the opened marker means a tab with the same key would open a new report
            // form if it were added again.
            getPageCache().remove(key);
            // When the last tab is released, the lock is freed and the whole view is closed
            // instead of one tab.
            if (reportTabManager.getTabCount() == 0) {
                BcmDLockUtil.unLockOpenReport( this.getView().getPageId());
                closeReportTab(key, true, isCloseCus);
            } else {
                // Before the client removes the tab, another tab is activated if the one being
                // closed is the current tab.
                activeLastTab(reportTabManager, key, isCloseCus);
                cacheReportTabInfoManager(reportTabManager);
                closeReportTab(key, false, isCloseCus);
            }
        }
    }

    protected void activeLastTab(ReportTabManager reportTabManager, String key, boolean isCloseCus) {
        Tab tab = (Tab) this.getControl(REPORT_TAB);
        // The neighbour is only activated when the closed tab is the current one; closing a
        // background tab leaves the selection as it is.
        String cur = tab.getCurrentTab();
        String lastTabKey = reportTabManager.getLastTabKey(key);
        if (lastTabKey != null && key.equals(cur)) {
            tab.activeTab(lastTabKey);
        }
    }

    /**
     * isAll closes the whole view; otherwise the client is told to remove just this tab page.
     */
    protected void closeReportTab(String key, boolean isAll, boolean isCloseCus) {
        if (isAll) {
            this.getView().close();
        } else {
            // 关闭单个页签
            this.getView().executeClientCommand(CMDNAMEKEY, new Object[]{key });
        }
    }

    public ReportTabManager getReportTabInfoManager() {
        // Loads lazily: the field first, then the page cache, and finally a new empty manager, so
        // a null is never returned.
        if (manager != null) return manager;
        String serial = getPageCache().get(KEY_TAB_MANAGER);
        if (StringUtils.isNotEmpty(serial)) {
            manager = (ReportTabManager) ObjectSerialUtil.deSerializedBytes(serial);
        }
        if (manager == null) {
            manager = new ReportTabManager();
        }
        return manager;
    }

    /**
     * Replaces the manager and saves it to the page cache in one step.
     */
    protected void setReportTabManager(ReportTabManager manager) {
        this.manager = manager;
        cacheReportTabInfoManager(manager);
    }

    public void cacheReportTabInfoManager(ReportTabManager manager) {
        getPageCache().put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
    }

    // -------------------------------------------------------------------------关闭操作 end

    // -------------------------------------------------------------------------通用 begin

    private Map<Object, DynamicObject> collectSortNameByIds(AbstractReportPostman postman) {
        Map<Object, DynamicObject> nameMap = new HashMap<>(16);
        Set<Object> ids = new HashSet<>();
        // Duplicate sort keys collapse into one id, so each record is loaded once.
        postman.getPairs().forEach(e -> ids.add(postman.querySortPrimaryPK(e)));
        if( !ids.isEmpty() ) {
            String tmplSelector = "id,name,number";
            String entitySelector = "id,name,number,isleaf,parent.id,parent.number";
            // The entity member tree is loaded with extra leaf and parent fields; every other
            // entity gets id, name and number only.
            DynamicObject[] templates = BusinessDataServiceHelper.load(postman.getFormEntityNumber(), "bcm_entitymembertree".equals(postman.getFormEntityNumber()) ? entitySelector : tmplSelector, new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject d : templates) {
                nameMap.put(d.get("id"), d);
            }
        } return nameMap;
    }

    /**
     * True only if the tab's report form is open and one of its CslReportProcessPlugin plugins
     * reports changes; tabs that were never opened count as unchanged.
     */
    protected boolean checkTabIsChange(ReportTabInfo page) {
        Object pageid = page.getListRecordInfo().get(PAGEID);
        if (pageid != null) {
            IFormView view = this.getView().getView(pageid.toString());
            if (view != null) {
                FormViewPluginProxy pluginProxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
                return pluginProxy.getPlugIns().stream().anyMatch(e -> {
                    if (CslReportProcessPlugin.class.isAssignableFrom(e.getClass())) {
                        return ((CslReportProcessPlugin)e).isModified();// 判断动态表是否被改变
                    }return false;
                });
            }
        }
        return false;
    }

    /**
     * Example: '[{"id":"t1"},{"id":"t2"}]' gives ["t1","t2"].
     */
    private static List<String> getCloseKeysFromArgs(String key) {
        JSONArray keyArray = JSONArray.parseArray(key);
        List<String> closeKeys = new ArrayList<>();
        for (Object o : keyArray) {
            JSONObject jsonObject = (JSONObject) o;
            String closeKey = jsonObject.getString("id");
            closeKeys.add(closeKey);
        }
        return closeKeys;
    }

    /**
     * Returns true after closing everything when no chosen tab is modified; otherwise shows a
     * confirm and returns false, leaving the close to confirmCallBack.
     */
    protected boolean batchCheckAndCloseTab(List<String> closeKeys){
        StringBuilder sb = new StringBuilder();
        int i = 0;
        List<MessageBoxLink> msgLinkList = new ArrayList<>();
        for( String closeKey : closeKeys ) {
            ReportTabInfo changeTab = getReportTabInfoManager().searchTab(closeKey);
            if( changeTab != null && checkTabIsChange(changeTab) ) {
                MessageBoxLink msgLink = new MessageBoxLink();
                msgLink.setText(changeTab.getTabName());
                msgLink.setValue(changeTab.getTabKey());
                msgLinkList.add(msgLink);
                // Adds one "#{n} " placeholder per modified tab, numbered from 0 to match the link
                // list; two modified tabs give "#{0} #{1} ".
                sb.append("#{").append(i++).append("} ");
            }
        }
        if(msgLinkList.isEmpty()){
            for( String closeKey : closeKeys ) doCloseTab(closeKey, false);
            closeAllCustomTab(closeKeys);
            return true;
        }
        sb.append(ResManager.loadKDString("等报表已修改未保存，超链接可跳转至对应报表。是否直接关闭？", "SwitchUnRefreshReportPlugin_1", "fi-bcm-formplugin", new Object[0]));
        this.getView().showConfirm(sb.toString(), msgLinkList, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("jumpPage", this));
        return false;
    }

    /**
     * Hook for subclasses to close their own tabs together with the report tabs; the base does
     * nothing.
     */
    protected void closeAllCustomTab(List<String> closeKeys){
        // 需重写
    }

    /**
     * Returns the keys in the manager's tab order.
     */
    protected List<String> getAllTabKeys(){
        List<String> closeKeys = new ArrayList<>( getReportTabInfoManager().getTabs().size() );
        for(ReportTabInfo page : getReportTabInfoManager().getTabs()) closeKeys.add(page.getTabKey());
        return closeKeys;
    }
    // -------------------------------------------------------------------------通用 end

}
