/*
 * Saves an entity (organization) dimension member and keeps the related members and
 * multidimensional data in step with it. Before the transaction the first entity's change is
 * logged, and at transaction start the currency member is ensured first. The member is then
 * compared with its stored row in the tree table: new members get intercompany, entity, derived
 * and my-company members, while existing members have their descendants updated and their
 * intercompany member created, moved or deleted to match the inner/outer flags. Last, the
 * accounting part row is saved and the effective/expiry dates and modifier stamps on the name,
 * business and currency change records are filled in.
 */
package kd.fi.bcm.opplugin.dimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * <p>
 * 1、组织成员保存后都会创建一个对应的衍生成员
 * 2、维护该成员相关的数据，如币种变更记录中的币种，不存在时创建一个币种成员
 * </p>
 */
public class EntityMemberSaveOp extends DimensionMemberSaveOp {

    /**
     * Registers the entity-specific save validator in addition to what the parent operation sets
     * up.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 表单校验
        e.addValidator(new EntityMemberSaveValidator());
    }

    /**
     * Runs the parent preparation, then writes the save log for the first data entity only; any
     * further entities in the batch are not logged here.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        SaveDimMemberHelper.saveLog(e.getDataEntities()[0]);
    }

    /**
     * Handles only the first data entity of the operation. The stored row is read before anything
     * is written so that a null result means a new member and a non-null result gives the previous
     * inner/outer flags to compare against.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject dyTree = (DynamicObject) e.getDataEntities()[0];
        long id = dyTree.getLong("id");
        long modelId = dyTree.getLong("model.id");
        String modelNum = dyTree.getString("model.number");
        String number = dyTree.getString("number");

        // The previous outer flag is read through the entity part, because createEntityPart stores
        // isouterorg on that separate row rather than on the tree row itself.
        DynamicObject oldObj = QueryServiceHelper.queryOne(getTreeModelType(),
            "isinnerorg,entitypart.isouterorg", new QFilter("id", QCP.equals, id).toArray());

        // A blank display number falls back to the member number, so later steps always see a
        // display number.
        if (StringUtils.isEmpty(dyTree.getString("shownumber"))) {
            dyTree.set("shownumber", number);
        }

        // 往来关系成员
        boolean isInner = dyTree.getBoolean("isinnerorg");
        // The new outer flag is taken from the tree object as edited; createEntityPart later
        // copies it onto the part row.
        boolean isOuter = dyTree.getBoolean("isouterorg");
        int agg = dyTree.getInt("aggoprt");
        // Multidimensional parent for the intercompany member: ICEntity for an inner org,
        // ICOEntity otherwise, and ICTotal for both whenever model parameter CM060 is on.
        String parentNumber = isInner ? "ICEntity" : "ICOEntity";
        if (ConfigServiceHelper.getBoolParam(modelId, "CM060")) {
            parentNumber = "ICTotal";
        }

        // 币种要优先创建
        createCurrencyMember(dyTree);

        // New member: no row with this id exists in the tree table yet.
        if (oldObj == null) {
            // 往来单位
            if (isInner || isOuter) {
                // Builds the intercompany tree member(s) before the multidimensional member is
                // created under the parent chosen above.
                createInterCompanyMember(dyTree);
                // 维护往来单位的多维
                OlapServiceHelper.createMember(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), number, agg,
                    parentNumber);
            }
            // 维护组织维度的多维
            OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), number);
            // 维护衍生维度的多维
            OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(),
                OlapPresetHelper.getDeriveNum(dyTree, dyTree.getString("parent.number")));
            // 创建我的公司成员
            MemberServiceHelper.createMyCompanyMember(modelId, number, dyTree.getString("name"),
                dyTree.getString("simplename"), agg);
        } else {
            // Existing member: pushes independence and expiry settings down to descendants before
            // the other members are refreshed.
            updateChildrenNode(dyTree);
            // 维护衍生维度的多维
            OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(),
                OlapPresetHelper.getDeriveNum(dyTree, dyTree.getString("parent.number")));
            // 创建我的公司成员
            MemberServiceHelper.createMyCompanyMember(modelId, number, dyTree.getString("name"),
                dyTree.getString("simplename"), agg);

            // Previous flags, as stored before this save.
            boolean fromDbInner = oldObj.getBoolean("isinnerorg");
            boolean fromDbOuter = oldObj.getBoolean("entitypart.isouterorg");
            // 当前需要  是内部组织 并且 是外部组织
            if (isInner && isOuter) {
                // 在往来单位下创建内部组织
                createICMember(dyTree, true, false);
                // 在往来单位下创建共享
                createShareICMember(dyTree);
            } else {
                // Intercompany members are only touched when at least one of the two flags
                // changed; an unchanged member that is neither inner nor outer keeps whatever it
                // has.
                if (isInner != fromDbInner || isOuter != fromDbOuter) {
                    // 查询当前数据在内部往来单位中是否有记录
                    QFilter filter = new QFilter("model", QCP.equals, modelId);
                    // Matches by model and member number, the same key used for intercompany tree
                    // rows throughout this class.
                    filter.and(new QFilter("number", QCP.equals, dyTree.get("number")));
                    // 外部组织变成内部组织，单独维护往来单位成员
                    boolean isOuterToInner = QueryServiceHelper.exists("bcm_icmembertree", filter.toArray()) && isInner;
                    // Operator precedence makes this (both flags flipped) or (now inner with an
                    // existing intercompany row). Example: stored inner=false, outer=true and now
                    // inner=true, outer=false flips both, so the existing intercompany member is
                    // moved under ICEntity instead of being created again.
                    if (isInner != fromDbInner && isOuter != fromDbOuter || isOuterToInner) {
                        // 或者  内部组织变成外部组织
                        changeICMember(dyTree, isInner);
                    } else {
                        // 本身不是往来单位
                        if (!fromDbInner && !fromDbOuter) {
                            // 创建往来单位
                            createICMember(dyTree, isInner, false);
                            // 维护往来单位的多维
                            OlapServiceHelper.createMember(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), number,
                                agg, parentNumber);
                        } else if (!isInner && !isOuter) {
                            // 不是往来单位，需要删除
                            deleteICMember(dyTree);
                        }
                    } 
                }
            }
        }

        // 保存实体部分核算维度数据
        createEntityPart(dyTree);
        // 审计信息
        saveModifyInfo(dyTree, oldObj != null);
    }

    /**
     * Only delegates to the parent; no extra fields are requested here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    /**
     * Keeps one accounting part row per entity member, creating it with a new global id when none
     * is linked and otherwise reloading the stored row so only the copied fields change.
     */
    private void createEntityPart(DynamicObject dyTree) {
        DynamicObject entitypart = (DynamicObject) dyTree.getDynamicObject("entitypart");
        if (entitypart == null) {
            entitypart = BusinessDataServiceHelper.newDynamicObject("bcm_entitymemberpart");
            entitypart.set("id", DBServiceHelper.genGlobalLongId());
        } else {
            entitypart = BusinessDataServiceHelper.loadSingle(entitypart.getLong("id"), "bcm_entitymemberpart");
        }
        // Copies the outer flag and account type from the tree object, then links the part back to
        // the tree by id before saving the part itself.
        entitypart.set("isouterorg", dyTree.getBoolean("isouterorg"));
        entitypart.set("accounttype", dyTree.get("accounttype"));
        dyTree.set("entitypart", entitypart.getLong("id"));
        BusinessDataWriter.save(entitypart.getDataEntityType(), new DynamicObject[] {entitypart});
    }

