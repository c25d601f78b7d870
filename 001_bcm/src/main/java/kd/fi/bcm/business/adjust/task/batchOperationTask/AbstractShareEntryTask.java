package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * A batch task that shares source adjustments to merge orgs: it loads the batch's adjustments with their entries,
 * drops those its validators reject, and hands the rest to dispose. The source -> share relations
 * (bcm_adjustsharerela: srcadjust, shareadjust, mergeorg number) are kept here.
 */
public abstract class AbstractShareEntryTask implements IBatchOperationTask {

    private AdjRecordLog log;
    private AdjustOperTypeEnum adjustOperTypeEnum;
    private AdjustOperationContext ctx;
    private List<Long> pkIds;
    private Map<String, Object> userDefineParam;
    private AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> tarValidator;
    private final List<DynamicObject> newShareRelations = new ArrayList<>(16);

    @Override
    public void setLog(AdjRecordLog log) {
        this.log = log;
    }

    @Override
    public void setAdjustOperTypeEnum(AdjustOperTypeEnum adjustOperTypeEnum) {
        this.adjustOperTypeEnum = adjustOperTypeEnum;
    }

    @Override
    public void set_ctx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void setPkIds(List<Long> pkIds) {
        this.pkIds = pkIds;
    }

    @Override
    public void setUserDefineParam(Map<String, Object> userDefineParam) {
        this.userDefineParam = userDefineParam;
    }

    protected AdjustOperationContext _ctx() {
        return ctx;
    }

    protected Object getUserDefineParam(String key) {
        return userDefineParam == null ? null : userDefineParam.get(key);
    }

    /**
     * Loads the batch, validates it (each rejected adjustment is logged as an error with its message) and
     * disposes of the adjustments that passed.
     */
    @Override
    public void doJob() {
        // Runs before anything is loaded.
        beforeDispose();
        // Copied into an ArrayList because Arrays.asList is fixed size, and dispose gets a list it
        // can change.
        List<DynamicObject> adjusts = new ArrayList<>(Arrays.asList(
                BusinessDataServiceHelper.load("bcm_rptadjust", null, new QFilter("id", "in", pkIds).toArray())));
        // Keyed by the adjust id of each entry. An adjustment without entries has no key, so get
        // returns null for it.
        Map<Long, List<DynamicObject>> adjustDataMap = Arrays.stream(
                BusinessDataServiceHelper.load("bcm_rptadjustdata", null, new QFilter("adjust", "in", pkIds).toArray()))
                .collect(Collectors.groupingBy(data -> AdjustmentServiceHelper.transformDimid(data, "adjust")));
        AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validator = new AdjustValidatorExecute<>(ctx);
        onAddValidators(validator);
        OperationResult op = validator.excute(Pair.onePair(adjusts, adjustDataMap));
        // Each error is logged as "title : message".
        op.getAllErrorInfo().forEach(error -> addErrorOper(error.getTitle() + " : " + error.getMessage()));
        // Built anew on every doJob before dispose; getTarValidator returns null before the first
        // run.
        tarValidator = new AdjustValidatorExecute<>(ctx);
        onTarAddValidators(tarValidator);
        dispose(adjusts, adjustDataMap);
    }

    protected void beforeDispose() {
    }

    /** Validators of the source adjustments. */
    protected void onAddValidators(AdjustValidatorExecute e) {
    }

    /** Validators of the share adjustments made from them. */
    protected abstract void onTarAddValidators(AdjustValidatorExecute e);

    protected abstract void dispose(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDataMap);

    protected AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> getTarValidator() {
        return tarValidator;
    }

    protected void addSuccessCount() {
        log.addSuccessCount();
    }

    protected void addErrorOper(String msg) {
        log.addErrorMsg(msg);
    }

    protected void addWarnOper(String msg) {
        log.addWarningMsg(msg);
    }

    /**
     * The share adjustment already made from the source for the merge org, or null.
     */
    protected Long searchOldRelationId(long srcId, String orgNumber) {
        // queryOne: when several relations exist for the source and org, only one of them is
        // returned.
        DynamicObject rela = QueryServiceHelper.queryOne("bcm_adjustsharerela", "shareadjust",
                new QFilter("srcadjust", "=", srcId).and(new QFilter("mergeorg", "=", orgNumber)).toArray());
        return rela == null ? null : rela.getLong("shareadjust");
    }

