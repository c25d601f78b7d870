/*
 * Migrates trace log rows from t_bcm_traceoplog to t_epbs_traceoplog on the log route through a
 * scheduled job rather than during upgrade itself. upgrade only registers the schedule. The job
 * later calls upgradeOlapTraceLog with its parameter map, which splits the time window into
 * one-month chunks and copies each chunk in pages of 5000 rows. After each chunk, the reached
 * start time and the end time are written back to the job parameters under the job id stored when
 * the schedule was created. A later run therefore resumes where the last one stopped.
 */
package kd.fi.bcm.business.upgrade.epbs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.formplugin.SavePlugin;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.ScheduleUtil;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;
import kd.fi.bcm.business.util.UpgradeUtil;

/** 
 * 多维库追溯日志
 *  */
public class EpbsOlapTraceLogUpgradeService extends BcmUpgradeService {
    
    /**
     * Job parameter keys that hold the remaining window as yyyy-MM-dd HH:mm:ss text.
     */
    private static String STARTTIME = "starttime";
    private static String ENDTIME = "endtime";
    
    @Override
    public Map<String, Object> upgrade() {
        
    	createSchedule();
    	
        return success();
    }
    
    
    /**
     * On a first run with no starttime key, the window is the two months ending now; otherwise
     * both bounds are parsed from the map. Each chunk ends one month after its start, capped at
     * the window end. A window from 15 January to 15 March gives 15 January to 15 February, then
     * 15 February to 15 March. Any failure is logged and rethrown as a business error. The finally
     * block saves the start of the first unfinished chunk, and once the loop finishes start equals
     * end, so a later run copies nothing.
     */
    public void upgradeOlapTraceLog(Map<String, Object> map) {
    	
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
    	//按月分段升级
    	
    	Date startTime = null;
    	Date endTime = null;
    	Calendar calendar = Calendar.getInstance();
    	try {
    		
    		//第一次
    		if(!map.containsKey(STARTTIME)) {
    			endTime = calendar.getTime();
    			
    			//默认两个月
    			calendar.add(Calendar.MONTH, -2);
    			startTime = calendar.getTime();
    			
    		}else {
    			startTime = sdf.parse((String) map.get(STARTTIME));
    			endTime = sdf.parse((String) map.get(ENDTIME)); 
    		}
    		
    		while(startTime.getTime()<endTime.getTime()) {
    			calendar = Calendar.getInstance();
    			calendar.setTime(startTime);
    			calendar.add(Calendar.MONTH, 1);
    			Date endTime2 = calendar.getTime();
    			if(endTime2.getTime()>endTime.getTime()) {
    				endTime2=endTime;
    			}
    			
    			upgradeOlapTraceLog(sdf.format(startTime), sdf.format(endTime2));
    			
    			startTime=endTime2;
    			updateStartTime(startTime, endTime, map, sdf);
    		}
			
		} catch (Exception e) {
			log.error(e);
			throw new KDBizException(e, new ErrorCode("",
	                ResManager.loadKDString("升级失败!", "EpbsParamSetUpgradeService_1", "fi-bcm-business")));
		}finally {
			updateStartTime(startTime, endTime, map, sdf);
		}
    }
    
    /**
     * Pages by fid through the TOP size,offset clause, advancing the offset by 5000 and stopping
     * at the first page with fewer than 5000 rows. Each page deletes target rows with the same
     * fids, then inserts the copied rows with all eight columns in the same order. The start bound
     * is exclusive and the end bound inclusive, so adjacent chunks never pick up the same fopdate.
     */
    private void upgradeOlapTraceLog(String startTime,String endTime) {
    	
    	List<Object[]> params = new ArrayList<>(16);
        List<Long> pkIds = new ArrayList<Long>(16);
        
        int pageSize = 5000;
        int pageIndex = 0;
        // Starting count at pageSize makes sure the first page is read.
        int count = pageSize;
        
        String field = "fid,fusername,fopname,fopdesc,fopdate,ftraceid,fdetail,funiqueid";
        DataSet pageddataSet = null;
        
        try {
        	
        	while(count==pageSize) {
        		
        		params.clear();
        		pkIds.clear();
        		log.startWatch();
        		count = 0;
        		String where = String.format(" fopdate > '%s' and fopdate <= '%s'", startTime,endTime);
        		String TopField  = "TOP "+pageSize +","+pageIndex;

        		String sql = String.format("select %s %s from t_bcm_traceoplog where %s order by fid", TopField ,field,where);
        		
        		pageddataSet = DB.queryDataSet(this.getClass().getSimpleName() + ".upgrade", DBRoute.log, sql);
        		log.infoEnd("t_bcm_traceoplog select "+TopField+where);
        		
        		String[] split = field.split(",");
        		while (pageddataSet.hasNext()) {
        			count++;
        			Row next = pageddataSet.next();
        			List<Object> tmpList = new ArrayList<>(16);
        			for (String s : split) {
        				Object o = next.get(s);
        				tmpList.add(o);
        			}
        			params.add(tmpList.toArray());
        			pkIds.add(next.getLong("fid"));
        		}
        		pageddataSet.close();
        		
        		if(count>0) {
        			log.startWatch();
        			
        			String deleteSql = String.format("delete from t_epbs_traceoplog where fid in (%s)", UpgradeUtil.placeHolder(pkIds.size()));
        			DB.execute(DBRoute.log, deleteSql, pkIds.toArray());
        			
        			String insertSql = String.format("insert into t_epbs_traceoplog (%s) values (%s)", field,
        					UpgradeUtil.placeHolder(field.split(",").length));
        			DB.executeBatch(DBRoute.log, insertSql, params);
        			
        			log.infoEnd("t_epbs_traceoplog del and insert "+TopField+where);
        		}
        		
        		pageIndex+=pageSize;
        	}
		} finally {
			if(null!=pageddataSet) {
				pageddataSet.close();
			}
			params.clear();
    		pkIds.clear();
		}

    }
    
