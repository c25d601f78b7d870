/*
 * Exports the inner-trade elimination paper templates of one model as a serialized file, and
 * imports such a file back into a model. Export reads each template's header, field entries and
 * dimension scopes from bcm_papertemplate, plus its bcm_adjsetting elimination settings. The
 * convertTo* methods turn stored ids into numbers, and the resulting IntrTemplate list is
 * serialized into a temporary-file download URL. Import deserializes the list, optionally renames
 * template numbers, validates each template against the target model, and groups the valid ones by
 * number. buildSaveDocMap then rebuilds template, elimination-setting, scene and distribution
 * records, turning numbers back into ids. All four record lists are saved in one transaction that
 * is rolled back as a whole on any failure.
 */
package kd.fi.bcm.business.innertrade.report;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.innertrade.model.ExtTemplateDto;
import kd.fi.bcm.business.innertrade.model.IntrAdjEntry;
import kd.fi.bcm.business.innertrade.model.IntrAdjRow;
import kd.fi.bcm.business.innertrade.model.IntrDimScope;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrTemplate;
import kd.fi.bcm.business.innertrade.model.IntrTmplFiled;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTmplExpImpHelper;
import kd.fi.bcm.business.papertemplate.PaperTmplImportInfo;
import kd.fi.bcm.business.papertemplate.PaperTmplImportResult;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.papertemplate.PaperTemplateStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang3.math.NumberUtils;

public class IntrTmplImportExportHelper {
    /**
     * Shared logger; importTmpls writes to it when deserialization fails and when the final save
     * fails.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrTmplImportExportHelper.class);
    /**
     * Literal that getExtFieldIdByNum hands back unchanged instead of resolving it as an extend
     * member number. The comparison ignores case, so "BN()" is treated the same way.
     */
    private static final String BNFORMULA = "bn()";

