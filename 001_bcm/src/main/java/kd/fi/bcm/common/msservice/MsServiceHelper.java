/*
 * Turns the two JSON texts into an ExecuteContext and an OrgNode, then picks one of three services
 * from the node's leaf flag and the context's csl and singleCalc flags. Missing JSON members fall
 * back to null, false or 0, so a sparse text still runs, down the path those defaults select.
 */
package kd.fi.bcm.common.msservice;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;

import kd.fi.bcm.business.allinone.dispatch.CslService2Dispatcher;
import kd.fi.bcm.business.allinone.exception.BcmCslException;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.DetailOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.mc.McConvertExecuteService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;

/**
 * Calls of the consolidation service. The context and the org node travel as their JSON texts and
 * are read back before the step runs, here in the same process: a detail org gets its detail-org
 * consolidation; a parent asked to consolidate (csl) consolidates its children first, then itself;
 * a parent asked for its own step (not csl, or a single-org run) gets its calculation and
 * conversion. A failed step is raised as BcmCslException.
 */
public class MsServiceHelper {

    private MsServiceHelper() {
    }

    public static void invokeCslService(String ctxText, String orgNodeText) {
        ExecuteContext ctx = readContext(JSON.parseObject(ctxText));
        OrgNode node = readNode(JSON.parseObject(orgNodeText));
        // The leaf test comes first, so a detail org takes the detail-org service whatever csl or
        // singleCalc say.
        if (node.isLeaf()) {
            new DetailOrgCslExecuteService(node).executeService(ctx);
        } else if (ctx.isCsl() && !ctx.isSingleCalc()) {
            new CslService2Dispatcher().dispatchService(ctx);
        } else {
            McConvertExecuteService service = new McConvertExecuteService();
            service.executeService(ctx);
            // This service gathers its failures as log text instead of throwing; any non-empty log
            // becomes the exception, prefixed with the org number, and a log of only whitespace
            // still throws, as "number: ".
            if (!service.getCollectedLog().isEmpty()) {
                throw new BcmCslException(node.getNumber() + ": " + service.getCollectedLog().trim());
            }
        }
    }

    private static ExecuteContext readContext(JSONObject json) {
        // The six core items are read as objects with id and number; a missing key gives a null
        // item, and a missing forceExec gives false.
        ExecuteContext ctx = new ExecuteContext(item(json, "model"), item(json, "org"), item(json, "fy"), item(json, "period"),
                item(json, "scenario"), json.getBooleanValue("forceExec"));
        // Each path is an object whose p1 and p2 match Pair's fields; without the array, the
        // context keeps whatever nowPaths it was built with.
        JSONArray paths = json.getJSONArray("nowPaths");
        if (paths != null) {
            List<Pair<Long, String>> nowPaths = new ArrayList<>(paths.size());
            for (int i = 0; i < paths.size(); i++) {
                nowPaths.add(Pair.onePair(paths.getJSONObject(i).getLong("p1"), paths.getJSONObject(i).getString("p2")));
            }
            ctx.setNowPaths(nowPaths);
        }
        // getLong leaves entryOrgId null when it is absent, while progressId below falls to 0
        // through getLongValue.
        ctx.setEntryOrgId(json.getLong("entryOrgId"));
        JSONArray tempids = json.getJSONArray("tempids");
        if (tempids != null) {
            ctx.setTempids(tempids.toJavaList(Long.class));
        }
        ctx.setFromRpt(json.getBooleanValue("fromRpt"));
        ctx.setProgressId(json.getLongValue("progressId"));
        ctx.setSingleCalc(json.getBooleanValue("singleCalc"));
        ctx.setMergeAll(json.getBooleanValue("mergeAll"));
        ctx.setCsl(json.getBooleanValue("csl"));
        ctx.setCslInOne(json.getBooleanValue("cslInOne"));
        ctx.setTmpscope(json.getString("tmpscope"));
        ctx.setSkipCheck(json.getBooleanValue("skipCheck"));
        ctx.setSkipEcRule(json.getBooleanValue("skipEcRule"));
        ctx.setSkipPcRule(json.getBooleanValue("skipPcRule"));
        ctx.setSkipInvElim(json.getBooleanValue("skipInvElim"));
        ctx.setSkipCommPaperElim(json.getBooleanValue("skipCommPaperElim"));
        ctx.setSkipIntrElim(json.getBooleanValue("skipIntrElim"));
        return ctx;
    }

    private static SimpleItem item(JSONObject json, String key) {
        JSONObject item = json.getJSONObject(key);
        // An item present without an id yields a SimpleItem with a null id rather than a failure.
        return item == null ? null : SimpleItem.newOne(item.getLong("id"), item.getString("number"));
    }

    private static OrgNode readNode(JSONObject json) {
        OrgNode node = new OrgNode(json.getLong("id"), json.getString("number"));
        node.setEC(json.getString("ec"));
        node.setPC(json.getString("pc"));
        // A node text without "leaf" reads as false, so it is treated as a parent.
        node.setLeaf(json.getBooleanValue("leaf"));
        node.setSkipMerge(json.getBooleanValue("skipMerge"));
        return node;
    }
}
