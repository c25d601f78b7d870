package kd.fi.bcm.common.bizrule;

import java.util.Collection;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Reads which business rules (bcm_bizrule) are attached to which processes of a model
 * (bcm_bizruleprocess rows: model, process, bizrule, seq).
 */
public class BizRuleServiceHelper {

    private static final String FIELDS = "id,seq,process.number,bizrule.id,bizrule.number,bizrule.content,bizrule.executetype";

    private BizRuleServiceHelper() {
    }

    /**
     * The rule rows of the processes, in their sequence; the caller narrows them through the
     * filter builder (fields "bizrule.*").
     */
    public static Collection<DynamicObject> getBizRule(String modelNum, Consumer<QFBuilder> filter, String... processes) {
        QFBuilder builder = new QFBuilder("model.number", "=", modelNum);
        builder.add(new QFilter("process.number", "in", processes));
        // The caller's conditions are added after the model and process conditions. A null
        // consumer throws here.
        filter.accept(builder);
        // Rows come back sorted by seq. Their values are read by the dotted field names, e.g.
        // "bizrule.number".
        return QueryServiceHelper.query("bcm_bizruleprocess", FIELDS, builder.toArray(), "seq");
    }
}
