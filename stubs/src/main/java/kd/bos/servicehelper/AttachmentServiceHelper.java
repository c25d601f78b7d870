// Stand-in for the host platform's attachment service: uploaded temp files kept in the file service and their attachment rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class AttachmentServiceHelper {

    /** The file service: stored path -> the temp url the file came from. */
    private static final Map<String, String> FILES = new LinkedHashMap<String, String>();

    private AttachmentServiceHelper() {
    }

    /** Copies the uploaded temp file into the file service under the app, form and data id; returns its stored path. */
    public static synchronized String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name) {
        String path = "/" + appId + "/" + formId + "/" + pkId + "/" + name;
        FILES.put(path, tempUrl);
        return path;
    }

    /** Removes the attachment rows (bos_attachment) of the form with the uid, of the data id unless it is 0; returns nothing. */
    public static synchronized void remove(String formId, Object pkId, Object uid) {
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("fBillType", "=", formId));
        filters.add(new QFilter("fnumber", "=", uid));
        if (pkId != null && !"0".equals(String.valueOf(pkId))) {
            filters.add(new QFilter("fInterID", "=", pkId));
        }
        DeleteServiceHelper.delete("bos_attachment", filters.toArray(new QFilter[0]));
    }

    /** Stand-in helper: the files in the file service (stored path -> temp url). */
    public static synchronized Map<String, String> getStoredFiles() {
        return new LinkedHashMap<String, String>(FILES);
    }
}