    /**
     * 涉及到【生效日期】【失效日期】的设置
     */
    private void saveModifyInfo(DynamicObject entityData, boolean isModify) {
        // One timestamp is shared by every stamp written in this call.
        Date nowDate = TimeServiceHelper.now();
        // 名称维护
        DynamicObjectCollection namechangerds = entityData.getDynamicObjectCollection("namechangerds");
        // Walks name records from last to first. The last record is left open (no expiry), and
        // each record from the second on sets the previous record's expiry to the day before its
        // own effective date. Example: records effective on day 10 and day 40 give the first an
        // expiry of day 39 and the second none.
        for (int i = namechangerds.size() - 1; i >= 0; i--) {
            DynamicObject nameData = namechangerds.get(i);
            // 最后一条生效日期 -- 失效日期
            if (i == namechangerds.size() - 1) {
                nameData.set("nameexpdate", null);
            }
            // 修改上一条记录的 失效日期 必须 到当前条的日期 减一天
            if (i > 0) {
                Date nameeffdate = nameData.getDate("nameeffdate");
                // A record without an effective date leaves the previous record's expiry
                // unchanged.
                if (nameeffdate != null) {
                    namechangerds.get(i - 1).set("nameexpdate", DateTimeUtils.getDayBefore(nameeffdate));
                }
            }
            // Only records with no modifier yet get the current user and time, so existing stamps
            // are kept.
            if (StringUtils.isEmpty(nameData.getString("namemodifier"))) {
                nameData.set("namemodifier", RequestContext.get().getCurrUserId());
                nameData.set("namemodifytime", nowDate);
            }
        }
        // 币种维护
        DynamicObjectCollection currencychangerds = entityData.getDynamicObjectCollection("currencychangerds");
        // 主档上的字段，会影响其他地方的展示，所以需要更新值
        if (isModify) { 
            // For an existing member the latest name and currency records decide the fields on the
            // main record, which other views read.
            if (namechangerds.size() > 0) {
                DynamicObject dynamicObject = namechangerds.get(namechangerds.size() - 1);
                entityData.set("name", dynamicObject.get("namerds"));
                entityData.set("simplename", dynamicObject.get("simplenamerds"));
            }
            if (currencychangerds.size() > 0) {
                DynamicObject dynamicObject = currencychangerds.get(currencychangerds.size() - 1);
                entityData.set("currency", dynamicObject.get("currencyrds"));
            }
        } else {
            // 如果时新增的数据，将主记录层的属性更新到第一条
            DynamicObjectCollection nameRecords = entityData.getDynamicObjectCollection("namechangerds");
            // For a new member the direction is reversed: the first name record takes the name and
            // short name from the main record.
            DynamicObject newNameRd = nameRecords.get(0);
            newNameRd.set("namerds", entityData.getString("name"));
            newNameRd.set("simplenamerds", entityData.getString("simplename"));
        }
        // 合并版本维护
        DynamicObjectCollection bizChangerds = entityData.getDynamicObjectCollection("bizchangerds");
        // Business change records follow the same chaining as name records, but each previous
        // expiry is always rewritten from the next record's effective date.
        for (int i = bizChangerds.size() - 1; i >= 0; i--) {
            DynamicObject bizData = bizChangerds.get(i);
            if (i == bizChangerds.size() - 1) {
                bizData.set("bizexpdate", null);
            }
            if (i > 0) {
                bizChangerds.get(i - 1).set("bizexpdate", DateTimeUtils.getDayBefore(bizData.getDate("bizeffdate")));
            }
            // Unlike names and currencies, business records are restamped whenever the record has
            // changed in this save, not only when no modifier is set.
            if (bizData.getDataEntityState().isChanged()) {
                bizData.set("bizmodifier", RequestContext.get().getCurrUserId());
                bizData.set("bizmodifytime", nowDate);
            }
        }
        
        // Currency records only get a modifier and time where none is present.
        for (int i = currencychangerds.size() - 1; i >= 0; i--) {
            DynamicObject currencyData = currencychangerds.get(i);
            if (StringUtils.isEmpty(currencyData.getString("currencymodifier"))) {
                currencyData.set("currencymodifier", RequestContext.get().getCurrUserId());
                currencyData.set("currencymodifytime", nowDate);
            }
        }
    }

