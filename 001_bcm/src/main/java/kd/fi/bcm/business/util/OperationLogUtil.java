/*
 * Builds operation-log records and writes them through the platform ILogService, one at a time or
 * in batches. buildLogInfo fills the user, organization, time and client from the current
 * RequestContext. It then sets the app id and operation name, prefixes the description with the
 * model number, and attaches trace data. Writers then turn an "api" client into "web", labelled
 * either as the EPM client or as OpenAPI. writeConfigLog compares show flags of preset rows
 * against the original values held in the page cache and logs the opened and closed presets as two
 * separate entries.
 */
package kd.fi.bcm.business.util;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.trace.OlapComTraceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 操作日志帮助类
 */
public class OperationLogUtil {
    /**
     * App number used for the log's business app when neither a view nor the thread cache supplies
     * one.
     */
    public static final String BIZAPPID = "cm";
    private static final String PRESETNAME = "presetname";
    private static final String ISSHOW = "isshow";
    private static final String WEB = "web";
    private static final String API = "api";

    public static AppLogInfo buildLogInfo(String opName, String opDescription, Long modelId, String bizEntityNumber) {
        AppLogInfo logInfo = buildLogInfo();
        buildLogInfo(logInfo, opName, opDescription, modelId, bizEntityNumber);
        return logInfo;
    }

    /**
     * Fills an existing record in place. A null or 0 modelId, or an unknown model number, leaves
     * the description unprefixed; otherwise model "M1" and description "save" give "M1 save".
     */
    public static void buildLogInfo(AppLogInfo logInfo, String opName, String opDescription, Long modelId, String bizEntityNumber) {
        // With no view, an app id already on the record is kept; otherwise the thread-cached
        // "current_app_id" is used, or BIZAPPID if none is cached.
        setAppId(null, logInfo);
        logInfo.setBizObjID(bizEntityNumber);
        logInfo.setOpName(opName);
        String jointDesc = opDescription;
        if(null != modelId && 0 != modelId){
            String modelNumber = "";
            modelNumber = MemberReader.findModelSNumberById(modelId);
            if(StringUtils.isNotEmpty(modelNumber)){
                jointDesc = modelNumber + " " + opDescription;
            }
        }
        logInfo.setOpDescription(jointDesc);
        // Trace data is attached here, so each builder path carries it before the record is
        // written.
        OlapComTraceUtil.setTraceLog(logInfo);
        if (OlapComTraceUtil.isTrace()) {
            OlapTraceServiceHelper.setTraceLog(logInfo);
        }
    }

    /**
     * Needs a current RequestContext. The client value is stored as both the client type and the
     * client name.
     */
    public static AppLogInfo buildLogInfo() {
        RequestContext rc = RequestContext.get();
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(rc.getCurrUserId());
        logInfo.setOrgID(rc.getOrgId());
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(rc.getClient());
        logInfo.setClientIP(rc.getLoginIP());
        logInfo.setClientName(rc.getClient());
        return logInfo;
    }

    /**
     * An "api" client becomes "web" with the localized EPM client name. The overload called next
     * acts only on a type still equal to "api".
     */
    private static void changeClientType(AppLogInfo logInfo) {
        if (API.equals(logInfo.getClientType())) {
            logInfo.setClientType(WEB);
            logInfo.setClientName(ResManager.loadKDString("EPM客户端", "OperationActionHelper_1",
                    "fi-bcm-business", new Object[0]));
        }
        changeClientType(logInfo, Boolean.FALSE);
    }

    /**
     * isEPM picks the client name for converted API calls: the localized EPM client label, or
     * "OpenAPI".
     */
    private static void changeClientType(AppLogInfo logInfo, boolean isEPM) {
        if (API.equals(logInfo.getClientType())) {
            logInfo.setClientType(WEB);
            logInfo.setClientName(isEPM ? ResManager.loadKDString("EPM客户端", "OperationActionHelper_1",
                    "fi-bcm-business", new Object[0]) : "OpenAPI");
        }
    }


    /**
     * Uses the view's entity name as the business object and one record per description. A null or
     * empty list writes nothing and does not contact the log service.
     */
    public static void batchWriteOperationLog(IFormView view, String opName, List<String> opDescriptions, Long modelId) {
        String bizEntityNumber = view.getModel().getDataEntityType().getName();
        if (CollectionUtils.isNotEmpty(opDescriptions)){
            List<AppLogInfo> appLogInfoList = new ArrayList<>(opDescriptions.size());
            for(String opDescription : opDescriptions){
                AppLogInfo logInfo = buildLogInfo(opName,opDescription,modelId,bizEntityNumber);
                // Runs after buildLogInfo because the view's app id must replace the default set
                // there; the view branch overwrites without checking the existing value.
                setAppId(view, logInfo);
                changeClientType(logInfo);
                appLogInfoList.add(logInfo);
            }
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addBatchLog(appLogInfoList);
        }
    }


