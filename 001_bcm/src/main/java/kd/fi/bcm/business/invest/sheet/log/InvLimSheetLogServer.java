/*
 * Records investment-limit sheet changes (page removals, sheet removals, copies and saves) as
 * in-memory entries and later writes them to, or deletes them from, the bcm_invlimsheetlog log
 * entity. A factory returns either a real recorder or a shared do-nothing one depending on a
 * global switch, so callers can log without checking the switch. Recording methods add entries to
 * two hash sets keyed on the data coordinates. successLogAsync or failLogAsync then merges both
 * sets on a background task and either inserts one log row per entry or deletes rows matching the
 * entries' trace ids. All recording calls should therefore happen before either finishing call,
 * because later entries are not seen by a task that has already read the sets.
 */
package kd.fi.bcm.business.invest.sheet.log;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logorm.LogORM;
import kd.fi.bcm.business.allinone.service.thread.BCMFuture;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant.ChangeType;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant.Operation;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.Cell;

public class InvLimSheetLogServer implements IInvLimSheetLogServer {

    /**
     * Written into every row, and also decides in logSheetDataSave whether unchanged cells are
     * skipped.
     */
    private final Operation operationType;
    /**
     * Ids of model, scenario, year, period and entity; they are resolved to member numbers only
     * when rows are written, and the same numbers go on every row.
     */
    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private final long unitId;


    /**
     * Holds PAGE_REMOVE entries. Because Log equality ignores change type, value and template, a
     * second entry with the same six coordinates is not added. Since generateLogs is merged into
     * this set, a page removal wins over a sheet entry for the same coordinates.
     */
    private final Set<Log> sheetDataRemoveLogs = new HashSet<>(16);

    /**
     * Holds SHEET_REMOVE, SHEET_COPY and SHEET_SAVE entries; only the first entry per coordinate
     * set is kept, so a later save of the same cell with a new value does not replace it.
     */
    private final Set<Log> generateLogs = new HashSet<>(16);

    /**
     * Reads the global boolean parameter on each call; when it is false the shared no-op instance
     * is returned, otherwise a fresh recorder with empty sets is built for this one operation.
     */
    public static IInvLimSheetLogServer buildInvLimSheetLogServer(long modelId,long scenarioId,long fyId,long periodId,long unitId,Operation operationType){
        if (!ConfigServiceHelper.getGlobalBoolParam("isInvLimSheetLog")){
            return COMMON_NULL_LOG;
        }
        return new InvLimSheetLogServer(modelId,scenarioId,fyId,periodId,unitId,operationType);
    }

    private InvLimSheetLogServer(long modelId, long scenarioId, long fyId, long periodId, long unitId,Operation operationType) {
        this.operationType = operationType;
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
        this.unitId = unitId;
    }

    /**
     * Here relation type comes before categorized, the reverse of the Log constructor, so the two
     * are swapped when passed on.
     */
    @Override
    public void logSheetDataRemove(String tempNumber, String dataModel, String acc, String shareholderNumber, String investedCompanyNumber, String relationType, String categorized) {
        Log log = new Log(dataModel,acc,shareholderNumber,investedCompanyNumber,categorized
                ,relationType, ChangeType.SHEET_REMOVE);
        log.setTempNumber(tempNumber);
        generateLogs.add(log);
    }

    /**
     * relationStr is split on "->" and parts 1 to 4 are read, so it needs at least five parts or
     * an ArrayIndexOutOfBoundsException is thrown; for "x->S01->C02->R1->K1" the shareholder is
     * S01, the investee C02, relation type R1 and categorized K1, while part 0 is ignored.
     */
    @Override
    public void logSheetDataRemove(String tempNumber,String dataModel, String acc, String relationStr) {
        String[] split = relationStr.split("->");
        String shareholderNumber = split[1];
        String investedCompanyNumber = split[2];
        String categorized = split[4];
        String relationType = split[3];
        Log log = new Log(dataModel,acc,shareholderNumber,investedCompanyNumber,categorized
        ,relationType,ChangeType.PAGE_REMOVE);
        log.setTempNumber(tempNumber);
        sheetDataRemoveLogs.add(log);
    }