    /**
     * Form entity of the member itself.
     */
    @Override
    public String getModelType() {
        return "bcm_entitymember";
    }

    /**
     * Tree entity of the member; beginOperationTransaction reads the stored row from it to tell a
     * new member from an existing one.
     */
    @Override
    public String getTreeModelType() {
        return "bcm_entitymembertree";
    }

    /**
    * 最终，我们都需要维护往来的组织，若要是内部组织、外部组织，在往来下创建组织，
    * 若是 内部加外部组织，需要在往来单位下创建组织并且创建一个共享的组织
    */
    private void createInterCompanyMember(DynamicObject dyTree) {
        // Both flags together produce a stored member under ICEntity plus a share under ICOEntity;
        // a single flag produces one member under the matching parent.
        boolean isInner = dyTree.getBoolean("isinnerorg");
        boolean isOuter = dyTree.getBoolean("isouterorg");
        if (isInner && isOuter) {
            // 在往来单位下创建内部组织
            createICMember(dyTree, true, false);
            // 在往来单位下创建共享
            createShareICMember(dyTree);
        } else {
            // 查询当前数据在内部往来单位中是否有记录
            QFilter filter = new QFilter("model", QCP.equals, dyTree.getLong("model.id"));
            // Any intercompany tree row with the same model and number counts as existing.
            filter.and(new QFilter("number", QCP.equals, dyTree.get("number")));
            // 已有往来单位记录的内部组织，移动到内部往来单位下
            if (isInner && QueryServiceHelper.exists("bcm_icmembertree", filter.toArray())) {
            	// An inner org that already has an intercompany row is moved under ICEntity rather
            	// than created twice.
            	changeICMember(dyTree, true);
            } else {
                // createICMember returns early if a row already exists, so this adds nothing for
                // an outer org that already has one.
                createICMember(dyTree, isInner, false);
            } 
        }
    }

