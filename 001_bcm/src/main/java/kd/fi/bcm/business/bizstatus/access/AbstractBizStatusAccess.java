package kd.fi.bcm.business.bizstatus.access;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * One business status check over the member combinations (cells) of a status query: the data is
 * prepared once, every cell is seen by beforeCheckSingle, then each cell is checked; a cell the
 * check stops gets the check's status code.
 */
public abstract class AbstractBizStatusAccess {

    protected final WatchLogger log = BcmLogFactory.getWatchLogInstance(getClass());

    protected final BizStatusContext _ctx;

    protected AbstractBizStatusAccess(BizStatusContext ctx) {
        this._ctx = ctx;
    }

    protected abstract void doPrePareData();

    /**
     * Whether the check stops the cell.
     */
    protected abstract boolean doCheckSingle(Map<String, String> comb);

    public abstract int getStatusCode();

    public void beforeCheckSingle(Map<String, String> comb) {
    }

    /**
     * Cell key (the query's key packer) -> status code of the cells the check stops.
     */
    public Map<String, Integer> queryStatus() {
        // The flag lives on the shared context, possibly set by an earlier check. When it is set,
        // doCheckSingle runs on fields that were never prepared.
        if (!_ctx.isStopPreData()) {
            doPrePareData();
        }
        // This first pass sees every cell before any cell is checked, so a subclass can gather
        // what it needs across all cells.
        _ctx.getQueryCommandInfo().iterateCrossDims(this::beforeCheckSingle);
        Map<String, Integer> result = new LinkedHashMap<>(16);
        // The second pass goes over the same cells. Only stopped cells get a key, so an empty map
        // means no cell was stopped.
        _ctx.getQueryCommandInfo().iterateCrossDims(comb -> {
            if (doCheckSingle(comb)) {
                result.put(_ctx.getQueryCommandInfo().getKeyPacker().apply(comb), getStatusCode());
            }
        });
        return result;
    }

    /**
     * The outcome is already known: no further data is prepared.
     */
    protected void stopPreData() {
        // This is set on the shared context: it also stops preparation for the checks that run
        // after this one in the same query, and records this check's code.
        _ctx.setStopPreData(true);
        _ctx.setStopBizCode(getStatusCode());
    }

    protected long getModelId() {
        return MemberReader.findModelIdByNum(_ctx.getQueryCommandInfo().getModelNumber());
    }

    protected Map<String, String> getFixDimension() {
        return _ctx.getQueryCommandInfo().getFixDimension();
    }

    protected IDNumberTreeNode getMember(String dimNumber, String memberNumber) {
        return BcmThreadCache.findMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), dimNumber, memberNumber);
    }

    protected IDNumberTreeNode getMemberFromFixDim(String dimNumber) {
        // The fixed dimension must hold a member for dimNumber.
        return getMember(dimNumber, getFixDimension().get(dimNumber));
    }
}