    /**
     * Reads the coordinates from the data row's fields; which field holds the value depends on the
     * row's datatype, resolved through InvExtDataSaveService.getValueField.
     */
    @Override
    public void logSheetDataCopy(DynamicObject data) {
        String dataModel = data.getString("datamodel");
        String acc = data.getString("account");
        String tempNumber = data.getString("templatenumber");
        String shareholderNumber = data.getString("internalcompany");
        String investedCompanyNumber = data.getString("entity");
        String categorized = data.getString("categorized");
        String relationType = data.getString("relationtype");
        String dataType = data.getString("datatype");
        String field = InvExtDataSaveService.getValueField(dataType);
        Log log = new Log(dataModel,acc,shareholderNumber,investedCompanyNumber,categorized
                ,relationType,ChangeType.SHEET_COPY);
        BigDecimal newVal = InvestUtils.convertToBigDecimal(data.get(field));
        // A numeric value is stored via toPlainString so no exponent appears (1E+3 is written as
        // 1000); when conversion gives null, the field's raw string is kept instead.
        log.setValue( newVal == null ? data.getString(field) : newVal.toPlainString());
        log.setTempNumber(tempNumber);
        generateLogs.add(log);
    }

    @Override
    public void logSheetDataSave(InvEDSaveComInfo edSaveComInfo, EDColumn saveComInfo, Cell cell) {
        // Only a SAVE with a present, unchanged cell is skipped; a null cell or any other
        // operation is always logged, so an unchanged cell under a non-SAVE operation is still
        // recorded.
        if (cell != null && ! cell.isChangeVal() && Operation.SAVE == operationType){
            return;
        }
        String dataModel = edSaveComInfo.getDatamodel();
        String acc = saveComInfo.getMdName();
        String templateNumber = edSaveComInfo.getTemplateNumber();
        String shareholderNumber = edSaveComInfo.getSharehold();
        String investedCompanyNumber = edSaveComInfo.getInvestOrg();
        String categorized = edSaveComInfo.getCategorized();
        String relationType = edSaveComInfo.getRelationType();
        Object value = saveComInfo.getValue();
        Log log = new Log(dataModel,acc,shareholderNumber,investedCompanyNumber,categorized
                ,relationType,ChangeType.SHEET_SAVE);
        // String.valueOf turns a null value into the text "null" rather than leaving the field
        // empty.
        log.setValue(String.valueOf(value));
        log.setTempNumber(templateNumber);
        generateLogs.add(log);
    }

    @Override
    public void successLogAsync() {
        // Runs on a background task, so the caller does not wait for the member lookups and the
        // insert; the request data needed for the rows was already captured in each Log.
        BCMFuture.runAsync(this::successLog);
    }