    /**
     * 当前成员是内外部组织
     */
    private void createShareICMember(DynamicObject dyTree) {
        // Looks at the parents of every intercompany row carrying this number to find which side
        // is still missing.
        long modelId = (long) dyTree.getLong("model.id");
        // 查询当前数据在内部往来单位中的父层
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and(new QFilter("number", QCP.equals, dyTree.getString("number")));
        // Collects parent numbers as a set, so duplicate rows under one parent count once.
        Set<String> numbers = QueryServiceHelper
                .query("bcm_icmembertree", "parent.number", filter.toArray()).stream()
                .map(m -> m.getString("parent.number")).collect(Collectors.toSet());
        // 查询当前是否既存在内部也存在外部的父层组织，如果内部存在，外部不存在，则创建外部共享
        if (numbers.contains("ICEntity") && !numbers.contains("ICOEntity")) {
            // Stored only under ICEntity, so the share goes under ICOEntity; if both parents or
            // neither are present, nothing is created.
            createICMember(dyTree, false, true);
        } else if (numbers.contains("ICOEntity") && !numbers.contains("ICEntity")) {
            // Stored only under ICOEntity, so the share goes under ICEntity.
            createICMember(dyTree, true, true);
        }
    }

    /**
     * 当前保存成员，维护币种成员表的数据
     * 
     * @param dyTree
     *            保存保存前的数据
     */
    private void createCurrencyMember(DynamicObject dyTree) {
        // Only the latest currency change record matters; with no records no currency member is
        // needed.
        DynamicObjectCollection record = dyTree.getDynamicObjectCollection("currencychangerds");
        if (record.isEmpty()) {
            return;
        }
        // Latest record wins, matching how saveModifyInfo sets the member's currency from the last
        // record.
        DynamicObject currencyEntity = record.get(record.size() - 1);
        DynamicObject currency = ORM.create().newDynamicObject("bcm_currencymember");
        String modelId = dyTree.getString("model.id");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(currency);
        // Sets the model and the dimension numbered Currency on the new member object before it is
        // saved.
        initModelAndDimension(currency, "Currency", modelId);
        DynamicObject currencyrds = currencyEntity.getDynamicObject("currencyrds");
        String currencyNumber = currencyrds.getString("number");
        QFilter filter1 = new QFilter("number", QCP.equals, currencyNumber);
        QFilter filter2 = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
        QFilter[] filters = new QFilter[] {filter1, filter2};
        // A currency already present in the model's currency tree is left alone, so repeated saves
        // create nothing new.
        boolean exists = QueryServiceHelper.exists("bcm_currencymembertree", filters);
        if (!exists) {
            currency.set("number", currencyNumber);
            currency.set("name", currencyrds.get("name"));
            // The member row is saved first because the tree row links to the saved object
            // returned here.
            Object[] currencys = BusinessDataWriter.save(currency.getDynamicObjectType(), new Object[] {currency});
            DynamicObject currencyTree = ORM.create().newDynamicObject("bcm_currencymembertree");
            DimensionServiceHelper.initDimensionDyObject(currencyTree);
            initModelAndDimension(currencyTree, "Currency", modelId);
            currencyTree.set("member", currency);
            currencyTree.set("number", currency.get("number"));
            currencyTree.set("name", currency.get("name"));
            currencyTree.set("storagetype", 4);
            currencyTree.set("aggoprt", 5);
            currencyTree.set("isleaf", 1);
            currencyTree.set("level", 2);
            // Looks up the tree id of the Currency root for this model; the new node hangs
            // directly below it.
            String parentTreeid = DimensionUtil.getParentid(currencyTree.getString("model.id"), "bcm_currencymembertree",
                "Currency", this.getClass().getName());
            // Long number is the root number, '!' and the currency number, matching the level set
            // above.
            currencyTree.set("longnumber", "Currency!" + currencyTree.getString("number"));
            currencyTree.set("parent", parentTreeid);
            // Appends after the last existing child of the Currency root.
            currencyTree.set("dseq", getDSeq(Long.parseLong(parentTreeid), "bcm_currencymembertree"));
            currencyTree.set("member", currencys[0]);
            currencyTree.set("issysmember", 9);
            BusinessDataWriter.save(currencyTree.getDynamicObjectType(), new Object[] {currencyTree});
            // 维护多维数据
            OlapServiceHelper.createMember(dyTree.getString("model.number"), "Currency", currencyNumber,
                currencyTree.getInt("aggoprt"), "Currency");
            // 创建的时候先默认创建一个过程成员
            createProcessMember(currencyTree, dyTree.getString("model.number"));
        }
    }

