/*
 * Copies every row of t_bcm_datasource into t_epbs_datasource on the EPM route, and adds one zh_CN
 * row per source row to t_epbs_datasource_l, first removing any target rows with the same fid.
 * Source rows are read into maps keyed by source column, then reshaped into positional parameter
 * arrays that follow the target column order. The deletes and inserts run in one new transaction,
 * which rolls back and raises a business error on any failure. The application cache is cleared
 * only after rows were written.
 */
package kd.fi.bcm.business.upgrade.epbs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.epm.epbs.common.enums.CloudTypeEnum;
import kd.epm.epbs.common.util.EncryptUtils;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;
import kd.fi.bcm.business.util.UpgradeUtil;
import kd.fi.bcm.common.BCMConstant;

/**
 * 数据源定义
 *  */
public class EpbsDataSourceUpgradeService extends BcmUpgradeService{
	
	@Override
	public Map<String, Object> upgrade() {
		
		String bcmField = "fid,fnumber,fname,fserveraddress,fport,fusername,fpassword,fdiscription,fdataconnect,faccountid,fcreatorid,fcreatetime,fmodifierid,fmodifytime";
		DataSet pageddataSet = DB.queryDataSet(this.getClass().getSimpleName() + ".upgrade", BCMConstant.DBROUTE, String.format("select %s from t_bcm_datasource", bcmField));
		
		
		try (DataSet pageddataSetTemp = pageddataSet) {
			
			List<Map<String, Object>> tmpList = new ArrayList<>(16);
			List<Long> pkIds = new ArrayList<Long>(16);
			
			String[] split = bcmField.split(",");
			while (pageddataSetTemp.hasNext()) {
				Row next = pageddataSetTemp.next();
				Map<String, Object> map = new HashMap<>(16);
				for (String s : split) {
					Object o = next.get(s);
					// A password with the OlapPwd_ prefix keeps only the text after the prefix.
					// Any other value is decrypted and then encrypted again with EncryptUtils AES
					// before it is stored.
					if(s.equals("fpassword")) {
						if(String.valueOf(o).startsWith("OlapPwd_")) {
							o = String.valueOf(o).substring("OlapPwd_".length());
						}else {
							o = EncryptUtils.aesEncrypt(EncryptUtils.aesDecrypt(String.valueOf(o)));
						}
					}
					map.put(s, o);
				}
				tmpList.add(map);
				pkIds.add(next.getLong("fid"));
			}
			
			// The target column order drives the parameter arrays below. faccountnumber has no
			// source column, so map.get returns null for it, and fdesc takes the source
			// fdiscription value.
			String epbsField = "fid,fnumber,fname,fserveraddress,fport,fusername,fpassword,fdataconnect,fdesc,faccountid,faccountnumber,fcreatorid,fcreatetime,fmodifierid,fmodifytime";
			
			String insertSql;
			List<Object[]> params = new ArrayList<>(16);
			List<Object[]> multiLangParams = new ArrayList<>(16);
			String[] splitTemp = epbsField.split(",");
			insertSql = String.format("insert into t_epbs_datasource (%s) values (%s)", epbsField, UpgradeUtil.placeHolder(splitTemp.length));
			// Each source row gets one generated string id, which becomes the fpkid of its
			// multi-language row; rows and ids are matched by index i.
			String[] pkId = DB.genStringIds("t_epbs_datasource_l", tmpList.size());
			for (int i = 0; i < tmpList.size(); i++) {
				Map<String, Object> map = tmpList.get(i);
				List<Object> tParamList = new ArrayList<>();
				List<Object> tmParamList = new ArrayList<>();
				// Multi-language values must follow fpkid,fid,flocaleid,fname,fdesc. Because fname
				// comes before fdesc in the target column list, appending them inside the loop
				// gives that order.
				tmParamList.add(pkId[i]);
				tmParamList.add(map.get("fid"));
				tmParamList.add(Lang.zh_CN.name());
				for (String s : splitTemp) {
					if(s.equals("fdesc")) {
						tParamList.add(map.get("fdiscription"));
						tmParamList.add(map.get("fdiscription"));
					}else if(s.equals("fname")){
						tmParamList.add(map.get(s));
						tParamList.add(map.get(s));
					}else {
						tParamList.add(map.get(s));
					}
				}
				params.add(tParamList.toArray());
				multiLangParams.add(tmParamList.toArray());
			}
			
			String deleteSql = String.format("delete from t_epbs_datasource where fid in (%s)", UpgradeUtil.placeHolder(pkIds.size()));
			
			
			String multiLangField = "fpkid,fid,flocaleid,fname,fdesc";
			String multiLangSql;
			
			multiLangSql = String.format("insert into t_epbs_datasource_l (%s) values (%s)", multiLangField,
					UpgradeUtil.placeHolder(multiLangField.split(",").length));
			
			String deletemultiLangSql = String.format("delete from t_epbs_datasource_l where fid in (%s)", UpgradeUtil.placeHolder(pkIds.size()));
			
			// With no source rows the IN lists would be empty, so nothing is written and the cache
			// is left alone.
			if (!pkIds.isEmpty()) {
				try (TXHandle tx = TX.requiresNew()) {
					try {
						// Deleting by fid before each insert lets the upgrade run again without
						// duplicate keys.
						DB.execute(DBRoute.of(CloudTypeEnum.EPM.name()), deleteSql, pkIds.toArray());
						DB.executeBatch(DBRoute.of(CloudTypeEnum.EPM.name()), insertSql, params);
						
						DB.execute(DBRoute.of(CloudTypeEnum.EPM.name()), deletemultiLangSql, pkIds.toArray());
						DB.executeBatch(DBRoute.of(CloudTypeEnum.EPM.name()), multiLangSql, multiLangParams);
					} catch (Exception e) {
						tx.markRollback();
						throw new KDBizException(e, new ErrorCode("",
								ResManager.loadKDString("升级失败!", "EpbsParamSetUpgradeService_1", "fi-bcm-business")));
					}
				}
				AppCacheServiceHelper.clear();
			}
		}
		return success();
	}
	
}
