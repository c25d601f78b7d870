/*
 * Reads and updates merge-progress records so that a consolidation run can be blocked while
 * another overlapping run is still active. A record in "bcm_mergeprogressentity" counts as running
 * when its status is processing or terminating, its delete status is not 1 and its begin time
 * falls inside the look-back window from getCurrentTimeBeforeDayByConfig. checkOnProcessing
 * compares org long numbers of running records with the requested org and collects one tip per
 * overlap through checkTipsUser. updateStatus writes status straight to the table by id.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;

public class MergeProgressHelper {
	/**
	 * Throwing here keeps the class static-only; even a reflective call cannot create an instance.
	 */
	private MergeProgressHelper() { throw new IllegalStateException( "Illegal Class Constructor"); }
	
	/**
	 * 根据主键批量更新状态
	 * @param status
	 * @param ids
	 */
	public static void updateStatus(String status , List<Long> ids){
		// A null or empty list returns before any SQL is built, because an empty "in ()" clause
		// would be invalid.
		if(CollectionUtils.isEmpty(ids)){
			return;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("update t_bcm_mergeprogress set fstatus = ?");
		// Only the termination code also overwrites both log columns with a fixed message, so a
		// terminated task reads as failed; other statuses leave the logs untouched.
		if(ProgressStatusEnum.TERMINATION.getCode().equals(status)){
			sql.append(",ffailedlog='程序意外终止，请重试.' ");// 程序意外终止的放在失败
			sql.append(",fbizrulelog='程序意外终止，请重试.' ");
		}
		sql.append(" where fid in (");
		// Ids go into the statement as literals, each followed by a comma, and the last comma is
		// removed next; ids [5, 7] give "where fid in (5,7)". Only the status is a bound
		// parameter.
		for(Long lr : ids){
			sql.append(lr).append(',');
		}
		sql.deleteCharAt(sql.length()-1);
		sql.append(')');
		DB.update(DBRoute.of("bcm"), sql.toString(), new Object[]{status});
	}

	/**
	 * 获取执行进度
	 * @param progressId
	 * @return Pair<已完成数量,总数量>
	 */
	public static Pair<Integer, Integer> getFinishedCount(Long progressId) {
		// Returns (finished, total) as held by ProgressCacheHelper; nothing is queried from the
		// database here.
		return ProgressCacheHelper.getProcess(progressId);
	}

	/**
	 * 封装前台提示信息
	 */
	public static ResultBox checkTipsUser(String userName, String orgNumber, String orgName){
		ResultBox result = ResultBox.of();
		result.add(String.format(
				ResManager.loadKDString("%1$s正在执行“ %2$s: %3$s”组织的合并任务，与当前合并任务重叠无法执行",
						"MergeProgressHelper_0", "fi-bcm-business", new Object[0]), userName, orgNumber, orgName));
		return result;
	}

	/**
	 * query MergeProgress
	 * @param select
	 * @param qf
	 */
	public static DynamicObjectCollection queryProgress(String select, QFBuilder qf){
		return QueryServiceHelper.query("bcm_mergeprogressentity",select,qf.toArray());
	}

	/**
	 * 检查是否存在执行中的合并任务
	 * @param  modelId
	 */
    public static boolean hasMergeExecute(long modelId) { //非删除状态，配置天数内，执行中，一键合并
        QFilter qf = new QFilter("issueid", "=", modelId);  // 模型
        // Terminating counts as running, so a one-key merge that is being stopped still blocks a
        // new one.
        qf.and("fstatus", "in", Arrays.asList(new String[]{ProgressStatusEnum.PROCESSING.getCode(),ProgressStatusEnum.TERMING.getCode()}));
        qf.and("deletestatus", "!=", Integer.valueOf(1));// 状态为删除，视为无执行中的流程
        qf.and("tasktype", "=", MergeTaskTypeEnum.OneKeyMerge.getCode());
        // Records begun before the look-back window are ignored, so a record left in processing
        // state stops blocking after the configured days.
        qf.and("begintime", ">=", getCurrentTimeBeforeDayByConfig());
        return QueryServiceHelper.exists("bcm_mergeprogressentity", new QFilter[]{qf});
    }

	/**
	 * 检查是否有正在执行中的合并任务
	 * @param modelId
	 * @param orgId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 */
	public static ResultBox checkOnProcessing(long modelId, long orgId, long scenarioId, long yearId, long periodId){
		ResultBox result = ResultBox.of();
		// With no running record for this model, scenario, year and period there is no overlap,
		// and the empty box is returned without reading the org tree.
		DynamicObjectCollection executeRecords = findExecuteRecord(modelId, scenarioId, yearId , periodId);
		if(CollectionUtils.isEmpty(executeRecords)){
			return result;
		}
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		//当前合并任务组织编码
		String longNumber = orgNode.getLongNumber();
		// For a copied org the base node's long number is compared too, so a base org and its copy
		// count as the same place in the hierarchy.
		String baseLongNumber = orgNode.getBaseTreeNode() == null ? longNumber:orgNode.getBaseTreeNode().getLongNumber();
		for(DynamicObject record : executeRecords){
			long execOrgId = record.getLong("orgid.id");
			IDNumberTreeNode execOrgNode = MemberReader.findEntityMemberById(modelId, execOrgId);
			String compareLongNumber = execOrgNode.getLongNumber();
			// Declared per record: only a record whose own org is a copy has a copy long number.
			String compareCopyLongNumber = null;//执行中合并任务组织编码
			if (execOrgNode.getCopyfromId() > 0) {
				compareCopyLongNumber =  execOrgNode.getBaseTreeNode().getLongNumber();
			}
			//基础组织层级关系判断
			if(longNumber.contains(compareLongNumber) || baseLongNumber.contains(compareLongNumber)
					|| compareLongNumber.contains(longNumber) || compareLongNumber.contains(baseLongNumber)){
				// Overlap is a substring test in both directions: one long number inside the other
				// marks an ancestor, descendant or the same org. Current "A!B" against running
				// "A!B!C" matches, so a tip naming the running user and org is added.
				result.append(checkTipsUser(record.getString("userid.name"),
						record.getString("orgid.number"),
						record.getString("orgid.name")));
			}
			//拷贝组织层级关系判断
			if(StringUtils.isNotEmpty(compareCopyLongNumber) &&
					(longNumber.contains(compareCopyLongNumber) || baseLongNumber.contains(compareCopyLongNumber)
					|| compareCopyLongNumber.contains(longNumber) || compareCopyLongNumber.contains(baseLongNumber))){
				// A running copied org is also checked through its base long number; a record that
				// passes both tests adds two tips.
				result.append(checkTipsUser(record.getString("userid.name"),
						record.getString("orgid.number"),
						record.getString("orgid.name")));
			}
		}
		return result;
	}

	/**
	 * 查询执行记录日志
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 */
	private static DynamicObjectCollection findExecuteRecord(long modelId, long scenarioId, long yearId , long periodId){
		QFilter qFilter = new QFilter("issueid", "=", modelId);  // 模型
		qFilter.and("scenarioid", "=", Long.valueOf(scenarioId));// 所选场景
		qFilter.and("yearid", "=", Long.valueOf(yearId));// 所选年
		qFilter.and("periodid", "=", Long.valueOf(periodId));
		qFilter.and("fstatus", "in",
				Arrays.asList(new String[]{ProgressStatusEnum.PROCESSING.getCode(),ProgressStatusEnum.TERMING.getCode()}));
		// Uses the same running-status, delete-status and look-back filters as hasMergeExecute,
		// but narrowed to one scenario, year and period and to task type '1'.
		qFilter.and("tasktype", "=", Character.valueOf('1'));
		qFilter.and("deletestatus", "!=", Integer.valueOf(1));// 状态为删除，视为无执行中的流程
		qFilter.and("begintime", ">=", getCurrentTimeBeforeDayByConfig());
		return QueryServiceHelper.query("bcm_mergeprogressentity",
				"id,orgid.id,orgid.number,orgid.longnumber,orgid.name,userid.id,userid.name",qFilter.toArray());
	}

	public static DynamicObject getMergeProgress(long progressId) {
		QFBuilder qf = new QFBuilder("id", "=", Long.valueOf(progressId));
		return QueryServiceHelper.queryOne("bcm_mergeprogressentity",
				"id,fstatus,begintime,endtime", qf.toArray());
	}

	/**
	 * 根据配置天数获取判断可能执行中的合并任务的起始时间
	 */
	public static Date getCurrentTimeBeforeDayByConfig() {
		Date now = TimeServiceHelper.now();
        // The day count is read as a string; empty or missing means one day back, and "3" gives
        // now minus three days. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        String days = ConfigServiceHelper.getStringParamNoModel("checkBeforeDay");
		if(StringUtils.isEmpty(days)){//未配置默认1天
			return DateTimeUtils.getDayAround(now, -1);
		}
		return DateTimeUtils.getDayAround(now, -Integer.parseInt(days));
	}
}