    /**
     * Creates a process member that reuses the given tree node's number and name, placed under
     * TCF, unless one with that number already exists in the model.
     */
    private void createProcessMember(DynamicObject memberTree, String modelName) {
        DynamicObject process = ORM.create().newDynamicObject("bcm_processmember");
        String modelId = memberTree.getString("model.id");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(process);
        initModelAndDimension(process, "Process", modelId);
        QFilter filter1 = new QFilter("number", QCP.equals, memberTree.get("number"));
        QFilter filter2 = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
        QFilter[] filters = new QFilter[] {filter1, filter2};
        boolean exists = QueryServiceHelper.exists("bcm_processmembertree", filters);
        if (!exists) {
            process.set("number", memberTree.get("number"));
            process.set("name", memberTree.get("name"));
            // Saves the member first so the tree row can point at the saved object.
            Object[] processs = BusinessDataWriter.save(process.getDynamicObjectType(), new Object[] {process});
            DynamicObject processTree = ORM.create().newDynamicObject("bcm_processmembertree");
            DimensionServiceHelper.initDimensionDyObject(processTree);
            initModelAndDimension(processTree, "Process", modelId);
            processTree.set("member", process);
            processTree.set("number", memberTree.get("number"));
            processTree.set("name", memberTree.get("name"));
            processTree.set("storagetype", 4);
            processTree.set("aggoprt", 5);
            processTree.set("isleaf", 1);
            processTree.set("level", 3);
            // The process node hangs under TCF, so its long number has three parts and level 3.
            String parentTreeid = DimensionUtil.getParentid(modelId, "bcm_processmembertree",
                "TCF",
                this.getClass().getName());
            processTree.set("longnumber", "Process!TCF!" + processTree.getString("number"));
            processTree.set("parent", parentTreeid);
            // Appends after TCF's last existing child.
            processTree.set("dseq", getDSeq(Long.parseLong(parentTreeid), "bcm_processmembertree"));
            processTree.set("member", processs[0]);
            processTree.set("issysmember", 9);
            memberTree.set("issysmember", 9);
            BusinessDataWriter.save(processTree.getDynamicObjectType(), new Object[] {processTree});
            // 维护多维数据
            OlapServiceHelper.createMember(modelName, "Process", memberTree.getString("number"),
                processTree.getInt("aggoprt"), "TCF");
        }
    }

