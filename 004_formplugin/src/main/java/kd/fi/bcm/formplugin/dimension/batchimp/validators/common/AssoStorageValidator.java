/*
 * Checks an imported member row that names an associated storage member (assostoremem) and works
 * out which member it links to. validate first screens the row: an empty association passes,
 * parameter CM043 must be on, shared members pass, and only dynamic members may carry an
 * association. It then searches rows still waiting in the same import through findMemInCache. On a
 * hit it registers the row with AssoImportSuccessSubscriber; otherwise it searches persisted
 * members through PersistProxy and attaches the match with RowDataExtUtil.addAssoDy. For account
 * and user-defined dimensions a candidate must also have a compatible data type, with enum types
 * resolved through the model's bcm_enumitem records.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.event.AssoImportSuccessSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * 维度关联存储成员校验器
 *
 */
public class AssoStorageValidator extends AbstractDimensionImportValidator {

    /**
     * 校验数据
     *
     * @param bill 单据数据
     * @return 校验结果
     */
    @Override
    public Optional<String> validate(ImportBillData bill) {
        // The associated dimension's entity name comes from the type of the extparent object, so
        // that value must already be a DynamicObject. The name selects the special branches below
        // for bcm_audittrialmembertree and for the account and user-defined trees.
        String assoDimNum = ((DynamicObject) bill.getData().get("extparent")).getDynamicObjectType().getName();
        JSONObject data = bill.getData();
        // 取当前存储方式
        String storagetype = data.getString("storagetype");
        // 取父节点编号
        String number = data.getString("number");
        // 取关联维度存储成员
        String assoStorageNum = ImportHelper.getImportBillProp(bill, "assostoremem.number").toString();
        // 如果关联存储成员为空，则不进行校验
        if (StringUtils.isEmpty(assoStorageNum)) {
            return Optional.empty();
        }

        // 校验参数CM043是否启用
        if (!ConfigServiceHelper.getBoolParam(ImportContextHolder.getModelId(), "CM043")) {
            return Optional.of(ImportMsgUtils.paramNoOpenOfCM043());
        }

        // 如果当前成员是共享类型，直接通过
        if (StorageTypeEnum.SHARE.getOIndex().equals(storagetype)) {
            // Because this test comes after the CM043 check, a shared row with an association is
            // accepted only when CM043 is on.
            return Optional.empty();
        }

        // 如果当前成员不是动态类型，提示当前成员不是动态类型
        if (!StorageTypeEnum.DYNAMIC.getOIndex().equals(storagetype)) {
            return Optional.of(ImportMsgUtils.onlyDynamicMemInput());
        }

        // 查找缓存中是否存在关联成员
        Map<String, Object> result = findMemInCache(number, assoStorageNum, assoDimNum, data);
        // code is SUCCESS when a waiting row matched, ERROR only when the row's own enum item
        // could not be resolved, and CLASS_NOT_FOUND_EXCEPTION when no waiting row fits; that last
        // case falls through to the persisted lookup below.
        String code = (String) result.get("code");

        // 报错，直接返回
        if (ResultCodeEnum.ERROR.getCode().equals(code)) {
            return Optional.of(result.get("msg").toString());
        }

        // 查找成功，记录关联关系
        ImportBillData assoCacheMem = (ImportBillData) result.get("member");

        if (ResultCodeEnum.SUCCESS.getCode().equals(code) && assoCacheMem != null) {
            // The link is recorded by row id and associated number rather than by a DynamicObject,
            // since the matched member so far exists only as import data.
            AssoImportSuccessSubscriber.addDependCtrlOrgListener(RowDataExtUtil.getId(bill), assoStorageNum, bill);
        } else {
            // 未查找到该父节点的任何子成员
            List<DynamicObject> dynamicObjects = PersistProxy.instance.listMemberByFilter(x -> {
                String assoLongnumber = x.getString("longnumber");
                String longnumber = data.getString("longnumber");
                // A persisted member qualifies when its longnumber contains the row's longnumber
                // followed by '!', i.e. it lies beneath the current member; e.g. row longnumber
                // A!B matches A!B!C but not A!BC.
                return assoLongnumber.contains(longnumber + '!');
            });

            // An empty result means the current member has no persisted descendants at all, so no
            // associated member can be found.
            if (!CollectionUtils.isNotEmpty(dynamicObjects)) {
                return Optional.of(ImportMsgUtils.notExistOfAssoMem());
            }

            List<DynamicObject> assoDys = dynamicObjects.stream()// 取出关联存储成员
                .filter(x -> assoStorageNum.equals(x.getString("number")))// 取出末级成员
                .filter(x -> x.getBoolean("isleaf"))// 过滤掉标签类型存储成员
                .filter(x -> !StorageTypeEnum.LABEL.getOIndex().equals(x.getString("storagetype")))// 过滤掉动态类型存储成员
                .filter(x -> !StorageTypeEnum.DYNAMIC.getOIndex().equals(x.getString("storagetype")))
                .collect(Collectors.toList());

            // 单独处理报表数据源维度
            if ("bcm_audittrialmembertree".equals(assoDimNum)) {
                // This step only narrows the list. findMemInCache applies the same rule to waiting
                // rows, so both lookups accept the same kind of report data source member.
                assoDys = assoDys.stream()// 过滤父节点类型
                    .filter(x -> x.getString("longnumber").contains("RptDS!"))// 过滤存储类型
                    .filter(x -> StorageTypeEnum.STORAGE.getOIndex().equals(x.getString("storagetype")))// 过滤数据源类型
                    .filter(x -> DataSourceEnum.REPORTENTRY.getOIndex().equals(x.getString("datasource")))// 转换
                    .collect(Collectors.toList());
            }

            DynamicObject dynamicObject = null;
            // 单独处理科目和自定义维度
            if ("bcm_accountmembertree".equals(assoDimNum) || "bcm_userdefinedmembertree".equals(assoDimNum)) {
                // 将导入数据的类型进行匹配
                String datatype = data.getString("datatype");
                // An enum row is compared by the data type of its enum item; -1 from
                // queryDatatypeOfEnum means no enum item of the dimension has that name.
                if ("6".equals(datatype)) {
                    String enumDatatype = queryDatatypeOfEnum(data);
                    if ("-1".equals(enumDatatype)) {
                        return Optional.of(ImportMsgUtils.notExistEnumOfMem());
                    }
                    datatype = enumDatatype;
                }
                // As in the batch lookup, text/number ("0"/"1") match each other and equal datatypes match.
                dynamicObject = filterDatatypeOfMem(assoDys, datatype);
            } else {
                // Other dimensions take the first candidate in list order with no data type check.
                if (assoDys.size() > 0) {
                    // 默认取第一个
                    dynamicObject = assoDys.get(0);
                }
            }

            // Also reached when account or user-defined candidates exist but none has a compatible
            // data type.
            if (dynamicObject == null) {
                // 未找到匹配的关联存储成员
                return Optional.of(ImportMsgUtils.notExistOfAssoMem());
            }

            // 在行数据中做添加
            RowDataExtUtil.addAssoDy(bill, dynamicObject);
        }
        return Optional.empty();
    }

