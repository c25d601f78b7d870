package kd.fi.bcm.business.mergecontrol;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.UserUtils;

/**
 * The tasks a merge control step starts: their progress records (bcm_mergeprogressentity) and the
 * check-up that follows a calculation or a conversion.
 */
public class MergeControlService {

    /**
     * One shared instance; the class keeps no state of its own, so every caller can use it.
     */
    private static final MergeControlService INSTANCE = new MergeControlService();

    private MergeControlService() {
    }

    public static MergeControlService getInstance() {
        return INSTANCE;
    }

    /**
     * A new progress record of the task for the org, started now by the current user and
     * processing; a hidden record (deletestatus 1) does not count as running.
     */
    public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType, boolean isHidden) {
        DynamicObject progress = BusinessDataServiceHelper.newDynamicObject("bcm_mergeprogressentity");
        progress.set("issueid", fixedItem.getModelId());
        progress.set("scenarioid", fixedItem.getScenarioId());
        progress.set("yearid", fixedItem.getFyId());
        progress.set("periodid", fixedItem.getPeriodId());
        // The org and the user are stored as loaded records, not as bare ids.
        progress.set("orgid", BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree"));
        progress.set("userid", BusinessDataServiceHelper.loadSingle(UserUtils.getUserId(), "bos_user"));
        progress.set("tasktype", taskType);
        progress.set("fstatus", ProgressStatusEnum.PROCESSING.getCode());
        // Hidden records are saved with deletestatus 1, so they are not counted as running.
        progress.set("deletestatus", isHidden ? 1 : 0);
        progress.set("begintime", TimeServiceHelper.now());
        // The save returns the saved objects; element 0 is this record, carrying its id for later
        // references.
        return SaveServiceHelper.save(new DynamicObject[]{progress})[0];
    }

    /**
     * Hands the org's check-up to the check schedule after a clean step: type "1" (calculation)
     * in the org's own currency, "2" (conversion) in its parent's. The org's status row of that
     * currency becomes "to check" (chkstatus B) and names the check-up's progress record; a row
     * whose flow is finished is left alone.
     */
    public void checkUpChk(FixedItem fixedItem, SimpleItem org, long progressId, boolean isHidden, String type) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(fixedItem.getModelId(), org.getId());
        // A conversion (type "2") of an org with no parent falls back to the org's own currency.
        String currency = "2".equals(type) && orgNode.getParent() != null ? orgNode.getParent().getCurrency() : orgNode.getCurrency();
        // The model, scenario, year, period, org number and currency must all match. Rows whose
        // flowstatus is "C" (finished flow) are left out.
        QFBuilder qf = new QFBuilder("model", "=", fixedItem.getModelId()).and("scenario", "=", fixedItem.getScenarioId())
                .and("year", "=", fixedItem.getFyId()).and("period", "=", fixedItem.getPeriodId())
                .and("orgnumber", "=", orgNode.getNumber()).and("currencynumber", "=", currency).and("flowstatus", "!=", "C");
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,chkstatus,progressid,flowstatus", qf.toArray());
        // Every matching row is marked; with none, no status changes.
        for (DynamicObject row : rows) {
            row.set("chkstatus", MergeConstant.STATUS_UNDONE);
            row.set("progressid", progressId);
        }
        SaveServiceHelper.save(rows);
    }
}