    /**
     * Fills model and dimension references with bare objects that only carry ids.
     */
    private void initModelAndDimension(DynamicObject dy, String number, String modelId) {
        DynamicObject modelOb = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        DynamicObject dimensionOb = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        modelOb.set("id", modelId);
        String selectFields = "id";
        QFilter filter1 = new QFilter("number", QCP.equals, number);
        QFilter filter2 = new QFilter("model.id", QCP.equals, LongUtil.toLong(modelId));
        QFilter[] filters = new QFilter[] {filter1, filter2};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
        // The dimension id is set only when exactly one dimension with that number exists in the
        // model; otherwise the dimension reference keeps no id.
        if (dcs != null && dcs.size() == 1) {
            String dimensionId = dcs.get(0).getString("id");
            dimensionOb.set("id", dimensionId);
        }
        dy.set("model", modelOb);
        dy.set("dimension", dimensionOb);
    }

    /**
     * Descendants are found by long number prefix, so only rows below this node in the same model
     * match.
     */
    private void updateChildrenNode(DynamicObject dyTree) {
        QFilter filter = new QFilter("model", QCP.equals, dyTree.getLong("model.id"));
        // The '!' before the wildcard keeps siblings whose numbers merely start with the same text
        // out of the match.
        filter.and(new QFilter("longnumber", QCP.like, dyTree.getString("longnumber") + "!%"));
        // A non-leaf member marked independent clears the independent flag on all its descendants.
        if (dyTree.getBoolean("isindependentorg") && !dyTree.getBoolean("isleaf")) {
            DynamicObject[] allChildren = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,isindependentorg",
                filter.toArray());
            for (DynamicObject child : allChildren) {
                child.set("isindependentorg", false);
            }
            SaveServiceHelper.save(allChildren);
        }

