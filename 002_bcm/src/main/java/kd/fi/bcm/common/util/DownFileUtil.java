/*
 * Registers download permission for a temporary file and saves a stream to a local temporary file.
 * The authorize methods take the "id" parameter from a front-end URL. They store the owning
 * entity, app and optional permission item as JSON in a distributed cache for two hours, keyed by
 * that id. The CM overloads fix the app to "cm". downloadFile copies an input stream into an .xlsx
 * file in the system temp directory and closes both streams itself.
 */
package kd.fi.bcm.common.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.UrlUtil;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.io.FileUtils;

/**
 * 前端下载文件的url的鉴权的公共方法
 */
public class DownFileUtil {
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(DownFileUtil.class);

    /**
     * Cache lifetime in seconds for a registered file id; 7200 s is two hours.
     */
    public static final int TIMEOUT_SECONDS = 7200;
    public static final String APP_CM = "cm";
    private static final DistributeSessionlessCache REDIS_CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("");
    public static final String AUTH_DOWNLOAD_FILE_FLAG = "authDownloadFileFlag";

    /**
     * 为url的临时文件id鉴权
     *
     * @param url            前端传递进来的url
     * @param entityNum      业务对象命名空间的id
     * @param appId          业务对象命名空间的应用id
     * @param permItemId     业务对象字段的权限id
     */
    public static void authorizedDownLoadFileUrl(String url, String entityNum, String appId, String permItemId) {
        // The temporary file id; with the "TempFileCheckId:" prefix below it forms the cache key.
        String tempFileId = UrlUtil.getParam(url, "id");

        //鉴权参数为json字符串
        Map<String, Object> refEntitiyMap = new HashMap<String, Object>(2);
        refEntitiyMap.put("entityNum", entityNum);
        refEntitiyMap.put("appId", appId);
        // A blank or null permission item leaves the key out entirely rather than storing an empty
        // value.
        if (!StringUtils.isBlank(permItemId)) {
            refEntitiyMap.put("permissionItemId", permItemId);
        }
        REDIS_CACHE.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), TIMEOUT_SECONDS);
    }

    /**
     * 为成本管理下载文件鉴权的方法
     *
     * @param url         前端传递进来的url
     * @param entityNum   业务对象命名空间的id
     * @param permItemId  业务对象字段的权限id
     */
    public static void authorizedDownLoadFileUrl4CM(String url, String entityNum, String permItemId) {
        authorizedDownLoadFileUrl(url, entityNum, APP_CM, permItemId);
    }


    /**
     * 为成本管理下载文件鉴权的方法
     *
     * @param url         前端传递进来的url
     * @param entityNum   业务对象命名空间的id
     */
    public static void authorizedDownLoadFileUrl4CM(String url, String entityNum) {
       // Passing null omits permissionItemId from the stored JSON, so only the entity and app are
       // recorded.
       authorizedDownLoadFileUrl(url, entityNum, APP_CM, null);
    }


    /**
     * 下载文件到本地
     *
     * @param inputStream 输入流
     * @return 下载的文件
     */
    public static File downloadFile(InputStream inputStream) {
        BufferedOutputStream output = null;
        try {
            // The name comes from the current request id, so a second call within the same request
            // writes to, and overwrites, the same file.
            File outFile = FileUtils.getFile(FileUtils.getTempDirectoryPath(), RequestContext.get().getRequestId() + ".xlsx");
            FileOutputStream fos = FileUtils.openOutputStream(outFile);
            output = new BufferedOutputStream(fos, 1024);
            byte[] buf = new byte[1024];
            int numBytesRead = 0;
            // read returns -1 only at end of stream; writing just numBytesRead bytes avoids
            // copying stale bytes left from an earlier, fuller chunk.
            while ((numBytesRead = inputStream.read(buf)) != -1) {
                output.write(buf, 0, numBytesRead);
            }
            output.flush();

            return outFile;

        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            // Any I/O failure is logged and rethrown as a business exception with a localized
            // message, so no file is returned in that case.
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(ResManager.loadKDString("下载文件失败", "ModelImportPlugin_6", "fi-bcm-formplugin")));
        } finally {
            if (Objects.nonNull(output)) {
                try {
                    output.close();
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
            // The caller's input stream is closed here on success and failure alike, so it must
            // not be reused after this call; close errors are only logged.
            if (Objects.nonNull(inputStream)) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }
    }

}
