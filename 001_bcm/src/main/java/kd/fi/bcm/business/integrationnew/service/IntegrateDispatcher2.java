/*
 * For each org–scheme pair of an integration entity, builds a context, picks a service from the
 * scheme's source product and calls check or execute. It turns any RuntimeException into a FAIL
 * status and stores the outcome in an execute record for that pair. Records are found or created
 * by model, scenario, year, period, scheme, org and currency, so a rerun updates the same record.
 * Asynchronous distributions share one daemon thread and so run one after another in the order
 * they were submitted.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 集成任务分发：每个组织-方案对按方案来源产品的集成服务在本进程执行，执行结果记入方案执行记录
 * （bcm_isschemeexecuterec：collectstatus 与 message）。
 */
public class IntegrateDispatcher2 {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(IntegrateDispatcher2.class);
    /**
     * A single worker means queued distributions never overlap. Daemon threads do not keep the JVM
     * alive, so runs still queued at shutdown are not waited for.
     */
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "integrate-dispatcher");
        t.setDaemon(true);
        return t;
    });
    /**
     * Runs the pairs of the entity, one after another: now when isSync, else on the dispatcher's
     * thread. With checkOnly a pair is only checked (a run checks it before it reads), and only a
     * failed check is recorded. The callback, if any, gets each pair's execute record once it is
     * stored.
     */
    public static void submitTaskDistribute(IntegrateEntity intEntity, boolean isSync, boolean checkOnly,
                                            Consumer<DynamicObject> callback) {
        Runnable run = () -> {
            for (IntegrateEntity.OrgSchemePair pair : intEntity.getOrgSchemePairs()) {
                // Each pair is saved before the next runs. An exception from saving or from the
                // callback is not caught here, so it ends the loop and later pairs are not run.
                DynamicObject rec = runPair(intEntity, pair, checkOnly);
                if (callback != null && rec != null) {
                    callback.accept(rec);
                }
            }
        };
        if (isSync) {
            run.run();
        } else {
            // Returns at once; the Future is not kept, so the caller gets no signal when the run
            // ends.
            ASYNC.submit(run);
        }
    }

    private static DynamicObject runPair(IntegrateEntity intEntity, IntegrateEntity.OrgSchemePair pair, boolean checkOnly) {
        IIntegrateContext ctx = new IntegrateContext(intEntity, pair);
        // Starts as SUCCESS; only a RuntimeException from createService, check or execute turns it
        // into FAIL, while an Error passes through uncaught.
        CollectStatusEnum status = CollectStatusEnum.SUCCESS;
        String message = "";
        try {
            AbstractIntegrateService service = createService(ctx);
            if (checkOnly) {
                service.check();
            } else {
                service.execute();
            }
        } catch (RuntimeException e) {
            status = CollectStatusEnum.FAIL;
            // A null message falls back to the class name, e.g. a bare NullPointerException is
            // recorded as java.lang.NullPointerException, so a failed record always carries some
            // text.
            message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
            log.info(String.format("集成方案[%s]失败：%s", pair, message));
        }
        // A passing check writes nothing and returns null, so the callback is skipped. A failed
        // check, and every execute whether it passes or fails, is recorded.
        if (checkOnly && status == CollectStatusEnum.SUCCESS) {
            return null;
        }
        return saveRecord(intEntity, pair, status, message);
    }

    private static AbstractIntegrateService createService(IIntegrateContext ctx) {
        // Reads only the source product number of the scheme, by the id in p1 of the schema pair.
        // A missing scheme gives a null product and so the exception below.
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number",
                new QFilter("id", "=", ctx.getSchema().p1).toArray());
        String product = scheme == null ? null : scheme.getString("issrc.number");
        // Only the NGACC_CProduct source has a service. Any other product, or none, throws, and
        // runPair records that message as the failure.
        if (IntegrateProductEnum.NGACC_CProduct.getNumber().equals(product)) {
            return new GLBalanceIntegrateService(ctx);
        }
        throw new IllegalStateException(String.format("方案%s的来源产品%s没有集成服务。", ctx.getSchema().p2, product));
    }

    private static DynamicObject saveRecord(IntegrateEntity intEntity, IntegrateEntity.OrgSchemePair pair,
                                            CollectStatusEnum status, String message) {
        // These seven fields are the key of a record: one per model, scenario, year, period,
        // scheme, org and currency.
        QFilter filter = new QFilter("model", "=", intEntity.getModel().p1)
                .and(new QFilter("scenario", "=", intEntity.getScene().p1))
                .and(new QFilter("fy", "=", intEntity.getYear().p1))
                .and(new QFilter("period", "=", intEntity.getPeriod().p1))
                .and(new QFilter("scheme", "=", pair.scheme.p1))
                .and(new QFilter("org", "=", pair.org.p1))
                .and(new QFilter("currency", "=", pair.currency.p1));
        // Loads the matching record with all fields it will set, so an earlier run's record is
        // updated in place. When none matches, a new one is built below.
        DynamicObject rec = BusinessDataServiceHelper.loadSingle("bcm_isschemeexecuterec",
                "model,scenario,fy,period,scheme,org,currency,collectstatus,message,executetime,logid", filter.toArray());
        if (rec == null) {
            rec = new DynamicObject("bcm_isschemeexecuterec");
            rec.set("model", intEntity.getModel().p1);
            rec.set("scenario", intEntity.getScene().p1);
            rec.set("fy", intEntity.getYear().p1);
            rec.set("period", intEntity.getPeriod().p1);
            // Scheme and org get a fresh reference row from ref holding just id and number. The
            // other key fields take the id alone.
            rec.set("scheme", ref("bcm_isscheme", pair.scheme.p1, pair.scheme.p2));
            rec.set("org", ref("bcm_entitymembertree", pair.org.p1, pair.org.p2));
            rec.set("currency", pair.currency.p1);
        }
        // The status is stored as the string form of its numeric value.
        rec.set("collectstatus", Integer.toString(status.getValue()));
        rec.set("message", message);
        rec.set("executetime", new Date());
        // Taken from the custom parameter scheduleLogId on each save, so a rerun replaces the
        // earlier log id.
        rec.set("logid", intEntity.getCustomParams().get("scheduleLogId"));
        SaveServiceHelper.save(new DynamicObject[]{rec});
        return rec;
    }

    private static DynamicObject ref(String entity, Long id, String number) {
        DynamicObject row = new DynamicObject(entity);
        row.set("id", id);
        row.set("number", number);
        return row;
    }
}
