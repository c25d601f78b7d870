/*
 * Copies type-'0' documents of every model into the platform attachment table, so each document
 * also appears as an attachment of bill type "bcm_document". Models are processed one at a time.
 * Each model's document rows are turned into fourteen insert parameters and written in a single
 * batch, in its own transaction on the "basedata" route.
 */
package kd.fi.bcm.business.upgrade;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.GlobalIdUtil;

import org.apache.commons.lang3.StringUtils;

public class DocumentAttachedUpgradeService extends BcmUpgradeService{

    /**
     * Logs models that are skipped because their id is null or 0.
     */
    private static final Log logger = LogFactory.getLog(DocumentAttachedUpgradeService.class);
    @Override
    public Map<String, Object> upgrade() {
        DataSet modelSet = DB.queryDataSet(DocumentAttachedUpgradeService.class.getSimpleName(), BCMConstant.DBROUTE,
                "select fid from t_bcm_model");
        for (Row row : modelSet) {
            Long modelId = row.getLong("fid");
            // Null or 0 model ids are skipped rather than used to query documents.
            if(modelId == null || modelId == 0L ){
                logger.error("model is not exist, skip");
                continue;
            }
            DataSet docs = DB.queryDataSet(DocumentAttachedUpgradeService.class.getSimpleName(), BCMConstant.DBROUTE,
                    "select fid,furl,fname,fcreatorid,fcreatetime from t_bcm_docmodel where fmodelid = ? and ftype = '0'", new Object[]{modelId});
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_bas_attachment");
            insertSql.append(" (fid, fnumber,fbilltype,finterid,fcreatetime,fcreatemen,fmodifytime,fmodifymen,ffileid,fattachmentname,fextname,fattachmentsize,fattachmentpanel,faliasfilename)");
            insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
            List<Object[]> insertParamsList = new ArrayList<>(16);
            for (Row doc : docs){
                Object[] insertParams = new Object[14];
                // Each attachment gets a fresh global id and an upload uid. The document id is
                // stored as the interior id, which links the attachment back to its document.
                insertParams[0] = GlobalIdUtil.genGlobalLongId();
                insertParams[1] = generateUid();
                insertParams[2] = "bcm_document";
                insertParams[3] = doc.getLong("fid");
                Date fcreatetime = doc.getDate("fcreatetime");
                // A missing creation time falls back to the current time, and the same value is
                // also used as the modify time.
                if(fcreatetime == null) fcreatetime = new Timestamp(System.currentTimeMillis());
                insertParams[4] = fcreatetime;
                insertParams[5] = doc.getLong("fcreatorid");
                insertParams[6] = fcreatetime;
                insertParams[7] = doc.getLong("fcreatorid");
                insertParams[8] = doc.getString("furl");
                String name = doc.getString("fname");
                insertParams[9] = name;

                String extname = "";
                if(StringUtils.isNotEmpty(name)){
                    // The extension is the text after the last dot. For example, "plan.v2.xlsx"
                    // gives "xlsx"; a name without a dot, or a null or empty name, gives an empty
                    // string.
                    int lastIndexOf = name.lastIndexOf(".");
                    if (lastIndexOf != -1) extname = name.substring(lastIndexOf + 1,name.length());
                }
                insertParams[10] = extname;
                insertParams[11] = "20001";
                insertParams[12] = "attchment";
                insertParams[13] = name;
                insertParamsList.add(insertParams);
            }
            // Models without qualifying documents open no transaction. A failure rolls back only
            // the current model's batch, but it stops the whole upgrade because the exception is
            // rethrown.
            if(!insertParamsList.isEmpty()) {
                try (TXHandle tx = TX.required(DocumentAttachedUpgradeService.class.getSimpleName())) {
                    try {
                        DB.executeBatch(new DBRoute("basedata"), insertSql.toString(), insertParamsList);
                    } catch (Exception ex) {
                        tx.markRollback();
                        log.error(DocumentAttachedUpgradeService.class.getSimpleName() + " error", ex);
                        throw new KDBizException(ex.getMessage());
                    }
                }
            }
        }
        return success();
    }

    /**
     * Builds a uid from the current milliseconds and a random number from 0 to 99, for example
     * "rc-upload-1700000000000-42". It is not guaranteed unique within one millisecond.
     */
    public  String generateUid() {
        return "rc-upload-" + System.currentTimeMillis() + "-" + new SecureRandom().nextInt(100);
    }
}
