/*
 * Lets a user look up a database table registered in di_tableroute, list its existing indexes and
 * columns, and then create or drop an index on it with DDL while keeping a record of it in
 * di_tableindexapply. searchTable writes the table name and the set of existing index names to the
 * page cache, and addIndex and deleteIndex read both back, so a search has to come before either
 * action. addIndex checks the name and columns, rejects duplicates, then runs CREATE INDEX and
 * saveApply in one transaction. deleteIndex drops only indexes that already have a record, and
 * with the apply flag it also removes that record. A table whose lower-cased name ends in "_cp"
 * uses table-type codes "2"/"4", and any other table uses "1"/"3".
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.IndexInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DIAddTableIndexPlugin extends AbstractBaseFormPlugin {


    /**
     * Page cache keys written by searchTable and read by addIndex and deleteIndex.
     */
    private String TABLENAME = "tableName";
    private String INDEXSET = "indexSet";
    // 表类型 1 - 引入表 2 - 转换表
    private String TALBETYPE_IMPORT = "1";
    private String TALBETYPE_COMP = "2";
    /**
     * Codes 3 and 4 are the not-applied counterparts of 1 and 2: saveApply writes them when
     * isApply is false, and the existence checks search for both codes of a table's kind.
     */
    private String TALBETYPE_COMP_NOT_APPLY = "4";
    private String TALBETYPE_IMPORT_NOT_APPLY = "3";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_search", "btn_addindex", "btn_deleteindex", "btn_addandapply", "btn_deleteandapply");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Plain and "andapply" buttons both change the database index; the boolean picks the
        // recorded table-type code on add, and on delete whether the record is removed too.
        switch (key){
            case "btn_search":
                this.searchTable();
                break;
            case "btn_addindex":
                this.addIndex(false);
                break;
            case "btn_deleteindex":
                this.deleteIndex(false);
                break;
            case "btn_addandapply":
                this.addIndex(true);
                break;
            case "btn_deleteandapply":
                this.deleteIndex(true);
                break;
            default:
                break;

        }
    }

    /**
     * Drops a named index from the searched table, refusing any index that is not in the cached
     * set, not in the live metadata, or not recorded in di_tableindexapply.
     */
    private void deleteIndex(boolean isApply) {

        // 查询界面是否存在索引名
        String indexname = (String) this.getView().getModel().getValue("indexname");
        if (StringUtil.isEmptyString(indexname)){
            this.getView().showErrorNotification(ResManager.loadKDString("请输入索引名。","DIAddTableIndexPlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        indexname = indexname.trim();
        String indexSetStr = this.getPageCache().get(INDEXSET);
        // INDEXSET is written by searchTable, so a search must run before delete; without it
        // indexSetStr is null and the user is asked to confirm the index.
        Set<String> indexSet = JSONObject.parseObject(indexSetStr, Set.class);


        if (indexSet == null || !indexSet.contains(indexname)){

            this.getView().showErrorNotification(ResManager.loadKDString("请确认索引是否存在。","DIAddTableIndexPlugin_5","fi-bcm-formplugin", new Object[0]));
            return;
        }
        String tableName = this.getPageCache().get(TABLENAME);
        // The field list is rebuilt from live metadata in the same comma-joined form saveApply
        // stored, e.g. "colA,colB", so the record lookup below can match it.
        String indexFields = getIndesField(tableName,indexname);

        if (indexFields == null){
            this.getView().showErrorNotification(ResManager.loadKDString("请确认索引是否存在。","DIAddTableIndexPlugin_5","fi-bcm-formplugin", new Object[0]));
            return;
        }


        DynamicObject scheme = getSchemeByTableName(tableName);

        // For "T_X_CP" the list is ["2","4"] and for "t_imp" it is ["1","3"], so a record is found
        // whether or not it was saved with apply.
        List<String> tableTypes = new ArrayList<>(16);
        tableTypes.add(tableName.toLowerCase(Locale.ENGLISH).endsWith("_cp") ? TALBETYPE_COMP : TALBETYPE_IMPORT);
        tableTypes.add(tableName.toLowerCase(Locale.ENGLISH).endsWith("_cp") ? TALBETYPE_COMP_NOT_APPLY : TALBETYPE_IMPORT_NOT_APPLY);


        // 申请表判断索引是否存在
        boolean exists = isIndexExists(scheme.getLong("scheme"), indexFields, tableTypes);
        // Only indexes with a matching record may be dropped, so indexes created by other means
        // are refused here.
        if (!exists){
            this.getView().showErrorNotification(ResManager.loadKDString("不能删除不是通过后台添加的索引。", "DIAddTableIndexPlugin_1","fi-bcm-formplugin", new Object[0]));
            return;
        }

        // The drop and the record deletion share one transaction, and an exception in either marks
        // it for rollback.
        try( TXHandle tx = TX.required() ) {
            // 删除数据库索引
            try {
                // The index name matched the set built from the table's metadata, so only an
                // existing index name reaches this statement.
                String sql = "DROP INDEX " + tableName +"."+ indexname ;
                DB.execute(BCMConstant.DBROUTE, sql);

                if (isApply){
                    // deleteApply matches only the applied code (1 or 2), so a record saved
                    // without apply (3 or 4) is kept.
                    deleteApply(tableName, indexFields);
                }

            } catch (Exception ex) {
                tx.markRollback();
                log.error(String.format("UpgradeServiceHelper - upgrade: %s", ex.getMessage()));
                this.getView().showErrorNotification(ResManager.loadKDString("操作失败。", "DIAddTableIndexPlugin_10","fi-bcm-formplugin", new Object[0]));
                return;
            }

        }finally {
            // The finally block clears both inputs after success and after the early return from
            // the catch block.
            this.getModel().setValue("mulcombofield", null);
            this.getModel().setValue("indexname", null);
        }

        // This runs only when the drop succeeded, since the catch returns early.
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "DIAddTableIndexPlugin_9","fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Matches on scheme id, the exact comma-joined field string and any of the given codes; field
     * order matters, so "a,b" does not match "b,a".
     */
    private boolean isIndexExists(long schemeId, String indexFields, List<String> tableTypes) {
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        QFilter fieldsQf = new QFilter("indexfields", "=", indexFields);
        QFilter typeQf = new QFilter("tabletype", "in", tableTypes);
        return QueryServiceHelper.exists("di_tableindexapply", new QFilter[]{schemeQf,fieldsQf,typeQf});
    }

    /**
     * Returns the named index's field names joined with commas in metadata order, dropping the
     * trailing comma, or null when the table has no index with that name.
     */
    private String getIndesField(String tableName, String indexName) {

        List<IndexInfo> indexInfo = DB.getIndexInfo(BCMConstant.DBROUTE, tableName);
        for (IndexInfo index : indexInfo) {
            if (indexName.equals(index.getIndexName())){
                StringBuilder sb = new StringBuilder(16);
                for (IndexInfo.IndexFieldInfo fieldInfo : index.getIndexFieldInfo()) {
                    sb.append(fieldInfo.getFieldName()).append(",");
                }
                return sb.substring(0,sb.length() - 1);
            }
        }
        return null;

    }

    /**
     * Looks up the table's scheme again and deletes only records carrying the applied code for the
     * table's kind.
     */
    private void deleteApply(String tableName,String indexFields){
        DynamicObject scheme = getSchemeByTableName(tableName);

        QFilter schemeQf = new QFilter("scheme", "=", scheme.getLong("scheme"));
        QFilter fieldsQf = new QFilter("indexfields", "=", indexFields);
        QFilter typeQf = new QFilter("tabletype", "=", tableName.toLowerCase(Locale.ENGLISH).endsWith("_cp") ? TALBETYPE_COMP : TALBETYPE_IMPORT) ;

        DeleteServiceHelper.delete("di_tableindexapply", new  QFilter[]{schemeQf,fieldsQf,typeQf});

    }

    /**
     * Creates an index after checking the name, its length, its first character and its
     * characters, then the column list, then that neither the name nor the same column list is
     * already present.
     */
    private void addIndex(boolean isApply) {

        // 查询界面是否存在索引名
        String indexname = (String) this.getView().getModel().getValue("indexname");
        if (StringUtil.isEmptyString(indexname)){
            this.getView().showErrorNotification(ResManager.loadKDString("请输入索引名。","DIAddTableIndexPlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        indexname = indexname.trim();

        if (indexname.length() > 50){
            this.getView().showErrorNotification(ResManager.loadKDString("索引长度不能超过50。","DIAddTableIndexPlugin_11","fi-bcm-formplugin", new Object[0]));
            return;
        }

        // A name such as "1idx" is refused here before the identifier-character check runs.
        if (indexname.matches("^\\d+.*") ) {
            this.getView().showErrorNotification(ResManager.loadKDString("索引名不能以数字开头。","DIAddTableIndexPlugin_12","fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 索引名直接拼入DDL, 只允许标识符字符
        if (!indexname.matches("\\w+")) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入索引名。","DIAddTableIndexPlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 查询界面上是否存在字段列
        String indexColumn = (String) this.getModel().getValue("mulcombofield");
        if ( StringUtil.isEmptyString(indexColumn)){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择索引字段。","DIAddTableIndexPlugin_4","fi-bcm-formplugin", new Object[0]));
            return;
        }

        // Trimming one leading and one trailing comma turns ",colA,colB," into "colA,colB", the
        // form that isExistsTheIndex and isIndexExists compare against.
        if (indexColumn.startsWith(",")){
            indexColumn = indexColumn.substring(1,indexColumn.length());
        }
        if (indexColumn.endsWith(",")){
            indexColumn = indexColumn.substring(0,indexColumn.length() - 1);
        }

        // 字段列直接拼入DDL, 只允许逗号分隔的标识符
        if (!indexColumn.matches("\\w+(,\\w+)*")) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择索引字段。","DIAddTableIndexPlugin_4","fi-bcm-formplugin", new Object[0]));
            return;
        }

        // This value is present only after a successful searchTable.
        String tableName = this.getPageCache().get(TABLENAME);
        boolean exists = isExistsTheIndex(tableName,indexColumn,indexname);

        if(exists){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("已存在字段为%1$s的索引或名为%2$s的索引。","DIAddTableIndexPlugin_2","fi-bcm-formplugin", new Object[0]) , indexColumn , indexname  ));
            return;
        }

        // With name idx_a and columns colA,colB this builds "CREATE INDEX idx_a ON t_x ( colA,colB
        // );".
        String sql = "CREATE INDEX " + indexname + " ON " + tableName  + " ( " + indexColumn +" );" ;

        try( TXHandle tx = TX.required() ) {
            // 添加数据库索引
            try {
                DB.execute(BCMConstant.DBROUTE, sql);

                // Because saveApply runs inside the same transaction, an exception while saving
                // the record marks it for rollback and shows the failure message.
                saveApply(tableName, indexname, indexColumn,isApply);

            } catch (Exception ex) {
                tx.markRollback();
                this.getView().showErrorNotification(ResManager.loadKDString("操作失败。", "DIAddTableIndexPlugin_10","fi-bcm-formplugin", new Object[0]));
                log.error("UpgradeServiceHelper - upgrade: %s", ex);
                return;
            }


        }finally {
            this.getModel().setValue("mulcombofield", null);
            this.getModel().setValue("indexname", null);
        }
        // Shown only when the catch block did not run.
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "DIAddTableIndexPlugin_9","fi-bcm-formplugin", new Object[0]));

    }

    // 判断数据库索引是否存在
    private boolean isExistsTheIndex(String tableName, String indexColumn, String indexname) {

        List<IndexInfo> indexInfo = DB.getIndexInfo(BCMConstant.DBROUTE, tableName);
        StringBuilder sb = new StringBuilder();
        for (IndexInfo index : indexInfo) {
            if (indexname.equals( index.getIndexName() )){
                return true;
            }
            // The builder is reset for each index so that each column list is compared on its own.
            sb.setLength(0);
            List<IndexInfo.IndexFieldInfo> indexFieldInfo = index.getIndexFieldInfo();
            for(int i = 0 ; i < indexFieldInfo.size() ; i ++ ){
                sb.append(indexFieldInfo.get(i).getFieldName());
                if (i != indexFieldInfo.size() - 1){
                    sb.append(",");
                }
            }
            if (indexColumn.equals(sb.toString())){
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one di_tableindexapply record for a new index, stamped with the scheme, table,
     * fields, creator and time.
     */
    private void saveApply(String tableName, String indexname, String indexFields,boolean isApply) {
        DynamicObject scheme = getSchemeByTableName(tableName);

        Long schemeId = scheme.getLong("scheme");
        List<String> tableTypes = new ArrayList<>(16);
        tableTypes.add(tableName.toLowerCase(Locale.ENGLISH).endsWith("_cp") ? TALBETYPE_COMP : TALBETYPE_IMPORT);
        tableTypes.add(tableName.toLowerCase(Locale.ENGLISH).endsWith("_cp") ? TALBETYPE_COMP_NOT_APPLY : TALBETYPE_IMPORT_NOT_APPLY);

        // 申请表判断索引是否存在, 存在 则不加入

        boolean exists = isIndexExists(schemeId, indexFields, tableTypes);
        // A record with either code already counts, so no second record is written, even when its
        // code differs from what isApply would set.
        if (exists) {
            return;
        }

        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("di_tableindexapply");
        apply.set("id",GlobalIdUtil.genGlobalLongId());
        apply.set("scheme",schemeId);
        apply.set("indexname",indexname);
        apply.set("referencetable",tableName);

        // 表类型
        if (isApply){
            apply.set("tabletype",tableName.toLowerCase(Locale.ENGLISH).endsWith("_cp") ? TALBETYPE_COMP : TALBETYPE_IMPORT);
        }else{
            apply.set("tabletype",tableName.toLowerCase(Locale.ENGLISH).endsWith("_cp") ? TALBETYPE_COMP_NOT_APPLY : TALBETYPE_IMPORT_NOT_APPLY);
        }
        apply.set("indexfields",indexFields);

        apply.set("creator", RequestContext.get().getCurrUserId());
        apply.set("createtime",new Date());

        SaveServiceHelper.save(new DynamicObject[]{apply});
    }

    /**
     * Chooses the route column by suffix: "comptable" for names ending "_cp" and "imptable" for
     * all others, and returns the matching row's scheme field.
     */
    private DynamicObject getSchemeByTableName(String tableName) {
        QFilter qf = new QFilter("imptable","=",tableName);
        if(tableName.toLowerCase(Locale.ENGLISH).endsWith("_cp")){
            qf = new QFilter("comptable","=",tableName);
        }
        DynamicObject tableroute = QueryServiceHelper.queryOne("di_tableroute", "scheme", new  QFilter[]{qf});

        return tableroute;
    }

    /**
     * Runs three checks in order (name entered, table listed in di_tableroute, table present in
     * the database) and only then caches the name and fills the label and the column list.
     */
    private void searchTable() {
        // 查询界面是否存在表名称
        String tablename = (String) this.getView().getModel().getValue("tablename");
        if (StringUtil.isEmptyString(tablename)){
            this.getView().showErrorNotification(ResManager.loadKDString("请输入表名。","DIAddTableIndexPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 该表是否存在索引表 , 存在加入
        QFilter qf =  new QFilter("imptable", "=", tablename).or(new QFilter("comptable", "=", tablename));
        boolean exists = QueryServiceHelper.exists("di_tableroute", new  QFilter[]{qf});
        if(!exists){
            this.getView().showErrorNotification(ResManager.loadKDString("该表在索引表中不存在。","DIAddTableIndexPlugin_7","fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 判断是否存在该表名
        if(! DB.exitsTable(BCMConstant.DBROUTE, tablename)){
            this.getView().showErrorNotification(ResManager.loadKDString("表不存在。","DIAddTableIndexPlugin_6","fi-bcm-formplugin", new Object[0]));
            return;
        }

        this.getPageCache().put(TABLENAME,tablename);
        setIndexText(tablename);
        setCombo(tablename);
    }

    // 设置已存在的索引
    private void setIndexText(String tableName) {
        List<IndexInfo> indexInfo = DB.getIndexInfo(BCMConstant.DBROUTE, tableName);
        StringBuilder sb = new StringBuilder();
        Set<String> indexSet = new HashSet<>(5);
        for (IndexInfo index : indexInfo) {
            sb.append(index.getIndexName()).append(":");
            indexSet.add(index.getIndexName());
            List<IndexInfo.IndexFieldInfo> indexFieldInfo = index.getIndexFieldInfo();
            for(int i = 0 ; i < indexFieldInfo.size() ; i ++ ){
                sb.append(indexFieldInfo.get(i).getFieldName());
                if (i != indexFieldInfo.size() - 1){
                    sb.append(",");
                }
            }
            sb.append("\n");
        }
        this.getPageCache().put(INDEXSET,JSONObject.toJSONString(indexSet));
        Label label = this.getView().getControl("labelap1");
        label.setText(sb.toString());
    }

    // 设置索引字段下拉框
    private void setCombo(String tableName) {
        MulComboEdit  mce = this.getControl("mulcombofield");
        List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, tableName);
        List<ComboItem> processComboItems = new ArrayList<>(columnNames.size());
        for(String column : columnNames){
            ComboItem ci = new ComboItem();
            ci.setCaption(new LocaleString(column));
            ci.setValue(column);
            processComboItems.add(ci);
            mce.setComboItems(processComboItems);
        }
    }
}