    /**
     * 导出模板
     *
     * @return 导出文件的临时下载地址，没有模板时返回null
     * @throws IOException
     */
    public static String exportTmpls(long modelId, Set<Long> tmplIds) throws IOException {
        // Holds one IntrTemplate per exported template, in the order of the header query.
        List<IntrTemplate> tmpls = new ArrayList<>(16);
        // Reference columns such as seller.number and mergenode.number are read as the number of
        // the referenced record. The file therefore carries numbers, which import resolves back to
        // ids of the target model.
        String select = "id,number,name,versionnumber,description,sequence,versiondescription,spreadtype,spreadjson,"
                + "data,usage,seller.number,purchaser.number,mergenode.number,areapoint,mfformula";
        // The same model-plus-id filter is reused for the header, field and scope queries.
        // Requested ids that belong to another model are dropped without notice.
        QFBuilder qf = new QFBuilder();
        qf.add("model", QCP.equals, modelId);
        qf.add("id", QCP.in, tmplIds);

        // Sorted by versionnumber ascending. Import groups templates by number in file order and
        // hands out consecutive versions, so this sort keeps the relative order of the versions of
        // one number.
        DynamicObjectCollection tmplDoc = QueryServiceHelper.query("bcm_papertemplate",
                select, qf.toArray(), "versionnumber asc");

        // A null return, rather than an empty file, tells the caller that nothing matched the
        // model and ids.
        if (tmplDoc == null || tmplDoc.isEmpty()) {
            return null;
        }
        // Selecting entry columns makes the query return one row per field entry, with the header
        // id repeated on each row. That is why the rows are grouped by id below.
        String fields = "id,papertemplatefield.formula,papertemplatefield.formulaname,"
                + "papertemplatefield.formulades,papertemplatefield.executeseq,"
                + "papertemplatefield.ismerge,"
                + "papertemplatefield.extmodelfield.extfield.number,papertemplatefield.extmodelfield.isnecessary,"
                + "papertemplatefield.extmodelfield.uniquecheck,"
                + "papertemplatefield.dimmodelfield.dimension.number,papertemplatefield.dimmodelfield.isnecessary,"
                + "papertemplatefield.dimmodelfield.uniquecheck";
        DynamicObjectCollection fieldDoc = QueryServiceHelper
                .query("bcm_papertemplate", fields, qf.toArray(), "versionnumber asc");
        // Keyed by template id. When a template has no entry in the map, get returns null, and
        // convertToIntrField treats null as an empty list.
        Map<Long, List<DynamicObject>> fieldMap = fieldDoc.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("id")));

        // Scope entries are read in a separate query, so field rows and scope rows are not
        // multiplied together in one result.
        String scopeFields = "id,dimscope.extendfield.number,dimscope.dimension.number,dimscope.memberid,"
                + "dimscope.propertyid,dimscope.scope,dimscope.isfix,dimscope.fixvalueid,dimscope.displaymode";
        DynamicObjectCollection scopeDoc = QueryServiceHelper.query("bcm_papertemplate",
                scopeFields, qf.toArray(), "versionnumber asc");
        Map<Long, List<DynamicObject>> scopeMap = scopeDoc.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("id")));

        // Every field name of the bcm_adjsetting entity is loaded. The full objects then include
        // the entryentity rows and the reference sub-fields that convertToAdjEntry reads by path.
        Set<String> adjFields = EntityMetadataCache.getDataEntityType("bcm_adjsetting").getAllFields().keySet();
        // Settings are grouped by the template they belong to. A template with no settings gets
        // null from this map, which convertToAdjEntry turns into an empty list.
        Map<Long, List<DynamicObject>> entryMaps = Arrays
                .stream(BusinessDataServiceHelper.load("bcm_adjsetting", "id," + String.join(",", adjFields),
                        new QFilter[] {new QFilter("model", QCP.equals, modelId),
                                new QFilter("templateid", QCP.in, tmplIds)}))
                .collect(Collectors.groupingBy(e -> e.getLong("templateid")));

        // Maps a dimension's fieldmapped value, such as "dim1", to that dimension's number. When
        // two dimensions share a key, the first one is kept. The map lets each exported
        // user-defined column carry the number of its dimension.
        Map<String, String> dimMappedNumMap = QueryServiceHelper
                .query("bcm_dimension", "id, number, shortnumber, fieldmapped, issysdimension",
                        new QFBuilder().add("model", QCP.equals, modelId).toArray())
                .stream().collect(Collectors.toMap(k -> k.getString("fieldmapped"),
                        v -> v.getString("number"), (e1, e2) -> e1));
        // Each header row is combined with its field, scope and elimination-setting lists, all
        // looked up by the same template id.
        for (DynamicObject dyn : tmplDoc) {
            long tmplId = dyn.getLong("id");
            IntrTemplate tmpl = convertToTemplate(dyn);
            tmpl.setFiledList(convertToIntrField(fieldMap.get(tmplId)));
            tmpl.setDimScopeList(convertToDimScope(modelId, scopeMap.get(tmplId)));
            tmpl.setAdjEntrys(convertToAdjEntry(modelId, entryMaps.get(tmplId), dimMappedNumMap));
            tmpls.add(tmpl);
        }
        // The whole list is serialized at once, and the string is handed to createJsonFile
        // together with the dated file name.
        return createJsonFile(ObjectSerialUtil.toByteSerialized(tmpls), getFileName());
    }

    /**
     * 将抵销分录设置转换为实体
     */
    private static List<IntrAdjEntry> convertToAdjEntry(long modelId, List<DynamicObject> doc,
            Map<String, String> dimMappedNumMap) {
        // Copies each elimination setting and its entryentity rows into IntrAdjEntry and
        // IntrAdjRow objects. Referenced records are kept as numbers and the classtype columns are
        // kept as they are. A null or empty list yields an empty result.
        List<IntrAdjEntry> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(doc)) {
            return result;
        }
        for (DynamicObject dyn : doc) {
            IntrAdjEntry entry = new IntrAdjEntry();
            entry.setNumber(dyn.getString("number"));
            entry.setName(dyn.get("name"));
            entry.setBussinesstype(dyn.getString("businesstype"));
            entry.setJournaltype(dyn.getString("journaltype"));
            entry.setProcessNum(dyn.getString("process.number"));
            entry.setLinkage(dyn.getString("islinkage"));
            entry.setDescription(dyn.get("description"));
            entry.setStatus(dyn.getString("status"));
            entry.setAdjustCatalogNumber(dyn.getString("adjustcatalog.number"));

            // Each detail row becomes one IntrAdjRow, in the order the collection holds them;
            // import later renumbers them from 1.
            DynamicObjectCollection rowDoc = dyn.getDynamicObjectCollection("entryentity");
            List<IntrAdjRow> rows = new ArrayList<>(16);
            for (DynamicObject rowDyn : rowDoc) {
                IntrAdjRow row = new IntrAdjRow();
                // For each dimension column, the reference is kept as a number, and the classtype
                // column records which tree the reference points into. On import, isExtendField on
                // that classtype decides whether the number is resolved as an extend member or as
                // a dimension member.
                row.setAccountNumber(rowDyn.getString("accountdyn.number"));
                row.setAccountClassType(rowDyn.getString("accountclasstype"));
                row.setChangTpyeNumber(rowDyn.getString("changetypedyn.number"));
                row.setChangeTypeClassType(rowDyn.getString("changetypeclasstype"));
                // entity, mycompany and opcompany are copied as stored strings, without any number
                // conversion.
                row.setEntity(rowDyn.getString("entity"));
                row.setMycompany(rowDyn.getString("mycompany"));
                row.setIntercompany(rowDyn.getString("opcompany"));
                row.setAudittrailNumber(rowDyn.getString("audittraildyn.number"));
                row.setAudittrailClassType(rowDyn.getString("audittrailclasstype"));
                row.setDatasortNumber(rowDyn.getString("datasortdyn.number"));
                row.setDatasortClassType(rowDyn.getString("datasortclasstype"));
                row.setMultigaapNumber(rowDyn.getString("multigaapdyn.number"));
                row.setMultigaapClassType(rowDyn.getString("multigaapclasstype"));
                // Pair of (number of the dimension mapped to column dim1, member number). Import
                // uses p1 as the dimension to search and p2 as the member. If no dimension maps to
                // dim1, p1 is null, and validateTmpl skips null dimension keys.
                row.setUserdefined1Number(Pair.onePair(dimMappedNumMap.get("dim1"),
                        rowDyn.getString("dim1dyn.number")));
                row.setDim1ClassType(rowDyn.getString("dim1classtype"));
                row.setUserdefined2Number(Pair.onePair(dimMappedNumMap.get("dim2"),
                        rowDyn.getString("dim2dyn.number")));
                row.setDim2ClassType(rowDyn.getString("dim2classtype"));
                row.setUserdefined3Number(Pair.onePair(dimMappedNumMap.get("dim3"),
                        rowDyn.getString("dim3dyn.number")));
                row.setDim3ClassType(rowDyn.getString("dim3classtype"));
                row.setUserdefined4Number(Pair.onePair(dimMappedNumMap.get("dim4"),
                        rowDyn.getString("dim4dyn.number")));
                row.setDim4ClassType(rowDyn.getString("dim4classtype"));
                row.setUserdefined5Number(Pair.onePair(dimMappedNumMap.get("dim5"),
                        rowDyn.getString("dim5dyn.number")));
                row.setDim5ClassType(rowDyn.getString("dim5classtype"));
                row.setUserdefined6Number(Pair.onePair(dimMappedNumMap.get("dim6"),
                        rowDyn.getString("dim6dyn.number")));
                row.setDim6ClassType(rowDyn.getString("dim6classtype"));
                // debit and credit hold text that may be an extend member id.
                // getExtFieldNumberById turns numeric values into member numbers and leaves any
                // other text unchanged.
                row.setDebitNum(getExtFieldNumberById(modelId, rowDyn.getString("debit")));
                row.setCreditNum(getExtFieldNumberById(modelId, rowDyn.getString("credit")));

                rows.add(row);
            }
            entry.setRowList(rows);
            result.add(entry);
        }
        return result;
    }

    /**
     * 根据ID查询扩展成员number
     */
    private static String getExtFieldNumberById(long modelId, String extFieldId) {
        // Only numeric text is treated as an id. Null, empty text or a literal such as bn() is
        // returned unchanged, because isCreatable rejects them.
        if (!NumberUtils.isCreatable(extFieldId)) {
            return extFieldId;
        }
        // The id is looked up in the model's bcm_structofextend tree. An unknown id becomes an
        // empty string, so the exported row carries no member number for it.
        IDNumberTreeNode node = MemberReader
                .findMemberById(modelId, "bcm_structofextend", LongUtil.toLong(extFieldId));
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
            return "";
        }
        return node.getNumber();
    }

    /**
     * 将维度范围信息转换为实体
     */
    private static List<IntrDimScope> convertToDimScope(long modelId, List<DynamicObject> dyns) {
        // Converts scope rows into IntrDimScope, turning member, property and fixed-value ids into
        // numbers or enum texts. A null or empty list yields an empty result.
        List<IntrDimScope> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(dyns)) {
            return result;
        }

        // Member ids and fixed-value ids from all rows are gathered into one set. Scopes on extend
        // fields can then have their enum texts resolved with a single query instead of one query
        // per row.
        Set<Long> enumValueIds = dyns.stream().map(e -> e.getLong("dimscope.memberid")).collect(Collectors.toSet());
        enumValueIds.addAll(dyns.stream().map(e -> e.getLong("dimscope.fixvalueid")).collect(Collectors.toSet()));
        // Maps enum value id to its enumvalue text; when an id repeats, the first text is kept.
        // Import's getEunmIdByNum searches by this same text.
        Map<Long, String> enumIdNameMap = EnumItemServiceHelper.queryEnumValueByValueId(enumValueIds)
                .stream().collect(Collectors.toMap(k -> k.getLong("id"),
                        v -> v.getString("enumvalue"), (e1, e2) -> e1));

        // The model number is fetched once, because the member lookups in the loop take the number
        // rather than the id.
        String modelNum = MemberReader.findModelNumberById(modelId);
        for (DynamicObject dyn : dyns) {
            IntrDimScope scope = new IntrDimScope();
            String extFieldNum = dyn.getString("dimscope.extendfield.number");
            scope.setExtFieldNum(extFieldNum);
            String dimNum = dyn.getString("dimscope.dimension.number");
            scope.setDimNum(dimNum);

            // A zero id means no member was chosen. For a dimension scope, the member is looked up
            // in that dimension's entity tree. For an extend-field scope, the enum text is taken
            // from the map. When both numbers are blank, the member stays unset.
            long memberId = dyn.getLong("dimscope.memberid");
            if (memberId != 0) {
                if (!StringUtils.isBlank(dimNum)) {
                    scope.setMemberNum(MemberReader
                            .findMemberById(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimNum), memberId)
                            .getNumber());
                } else if (!StringUtils.isBlank(extFieldNum)) {
                    scope.setMemberNum(enumIdNameMap.get(memberId));
                }
            }
            // A non-zero property id is resolved to its number in the bcm_definedpropertyvalue
            // tree of the model.
            long propertyId = dyn.getLong("dimscope.propertyid");
            if (propertyId != 0) {
                scope.setPropertyNum(MemberReader
                        .findMemberById(modelNum, "bcm_definedpropertyvalue", propertyId).getNumber());
            }
            scope.setScope(dyn.getString("dimscope.scope"));
            scope.setIsfix(dyn.getBoolean("dimscope.isfix"));
            // The fixed value is exported only when isfix is set. This matches import, which
            // writes fixvalueid only for fixed scopes and memberid and propertyid only for the
            // others.
            long fixvalueId = dyn.getLong("dimscope.fixvalueid");
            if (scope.getIsfix() && fixvalueId != 0) {
                if (!StringUtils.isBlank(dimNum)) {
                    scope.setFixvalueNum(MemberReader
                            .findMemberById(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimNum), fixvalueId)
                            .getNumber());
                } else if (!StringUtils.isBlank(extFieldNum)) {
                    scope.setFixvalueNum(enumIdNameMap.get(fixvalueId));
                }
            }
            scope.setDisplaymode(dyn.getString("dimscope.displaymode"));

            result.add(scope);
        }

        return result;
    }

    /**
     * 将字段信息转为实体
     */
    private static List<IntrTmplFiled> convertToIntrField(List<DynamicObject> dyns) {
        // Builds one IntrTmplFiled per field row. A row points to either an extend field or a
        // dimension field. The unique and required flags come from whichever side is present, with
        // the extend field checked first. validateTmpl later compares these flags with the target
        // model.
        List<IntrTmplFiled> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(dyns)) {
            return result;
        }

        for (DynamicObject dyn : dyns) {
            IntrTmplFiled field = new IntrTmplFiled();
            String extFieldNum = dyn.getString("papertemplatefield.extmodelfield.extfield.number");
            field.setExtFieldNum(extFieldNum);
            String extDimNum = dyn.getString("papertemplatefield.dimmodelfield.dimension.number");
            field.setDimFieldNum(extDimNum);
            // When both numbers are blank, the unique and required flags are not set at all.
            if (!StringUtils.isBlank(extFieldNum)) {
                field.setUnique(dyn.getBoolean("papertemplatefield.extmodelfield.uniquecheck"));
                field.setRequest(dyn.getBoolean("papertemplatefield.extmodelfield.isnecessary"));
            } else if (!StringUtils.isBlank(extDimNum)) {
                field.setUnique(dyn.getBoolean("papertemplatefield.dimmodelfield.uniquecheck"));
                field.setRequest(dyn.getBoolean("papertemplatefield.dimmodelfield.isnecessary"));
            }
            field.setFormula(dyn.getString("papertemplatefield.formula"));
            field.setFormulaname(dyn.getString("papertemplatefield.formulaname"));
            // executeseq is read as an int, so a missing value arrives as whatever getInt gives
            // for it.
            field.setExecuteseq(dyn.getInt("papertemplatefield.executeseq"));
            field.setFormulades(dyn.getString("papertemplatefield.formulades"));
            field.setIsmerge(dyn.getBoolean("papertemplatefield.ismerge"));

            result.add(field);
        }

        return result;
    }

    /**
     * 将单据信息转换为实体
     */
    private static IntrTemplate convertToTemplate(DynamicObject dyn) {
        // Copies the header columns into an IntrTemplate. Referenced records (mergenode, seller,
        // purchaser) are kept as numbers.
        IntrTemplate tmpl = new IntrTemplate();
        tmpl.setNumber(dyn.getString("number"));
        tmpl.setName(dyn.get("name"));
        // Formatted with one decimal, rounding half up: 2 becomes "2.0" and 1.25 becomes "1.3". A
        // null becomes "". The text is part of the key importTmpls looks up in numberMap, for
        // example "T01_2.0".
        BigDecimal versionnumber = dyn.getBigDecimal("versionnumber");
        tmpl.setVersionNumber(
                versionnumber != null ? versionnumber.setScale(1, RoundingMode.HALF_UP).toPlainString() : "");
        tmpl.setVersiondescriction(dyn.getString("versiondescription"));
        tmpl.setSequence(dyn.getInt("sequence"));
        tmpl.setDescription(dyn.getString("description"));
        tmpl.setUsage(dyn.getString("usage"));
        tmpl.setAreapoint(dyn.getString("areapoint"));
        // The merge node number is what validateTmpl uses to find the target extend model, and
        // what import uses to find its group.
        tmpl.setMergenode(dyn.getString("mergenode.number"));
        tmpl.setMfformula(dyn.getString("mfformula"));
        tmpl.setPurchaser(dyn.getString("purchaser.number"));
        tmpl.setSeller(dyn.getString("seller.number"));
        // spreadjson and data are copied as opaque strings, and convertToTmplDyn writes them back
        // unchanged.
        tmpl.setSpreadJson(dyn.getString("spreadjson"));
        tmpl.setData(dyn.getString("data"));
        return tmpl;
    }

    /**
     * 获取导出文件默认文件名
     *
     * @return 默认文件名
     */
    private static String getFileName() {
        // Builds the localized base name, then adds an underscore, the year in full, and the month
        // and day padded to two digits, and finally the .json extension. The %02d width does not
        // shorten a four-digit year.
        String fileName = ResManager.loadKDString("内部交易抵销模板导出", "IntrTmpImportExportHelper_1", "fi-bcm-business");
        LocalDate now = LocalDate.now();
        fileName += String.format("_%02d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth());
        fileName += ".json";
        return fileName;
    }

    /**
     * 创建JSON文件
     *
     * @param jsonString JSON字符串
     * @param fileName 导出文件名
     * @return 返回创建文件标识
     * @throws IOException
     */
    public static String createJsonFile(String jsonString, String fileName) throws IOException {
        // Encodes the string as UTF-8 and stores it in the common temporary-file cache under
        // fileName. The result is whatever saveAsUrl returns, which exportTmpls hands to its
        // caller.
        ByteArrayInputStream inStream = null;

        try {
            inStream = new ByteArrayInputStream(jsonString.getBytes(StandardCharsets.UTF_8));
            return CacheFactory.getCommonCacheFactory()
                    .getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * 导入模板
     *
     * @param modelId 当前体系
     * @param sceneid 场景
     * @param jsonString 导入的底稿
     * @param numberMap 重命名底稿编码
     * @return 批量底稿导入结果
     */
    public static PaperTmplImportResult importTmpls(long modelId, Long sceneid, Long catalog,
            String jsonString, Map<String, String> numberMap) {
        // The result is filled in place. Its three lists are attached before they are populated,
        // so entries added later are visible through it.
        PaperTmplImportResult result = new PaperTmplImportResult();

        List<IntrTemplate> tmpls = new ArrayList<>(16);
        try {
            // Any failure to deserialize is logged and replaced by a localized business error
            // about a wrong or damaged file. Nothing has been saved at this point.
            tmpls = (List<IntrTemplate>) ObjectSerialUtil.deSerializedBytes(jsonString);
        } catch (Exception e) {
            log.error("intr template import error.", e);
            throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。",
                    "InvTmplImportExportHelper_4", "fi-bcm-business"));
        }

        // numberMap keys are "number_version". For example, the key "T01_2.0" mapped to "T02"
        // renames only that version. Templates without a key keep their number. Renaming happens
        // first, so validation, grouping and saving all use the new numbers.
        if (numberMap != null && !numberMap.isEmpty()) {
            for (IntrTemplate tmpl : tmpls) {
                tmpl.setNumber(
                        numberMap.getOrDefault(String.format("%s_%s", tmpl.getNumber(), tmpl.getVersionNumber()),
                                tmpl.getNumber()));
            }
        }

        // Import outcomes are split three ways. needUpdateTmpls overlaps successTmpls: it lists
        // valid templates whose number already exists or appears more than once in the file.
        List<PaperTmplImportInfo> successTmpls = new ArrayList<>(16);
        List<PaperTmplImportInfo> needUpdateTmpls = new ArrayList<>(16);
        List<PaperTmplImportInfo> failTmpls = new ArrayList<>(16);
        result.setSuccessTmpls(successTmpls);
        result.setNeedUpdateTmpls(needUpdateTmpls);
        result.setFailTmpls(failTmpls);

        Map<String, List<IntrTemplate>> successImportMap = new HashMap<>(16);
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Each template is validated on its own. A failure records the message and leaves the
        // template out. A valid template is added under its number, keeping file order, so several
        // versions of one number are saved together.
        for (IntrTemplate tmpl : tmpls) {
            String failMsg = validateTmpl(modelId, modelNum, tmpl);
            if (StringUtils.isNotEmpty(failMsg)) {
                failTmpls.add(
                        new PaperTmplImportInfo(tmpl.getNumber(), tmpl.getLocalName(), tmpl.getVersionNumber(),
                                failMsg));
            } else {
                successTmpls
                        .add(new PaperTmplImportInfo(tmpl.getNumber(), tmpl.getLocalName(), tmpl.getVersionNumber()));
                successImportMap.computeIfAbsent(tmpl.getNumber(), k -> new ArrayList<>(16)).add(tmpl);
            }
        }

        // When no template passes, nothing is written and the result carries only the failures.
        if (CollectionUtils.isEmpty(successTmpls)) {
            return result;
        }

        // The model's begin date becomes the effective date of just one record: the first version
        // of a template number that is new to the model.
        Date modelBeginDate = EntityVersioningUtil.getModelBeginDate(modelId);

        // For each valid number that already exists among inner-trade templates, holds a tuple.
        // buildSaveDocMap reads item1 as the current highest version, item2 as the version group
        // id, item3 as input for distribution records, and item4 as the catalog id.
        Map<String, FourTuple<Integer, Long, Long, Long>> updateTmplVersionMap = PaperTmplExpImpHelper
                .getTmplMaxVersion(modelId, TemplateCatalogEnum.INNERTRADE,
                        successTmpls.stream().map(PaperTmplImportInfo::getNumber).collect(Collectors.toSet()));

        List<DynamicObject> tmplDynList = new ArrayList<>(16);
        List<DynamicObject> adjustDynList = new ArrayList<>(16);
        List<DynamicObject> tmplSceneDynList = new ArrayList<>(16);
        List<DynamicObject> distributionDynList = new ArrayList<>(16);
        for (Entry<String, List<IntrTemplate>> kv : successImportMap.entrySet()) {
            List<IntrTemplate> tmplList = kv.getValue();
            if (updateTmplVersionMap.containsKey(kv.getKey()) || tmplList.size() > 1) {
                needUpdateTmpls.addAll(tmplList.stream()
                        .map(e -> new PaperTmplImportInfo(e.getNumber(), e.getLocalName(), e.getVersionNumber()))
                        .collect(Collectors.toList()));
            }

            // The tuple is null for a number new to the model, and buildSaveDocMap then starts a
            // new group at version 1.
            Map<String, List<DynamicObject>> saveMap = buildSaveDocMap(tmplList, modelId, sceneid, catalog,
                    updateTmplVersionMap
                            .get(kv.getKey()), modelBeginDate);
            // Records from all numbers are pooled, so each entity type is saved in one call inside
            // the single transaction.
            tmplDynList.addAll(saveMap.get("tmpl"));
            adjustDynList.addAll(saveMap.get("adjust"));
            tmplSceneDynList.addAll(saveMap.get("tmplScene"));
            distributionDynList.addAll(saveMap.get("distribution"));
        }

        // Templates are saved first, then elimination settings, scene links and distributions. Any
        // Throwable marks the transaction for rollback, is logged, and is rethrown as a
        // KDBizException whose message is the throwable's text.
        try (TXHandle tx = TX.required("saveInvTemplate")) {
            try {
                SaveServiceHelper.save(tmplDynList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(adjustDynList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(tmplSceneDynList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(distributionDynList.toArray(new DynamicObject[0]));
            } catch (Throwable t) {
                tx.markRollback();
                log.error("saveIntrTemplate error", t);
                throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
            }
        }
        // On success the result holds the successes, the version notices and the validation
        // failures collected above.
        return result;
    }

    private static Map<String, List<DynamicObject>> buildSaveDocMap(List<IntrTemplate> tmplList, long modelId,
            Long sceneid,
            Long catalogId,
            FourTuple<Integer, Long, Long, Long> versionGroupId, Date modelBeginDate) {
        // Builds the records to save for all templates that share one number. A non-null
        // versionGroupId means the number already exists, and the new records join its group and
        // catalog.
        List<DynamicObject> tmplDynList = new ArrayList<>(16);
        List<DynamicObject> adjustDynList = new ArrayList<>(16);
        List<DynamicObject> tmplSceneDynList = new ArrayList<>(16);
        List<DynamicObject> distributionDynList = new ArrayList<>(16);

        // Zero version and zero group stand for a template number that is new to the model.
        int version = 0;
        Long groupId = 0L;

        if (versionGroupId != null) {
            version = versionGroupId.item1;
            groupId = versionGroupId.item2;
        }

        // A new number gets a freshly generated group id. A scene link record is added only when a
        // scene is given. Existing groups get no new scene record here.
        if (groupId == 0) {
            groupId = GlobalIdUtil.genGlobalLongId();
            if (sceneid != null) {
                tmplSceneDynList.add(PaperTmplExpImpHelper
                        .createTmplSceneDyn(modelId, sceneid, groupId, PaperTemplateTypeEnum.INNERTRADE));
            }
        }
        // Maps column keys such as "dim1" to dimension numbers. convertToEntryDyn uses it to
        // choose member lookups and fallback member numbers.
        Map<String, String> dimFieldMapped = PaperTmplExpImpHelper.getDimFieldMapped(modelId);

        // version is incremented before each template. With an existing maximum of 3 and two
        // imported templates, the new versions are 4 and 5; for a new number they are 1 and 2.
        for (int i = 0; i < tmplList.size(); i++) {
            version++;
            IntrTemplate tmpl = tmplList.get(i);
            // Only the first template of a new group keeps the model begin date as its effective
            // date. Every later one, and every template added to an existing group, gets null.
            if (versionGroupId != null || i != 0) {
                modelBeginDate = null;
            }
            // An existing group keeps its own catalog from item4, and the caller's catalog is used
            // only for new numbers.
            Long newCatalodId = versionGroupId != null ? versionGroupId.item4 : catalogId;
            DynamicObject tmplDyn = convertToTmplDyn(tmpl, modelId, sceneid, newCatalodId, version, groupId,
                    modelBeginDate);
            tmplDynList.add(tmplDyn);
            // Distribution records are created for each new version of an existing group, built
            // from item3 and the new template id.
            if (versionGroupId != null) {
                distributionDynList.addAll(
                        PaperTmplExpImpHelper.createDistributionDyn(modelId, tmplDyn.getLong("id"),
                                versionGroupId.item3));
            }

            // The group of the merge-node extend model decides which shared copy of an extend
            // member the elimination rows point to.
            Long extGroupId = IntrTemplateHelper
                    .getGroupIdByExtModelId(PaperTmplExpImpHelper.getExtModelIdByNum(modelId, tmpl.getMergenode()));
            adjustDynList.addAll(convertToEntryDyn(extGroupId, dimFieldMapped,
                    tmpl.getAdjEntrys(), tmplDyn.getLong("id"), modelId, sceneid));
        }
        // The map carries the four keys that importTmpls reads; a list is empty when that kind of
        // record is not needed.
        return MapInitHelper.ofMap("tmpl", tmplDynList, "adjust", adjustDynList, "tmplScene", tmplSceneDynList,
                "distribution", distributionDynList);
    }

    private static List<DynamicObject> convertToEntryDyn(Long extGroupId, Map<String, String> dimFieldMapped,
            List<IntrAdjEntry> adjEntrys, long tmplId, long modelId, Long sceneid) {
        // Creates one bcm_adjsetting per exported entry, linked to the new template by templateid.
        // One timestamp and the current user are shared by every record built in this call.
        List<DynamicObject> result = new ArrayList<>(16);
        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        for (IntrAdjEntry adj : adjEntrys) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_adjsetting");
            dyn.set("model", modelId);
            dyn.set("templateid", tmplId);
            dyn.set("createtime", now);
            dyn.set("modifytime", now);
            dyn.set("creator", userId);
            dyn.set("modifier", userId);
            dyn.set("scenario", sceneid);
            dyn.set("status", adj.getStatus());
            // 编码，名称
            dyn.set("number", adj.getNumber());
            dyn.set("name", adj.getName());
            // 业务类型、分录类型、过程、联动标识
            dyn.set("businesstype", adj.getBussinesstype());
            dyn.set("journaltype", adj.getJournaltype());
            // The process is found by number in the target model; validateTmpl has already checked
            // that each process number exists.
            dyn.set("process",
                    MemberReader.findProcessMemberByNum(modelNumber, adj.getProcessNum()).getId());
            dyn.set("islinkage", adj.getLinkage());
            // 抵销目录、描述
            DynamicObject catalog = QueryServiceHelper.queryOne("bcm_templatecatalog", "id",
                    new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.equals, adj.getAdjustCatalogNumber())});
            dyn.set("adjustcatalog", catalog == null ? null : catalog.getLong("id"));
            dyn.set("description", adj.getDescription());
            // 明细
            if (!CollectionUtils.isEmpty(adj.getRowList())) {
                DynamicObjectCollection doc = dyn.getDynamicObjectCollection("entryentity");
                int seq = 1;
                for (IntrAdjRow row : adj.getRowList()) {
                    DynamicObject rowDyn = new DynamicObject(doc.getDynamicObjectType());
                    rowDyn.set("seq", seq);
                    // Every dimension column follows the same pattern. If the classtype marks an
                    // extend field, the extend member's id within the merge node's group is
                    // stored, with classtype bcm_structofextend. Otherwise the member id from the
                    // dimension tree is stored, with that dimension's member-tree classtype.
                    if (row.isExtendField(row.getAccountClassType())) {
                        rowDyn.set("accountclasstype", "bcm_structofextend");
                        rowDyn.set("accountdyn",
                                getExtFieldIdByNum(modelId, extGroupId, row.getAccountNumber()));
                    } else {
                        rowDyn.set("accountclasstype", "bcm_accountmembertree");
                        rowDyn.set("accountdyn", PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.ACCOUNT_DIM,
                                row.getAccountNumber()));
                    }

                    if (row.isExtendField(row.getChangeTypeClassType())) {
                        rowDyn.set("changetypeclasstype", "bcm_structofextend");
                        rowDyn.set("changetypedyn",
                                getExtFieldIdByNum(modelId, extGroupId, row.getChangTpyeNumber()));
                    } else {
                        rowDyn.set("changetypeclasstype", "bcm_changetypemembertree");
                        rowDyn.set("changetypedyn", PaperTmplExpImpHelper
                                .getMemberId(modelId, PresetConstant.CHANGETYPE_DIM, row.getChangTpyeNumber()));
                    }
                    rowDyn.set("entity", row.getEntity());
                    // Whether the row's value or the id of member MCNone is stored is decided by
                    // getOrDeafult, based on whether the mycompany dimension appears in
                    // dimFieldMapped.
                    rowDyn.set("mycompany",
                            PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey(PresetConstant.MYCOMPANY_DIM),
                                    row.getMycompany(), PaperTmplExpImpHelper
                                            .getMemberId(modelId, PresetConstant.MYCOMPANY_DIM, "MCNone")));
                    rowDyn.set("opcompany", row.getIntercompany());

                    if (row.isExtendField(row.getAudittrailClassType())) {
                        rowDyn.set("audittrailclasstype", "bcm_structofextend");
                        rowDyn.set("audittraildyn",
                                getExtFieldIdByNum(modelId, extGroupId, row.getAudittrailNumber()));
                    } else {
                        rowDyn.set("audittrailclasstype", "bcm_audittrialmembertree");
                        rowDyn.set("audittraildyn", PaperTmplExpImpHelper
                                .getMemberId(modelId, PresetConstant.AUDITTRIAL_DIM, row.getAudittrailNumber()));
                    }
                    if (row.isExtendField(row.getDatasortClassType())) {
                        rowDyn.set("datasortclasstype", "bcm_structofextend");
                        rowDyn.set("datasortdyn",
                                getExtFieldIdByNum(modelId, extGroupId, row.getDatasortNumber()));
                    } else {
                        rowDyn.set("datasortclasstype", "bcm_datasortmembertree");
                        // Same choice as for mycompany. The candidates are the row's data-sort
                        // member and the member "Actual", and the condition is whether the
                        // data-sort dimension is mapped.
                        rowDyn.set("datasortdyn",
                                PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey(PresetConstant.DATASORT_DIM),
                                        PaperTmplExpImpHelper
                                                .getMemberId(modelId, PresetConstant.DATASORT_DIM, row.getDatasortNumber()),
                                        PaperTmplExpImpHelper
                                                .getMemberId(modelId, PresetConstant.DATASORT_DIM, "Actual")));
                    }
                    if (row.isExtendField(row.getMultigaapClassType())) {
                        rowDyn.set("multigaapclasstype", "bcm_structofextend");
                        rowDyn.set("multigaapdyn",
                                getExtFieldIdByNum(modelId, extGroupId, row.getMultigaapNumber()));
                    } else {
                        rowDyn.set("multigaapclasstype", "bcm_rulemembertree");
                        // Candidates are the row's rule member and the member "PRCGAAP", and the
                        // condition is whether the rule dimension is mapped.
                        rowDyn.set("multigaapdyn",
                                PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey(PresetConstant.RULE_DIM),
                                        PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.RULE_DIM, row.getMultigaapNumber()),
                                        PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.RULE_DIM, "PRCGAAP")));
                    }
                    // For user-defined columns the Pair carries both the dimension (p1) and the
                    // member (p2). The fallback member number is the mapped dimension number plus
                    // "None": a dimension mapped to dim1 as X falls back to member XNone.
                    if (row.isExtendField(row.getDim1ClassType())) {
                        rowDyn.set("dim1classtype", "bcm_structofextend");
                        rowDyn.set("dim1dyn",
                                getExtFieldIdByNum(modelId, extGroupId, row.getUserdefined1Number().p2));
                    } else {
                        rowDyn.set("dim1classtype", "bcm_userdefinedmembertree");
                        rowDyn.set("dim1dyn",
                                PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim1"), PaperTmplExpImpHelper
                                        .getMemberId(modelId, row.getUserdefined1Number().p1, row.getUserdefined1Number().p2),
                                        PaperTmplExpImpHelper.getMemberId(modelId, dimFieldMapped.get("dim1"),
                                                dimFieldMapped.get("dim1") + "None")));
                    }

                    // dim2 through dim6 repeat the dim1 logic, each with its own Pair and its own
                    // key in dimFieldMapped.
                    if (row.isExtendField(row.getDim2ClassType())) {
                        rowDyn.set("dim2classtype", "bcm_structofextend");
                        rowDyn.set("dim2dyn",
                                getExtFieldIdByNum(modelId, extGroupId, row.getUserdefined2Number().p2));
                    } else {
                        rowDyn.set("dim2classtype", "bcm_userdefinedmembertree");
                        rowDyn.set("dim2dyn",
                                PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim2"), PaperTmplExpImpHelper
                                        .getMemberId(modelId, row.getUserdefined2Number().p1, row.getUserdefined2Number().p2),
                                        PaperTmplExpImpHelper.getMemberId(modelId, dimFieldMapped.get("dim2"),
                                                dimFieldMapped.get("dim2") + "None")));
                    }

                    if (row.isExtendField(row.getDim3ClassType())) {
                        rowDyn.set("dim3classtype", "bcm_structofextend");
                        rowDyn.set("dim3dyn",
                                getExtFieldIdByNum(modelId, extGroupId, row.getUserdefined3Number().p2));
                    } else {
                        rowDyn.set("dim3classtype", "bcm_userdefinedmembertree");
                        rowDyn.set("dim3dyn",
                                PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim3"), PaperTmplExpImpHelper
                                        .getMemberId(modelId, row.getUserdefined3Number().p1, row.getUserdefined3Number().p2),
                                        PaperTmplExpImpHelper.getMemberId(modelId, dimFieldMapped.get("dim3"),
                                                dimFieldMapped.get("dim3") + "None")));
                    }
                    if (row.isExtendField(row.getDim4ClassType())) {
                        rowDyn.set("dim4classtype", "bcm_structofextend");
                        rowDyn.set("dim4dyn",
                                getExtFieldIdByNum(modelId, extGroupId, row.getUserdefined4Number().p2));
                    } else {
                        rowDyn.set("dim4classtype", "bcm_userdefinedmembertree");
                        rowDyn.set("dim4dyn",
                                PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim4"), PaperTmplExpImpHelper
                                        .getMemberId(modelId, row.getUserdefined4Number().p1, row.getUserdefined4Number().p2),
                                        PaperTmplExpImpHelper.getMemberId(modelId, dimFieldMapped.get("dim4"),
                                                dimFieldMapped.get("dim4") + "None")));
                    }
                    if (row.isExtendField(row.getDim5ClassType())) {
                        rowDyn.set("dim5classtype", "bcm_structofextend");
                        rowDyn.set("dim5dyn",
                                getExtFieldIdByNum(modelId, extGroupId, row.getUserdefined5Number().p2));
                    } else {
                        rowDyn.set("dim5classtype", "bcm_userdefinedmembertree");
                        rowDyn.set("dim5dyn",
                                PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim5"), PaperTmplExpImpHelper
                                        .getMemberId(modelId, row.getUserdefined5Number().p1, row.getUserdefined5Number().p2),
                                        PaperTmplExpImpHelper.getMemberId(modelId, dimFieldMapped.get("dim5"),
                                                dimFieldMapped.get("dim5") + "None")));
                    }
                    if (row.isExtendField(row.getDim6ClassType())) {
                        rowDyn.set("dim6classtype", "bcm_structofextend");
                        rowDyn.set("dim6dyn",
                                getExtFieldIdByNum(modelId, extGroupId, row.getUserdefined6Number().p2));
                    } else {
                        rowDyn.set("dim6classtype", "bcm_userdefinedmembertree");
                        rowDyn.set("dim6dyn",
                                PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim6"), PaperTmplExpImpHelper
                                        .getMemberId(modelId, row.getUserdefined6Number().p1, row.getUserdefined6Number().p2),
                                        PaperTmplExpImpHelper.getMemberId(modelId, dimFieldMapped.get("dim6"),
                                                dimFieldMapped.get("dim6") + "None")));
                    }
                    // Debit and credit are always resolved through the merge node's group. A bn()
                    // text is kept as is, and an unresolved number becomes null.
                    rowDyn.set("debit", getExtFieldIdByNum(modelId, extGroupId, row.getDebitNum()));
                    rowDyn.set("credit", getExtFieldIdByNum(modelId, extGroupId, row.getCreditNum()));

                    // seq is advanced only after the row is added, so sequence numbers stay
                    // contiguous.
                    doc.add(rowDyn);
                    seq++;
                }
            }
            result.add(dyn);
        }
        return result;
    }

    private static String getExtFieldIdByNum(long modelId, Long extGroupId, String extFieldNum) {
        // Without a group, no extend member can be chosen, so every lookup yields null.
        if (extGroupId == null) {
            return null;
        }

        // The bn() literal is stored as text rather than as an id, mirroring export, which leaves
        // non-numeric text unchanged.
        if (BNFORMULA.equalsIgnoreCase(extFieldNum)) {
            return extFieldNum;
        }

        // The number is looked up in the model's extends tree. An unknown number yields null.
        IDNumberTreeNode node = MemberReader
                .findMemberByNumber(MemberReader.findModelNumberById(modelId),
                        DimEntityNumEnum.EXTENDS.getNumber(), extFieldNum);
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
            return null;
        }

        // 成员可能共享在多个分组下，取属于当前分组的节点
        IDNumberTreeNode fieldNode = null;
        // A member may appear under several groups. The primary node is used if its parent is the
        // group; otherwise the first shared node whose parent is the group is used. A member found
        // only in other groups gives null.
        if (extGroupId.equals(node.getParent().getId())) {
            fieldNode = node;
        } else if (!CollectionUtils.isEmpty(node.getShareNodes())) {
            for (IDNumberTreeNode shareNode : node.getShareNodes()) {
                if (extGroupId.equals(shareNode.getParent().getId())) {
                    fieldNode = shareNode;
                    break;
                }
            }
        }
        if (fieldNode != null) {
            // The id is returned as text, which is how callers store it in extendfield, debit,
            // credit and the dimension columns.
            return fieldNode.getId().toString();
        }
        return null;
    }

    private static DynamicObject convertToTmplDyn(IntrTemplate tmpl, long modelId, Long sceneid, Long catalogId,
            int version, Long groupId, Date modelBeginDate) {
        // Every template gets a freshly generated id, so import always creates records and never
        // overwrites one. The version comes from the computed counter, not from the file.
        DynamicObject tmplDyn = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
        tmplDyn.set("id", GlobalIdUtil.genGlobalLongId());
        tmplDyn.set("number", tmpl.getNumber());
        tmplDyn.set("name", tmpl.getName());
        tmplDyn.set("templatetype", tmpl.getTemplatetype());
        tmplDyn.set("sequence", tmpl.getSequence());
        tmplDyn.set("versionnumber", BigDecimal.valueOf(version));
        // Imported versions get a fixed localized version description instead of the exported one.
        tmplDyn.set("versiondescription", ResManager.loadKDString("导入生成", "InvTmplImportExportHelper_3", "fi-bcm-business"));
        tmplDyn.set("spreadjson", tmpl.getSpreadJson());
        tmplDyn.set("data", tmpl.getData());
        tmplDyn.set("description", tmpl.getDescription());

        // All versions of one number share this group id, which is how they are linked as versions
        // of one template.
        tmplDyn.set("group", groupId);
        tmplDyn.set("templatecatalog", catalogId);

        tmplDyn.set("model", modelId);
        tmplDyn.set("scenario", sceneid);
        Long userId = RequestContext.get().getCurrUserId();
        tmplDyn.set("creator", userId);
        tmplDyn.set("modifier", userId);
        Date now = new Date();
        tmplDyn.set("createtime", now);
        tmplDyn.set("modifytime", now);
        // The effective date is null for every record except the first version of a new group.
        tmplDyn.set("effectivedate", modelBeginDate);
        // Imported templates start disabled, whatever status they had when exported.
        tmplDyn.set("status", PaperTemplateStatusEnum.DISABLE.getStatusValue());
        tmplDyn.set("usage", tmpl.getUsage());

        // Seller, purchaser and merge node are turned from numbers into ids of the target model's
        // extend models.
        tmplDyn.set("seller", PaperTmplExpImpHelper.getExtModelIdByNum(modelId, tmpl.getSeller()));
        tmplDyn.set("purchaser", PaperTmplExpImpHelper.getExtModelIdByNum(modelId, tmpl.getPurchaser()));
        Long mergeNodeId = PaperTmplExpImpHelper.getExtModelIdByNum(modelId, tmpl.getMergenode());
        tmplDyn.set("mergenode", mergeNodeId);
        tmplDyn.set("areapoint", tmpl.getAreapoint());
        tmplDyn.set("mfformula", tmpl.getMfformula());

        // Each field entry is attached to the merge node. Its extend or dimension field is
        // resolved by number within that extend model, and an unresolved reference becomes null.
        // Entries are numbered from 1.
        if (!CollectionUtils.isEmpty(tmpl.getFiledList())) {
            DynamicObjectCollection fieldDoc = tmplDyn.getDynamicObjectCollection("papertemplatefield");
            int seq = 1;
            for (IntrTmplFiled filed : tmpl.getFiledList()) {
                DynamicObject fieldDyn = new DynamicObject(fieldDoc.getDynamicObjectType());
                fieldDyn.set("extmodelid", mergeNodeId);
                fieldDyn.set("extmodelfield", getExtFieldRefId(mergeNodeId, filed.getExtFieldNum()));
                fieldDyn.set("dimmodelfield", getDimFieldRefId(mergeNodeId, filed.getDimFieldNum()));
                fieldDyn.set("formula", filed.getFormula());
                fieldDyn.set("formulaname", filed.getFormulaname());
                fieldDyn.set("executeseq", filed.getExecuteseq());
                fieldDyn.set("formulades", filed.getFormulades());
                fieldDyn.set("ismerge", filed.getIsmerge());
                fieldDyn.set("seq", seq);
                seq++;

                fieldDoc.add(fieldDyn);
            }
        }
        // The group is derived again from the merge node, in the same way as in buildSaveDocMap,
        // so that extend-field scopes resolve into the same group.
        if (!CollectionUtils.isEmpty(tmpl.getDimScopeList())) {
            Long extGroupId = IntrTemplateHelper
                    .getGroupIdByExtModelId(
                            PaperTmplExpImpHelper.getExtModelIdByNum(modelId, tmpl.getMergenode()));
            String modelNumber = MemberReader.findModelNumberById(modelId);
            DynamicObjectCollection scopeDoc = tmplDyn.getDynamicObjectCollection("dimscope");
            for (IntrDimScope scope : tmpl.getDimScopeList()) {
                DynamicObject scopeDyn = new DynamicObject(scopeDoc.getDynamicObjectType());
                if (!StringUtils.isBlank(scope.getExtFieldNum())) {
                    String extFieldId = getExtFieldIdByNum(modelId, extGroupId, scope.getExtFieldNum());
                    scopeDyn.set("extendfield", extFieldId);
                }
                // For extend-field scopes the dimension id stays 0, so the property query below
                // then filters on dimension 0.
                Long dimensionId = 0L;
                if (!StringUtils.isBlank(scope.getDimNum())) {
                    dimensionId = MemberReader.getDimensionIdByNum(modelId, scope.getDimNum());
                    scopeDyn.set("dimension", dimensionId);
                }
                scopeDyn.set("isfix", scope.getIsfix());
                // A fixed scope stores only its fixed value. A non-fixed scope stores a member and
                // a property, the same split that export applies.
                if (scope.getIsfix()) {
                    if (!StringUtils.isBlank(scope.getDimNum())) {
                        // The fixed value is found by the scope's dimension number and member
                        // number; validateTmpl has already checked that such a member exists.
                        scopeDyn.set("fixvalueid", MemberReader
                                .findMemberByNumber(modelNumber, scope.getDimNum(),
                                        scope.getFixvalueNum()).getId());
                    } else if (!StringUtils.isBlank(scope.getExtFieldNum())) {
                        scopeDyn.set("fixvalueid",
                                getEunmIdByNum(modelId, scope.getExtFieldNum(), scope.getFixvalueNum()));
                    }
                } else {
                    if (!StringUtils.isBlank(scope.getMemberNum())) {
                        if (!StringUtils.isBlank(scope.getDimNum())) {
                            scopeDyn.set("memberid", MemberReader
                                    .findMemberByNumber(modelNumber, scope.getDimNum(),
                                            scope.getMemberNum()).getId());
                        } else if (!StringUtils.isBlank(scope.getExtFieldNum())) {
                            // For an extend field the member text is an enum value, and
                            // getEunmIdByNum turns it back into an enum value id.
                            Long eunmId = getEunmIdByNum(modelId, scope.getExtFieldNum(), scope.getMemberNum());
                            scopeDyn.set("memberid", eunmId);
                        }
                    }
                    if (!StringUtils.isBlank(scope.getPropertyNum())) {
                        // The property is matched by model, dimension and number. When none
                        // matches, propertyid stays unset.
                        DynamicObject property = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id",
                                new QFilter[] {new QFilter("model", QCP.equals, modelId),
                                        new QFilter("dimension", QCP.equals, dimensionId),
                                        new QFilter("number", QCP.equals, scope.getPropertyNum())});
                        if (property != null) {
                            scopeDyn.set("propertyid", property.getLong("id"));
                        }
                    }
                }
                scopeDyn.set("scope", scope.getScope());
                scopeDyn.set("displaymode", scope.getDisplaymode());

                scopeDoc.add(scopeDyn);
            }
        }
        return tmplDyn;
    }

    private static Long getDimFieldRefId(Long mergeNodeId, String dimFieldNum) {
        // A blank number gives null. Otherwise the bcm_extmodeldim row of the merge node's extend
        // model is found by dimension number, or null when there is none.
        if (StringUtils.isBlank(dimFieldNum)) {
            return null;
        }
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_extmodeldim", "id",
                new QFilter[] {new QFilter("extmodelid", QCP.equals, mergeNodeId),
                        new QFilter("dimension.number", QCP.equals, dimFieldNum)});
        if (dyn != null) {
            return dyn.getLong("id");
        }
        return null;
    }

    private static Long getExtFieldRefId(Long mergeNodeId, String extFieldNum) {
        // A blank number gives null. Otherwise the bcm_extmodelfield row of the merge node's
        // extend model is found by extend field number, or null when there is none.
        if (StringUtils.isBlank(extFieldNum)) {
            return null;
        }
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_extmodelfield", "id",
                new QFilter[] {new QFilter("extmodelid", QCP.equals, mergeNodeId),
                        new QFilter("extfield.number", QCP.equals, extFieldNum)});
        if (dyn != null) {
            return dyn.getLong("id");
        }
        return null;
    }

    /**
     * 校验导入模板
     *
     * @return 校验失败信息，校验通过时返回null
     */
    private static String validateTmpl(long modelId, String modelNum, IntrTemplate tmpl) {
        // Checks run in a fixed order and the first failure's message is returned; null means the
        // template passed. The order is: merge node, extend model not used elsewhere, seller and
        // purchaser, consistency with an existing template of the same number, fields, scopes,
        // processes, elimination rows.
        QFilter modelQf = new QFilter("model", QCP.equals, modelId);
        DynamicObject extMergeModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id, number",
                new QFilter[] {modelQf, new QFilter("number", QCP.equals, tmpl.getMergenode())});
        if (extMergeModel == null) {
            return String.format(ResManager
                            .loadKDString("当前体系没有找到编码为[%s]的拓展维模型。", "InvTemplateHelper_1", "fi-bcm-business"),
                    tmpl.getMergenode());
        }
        // Looks for a template with the same number among the model's inner-trade catalogs. Its
        // group, or 0 when the number is new, is passed to queryUsedExtDataModelIds.
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_papertemplate", "id,usage," + "mergenode.id,group",
                new QFilter[] {new QFilter("model", QCP.equals, modelId),
                        new QFilter("number", QCP.equals, tmpl.getNumber()),
                        new QFilter("templatecatalog", QCP.in,
                                PaperTemplateHelper.findTmpCatalogIds(modelId, PaperTemplateTypeEnum.INNERTRADE))});
        Map<Long, ExtTemplateDto> usedExtDataModels = IntrTemplateHelper
                .queryUsedExtDataModelIds(modelId, dyn != null ? dyn.getLong("group") : 0);

        // If another template already uses the merge extend model, import fails. The message names
        // that template and says whether it is an elimination paper template or a report template.
        if (usedExtDataModels.containsKey(extMergeModel.getLong("id"))) {
            ExtTemplateDto existTmpl = usedExtDataModels.get(extMergeModel.getLong("id"));
            if (existTmpl.isIntr()) {
                return String.format(
                        ResManager.loadKDString("模板中的拓展数据模型%1$s已被交易抵销底稿模板%2$s-%3$s引用，不能导入。",
                                "IntrTmplImportExportHelper_9", "fi-bcm-business"),
                        tmpl.getMergenode(), existTmpl.getNumber(), existTmpl.getName());
            } else {
                return String.format(
                        ResManager.loadKDString("模板中的拓展数据模型%1$s已被报表模板%2$s-%3$s引用，不能导入。",
                                "IntrTmplImportExportHelper_10", "fi-bcm-business"),
                        tmpl.getMergenode(), existTmpl.getNumber(), existTmpl.getName());
            }

        }

        // Seller and purchaser are optional, but when given they must name an extend model of the
        // current model.
        if (!StringUtils.isBlank(tmpl.getSeller())
                && !QueryServiceHelper.exists("bcm_extendsmodel",
                new QFilter[] {modelQf, new QFilter("number", QCP.equals, tmpl.getSeller())})) {
            return String.format(
                    ResManager.loadKDString("当前体系没有找到编码为[%s]的拓展维模型。", "InvTemplateHelper_1", "fi-bcm-business"),
                    tmpl.getSeller());
        }
        if (!StringUtils.isBlank(tmpl.getPurchaser())
                && !QueryServiceHelper.exists("bcm_extendsmodel",
                new QFilter[] {modelQf, new QFilter("number", QCP.equals, tmpl.getPurchaser())})) {
            return String.format(
                    ResManager.loadKDString("当前体系没有找到编码为[%s]的拓展维模型。", "InvTemplateHelper_1", "fi-bcm-business"),
                    tmpl.getPurchaser());
        }
        // Only for an existing number: usage must match exactly, and the old and new merge nodes
        // must belong to the same group. Objects.equals treats two null groups as equal.
        if (dyn != null) {
            if (!tmpl.getUsage().equals(dyn.getString("usage"))) {
                return ResManager.loadKDString("导入模板的模板用途与系统已存在的模板不一致。",
                        "IntrTmplImportExportHelper_7", "fi-bcm-business");
            }
            Long group1 = IntrTemplateHelper.getGroupIdByExtModelId(extMergeModel.getLong("id"));
            Long group2 = IntrTemplateHelper.getGroupIdByExtModelId(dyn.getLong("mergenode.id"));
            if (!Objects.equals(group1, group2)) {
                return ResManager.loadKDString("导入模板的拓展维模型所属分组与系统已存在的模板不一致。",
                        "IntrTmplImportExportHelper_8", "fi-bcm-business");
            }
        }

        // Holds every extend field and dimension field of the target merge model, keyed by number.
        // The field checks below and checkLinkDimField use it.
        Map<String, IntrTmplFiled> fieldMap = getTmplFileMap(extMergeModel.getLong("id"));

        ExtDimHelper.getTmpFieldByExtModelId(extMergeModel.getLong("id")).stream()
                .collect(Collectors.toMap(IntrField::getNumber, v -> v, (e1, e2) -> e1));
        // Each exported field is matched by its dimension number when set, else by its extend
        // field number. It must exist in the target model with exactly the same unique and
        // required flags. For example, exported required=true against target false fails.
        for (IntrTmplFiled expFiled : tmpl.getFiledList()) {
            String fieldNum = StringUtils.isBlank(expFiled.getDimFieldNum()) ? expFiled.getExtFieldNum()
                    : expFiled.getDimFieldNum();
            IntrTmplFiled intrfield = fieldMap.get(fieldNum);
            if (intrfield == null) {
                return String.format(
                        ResManager.loadKDString("拓展维模型[%1$s]中，没有找到编码为[%2$s]的字段。",
                                "IntrTmplImportExportHelper_1", "fi-bcm-business"),
                        tmpl.getMergenode(), fieldNum);
            }
            if (!intrfield.getUnique().equals(expFiled.getUnique())) {
                return String.format(ResManager
                                .loadKDString("当前体系的拓展维模型[%1$s]中，字段编码为[%2$s]的字段，是否唯一键的属性值为：%3$s，导入的字段属性值为：%4$s，数值不一致。",
                                        "IntrTmplImportExportHelper_2", "fi-bcm-business"), tmpl.getMergenode(), fieldNum,
                        intrfield.getUnique(), expFiled.getUnique());
            }
            if (!intrfield.getRequest().equals(expFiled.getRequest())) {
                return String.format(ResManager
                                .loadKDString("当前体系的拓展维模型[%1$s]中，字段编码为[%2$s]的字段，是否必填的属性值为：%3$s，导入的字段属性值为：%4$s，数值不一致。",
                                        "IntrTmplImportExportHelper_3", "fi-bcm-business"), tmpl.getMergenode(), fieldNum,
                        intrfield.getRequest(), expFiled.getRequest());
            }
        }

        // Scopes are checked in order. A property, when given, must exist in the scope's
        // dimension. A member or fixed value, depending on isfix, must exist in the dimension or,
        // for an extend field, as one of that field's enum values.
        for (IntrDimScope scope : tmpl.getDimScopeList()) {
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, scope.getDimNum());
            if (!StringUtils.isBlank(scope.getPropertyNum())
                    && !QueryServiceHelper.exists("bcm_definedpropertyvalue",
                        new QFilter[] {modelQf, new QFilter("dimension", QCP.equals, dimensionId),
                                new QFilter("number", QCP.equals, scope.getPropertyNum())})) {
                return String.format(ResManager
                                .loadKDString("当前体系维度为[%1$s]中，没有找到编码为[%2$s]的自定义属性。",
                                        "IntrTmplImportExportHelper_4", "fi-bcm-business"), scope.getDimNum(),
                        scope.getPropertyNum());
            }
            // Fixed scopes are checked by their fixed value and other scopes by their member,
            // which matches what convertToTmplDyn later writes.
            String memberNum = scope.getIsfix() ? scope.getFixvalueNum() : scope.getMemberNum();
            if (!StringUtils.isBlank(memberNum)) {
                if (!StringUtils.isBlank(scope.getDimNum())) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, scope.getDimNum(),
                            memberNum);
                    if (IDNumberTreeNode.NotFoundTreeNode == node) {
                        return String.format(ResManager.loadKDString("当前体系维度为[%1$s]中，没有找到编码为[%2$s]的成员。",
                                "IntrTmplImportExportHelper_5", "fi-bcm-business"), scope.getDimNum(),
                                memberNum);
                    }
                }
                if (!StringUtils.isBlank(scope.getExtFieldNum())) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(
                            MemberReader.findModelNumberById(modelId), DimEntityNumEnum.EXTENDS.getNumber(),
                            scope.getExtFieldNum());
                    if (IDNumberTreeNode.NotFoundTreeNode == node) {
                        return String.format(
                                ResManager.loadKDString("拓展维模型[%1$s]中，没有找到编码为[%2$s]的字段。",
                                        "IntrTmplImportExportHelper_1", "fi-bcm-business"), tmpl.getMergenode(),
                                scope.getExtFieldNum());
                    }
                    Long eunmId = getEunmIdByNum(modelId, scope.getExtFieldNum(), memberNum);
                    if (eunmId == null) {
                        return String.format(ResManager
                                        .loadKDString("拓展维字段[%1$s]的枚举值中，没有找到编码为[%2$s]的枚举。",
                                                "IntrTmplImportExportHelper_6", "fi-bcm-business"), scope.getExtFieldNum(),
                                memberNum);
                    }
                }
            }
        }

        // All process numbers used by the entries are checked in one call. A non-blank result
        // names what is missing in the current model.
        String notExistProcess = PaperTmplExpImpHelper.getNotExistNumber(modelNum, PresetConstant.PROCESS_DIM,
                tmpl.getAdjEntrys().stream().map(IntrAdjEntry::getProcessNum).collect(Collectors.toSet()));
        if (!StringUtils.isBlank(notExistProcess)) {
            return String.format(
                    ResManager.loadKDString("当前体系没有找到编码为[%s]的过程。", "InvTemplateHelper_3", "fi-bcm-business"),
                    notExistProcess);
        }
        // Dimension-tree columns are collected per dimension into memberNumMap so they can be
        // checked in batches. Extend columns are checked at once by checkLinkDimField, and the
        // first error stops validation.
        if (!CollectionUtils.isEmpty(tmpl.getAdjEntrys())) {
            Map<String, Set<String>> memberNumMap = new HashMap<>(16);
            for (IntrAdjEntry entry : tmpl.getAdjEntrys()) {
                for (IntrAdjRow row : entry.getRowList()) {
                    if (!row.isExtendField(row.getAccountClassType())) {
                        memberNumMap.computeIfAbsent(PresetConstant.ACCOUNT_DIM, k -> new HashSet<>(16))
                                .add(row.getAccountNumber());
                    } else {
                        String errorMsg = checkLinkDimField(fieldMap, row.getAccountNumber(),
                                PresetConstant.ACCOUNT_DIM);
                        if (!StringUtils.isBlank(errorMsg)) {
                            return errorMsg;
                        }
                    }
                    if (!row.isExtendField(row.getChangeTypeClassType())) {
                        memberNumMap.computeIfAbsent(PresetConstant.CHANGETYPE_DIM, k -> new HashSet<>(16))
                                .add(row.getChangTpyeNumber());
                    } else {
                        String errorMsg = checkLinkDimField(fieldMap, row.getChangTpyeNumber(),
                                PresetConstant.CHANGETYPE_DIM);
                        if (!StringUtils.isBlank(errorMsg)) {
                            return errorMsg;
                        }
                    }
                    if (!row.isExtendField(row.getAudittrailClassType())) {
                        memberNumMap.computeIfAbsent(PresetConstant.AUDITTRIAL_DIM, k -> new HashSet<>(16))
                                .add(row.getAudittrailNumber());
                    } else {
                        String errorMsg = checkLinkDimField(fieldMap, row.getAudittrailNumber(),
                                PresetConstant.AUDITTRIAL_DIM);
                        if (!StringUtils.isBlank(errorMsg)) {
                            return errorMsg;
                        }
                    }
                    if (!row.isExtendField(row.getDatasortClassType())) {
                        memberNumMap.computeIfAbsent(PresetConstant.DATASORT_DIM, k -> new HashSet<>(16))
                                .add(row.getDatasortNumber());
                    } else {
                        String errorMsg = checkLinkDimField(fieldMap, row.getDatasortNumber(),
                                PresetConstant.DATASORT_DIM);
                        if (!StringUtils.isBlank(errorMsg)) {
                            return errorMsg;
                        }
                    }
                    if (!row.isExtendField(row.getMultigaapClassType())) {
                        memberNumMap.computeIfAbsent(PresetConstant.RULE_DIM, k -> new HashSet<>(16))
                                .add(row.getMultigaapNumber());
                    } else {
                        String errorMsg = checkLinkDimField(fieldMap, row.getMultigaapNumber(),
                                PresetConstant.RULE_DIM);
                        if (!StringUtils.isBlank(errorMsg)) {
                            return errorMsg;
                        }
                    }
                    // User-defined columns are keyed by the dimension number in p1. When p1 is
                    // null because no dimension was mapped, the set is gathered but skipped below.
                    if (!row.isExtendField(row.getDim1ClassType())) {
                        memberNumMap.computeIfAbsent(row.getUserdefined1Number().p1, k -> new HashSet<>(16))
                                .add(row.getUserdefined1Number().p2);
                    } else {
                        String errorMsg = checkLinkDimField(fieldMap, row.getUserdefined1Number().p2,
                                row.getUserdefined1Number().p1);
                        if (!StringUtils.isBlank(errorMsg)) {
                            return errorMsg;
                        }
                    }

                    if (!row.isExtendField(row.getDim2ClassType())) {
                        memberNumMap.computeIfAbsent(row.getUserdefined2Number().p1, k -> new HashSet<>(16))
                                .add(row.getUserdefined2Number().p2);
                    } else {
                        String errorMsg = checkLinkDimField(fieldMap, row.getUserdefined2Number().p2,
                                row.getUserdefined2Number().p1);
                        if (!StringUtils.isBlank(errorMsg)) {
                            return errorMsg;
                        }
                    }
                    if (!row.isExtendField(row.getDim3ClassType())) {
                        memberNumMap.computeIfAbsent(row.getUserdefined3Number().p1, k -> new HashSet<>(16))
                                .add(row.getUserdefined3Number().p2);
                    } else {
                        String errorMsg = checkLinkDimField(fieldMap, row.getUserdefined3Number().p2,
                                row.getUserdefined3Number().p1);
                        if (!StringUtils.isBlank(errorMsg)) {
                            return errorMsg;
                        }
                    }
                    if (!row.isExtendField(row.getDim4ClassType())) {
                        memberNumMap.computeIfAbsent(row.getUserdefined4Number().p1, k -> new HashSet<>(16))
                                .add(row.getUserdefined4Number().p2);
                    } else {
                        String errorMsg = checkLinkDimField(fieldMap, row.getUserdefined4Number().p2,
                                row.getUserdefined4Number().p1);
                        if (!StringUtils.isBlank(errorMsg)) {
                            return errorMsg;
                        }
                    }
                    if (!row.isExtendField(row.getDim5ClassType())) {
                        memberNumMap.computeIfAbsent(row.getUserdefined5Number().p1, k -> new HashSet<>(16))
                                .add(row.getUserdefined5Number().p2);
                    } else {
                        String errorMsg = checkLinkDimField(fieldMap, row.getUserdefined5Number().p2,
                                row.getUserdefined5Number().p1);
                        if (!StringUtils.isBlank(errorMsg)) {
                            return errorMsg;
                        }
                    }
                    if (!row.isExtendField(row.getDim6ClassType())) {
                        memberNumMap.computeIfAbsent(row.getUserdefined6Number().p1, k -> new HashSet<>(16))
                                .add(row.getUserdefined6Number().p2);
                    } else {
                        String errorMsg = checkLinkDimField(fieldMap, row.getUserdefined6Number().p2,
                                row.getUserdefined6Number().p1);
                        if (!StringUtils.isBlank(errorMsg)) {
                            return errorMsg;
                        }
                    }
                }
            }
            // Each dimension's member numbers are checked by getErrorMsg; the first non-blank
            // message is returned.
            for (Entry<String, Set<String>> kv : memberNumMap.entrySet()) {
                if (kv.getKey() == null) {
                    continue;
                }
                String errorMsg = PaperTmplExpImpHelper.getErrorMsg(modelNum, kv.getKey(), kv.getValue());
                if (!StringUtils.isBlank(errorMsg)) {
                    return errorMsg;
                }
            }
        }

        return null;
    }

    private static String checkLinkDimField(Map<String, IntrTmplFiled> fieldMap, String extFieldNum, String dimNum) {
        // An empty number passes. Otherwise the field must be in the merge model's fields, and its
        // linked dimension number must equal dimNum lower-cased with the English locale. For
        // example, a link stored as "ab" matches dimNum "AB". Fields without a link, including
        // dimension fields, fail. An empty string, not null, means success.
        if (!StringUtils.isEmpty(extFieldNum)) {
            IntrTmplFiled tmplFiled = fieldMap.get(extFieldNum);
            if (tmplFiled == null) {
                return String
                        .format(ResManager.loadKDString("拓展成员编码%1$s未关联%2$s维度。", "AdjSettingBatchImportPlugin_20",
                                "fi-bcm-formplugin"), extFieldNum, dimNum);
            }
            if (!dimNum.toLowerCase(Locale.ENGLISH).equals(tmplFiled.getLinkDimNum())) {
                return String
                        .format(ResManager.loadKDString("拓展成员编码%1$s未关联%2$s维度。", "AdjSettingBatchImportPlugin_20",
                                "fi-bcm-formplugin"), extFieldNum, dimNum);
            }
        }
        return "";
    }

    private static Long getEunmIdByNum(long modelId, String extFieldNum, String memberNum) {
        // Finds the extend member by number in the model, then the bcm_enumvalue row under that
        // member's enumitem whose text equals memberNum. Null is returned when either step finds
        // nothing. This reverses the id-to-text mapping used on export.
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_structofextend", "id, enumitem",
                new QFilter[] {new QFilter("model", QCP.equals, modelId),
                        new QFilter("number", QCP.equals, extFieldNum)});
        if (dyn != null) {
            DynamicObject eunmDyn = QueryServiceHelper.queryOne("bcm_enumvalue", "id",
                    new QFilter[] {new QFilter("model", QCP.equals, modelId),
                            new QFilter("enumitemid", QCP.equals, dyn.getLong("enumitem")),
                            new QFilter("enumvalue", QCP.equals, memberNum)});
            if (eunmDyn != null) {
                return eunmDyn.getLong("id");
            }
        }
        return null;
    }

    /**
     * 获取拓展模型字段信息
     */
    private static Map<String, IntrTmplFiled> getTmplFileMap(long extModelId) {
        // Collects the target extend model's fields, keyed by number. Extend fields carry their
        // unique and required flags and, when associated, a lower-cased linked dimension number.
        // Dimension fields are stored after them under the dimension number, so on a clash the
        // dimension field replaces the extend field.
        Map<String, IntrTmplFiled> result = new HashMap<>(16);
        QFilter extModelQFilter = new QFilter("extmodelid", QCP.equals, extModelId);
        DynamicObjectCollection extFielddoc = QueryServiceHelper.query("bcm_extmodelfield",
                "id,extmodelid,extfield.number,isnecessary,uniquecheck", new QFilter[] {extModelQFilter});
        if (extFielddoc != null && !extFielddoc.isEmpty()) {
            for (DynamicObject extField : extFielddoc) {
                IntrTmplFiled tmplField = new IntrTmplFiled();
                tmplField.setExtFieldNum(extField.getString("extfield.number"));
                tmplField.setUnique(extField.getBoolean("uniquecheck"));
                tmplField.setRequest(extField.getBoolean("isnecessary"));
                result.put(tmplField.getExtFieldNum(), tmplField);
            }
            // A second query reads the associated dimensions only for the extend field rows found
            // above. A field with several associations yields several rows, and the last row
            // processed sets the link.
            DynamicObjectCollection linkDimDyns = QueryServiceHelper.query("bcm_extmodelfield",
                    "id,extmodelid,extfield.number," + "extfield.entryentityasso.assodim.number",
                    new QFilter[] {new QFilter("id", QCP.in,
                            extFielddoc.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()))});
            if (linkDimDyns != null && !linkDimDyns.isEmpty()) {
                linkDimDyns.stream().filter(e -> e.get("extfield.entryentityasso.assodim.number") != null)
                        .forEach(d -> {
                            String num = d.getString("extfield.number");
                            String dimNum = d.getString("extfield.entryentityasso.assodim.number")
                                    .toLowerCase(Locale.ENGLISH);
                            IntrTmplFiled tmplFiled = result.get(num);
                            if (tmplFiled != null) {
                                tmplFiled.setLinkDimNum(dimNum);
                            }
                        });
            }
        }
        // Dimension fields are read even when the extend model has no extend fields. They get no
        // linked dimension, so checkLinkDimField rejects them.
        DynamicObjectCollection dimFielddoc = QueryServiceHelper.query("bcm_extmodeldim",
                "id,extmodelid,dimension.number,isnecessary,uniquecheck", new QFilter[] {extModelQFilter});
        if (dimFielddoc != null) {
            for (DynamicObject dimField : dimFielddoc) {
                IntrTmplFiled tmplField = new IntrTmplFiled();
                tmplField.setExtFieldNum(dimField.getString("dimension.number"));
                tmplField.setUnique(dimField.getBoolean("uniquecheck"));
                tmplField.setRequest(dimField.getBoolean("isnecessary"));
                result.put(tmplField.getExtFieldNum(), tmplField);
            }
        }
        return result;
    }

}