    /**
     * The entries of the adjustment by the merge org they are shared to: per group (groupnum) the common parent
     * node of the group's orgs under the selected merge org.
     */
    protected Map<IDNumberTreeNode, List<DynamicObject>> resolveCommonParentNode(DynamicObject adjust, List<DynamicObject> entries, IDNumberTreeNode mergeOrgNode) {
        Map<IDNumberTreeNode, List<DynamicObject>> result = new LinkedHashMap<>(8);
        // Groups are kept in first-seen order. Groups that resolve to the same node are merged
        // into one list.
        entries.stream().collect(Collectors.groupingBy(entry -> entry.getString("groupnum"), LinkedHashMap::new, Collectors.toList()))
                .forEach((groupNum, groupEntries) -> result.computeIfAbsent(
                        AdjustOperationHelper.resolveCommonParentNode(ctx, groupEntries, mergeOrgNode), k -> new ArrayList<>(8)).addAll(groupEntries));
        return result;
    }

    /**
     * The share copy of the adjustment with the entries for the merge org (made as for a relational process, then
     * given new ids; not saved yet), or null when there is no merge org.
     */
    protected Pair<DynamicObject, List<DynamicObject>> shareEntry(DynamicObject adjust, List<DynamicObject> entries, IDNumberTreeNode cpNode) {
        // Compared by identity with NotFoundTreeNode.
        if (cpNode == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        Pair<IDynamicObjectModel, List<IDynamicObjectModel>> share = AdjustOperationHelper.createShareOrgRelaEntries(ctx, new LoadDynamicModel(adjust),
                entries.stream().map(LoadDynamicModel::new).collect(Collectors.toList()), cpNode);
        DynamicObject header = (DynamicObject) share.p1.getData();
        // Fresh global ids on the head and on every entry, so the copy does not keep the ids it
        // was built with.
        header.set("id", DBServiceHelper.genGlobalLongId());
        List<DynamicObject> shareEntries = new ArrayList<>(share.p2.size());
        for (IDynamicObjectModel entry : share.p2) {
            DynamicObject shareEntry = (DynamicObject) entry.getData();
            shareEntry.set("id", DBServiceHelper.genGlobalLongId());
            shareEntries.add(shareEntry);
        }
        return Pair.onePair(header, shareEntries);
    }

    /** Records the relation of a new share to its source; saved by batchUpdateNewShareRelation. */
    protected void prepareInsertShareRelation(DynamicObject srcAdjust, DynamicObject shareAdjust) {
        DynamicObject rela = BusinessDataServiceHelper.newDynamicObject("bcm_adjustsharerela");
        rela.set("model", ctx.getModelId());
        rela.set("srcadjust", srcAdjust.getLong("id"));
        rela.set("shareadjust", shareAdjust.getLong("id"));
        // The share must have its entity set. The number is stored because searchOldRelationId and
        // the delete filter match on it.
        rela.set("mergeorg", shareAdjust.getDynamicObject("entity").getString("number"));
        newShareRelations.add(rela);
    }

    protected void batchUpdateNewShareRelation() {
        SaveServiceHelper.save(newShareRelations.toArray(new DynamicObject[0]));
        // Cleared after saving, so a later call saves only the relations prepared since.
        newShareRelations.clear();
    }

    /**
     * Removes the shares the sources already had in the org scope: the share adjustments with their entries and
     * the relations.
     */
    protected void batchDeleteOldShareRelation(Set<Long> srcIds, List<IDNumberTreeNode> orgScope) {
        // No source, no queries. An empty orgScope still runs the queries, with an empty "in"
        // list.
        if (srcIds.isEmpty()) {
            return;
        }
        QFilter relaFilter = new QFilter("srcadjust", "in", srcIds)
                .and(new QFilter("mergeorg", "in", orgScope.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toList())));
        List<Long> oldShareIds = QueryServiceHelper.query("bcm_adjustsharerela", "shareadjust", relaFilter.toArray())
                .stream().map(row -> row.getLong("shareadjust")).collect(Collectors.toList());
        if (!oldShareIds.isEmpty()) {
            // Entries are removed before their heads, and the relations last, after the share ids
            // were read from them.
            DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter("adjust", "in", oldShareIds).toArray());
            DeleteServiceHelper.delete("bcm_rptadjust", new QFilter("id", "in", oldShareIds).toArray());
        }
        DeleteServiceHelper.delete("bcm_adjustsharerela", relaFilter.toArray());
    }

    /**
     * Writes on each source adjustment the merge orgs it is now shared to ("shareorg", comma separated).
     */
    protected void updateAllShareOrg(List<DynamicObject> adjustDys) {
        for (DynamicObject adjust : adjustDys) {
            // One query per source, ordered by mergeorg, e.g. "A01,B02". A source with no
            // relations gets "".
            String shareOrgs = QueryServiceHelper.query("bcm_adjustsharerela", "mergeorg",
                    new QFilter("srcadjust", "=", adjust.getLong("id")).toArray(), "mergeorg")
                    .stream().map(row -> row.getString("mergeorg")).collect(Collectors.joining(","));
            adjust.set("shareorg", shareOrgs);
        }
        // update rather than save: only rows that already exist are written.
        SaveServiceHelper.update(adjustDys.toArray(new DynamicObject[0]));
    }
}