    /**
     * 在缓存中查找数据
     *
     * @param number
     * @param assoStorageNum
     * @param assoDimNum
     * @param data
     * @return
     */
    private Map<String, Object> findMemInCache(String number, String assoStorageNum, String assoDimNum,
                                               JSONObject data) {
        // Builds a map with the keys code, msg and member, which validate reads back. A waiting
        // row qualifies when its longnumber contains number + '!' (under the current member) but
        // not assoStorageNum + '!' (not beneath the associated member), its number equals
        // assoStorageNum, and its storage type is neither label nor dynamic. Rows with an empty
        // longnumber are dropped.
        Map<String, Object> result = new HashMap<>(16);
        // 从缓存中查找关联维度存储成员
        List<ImportBillData> assoCacheMems = ImportContextHolder.getAllWaitingImportData()// 过滤掉关联存储成员的下级
            .stream().filter(x -> (StringUtils.isNotEmpty(x.getData().getString("longnumber")) && !x.getData()
                .getString("longnumber").contains(assoStorageNum + '!')))// 取出当前成员下的数据
            .filter(x -> (StringUtils.isNotEmpty(x.getData().getString("longnumber")) && x.getData().getString("longnumber")
                .contains(number + '!')))// 取出存储成员
            .filter(x -> assoStorageNum.equals(ImportHelper.getImportBillProp(x, "number").toString()))// 过滤掉标签类型
            .filter(x -> !StorageTypeEnum.LABEL.getOIndex().equals(x.getData().getString("storagetype")))// 过滤掉动态类型
            .filter(x -> !StorageTypeEnum.DYNAMIC.getOIndex().equals(x.getData().getString("storagetype")))
            .collect(Collectors.toList());

        // 单独处理报表数据源维度
        if ("bcm_audittrialmembertree".equals(assoDimNum)) {
            assoCacheMems = assoCacheMems.stream()// 过滤父节点类型
                .filter(x -> x.getData().getString("longnumber").contains("RptDS!"))// 过滤存储类型
                .filter(x -> StorageTypeEnum.STORAGE.getOIndex().equals(x.getData().getString("storagetype")))// 过滤数据源类型
                .filter(x -> DataSourceEnum.REPORTENTRY.getOIndex().equals(x.getData().getString("datasource")))// 转换
                .collect(Collectors.toList());
        }

        // An empty candidate list skips to the CLASS_NOT_FOUND_EXCEPTION result at the end.
        if (CollectionUtils.isNotEmpty(assoCacheMems)) {
            // 单独处理科目和自定义维度
            if ("bcm_accountmembertree".equals(assoDimNum) || "bcm_userdefinedmembertree".equals(assoDimNum)) {
                String datatype = data.getString("datatype");
                if ("6".equals(datatype)) {
                    String enumDatatype = queryDatatypeOfEnum(data);
                    // Only this case yields ERROR, so validate reports it directly instead of
                    // trying persisted members.
                    if ("-1".equals(enumDatatype)) {
                        result.put("msg", ImportMsgUtils.notExistEnumOfMem());
                        result.put("code", ResultCodeEnum.ERROR.getCode());
                        result.put("member", null);
                        return result;
                    }
                    datatype = enumDatatype;
                }
                ImportBillData importBillData = filterDatatypeOfCacheMem(assoCacheMems, datatype);
                // No compatible waiting row gives CLASS_NOT_FOUND_EXCEPTION, which lets validate
                // go on to search persisted members.
                if (importBillData == null) {
                    result.put("msg", ImportMsgUtils.notExistSuitOfAssoMem());
                    result
                            .put("code", ResultCodeEnum.CLASS_NOT_FOUND_EXCEPTION.getCode());
                    result.put("member", null);
                    return result;
                }
                result.put("msg", "");
                result.put("code", ResultCodeEnum.SUCCESS.getCode());
                result.put("member", importBillData);
                return result;
            } else {
                result.put("msg", "");
                result.put("code", ResultCodeEnum.SUCCESS.getCode());
                // Outside the account and user-defined dimensions, the first waiting candidate is
                // taken without a data type check.
                result.put("member", assoCacheMems.get(0));
                return result;
            }
        }

        result.put("code", ResultCodeEnum.CLASS_NOT_FOUND_EXCEPTION.getCode());
        result.put("msg", ImportMsgUtils.notExistSuitOfAssoMem());
        result.put("member", null);
        return result;
    }

