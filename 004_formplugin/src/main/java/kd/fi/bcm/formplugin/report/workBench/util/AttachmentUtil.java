/*
 * Finds or builds a note record that groups attachments, either by a report's template, scene,
 * year, period, currency and entity or by a cell's dimension combination string. It also queries
 * the attachments stored under such notes and turns each one into a display row. To save, callers
 * first get a note from getCHKNoteInfo and then pass it to saveAttachmentDataForReport. That
 * method moves each uploaded temp file to the file service, writes a platform attachment record
 * per file, and finally saves the note and its attachment rows.
 */
package kd.fi.bcm.formplugin.report.workBench.util;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.common.enums.report.AttachmentTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 多维附件工具类
 */
public class AttachmentUtil {

    public static final String DIMENSIONSTR = "dimensionstr";
    /**
     * These constants are the keys of the row map built by getAttachmentRow; DIMENSIONSTR is also
     * the note info field that holds a cell's combination string.
     */
    public static final String ATTENTRYENTITY_ATTNAME = "attname";
    public static final String ATTENTRYENTITY_ATTUID = "uid";
    public static final String ATTENTRYENTITY_ATTTYPE = "atttype";
    public static final String ATTENTRYENTITY_CELLATT = "cellatt";
    public static final String ATTENTRYENTITY_UPLOADUSER = "uploaduser";
    public static final String ATTENTRYENTITY_UPLOADTIME = "uploadtime";


    /**
     * Selects exactly the fields getAttachmentRow reads (name, uid, modifier.name, modifydate),
     * plus the note id and dimension string so rows can be matched back to their note.
     */
    public static DynamicObjectCollection getAttachmentDynamicObjects(QFilter qFilter) {
        return QueryServiceHelper.query("bcm_chkattachment",
                "id,uid,modifydate,modifier.name,name,noteinfo.id,noteinfo.dimensionstr",
                qFilter.toArray());
    }

    /**
     * Only the url column is fetched, and the urls come back in the order the query returns rows.
     */
    public static List<String> getAttUrls(QFilter qFilter) {
        List<String> urls = new ArrayList<>(16);
        QueryServiceHelper.query("bcm_chkattachment", "url", qFilter.toArray())
                .forEach(o -> urls.add(o.getString("url")));
        return urls;
    }

    /**
     * Returns the stored note matching the filter, or a new unsaved one with a fresh global id. It
     * returns null when the mode's key is missing: an empty filterMap in report mode, or a null
     * combination in cell mode. A new note is only persisted when the caller saves it, as
     * saveAttachmentDataForReport does.
     */
    public static DynamicObject getCHKNoteInfo(long modelId, long templateId, Map<String, Long> filterMap, DimensionCombination combination, boolean isReportAtt) {
        QFilter qFilter = new QFilter("model", "=", modelId);

        if (isReportAtt) {
            if (MapUtils.isEmpty(filterMap)) {
                return null;
            }
            // isDetails is false here because the filter runs directly against bcm_chknoteinfo
            // fields.
            qFilter.and(getAttachmentReportFilter(filterMap, templateId, false));
        } else {
            if (combination == null) {
                return null;
            }
            qFilter.and(DIMENSIONSTR, "=", combination.getDimensionCombineStr());
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_chknoteinfo",
                "id", new QFilter[]{qFilter});

        if (dy == null) {
            dy = BusinessDataServiceHelper.newDynamicObject("bcm_chknoteinfo");
            dy.set("id", DB.genGlobalLongId());
            dy.set("model", modelId);
            // The attachment type records which mode created the note, so report and cell notes
            // stay distinct.
            dy.set("attachmenttype", isReportAtt ? AttachmentTypeEnum.REPORT.getNumber() : AttachmentTypeEnum.CELL.getNumber());
            dy.set("template", templateId);
            if (isReportAtt) {
                dy.set("scene", filterMap.get("bcm_scenemembertree"));
                dy.set("year", filterMap.get("bcm_fymembertree"));
                dy.set("period", filterMap.get("bcm_periodmembertree"));
                dy.set("currency", filterMap.get("bcm_currencymembertree"));
                dy.set("entity", filterMap.get("bcm_entitymembertree"));
            } else {
                dy.set(DIMENSIONSTR, combination.getDimensionCombineStr());
                // dimensionsum is the number of keys in the combination, so a combination of three
                // dimensions stores 3.
                dy.set("dimensionsum", combination.keySet().size());
            }
        }
        return dy;
    }