    /**
     * Does nothing while startTime is null, which happens when the bounds could not be read.
     * Otherwise it needs the job id that createSchedule stored under job.
     */
    private void updateStartTime(Date startTime,Date endTime,Map<String, Object> map,SimpleDateFormat sdf) {
    	if(null!=startTime) {
    		map.put(STARTTIME, sdf.format(startTime));
    		map.put(ENDTIME, sdf.format(endTime));
    		ScheduleUtil.updateJobParams((String)map.get("job"), map);
    	}
    }
    
    
    // 创建定时任务
    public static String createSchedule() {
        // Reuses an existing schedule found by its generated number and returns its id, so
        // repeated upgrades create only one schedule. Otherwise it registers the task class, plans
        // the first run two minutes from now and sets the schedule to expire after one year. The
        // job id is stored under job only after createSchedule has produced it.
        AppTypeEnum appTypeEnum = AppTypeEnum.CM;

        String scheduleNumber = numberFormat(appTypeEnum.getAppNum(), true);
        DynamicObject scheduleDyn = ScheduleUtil.getScheduleDyn(scheduleNumber);

        // 如果任务计划存在直接返回
        if (scheduleDyn != null) {
            return (String) scheduleDyn.getPkValue();
        }
        //合并多维追溯日志历史数据升级
        String name = ResManager.loadKDString("合并多维追溯日志历史数据升级%s", "TaskScheduleHelper_0", "fi-bcm-business");
        String scheduleName = String.format(name, ResManager.loadKDString("计划", "TaskScheduleHelper_1", "fi-bcm-business"));

        Calendar expireTime = Calendar.getInstance();
        expireTime.add(Calendar.YEAR, 1);

        Calendar planTime = Calendar.getInstance();
        planTime.add(Calendar.MINUTE, 2);

        Map<String, Object> paramMap = new HashMap<>(4);

        String jobName = String.format(name, ResManager.loadKDString("作业", "TaskScheduleHelper_2", "fi-bcm-business"));
        String jobNumber = numberFormat(appTypeEnum.getAppNum(), false);
        String className = BcmOlapTraceLogUpgradeTask.class.getName();

        ScheduleUtil.createTaskDefine(BcmOlapTraceLogUpgradeTask.class.getSimpleName(), className, appTypeEnum.getAppId());

        ScheduleUtil.ScheduleModel scheduleModel = new ScheduleUtil.ScheduleModel();
        scheduleModel.setAppId(appTypeEnum.getAppId());
        scheduleModel.setScheduleNumber(scheduleNumber);
        scheduleModel.setScheduleName(scheduleName);
        scheduleModel.setJobNumber(jobNumber);
        scheduleModel.setJobName(jobName);
        scheduleModel.setClassName(className);
        scheduleModel.setExpireTime(expireTime.getTime());
        scheduleModel.setPlanTime(planTime.getTime());
        scheduleModel.setParamMap(paramMap);
        scheduleModel.setTxthost(SavePlugin.getHostIpAddress());
        String scheduleId = ScheduleUtil.createSchedule(scheduleModel);
        
        //更新params
        paramMap.put("job", scheduleModel.getJobId());
        ScheduleUtil.updateJobParams(scheduleModel.getJobId(), paramMap);

        return scheduleId;
    }
    
    /**
     * Builds schedule or job numbers from the application number and a fixed suffix; ScheduleUtil
     * tells the two apart by isSchedule.
     */
    private static String numberFormat(String appnum, boolean isSchedule) {
        String number = String.format("%s_%s", appnum, "EpbsOlapTraceLogUpgrade");
        return ScheduleUtil.numberFormat(number, isSchedule);

    }
    
}