        // When the member has an expiry date, every descendant gets the same expiry date and
        // clear-org setting.
        if (dyTree.get("expdate") != null) {
            DynamicObject[] allChildren = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,expdate,isclearorg",
                filter.toArray());
            for (DynamicObject child : allChildren) {
                child.set("expdate", dyTree.get("expdate"));
                child.set("isclearorg", dyTree.get("isclearorg"));
            }
            SaveServiceHelper.save(allChildren);
        }
    }

    /**
     * Creates one intercompany tree member under ICEntity or ICOEntity and returns whether it did.
     * A stored member is skipped when any row with the number exists; a share is always created
     * and copies from the first existing row.
     */
    private boolean createICMember(DynamicObject dyTree, boolean isInner, boolean isShare) {
        long modelId = dyTree.getLong("model.id");
        String number = dyTree.getString("number");
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and("number", QCP.equals, number);
        // Dimension id of InternalCompany in this model, stored on the new row.
        Long dimId = MemberReader.getDimensionIdByNum(modelId, "InternalCompany");
        DynamicObjectCollection existsDocs = QueryServiceHelper.query("bcm_icmembertree", "id,parent.number",
            filter.toArray());
        // Returning false here lets callers invoke this method without checking for an existing
        // member first.
        if (!isShare && existsDocs.size() > 0) {
            return false;
        }
        DynamicObject memberTree = ORM.create().newDynamicObject("bcm_icmembertree");
        DimensionServiceHelper.initDimensionDyObject(memberTree);
        memberTree.set("member", 0);
        memberTree.set("number", number);
        memberTree.set("simplename", dyTree.get("simplename"));
        memberTree.set("name", dyTree.get("name"));
        // A share row points at the stored row through copyfrom; a stored row uses 0.
        memberTree.set("storagetype",
            isShare ? StorageTypeEnum.SHARE.getOIndex() : StorageTypeEnum.STORAGE.getOIndex());
        memberTree.set("copyfrom", isShare ? existsDocs.get(0).getLong("id") : 0L);
        memberTree.set("aggoprt", dyTree.get("aggoprt"));
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimId);
        memberTree.set("issysmember", 0);
        memberTree.set("isleaf", 1);
        memberTree.set("level", 4);
        // For a share, a forbidden record is written on the new row, type "0" under ICEntity and
        // "1" under ICOEntity, effective from the model's begin date.
        if (isShare) {
            DynamicObject storageMember = BusinessDataServiceHelper.loadSingle(existsDocs.get(0).getLong("id"),
                "bcm_icmembertree");
            DynamicObjectCollection storageRecords = new DynamicObjectCollection();
            DynamicObjectCollection records = memberTree.getDynamicObjectCollection("forbiddenrecords");
            DynamicObject item = records.addNew();
            item.set("forbiddentype", isInner ? "0" : "1");
            item.set("forbiddenmodifier", RequestContext.get().getCurrUserId());
            item.set("forbiddenmodifytime", new Date());
            item.set("forbiddeneffdate", EntityVersioningUtil.getModelBeginDate(modelId));
            // A deep clone is placed in a fresh collection for the stored member, replacing its
            // forbidden records with this single entry.
            storageRecords.add((DynamicObject) OrmUtils.clone(item, true, true));

            storageMember.set("forbiddenrecords", storageRecords);
            SaveServiceHelper.save(new DynamicObject[] {storageMember});
        }

        // Parent is chosen by the inner flag alone, so a share under ICOEntity is created with
        // isInner=false.
        QFBuilder filterParent = new QFBuilder("model", QCP.equals, modelId);
        filterParent.add("number", QCP.equals, isInner ? "ICEntity" : "ICOEntity");
        DynamicObject parent = QueryServiceHelper.queryOne("bcm_icmembertree", "id, isleaf,longnumber",
            filterParent.toArray());
        long parentId = parent.getLong("id");
        memberTree.set("parent", parentId);
        // Long number extends the parent's with '!' and the member number.
        memberTree.set("longnumber", parent.getString("longnumber") + '!' + number);
        memberTree.set("dseq", getDSeq(parentId, "bcm_icmembertree"));
        SaveServiceHelper.save(memberTree.getDynamicObjectType(), new DynamicObject[]{memberTree});
        // A parent that was a leaf is reloaded and marked as non-leaf now that it has a child.
        if (parent.getBoolean("isleaf")) {
            DynamicObject parentObj = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "isleaf",
                new QFBuilder("id", QCP.equals, parentId).toArray());
            parentObj.set("isleaf", 0);
            SaveServiceHelper.save(parentObj.getDynamicObjectType(), new DynamicObject[] {parentObj});
        }
        return true;
    }

    /**
     * 取消往来组织属性后，需要删除往来单位，同时判断表里是否有数据，如果有报错
     */
    private void deleteICMember(DynamicObject dyTree) {
        // Uses the model reference on the tree object for both the cube number and the id.
        DynamicObject model = (DynamicObject) dyTree.get("model");
        String modelNum = model.getString("number");
        long modelId = model.getLong("id");
        long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.INTERCOMPANY.getNumber());
        String number = dyTree.getString("number");
        // Unless the model sets isSkipOlapCheck, balance data already held for this number in
        // InternalCompany stops the removal with a business error, which happens before any row is
        // deleted.
        boolean needCheck = !ConfigServiceHelper.getBoolParam(modelId, "isSkipOlapCheck");
        if (needCheck && OlapServiceHelper.hasOlapData(modelNum, Lists.newArrayList(number), "InternalCompany")) {
            throw new KDBizException(
                    ResManager.loadKDString("往来组织已经存在报表数据(余额)，不能取消往来组织属性。",
                            "EntityMemberSaveOp_0", "fi-bcm-opplugin", new Object[0]));
        }
        // Restricting to the intercompany dimension keeps rows of other dimensions with the same
        // number out.
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and("dimension", QCP.equals, dimId);
        filter.and("number", QCP.equals, number);
        // 删除往来单位树成员和往来单位成员, 先去掉往来单位树成员
        DynamicObject[] memberTree = BusinessDataServiceHelper.load("bcm_icmembertree", "id,member", filter.toArray());
        // Member ids are collected before the tree rows are deleted, since they are read from
        // those rows.
        List<Long> memberIds = new ArrayList<>(memberTree.length);
        for (int i = 0; i < memberTree.length; i++) {
            memberIds.add(memberTree[i].getLong("member.id"));
        }
        // Deletes tree rows, then their member rows, then the multidimensional member; with no
        // tree rows none of the three happens.
        if (memberTree.length > 0) {
            BusinessDataWriter.delete(memberTree[0].getDynamicObjectType(), memberTree);
            BusinessDataWriter.delete("bcm_intercompanymember", new QFilter[] {new QFilter("id", "in", memberIds.toArray())});
            // 维护多维
            OlapServiceHelper.dropDimensionMember(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), number);
        }
    }

    /**
     * 多维数据移动往来单位
     */
    private void changeICMember(DynamicObject dyTree, boolean isInner) {
        // Moves the existing intercompany tree row under ICEntity when isInner is true, otherwise
        // under ICOEntity.
        Long modelId = ((DynamicObject) dyTree.get("model")).getLong("id");
        String cube = ((DynamicObject) dyTree.get("model")).getString("number");
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        QFilter filter1 = new QFilter("number", QCP.equals, dyTree.get("number").toString());
        QFilter filter2 = new QFilter("number", QCP.equals, isInner ? "ICEntity" : "ICOEntity");
        DynamicObject parent = QueryServiceHelper.queryOne("bcm_icmembertree", "id,longnumber",
            new QFilter[] {filter, filter2});
        DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_icmembertree",
            "number,aggoprt,longnumber,parent", new QFilter[] {filter, filter1});
        // Only parent and long number change; number and aggregation are loaded for the
        // multidimensional step below.
        dot.set("parent", parent.getLong("id"));
        dot.set("longnumber", parent.getString("longnumber") + '!' + dyTree.getString("number"));
        BusinessDataWriter.save(dot.getDataEntityType(), new DynamicObject[] {dot});
        // With CM060 on, beginOperationTransaction places intercompany members under ICTotal for
        // both cases, so the multidimensional move is skipped.
        if (!ConfigServiceHelper.getBoolParam(modelId, "CM060")) {
            // 调整成员的挂接位置
            List<AggFactorMetadataItem> factorList = new ArrayList<>(16);
            factorList.add(OlapUtils.createAggFactorMetadataItem(dot.getString("number"), dot.getInt("aggoprt")));
            // The aggregation factor is dropped from the old parent first and then created under
            // the new one, so the member is never attached to both.
            OlapServiceHelper.dropAggFactor(cube, DimTypesEnum.INTERCOMPANY.getNumber(), isInner ? "ICOEntity" : "ICEntity", factorList);
            OlapServiceHelper.createAggFactor(cube, DimTypesEnum.INTERCOMPANY.getNumber(), isInner ? "ICEntity" : "ICOEntity", factorList);
        }
    }

    /**
     * Next display sequence under a parent: children are read ordered by dseq and the last value
     * plus one is returned. Example: children with 1, 2 and 5 give 6, and no children gives 1.
     */
    public int getDSeq(long id, String entity) {
        QFilter filter = new QFilter("parent", QCP.equals, id);
        QFilter[] filters = new QFilter[] {filter};
        // The first argument only tags the query with this class name.
        DynamicObjectCollection dcs =
            QueryServiceHelper.query(this.getClass().getName(), entity, "dseq", filters, "dseq");
        if (dcs != null) {
            if (dcs.size() == 0) {
                return 1;
            } else {
                return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
            }
        }
        return 1;
    }

}