    /**
     * With isDetails true, every field gets the prefix "noteinfo.", giving for example
     * "noteinfo.template" for filtering attachment rows through their note reference. With false,
     * the bare field names filter notes themselves.
     */
    public static QFilter getAttachmentReportFilter(Map<String, Long> filterMap, long templateId, boolean isDetails) {
        String key = isDetails ? "noteinfo" + "." : "";
        return new QFilter(key + "template", "=", templateId)
                .and(key + "scene", "=", filterMap.get("bcm_scenemembertree"))
                .and(key + "year", "=", filterMap.get("bcm_fymembertree"))
                .and(key + "period", "=", filterMap.get("bcm_periodmembertree"))
                .and(key + "currency", "=", filterMap.get("bcm_currencymembertree"))
                .and(key + "entity", "=", filterMap.get("bcm_entitymembertree"));
    }

    public static Map<String, Object> getAttachmentRow(DynamicObject o, String cellMsg, String message) {
        Map<String, Object> map = new HashMap<>(16);
        map.put(ATTENTRYENTITY_ATTNAME, o.getString("name"));
        map.put(ATTENTRYENTITY_ATTTYPE, message);
        // cellatt holds a one-element list when cellMsg has text, and null when it is null or
        // empty.
        map.put(ATTENTRYENTITY_CELLATT, StringUtils.isNotEmpty(cellMsg) ? Lists.newArrayList(cellMsg) : null);
        map.put(ATTENTRYENTITY_UPLOADUSER, o.getString("modifier.name"));
        // The formatter is created on each call rather than shared, because SimpleDateFormat
        // instances are not thread-safe; a null modifydate makes format throw.
        SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        map.put(ATTENTRYENTITY_UPLOADTIME, formate.format(o.getDate("modifydate")));
        map.put(ATTENTRYENTITY_ATTUID, o.getString("uid"));
        return map;
    }

    /**
     * Each call builds one platform attachment record that links the stored file id to the note
     * id, and saves it immediately. The uploader id fills both the creator and modifier fields.
     */
    private static void saveAttachmentData(Map<String, Object> url, DynamicObject noteInfo, String urlstr) {
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        dynObj.set("fBillType", "bcm_chknoteinfo");
        dynObj.set("fnumber", url.get("uid"));
        dynObj.set("fInterID", noteInfo.get("id"));
        dynObj.set("fFileId", urlstr);
        dynObj.set("fAttachmentName", url.get("name"));
        dynObj.set("fExtName", url.get("type"));
        dynObj.set("fAttachmentSize", url.get("size"));
        dynObj.set("FBillStatus", "A");
        dynObj.set("fCreateMen_Id", url.get("creator"));
        dynObj.set("fCreateTime", url.get("createdate"));
        dynObj.set("fModifyMen_Id", url.get("creator"));
        dynObj.set("fModifyTime", url.get("lastModified"));
        dynObj.set("fattachmentpanel", "attachmentpanelap");
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
    }

    /**
     * Returns false and writes nothing when the list is empty or the note is null. Each map must
     * contain url and name, or toString throws.
     */
    public static boolean saveAttachmentDataForReport(List<Map<String, Object>> urls, DynamicObject noteInfo) {
        if (CollectionUtils.isEmpty(urls) || noteInfo == null) {
            return false;
        }
        List<DynamicObject> list = new ArrayList<>(16);
        for (Map<String, Object> url : urls) {
            String tempurl = url.get("url").toString();
            String tempName = url.get("name").toString();
            // Copies the temp upload into the file service under the bcm app and this note's id;
            // the returned path becomes the stored url.
            String urlstr = AttachmentServiceHelper.saveTempToFileService(tempurl, "bcm",
                    "bcm_chknoteinfo", noteInfo.getLong("id"), tempName);
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_chkattachment");
            dy.set("id", DB.genGlobalLongId());
            dy.set("noteinfo", noteInfo);
            dy.set("modifydate", TimeServiceHelper.now());
            dy.set("modifier", RequestContext.getOrCreate().getUserId());
            dy.set("name", url.get("name"));
            dy.set("size", url.get("size"));
            dy.set("uid", url.get("uid"));
            dy.set("url", urlstr);
            dy.set("type", url.get("type"));
            dy.set("description", url.get("description"));
            list.add(dy);
            // This record is saved inside the loop, so if a later file fails, the earlier files
            // and platform records remain while the note and bcm_chkattachment rows below are not
            // saved.
            saveAttachmentData(url, noteInfo, urlstr);
        }
        // The note, which may be newly built by getCHKNoteInfo, is saved first; then all collected
        // attachment rows are saved in one batch.
        SaveServiceHelper.save(new DynamicObject[]{noteInfo});
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        return true;
    }
}
