/*
 * Static facade over the MergeStatusService singleton for reading and updating merge status. The
 * readers fetch MergeData records from the service and unwrap each to its McStatus; the batch
 * readers rebuild the service's map with the same keys. The writers either pass straight through
 * to the service or, for check status, first map an organization id to its number through
 * MemberReader. They then write one MergeConstant status code.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class MergeStatusHelper {

	/**
	 * Throwing here means even reflective instantiation fails; every member is static.
	 */
	private MergeStatusHelper() {
		throw new IllegalStateException("Illegal Class Constructor");
	}

	/**
	 * This instance is captured once when the class loads and is shared by every call.
	 */
	private static final MergeStatusService msService = MergeStatusService.getInstance();

	public static McStatus getMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
		return msService.getMergeData(modelId, scenarioId, yearId, periodId, orgId).getMergeStatus();
	}

	public static McStatus getMcStatusByCurrencyNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String currencyNumber) {
		return msService.getMergeDataByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId, currencyNumber).getMergeStatus();
	}

	/**
	 * Passes false for isManual and no currency; the overload below passes true with the given
	 * currency.
	 */
	public static Map<Long, McStatus> batchGetMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
		return batchGetMcStatus(modelId, scenarioId, yearId, periodId, orgIds, false, null);
	}

	public static Map<Long, McStatus> batchGetMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, String pcCurrency) {
		return batchGetMcStatus(modelId, scenarioId, yearId, periodId, orgIds, true, pcCurrency);
	}

	private static Map<Long, McStatus> batchGetMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, boolean isManual, String currencyNumber) {
		Map<Long, MergeData> mcDataMap = msService.batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds, isManual, currencyNumber);
		// The map is presized to the source map and keys are copied unchanged, so an empty service
		// result gives an empty map.
		Map<Long, McStatus> mcMap = new HashMap<>(mcDataMap.size());
		for (Map.Entry<Long, MergeData> entry: mcDataMap.entrySet()) {
			mcMap.put(entry.getKey(), entry.getValue().getMergeStatus());
		}
		return mcMap;
	}

	/**
	 * The String keys are whatever batchGetMcData4Periods produces and pass through untouched.
	 */
	public static Map<String, McStatus> batchGetMcStatus4Periods(Long modelId, Collection<Long> scenarioIds, Collection<Long> yearIds, Collection<Long> periodIds, Collection<Long> orgIds) {
		Map<String, MergeData> mcDataMap = msService.batchGetMcData4Periods(modelId, scenarioIds, yearIds, periodIds, orgIds);
		Map<String, McStatus> mcMap = new HashMap<>(mcDataMap.size());
		for (Map.Entry<String, MergeData> entry: mcDataMap.entrySet()) {
			mcMap.put(entry.getKey(), entry.getValue().getMergeStatus());
		}
		return mcMap;
	}

	public static void updateCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long fyId, Long periodId, String orgNumber, String currencyNumber){
		msService.updateCalcStatusByCurrencyNum(modelId, scenarioId, fyId, periodId, orgNumber, currencyNumber);
	}

	/**
	 * Delegates to batchUpdateMergeStatus with org ids, while the ByCurrencyNum variants address
	 * organizations by number. In the next method currencyNum comes before orgNumbers.
	 */
	public static void batchUpdateCalcStatus(Long modelId, Long scenarioId, Long fyId, Long periodId, Collection<Long> orgIds){
		msService.batchUpdateMergeStatus(modelId, scenarioId, fyId, periodId, orgIds);
	}

	public static void batchUpdateCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long fyId, Long periodId, String currencyNum, Collection<String> orgNumbers){
		msService.batchUpdateCalcStatusByCurrencyNum(modelId, scenarioId, fyId, periodId, currencyNum, orgNumbers);
	}

	/**
	 * Unlike the success, fail and need-check writers, this one calls getOrInitMcData before
	 * writing STATUS_PROCESSING (Z).
	 */
	public static void updateChkStatusProcessing(Long modelId, Long scenarioId, Long fyId, Long periodId, Long orgId, String currencyNumber) {
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		// An id absent from the entity tree yields the NotFoundTreeNode sentinel, which is
		// compared by identity. In that case the method returns without writing anything and
		// without an error.
		if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
			MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId, currencyNumber);
			// The service addresses organizations by number, so the looked-up node supplies it.
			msService.updateChkStatus(modelId, scenarioId, fyId, periodId, orgNode.getNumber(), currencyNumber, MergeConstant.STATUS_PROCESSING);
		}
	}

	public static void updateChkStatusSuccess(Long modelId, Long scenarioId, Long fyId, Long periodId, Long orgId, String currencyNumber) {
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
			msService.updateChkStatus(modelId, scenarioId, fyId, periodId, orgNode.getNumber(), currencyNumber, MergeConstant.STATUS_SUCCESS);
		}
	}

	public static void updateChkStatusFail(Long modelId, Long scenarioId, Long fyId, Long periodId, Long orgId, String currencyNumber) {
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
			// A failed check is written as STATUS_UNPASS (U), not STATUS_FAIL (E).
			msService.updateChkStatus(modelId, scenarioId, fyId, periodId, orgNode.getNumber(), currencyNumber, MergeConstant.STATUS_UNPASS);
		}
	}

	public static void updateChkStatusNeedChk(Long modelId, Long scenarioId, Long fyId, Long periodId, Long orgId, String currencyNumber) {
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
			// Marks the check as needed again with STATUS_UNDONE (B), the code distinct from the
			// in-progress Z.
			msService.updateChkStatus(modelId, scenarioId, fyId, periodId, orgNode.getNumber(), currencyNumber, MergeConstant.STATUS_UNDONE);
		}
	}
}