    public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId, String bizEntityNumber) {
        // Defaults to labelling converted API calls as the EPM client.
        batchWriteOperationLog(opName, opDescriptions, modelId, bizEntityNumber, Boolean.TRUE);
    }

    public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId, String bizEntityNumber, boolean isEPM) {
        if (CollectionUtils.isNotEmpty(opDescriptions)){
            List<AppLogInfo> appLogInfoList = new ArrayList<>(opDescriptions.size());
            for(String opDescription : opDescriptions){
                AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName,opDescription,modelId,bizEntityNumber);
                changeClientType(logInfo, isEPM);
                appLogInfoList.add(logInfo);
            }
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addBatchLog(appLogInfoList);
        }
    }



    public static void writeOperationLog(String opName, String opDescription, Long modelId, String bizEntityNumber) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
        changeClientType(logInfo);
        logService.addLog(logInfo);
    }

    @Deprecated
    public static void writeOperationLog(IFormView view, String opName, String opDescription, Long modelId) {
        String bizEntityNumber = view.getModel().getDataEntityType().getName();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
        setAppId(view, logInfo);
        changeClientType(logInfo);
        logService.addLog(logInfo);
    }

    /**
     * Priority order is the view's app id, then an id already on the record, then the
     * thread-cached id, then BIZAPPID. Each is turned into the app's platform id via
     * AppMetadataCache.
     */
    private static void setAppId(IFormView view, AppLogInfo logInfo) {
        if (Objects.nonNull(view)) {
            String appId = view.getFormShowParameter().getAppId();
            if (StringUtils.isNotEmpty(appId)) {
                logInfo.setBizAppID(AppMetadataCache.getAppInfo(appId).getId());
                return;
            }
        }
        if (StringUtils.isNotEmpty(logInfo.getBizAppID())) {
            return;
        }
        String appId = BIZAPPID;
        Object cacheAppId = ThreadCache.get("current_app_id");
        if (Objects.nonNull(cacheAppId)) {
            appId = (String) cacheAppId;
        }
        logInfo.setBizAppID(AppMetadataCache.getAppInfo(appId).getId());
    }

    /**
     * Takes a record already built by the caller. Only the client type is adjusted before writing.
     */
    public static void writeOperationLog(AppLogInfo logInfo) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        changeClientType(logInfo);
        logService.addLog(logInfo);
    }

    /**
     * 存在视图层，所以一定是web，而且是epm front
     */
    public static void writeConfigLog(DynamicObjectCollection entry, IPageCache pageCache, IFormView view, long modelId, boolean isOpen) {
        // Rows are skipped unless the page cache holds their original show value under preset name
        // plus page id. Without a parent view nothing is logged.
        if (entry != null && entry.size() > 0 && view.getParentView() != null) {
            ArrayList<String> openList = new ArrayList<>(entry.size());
            ArrayList<String> closeList = new ArrayList<>(entry.size());
            String pageId = view.getPageId();
            for (DynamicObject row : entry) {
                String persetname = row.getString(PRESETNAME);
                String originStatus = pageCache.get(persetname + pageId);
                // Each cached original is consumed on read, so a later call on the same page logs
                // only changes recorded again.
                pageCache.remove(persetname + pageId);
                // Compares the stored string with the row's current value read as a string; a
                // change to true lands in openList and a change to false in closeList.
                if (StringUtils.isNotEmpty(originStatus) && !row.getString(ISSHOW).equals(originStatus)) {
                    if (row.getBoolean(ISSHOW)) {
                        openList.add(persetname);
                    } else {
                        closeList.add(persetname);
                    }
                }
            }
            if (!openList.isEmpty()) {
                // Produces one entry per direction, e.g. "<number> presetA presetB ,
                // <operation>;<enable><success>", written against the parent view so its app id is
                // used.
                String openResult = String.format("%s %s , %s;%s%s", view.getModel().getDataEntity().getString("number"), Joiner.on(" ").join(openList),
                        isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        OpItemEnum.ENABLE.getName(), ResultStatusEnum.SUCCESS.getName());
                OperationLogUtil.writeOperationLog(view.getParentView(), isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        openResult, modelId);
            }
            if (!closeList.isEmpty()) {
                String closeResult = String.format("%s %s , %s;%s%s", view.getModel().getDataEntity().getString("number"), Joiner.on(" ").join(closeList),
                        isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        OpItemEnum.DISABLE.getName(), ResultStatusEnum.SUCCESS.getName());
                OperationLogUtil.writeOperationLog(view.getParentView(), isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        closeResult, modelId);
            }
        }
    }
}
