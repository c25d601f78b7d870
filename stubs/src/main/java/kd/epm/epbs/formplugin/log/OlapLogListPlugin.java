// Stand-in for the sibling library's audit-log list form plug-in: searches the stored cube-operation logs and lists them with their texts.
package kd.epm.epbs.formplugin.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.MemoryStore;
import kd.epm.epbs.business.log.CommonOlapLogListFunction;
import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.business.log.audit.AuditLogQueryParam;

/**
 * The logs are the stored rows of "epbs_olapauditlog" (model, optype, optarget, formid,
 * transactiontag, opdescription); the operation types' texts are the rows of "epbs_olapoptype"
 * (code, name). The form's custom parameters give the search: "model", "optypes" (list),
 * "history" and "transactiontag". The list is searched when the form opens and on "btnsearch",
 * with the conditions the list function builds, and shown in the entry "entryentity".
 */
public class OlapLogListPlugin extends AbstractFormPlugin {

    protected static final Log log = LogFactory.getLog(OlapLogListPlugin.class);

    public static final String LOG_ENTITY = "epbs_olapauditlog";
    public static final String OP_TYPE_ENTITY = "epbs_olapoptype";
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnsearch");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        search();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnsearch".equals(((Control) evt.getSource()).getKey())) {
            search();
        }
    }

    protected Map<String, String> getOpTargetList() {
        return new LinkedHashMap<>();
    }

    /** The texts of the operation types by code. */
    protected Map<String, String> getOpTypeList() {
        Map<String, String> types = new LinkedHashMap<>();
        MemoryStore.rows(OP_TYPE_ENTITY).forEach(row -> types.put(row.getString("code"), row.getString("name")));
        return types;
    }

    protected String getOpTargetDesc(Map<String, String> opTargetList, String optarget) {
        return opTargetList.getOrDefault(optarget, optarget);
    }

    protected String getOpTypeDesc(Map<String, String> opTypeMap, String optype, String formId) {
        return optype == null ? null : opTypeMap.get(optype);
    }

    protected IOlapLogListFunction getCustomFunction() {
        return new CommonOlapLogListFunction();
    }

    private AuditLogQueryParam getQueryParam() {
        AuditLogQueryParam param = new AuditLogQueryParam();
        Object history = getView().getFormShowParameter().getCustomParam("history");
        param.setHistory(history != null && Boolean.parseBoolean(history.toString()));
        param.setTransactionTag((String) getView().getFormShowParameter().getCustomParam("transactiontag"));
        Object types = getView().getFormShowParameter().getCustomParam("optypes");
        List<String> operateTypes = new ArrayList<>();
        if (types instanceof Collection) {
            ((Collection<?>) types).forEach(t -> operateTypes.add(String.valueOf(t)));
        }
        param.setOperateTypes(operateTypes);
        return param;
    }

    private void search() {
        BoolQueryBuilder condition = QueryBuilders.boolQuery();
        Object model = getView().getFormShowParameter().getCustomParam("model");
        if (model != null) {
            condition.filter(QueryBuilders.termQuery("model", model.toString()));
        }
        getCustomFunction().buildOperateType(condition, getQueryParam());
        Map<String, String> opTypes = getOpTypeList();
        Map<String, String> opTargets = getOpTargetList();
        getModel().deleteEntryData(ENTRY);
        for (DynamicObject row : MemoryStore.rows(LOG_ENTITY)) {
            if (!matches(condition, row)) {
                continue;
            }
            int index = getModel().createNewEntryRow(ENTRY);
            getModel().setValue("optype", row.getString("optype"), index);
            getModel().setValue("optarget", row.getString("optarget"), index);
            getModel().setValue("opdescription", row.getString("opdescription"), index);
            getModel().setValue("optypedesc", getOpTypeDesc(opTypes, row.getString("optype"), row.getString("formid")), index);
            getModel().setValue("optargetdesc", getOpTargetDesc(opTargets, row.getString("optarget")), index);
        }
    }

    /** Evaluates the search's term, terms and bool conditions on a stored log row. */
    private static boolean matches(QueryBuilder query, DynamicObject row) {
        if (query instanceof BoolQueryBuilder) {
            BoolQueryBuilder bool = (BoolQueryBuilder) query;
            List<QueryBuilder> all = new ArrayList<>(bool.must());
            all.addAll(bool.filter());
            for (QueryBuilder one : all) {
                if (!matches(one, row)) {
                    return false;
                }
            }
            for (QueryBuilder one : bool.mustNot()) {
                if (matches(one, row)) {
                    return false;
                }
            }
            // Any should clause must match here, even when must or filter clauses are present.
            // Elasticsearch differs: with must or filter clauses, should clauses are optional
            // unless minimum_should_match is set.
            return bool.should().isEmpty() || bool.should().stream().anyMatch(one -> matches(one, row));
        }
        if (query instanceof TermQueryBuilder) {
            TermQueryBuilder term = (TermQueryBuilder) query;
            return Objects.equals(String.valueOf(term.value()), row.getString(term.fieldName()));
        }
        if (query instanceof TermsQueryBuilder) {
            TermsQueryBuilder terms = (TermsQueryBuilder) query;
            return terms.values().stream().anyMatch(v -> Objects.equals(String.valueOf(v), row.getString(terms.fieldName())));
        }
        throw new UnsupportedOperationException("no stand-in search for " + query.getName());
    }
}
