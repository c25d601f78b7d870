/*
 * Adds a check to intercompany member saves: when the model's CM060 parameter is on, the member's
 * disable records must together cover time without gaps, starting by the model begin date and
 * never ending. A failure adds an error to the first entity.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.util.DateUtils;

public class InterCompanyMemberSaveValidator extends DimensionMemberSaveValidator {
	
	@Override
	public void validate() {
		super.validate();
		DynamicObject dataEntity = getDataEntities()[0].getDataEntity();
		if (ConfigServiceHelper.getBoolParam(dataEntity.getLong("model.id"), "CM060") && !checkContinuity(dataEntity)) {
			addErrorMessage(getDataEntities()[0], ResManager.loadKDString("禁用记录时间上不连续，请检查并修改。", "InterCompanyMemberSaveValidator_0", "fi-bcm-opplugin", new Object[0]));
		}
		

	}
	
	private boolean checkContinuity(DynamicObject  record) {
		// Continuity is required only when a tree row with this number has storage type 3 in the
		// model; otherwise the check passes.
		QFilter filter = new QFilter("model", "=", record.getLong("model.id"));
		filter.and("number", "=", record.getString("number"));
		filter.and("storagetype", "=", "3");
		if (!QueryServiceHelper.exists("bcm_icmembertree", filter.toArray())) {
			return true;
		}
		PairList<Date,Date> pairList = new PairList<>();
		record.getDynamicObjectCollection("forbiddenrecords").forEach(i -> {pairList.addPair(i.getDate("forbiddeneffdate"), i.getDate("forbiddenexpdate"));});
		if(pairList.size()==0) {
			return false;
		}
		List<Pair<Date, Date>> periods = pairList.toList();
		if (periods.stream().anyMatch(p -> p.p1 == null)) {
			return false;
		}
		// Once the records are sorted by effective date, sum holds the running covered range.
		// sum[1] grows while each next record starts no later than the day after it, as computed
		// with getLastDay, and becomes null once an open-ended record joins. E.g. Jan 1–Mar 31
		// then Apr 1–open ends with sum[1] null; a start of Apr 2 leaves a gap and sum[1] stays
		// Mar 31.
		periods.sort(Comparator.comparing(p -> p.p1));
		Pair<Date, Date> first = periods.get(0);
		Date[] sum = { first.p1, first.p2 };
		for (Pair<Date, Date> p : periods) {
			if (p.p1 == null) {
				return false;
			}
			if (p.p1.before(sum[0]) && (p.p2==null ||DateUtils.getNextDay(p.p2, 1).compareTo(sum[0]) >=0)) {
				sum[0] = p.p1;
			}
			if (sum[1]!=null && DateUtils.getLastDay(p.p1, 1).compareTo(sum[1])<=0 && (p.p2==null ||p.p2.compareTo(sum[1]) >=0)) {
				sum[1] = p.p2;
			}
		}
		Date modelBeginDate = EntityVersioningUtil.getModelBeginDate(record.getLong("model.id"));
		// Passes only if coverage starts on or before the model begin date and has no end.
		if (sum[0]==null || sum[0].after(modelBeginDate) || sum[1]!=null) {
			return false;
		}
		return true;
	}

}