    private void successLog(){
        // Member numbers are looked up once here and shared by all rows built below.
        String modelNumber = MemberReader.findDMModelSNumberById(modelId);

        IDNumberTreeNode scenaMember = MemberReader.findScenaMemberById(modelId, scenarioId);
        IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, fyId);
        IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelId, periodId);
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, unitId);

        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("bcm_invlimsheetlog");
        //表格日志和页面日志整合一起
        sheetDataRemoveLogs.addAll(generateLogs);
        // Rows are built in a parallel stream; each lambda only reads shared values and creates
        // its own object, and the whole list is inserted in one LogORM call.
        List<DynamicObject> collect = sheetDataRemoveLogs.parallelStream().map(log -> {
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set("username", log.getUsername());
            dynamicObject.set("opdate", log.getOperationDate());
            dynamicObject.set("operation", operationType.getCode());

            dynamicObject.set("model", modelNumber);
            dynamicObject.set("scenario", scenaMember.getNumber());
            dynamicObject.set("year",fyMember.getNumber());
            dynamicObject.set("period",periodMember.getNumber());
            dynamicObject.set("orgunit",entityMember.getNumber());

            dynamicObject.set("datamodel", log.getDataModel());
            dynamicObject.set("categorized", log.getCategorized());
            dynamicObject.set("relationtype", log.getRelationType());

            dynamicObject.set("shareholder", log.getShareholderNumber());
            dynamicObject.set("investeecompany", log.getInvestedCompanyNumber());
            dynamicObject.set("account", log.getAcc());
            dynamicObject.set("templatenumber", log.getTempNumber());

            dynamicObject.set("changetype", log.getChangeType().getCode());

            dynamicObject.set("value", log.getValue());
            // The trace id ties the row to the request that produced the entry, and is the only
            // key failLog uses to delete rows.
            dynamicObject.set("traceid", log.getTraceId());
            return dynamicObject;
        }).collect(Collectors.toList());

        LogORM logORM = LogORM.create();
        logORM.insert(collect);
    }

    @Override
    public void failLogAsync() {
        // Deletion runs on a background task in the same way as successLogAsync.
        BCMFuture.runAsync(this::failLog);
    }

    private void failLog(){
        //表格日志和页面日志整合一起
        sheetDataRemoveLogs.addAll(generateLogs);
        // Collects the distinct trace ids of all entries; the delete then removes every
        // bcm_invlimsheetlog row carrying any of these ids, not only rows written by this
        // instance.
        Set<String> traceIds = sheetDataRemoveLogs.parallelStream().map(Log::getTraceId).collect(Collectors.toSet());
        QFBuilder qfBuilder = new QFBuilder("traceid", "in", traceIds);
        LogORM logORM = LogORM.create();
        logORM.delete("bcm_invlimsheetlog",qfBuilder.toArray());
    }

    /**
     * One recorded change; equality and hash use only the six coordinate fields, so template
     * number, value, change type, user, date and trace id do not tell entries apart in the sets.
     */
    static class Log {

        private final String dataModel;
        private final String acc;
        private final String shareholderNumber;
        private final String investedCompanyNumber;
        private final String categorized;
        private final String relationType;
        private final String traceId;
        private final String username;
        private final Date operationDate;
        private final ChangeType changeType;
        /**
         * Set after construction and left out of equality, so changing them does not disturb a set
         * that already holds the entry.
         */
        private String tempNumber;
        private String value;

        public Log(String dataModel, String acc, String shareholderNumber, String investedCompanyNumber, String categorized, String relationType, ChangeType changeType) {
            this.dataModel = dataModel;
            this.acc = acc;
            this.shareholderNumber = shareholderNumber;
            this.investedCompanyNumber = investedCompanyNumber;
            this.categorized = categorized;
            this.relationType = relationType;
            // Time, trace id and user are captured from the calling thread's request context at
            // creation, so rows carry the requester's values even though they are written later on
            // a background task.
            this.operationDate = new Date();
            RequestContext requestContext = RequestContext.get();
            this.traceId = requestContext.getTraceId();
            this.username = requestContext.getUserName();
            this.changeType = changeType;
        }

        public String getDataModel() {
            return dataModel;
        }

        public String getAcc() {
            return acc;
        }

        public String getShareholderNumber() {
            return shareholderNumber;
        }

        public String getInvestedCompanyNumber() {
            return investedCompanyNumber;
        }

        public String getCategorized() {
            return categorized;
        }

        public String getUsername() {
            return username;
        }

        public ChangeType getChangeType() {
            return changeType;
        }

        public String getRelationType() {
            return relationType;
        }

        public String getTempNumber() {
            return tempNumber;
        }

        public String getValue() {
            return value;
        }

        public String getTraceId() {
            return traceId;
        }

        public Date getOperationDate() {
            return operationDate;
        }

        public void setTempNumber(String tempNumber) {
            this.tempNumber = tempNumber;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Log log = (Log) o;
            return Objects.equals(dataModel, log.dataModel) && Objects.equals(acc, log.acc) && Objects.equals(shareholderNumber, log.shareholderNumber) && Objects.equals(investedCompanyNumber, log.investedCompanyNumber) && Objects.equals(categorized, log.categorized) && Objects.equals(relationType, log.relationType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataModel, acc, shareholderNumber, investedCompanyNumber, categorized, relationType);
        }
    }

    /**
     * Shared stateless instance returned when logging is switched off; every method does nothing,
     * so successLogAsync or failLogAsync on it starts no task.
     */
    private static final IInvLimSheetLogServer COMMON_NULL_LOG = new IInvLimSheetLogServer() {
        @Override
        public void logSheetDataRemove(String tempNumber, String dataModel, String acc, String shareholderNumber, String investedCompanyNumber, String relationType, String categorized) {
        }

        @Override
        public void logSheetDataRemove(String tempNumber,String dataModel, String acc, String relationStr) {
        }

        @Override
        public void logSheetDataCopy(DynamicObject dynamicObject) {
        }


        @Override
        public void logSheetDataSave(InvEDSaveComInfo edSaveComInfo, EDColumn saveComInfo, Cell cell) {
        }

        @Override
        public void successLogAsync() {
        }

        @Override
        public void failLogAsync() {
        }
    };

}