    /**
     * 缓存数据循环过滤数据类型
     *
     * @param assoCacheMems
     * @param datatype
     * @return
     */
    private ImportBillData filterDatatypeOfCacheMem(List<ImportBillData> assoCacheMems, String datatype) {
        // Waiting rows hold the data type as a DataTypeEnum name, so each is converted to its
        // index with setCodeValueReverse before comparison. The first compatible row in list order
        // wins.
        for (ImportBillData assoCacheMem : assoCacheMems) {
            String assoMemDt = assoCacheMem.getData().getString("datatype");
            assoMemDt = setCodeValueReverse(assoMemDt);

            // A row with an unrecognised datatype name is skipped.
            if ("-1".equals(assoMemDt)) {
                continue;
            }

            // 如果为枚举，取命中一个枚举名称
            if ("6".equals(assoMemDt)) {
                // enumitem must be a JSONObject here. When no enum item of the dimension has this
                // name, assoMemDt stays 6 and then matches only an identical datatype.
                String enumName = ((JSONObject) assoCacheMem.getData().get("enumitem")).getString("name");
                Map<Object, DynamicObject> enumDts = queryAllEnumOfDim();
                // 查询枚举的类型
                Optional<DynamicObject> enumitem =
                        enumDts.values().stream().filter(y -> enumName.equals(y.getString("name"))).findFirst();
                if (enumitem.isPresent()) {
                    assoMemDt = enumitem.get().getString("datatype");
                }
            }

            // 文本和数字可以兼容返回
            if ((("0".equals(datatype) || "1".equals(datatype)) && ("0".equals(assoMemDt) || "1".equals(assoMemDt))
                    || datatype.equals(assoMemDt))) {
                // Example: datatype 0 against a candidate of 1 matches through the text/number
                // rule, while 0 against 2 fails both tests and the loop moves on.
                return assoCacheMem;
            }
        }
        return null;
    }

    /**
     * 将类型的名称转换成序号保持一致
     *
     * @param assoMemDt
     * @return
     */
    private String setCodeValueReverse(String assoMemDt) {
        // Linear search from DataTypeEnum name to OIndex; any name not in the enum, including
        // null, yields -1.
        for (DataTypeEnum value : DataTypeEnum.values()) {
            if (value.getName().equals(assoMemDt)) {
                return value.getOIndex();
            }
        }
        return "-1";
    }

    /**
     * 过滤实际成员类型
     *
     * @param assoMems
     * @param datatype
     * @return
     */
    private DynamicObject filterDatatypeOfMem(List<DynamicObject> assoMems, String datatype) {
        // Uses the same matching as filterDatatypeOfCacheMem, but persisted members already store
        // the data type as an index, so there is no name conversion or -1 skip. The enum name is
        // read through the enumitem.name property path.
        for (DynamicObject assoMem : assoMems) {
            String assoMemDt = assoMem.getString("datatype");
            // 如果为枚举取枚举的真实类型
            if ("6".equals(assoMemDt)) {
                String enumName = assoMem.getString("enumitem.name");
                Map<Object, DynamicObject> enumDts = queryAllEnumOfDim();
                // 查询枚举的类型
                Optional<DynamicObject> enumitem =
                    enumDts.values().stream().filter(y -> enumName.equals(y.getString("name"))).findFirst();
                if (enumitem.isPresent()) {
                    assoMemDt = enumitem.get().getString("datatype");
                }
            }
            // 文本和数字可以兼容返回
            if ((("0".equals(datatype) || "1".equals(datatype)) && ("0".equals(assoMemDt) || "1".equals(assoMemDt))
                    || datatype.equals(assoMemDt))) {
                return assoMem;
            }
        }
        return null;
    }

    /**
     * 查询枚举的实际类型
     *
     * @param data
     * @return
     */
    private String queryDatatypeOfEnum(JSONObject data) {
        // 如果为枚举取枚举的真实类型
        String enumName = ((JSONObject) data.get("enumitem")).getString("name");
        // The row's enumitem must be a JSONObject. The first enum item with the same name supplies
        // the type, and -1 is returned when none matches or the dimension has no enum items.
        Map<Object, DynamicObject> datatypeDys = queryAllEnumOfDim();
        // 查询枚举的类型
        if (datatypeDys.size() > 0) {
            Optional<DynamicObject> enumitem =
                datatypeDys.values().stream().filter(x -> enumName.equals(x.getString("name"))).findFirst();
            if (enumitem.isPresent()) {
                return enumitem.get().getString("datatype");
            }
        }
        // 说明不存在这个指定的枚举
        return "-1";
    }

    /**
     * 从缓存查询所有的枚举值
     *
     * @return
     */
    private Map<Object, DynamicObject> queryAllEnumOfDim() {
        // Enum items are scoped to the model and dimension of the current import context, whose
        // numbers MemberReader turns into ids. Callers read only the values of the returned map.
        String dimNum = ImportContextHolder.getImportContext().getImportDimension().getString("number");
        String modelNum = ImportContextHolder.getImportContext().getImportModel().getString("number");
        // 校验取id
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("dimension", "=", dimensionId);
        return BusinessDataServiceHelper.loadFromCache("bcm_enumitem", "name, datatype", qf.toArray());
    }
}
