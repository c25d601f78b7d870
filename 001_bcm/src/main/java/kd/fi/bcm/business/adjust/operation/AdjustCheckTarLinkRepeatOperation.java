/*
 * Warns when an adjustment entry's dimension combination matches a non-source linkage entry.
 * beforeExcute loads linkage configurations with status 1 that are effective in the given year and
 * period. It indexes their non-source entries by account and change type number, and maps each
 * entry id to its configuration number and entity scope. dealAdjustDatas then compares each
 * qualifying entry with candidates under the same key, filtering by entity scope and by the
 * remaining dimensions. It adds one warning per matching entry and reports every adjustment as a
 * success.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.HashMultimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 检查联动目标重复操作
 *
 *  调整分录的维度组合命中联动配置中非源类型的联动分录时，返回警告。
 */

public class AdjustCheckTarLinkRepeatOperation extends AbstractAdjustOperation {
    private final long scenario;
    private final long year;
    private final long period;
    /**
     * Key is the account number + "!" + the change type number; several entries, from one or more
     * configurations, can share a key.
     */
    private final HashMultimap<String, DynamicObject> linkDeploy = HashMultimap.create();
    /**
     * Entity scope per linkage entry id; entries without a scope are absent, and applyEntity
     * treats absence as a match.
     */
    private final Map<Long,DimensionScope> linkApplyEntityMap = new HashMap<>(16);
    /**
     * Configuration number per linkage entry id, used to name the matching configuration in
     * warnings.
     */
    private final Map<Long, String> linkDeployMsg = new HashMap<>(16);

    /**
     * Keys are the fieldmapped names of dimensions on adjustment entries; values are the field
     * names read from linkage entries. Eleven dimensions are mapped.
     */
    private static final Map<String,String> deployMap = new HashMap<>();
    static {
        deployMap.put("account","account");
        deployMap.put("changetype","changetype");
        deployMap.put("audittrail","audittrial");
        deployMap.put("mycompany","mycompany");
        deployMap.put("internalcompany","intercompany");
        deployMap.put("dim1","userdefined1");
        deployMap.put("dim2","userdefined2");
        deployMap.put("dim3","userdefined3");
        deployMap.put("dim4","userdefined4");
        deployMap.put("dim5","userdefined5");
        deployMap.put("dim6","userdefined6");
    }

    public AdjustCheckTarLinkRepeatOperation(Long modelId, Long scenario, Long year, Long period, List<Long> pkids) {
        super(modelId, pkids);
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        // Removes system dimensions other than account, internal company, audit trail, change type
        // and my company. Later field lists and comparisons therefore cover only these five plus
        // the non-system dimensions.
        this.actx.getSctx().removeIf(p -> p.isIssys() && !"account".equals(p.getFieldmapped()) && !"internalcompany".equals(p.getFieldmapped()) && !"audittrail".equals(p.getFieldmapped())  && !"changetype".equals(p.getFieldmapped()) && !"mycompany".equals(p.getFieldmapped()));
    }

    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        queryParam.setLoadType(2);
        //主附源类型 ：联动、自动、用户
        queryParam.addAdjustField("sourcetype");
        //勾稽或者规则类联动生成
        queryParam.addAdjustField("linkcreatetype");
        queryParam.addEntryField("id");
        queryParam.addEntryField("adjust.id");
        queryParam.addEntryField("isdefaultcurrency");
        queryParam.addEntryField("entrysource");
        queryParam.addEntryField("groupnum");
        queryParam.addEntryField("dseq");
        // Loads the number of every dimension left in the context, which key building, applyEntity
        // and equals read.
        this.actx.getSctx().getFieldMap().keySet().forEach(field -> queryParam.addEntryField(field + ".number"));
    }

    /**
     * 查询模型、场景下启用且在年度期间生效的联动配置，
     * 收集其中非源类型的联动分录及适用实体范围
     */
    @Override
    protected void beforeExcute() {
        QFBuilder qf = new QFBuilder("model", "=", this.getModelId());
        qf.add("id", "in", LinkageMappingServiceHelper.queryIds(this.getModelId(), scenario));
        qf.add("status", "=", "1");
        Collection<DynamicObject> filterLinks = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", this.getLinkEntrySelectField(), qf.toArray()).values();
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(this.getModelId());
        filterLinks.forEach(link -> {
            // isApply decides effectiveness from the configuration's effective rows and the
            // model's year ids.
            if (ConvertDifferenceHandle.isApply(year, period, link.getDynamicObjectCollection("effective"), yearIdsList)) {
                link.getDynamicObjectCollection("entryentity").forEach(detailLink -> {
                    // Source-type entries are skipped; only the other linkage types are indexed as
                    // targets.
                    if (!LinkageTypeEnum.SOURCE.getIndex().equals(detailLink.getString("linkagetype"))){
                        linkDeploy.put(detailLink.getString("account.number").concat("!").concat(detailLink.getString("changetype.number")), detailLink);
                        linkDeployMsg.put(detailLink.getLong("id"),link.getString("number"));
                    }
                });
            }
        });
        // With nothing indexed the whole operation stops with an exception instead of passing
        // every adjustment.
        if(this.linkDeploy.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("无可用联动配置信息。", "AdjustCheckTarLinkRepeatOperation_0", "fi-bcm-business", new Object[0]));
        }
        // A configuration's entity scope is stored under each of its entry ids, as applyEntity
        // looks it up by entry id; a missing scope counts as a match.
        filterLinks.forEach(dys ->{
            DimensionScope entityScope = LinkageMappingServiceHelper.getApplyEntityScope(this.getModelId(), dys);
            if(entityScope!=null){
                dys.getDynamicObjectCollection("entryentity").forEach(detailLink -> this.linkApplyEntityMap.put(detailLink.getLong("id"),entityScope));
            }
        });
    }


    /**
     * Field list for the linkage configuration query. Each context dimension is translated through
     * deployMap, and the set drops duplicate names.
     */
    private String getLinkEntrySelectField(){
        Set<String> fields = new HashSet<>(8);
        fields.add("id");
        fields.add("number");
        fields.add("entryentity.groupnum");
        fields.add("entryentity.seq");
        fields.add("entryentity.linkagetype");
        for(Dimension dim : this.actx.getSctx().getDimensions()){
            fields.add(deployMap.get(dim.getFieldmapped()) + ".number");
        }
        fields.add("effective.effectiveyear");
        fields.add("effective.effectiveperiod");
        fields.add("effective.applytype");
        fields.add("effective.yearscope");

        fields.add("applyentity.entityisexcept");
        fields.add("applyentity.entitymeb");
        fields.add("applyentity.property");
        fields.add("applyentity.propertyvalue");
        fields.add("applyentity.entityrange");
        return String.join(",",fields);
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        String adjustNum = adjustDy.getString("number");
        //自动联动，联动产生的 不需要检查
        if(ElimRptAdjSourceTypeEnum.LINK.getValue() == adjustDy.getInt("sourcetype") ||
                ElimRptAdjSourceTypeEnum.AUTO.getValue() == adjustDy.getInt("sourcetype")){

            // Adjustments created by linkage or automatically are passed as successes without
            // checking any entry.
            this.addSuccessOper(adjustDy.getLong("id"));
            return;
        }
        adjustDatas.stream().filter(this::needCheck).forEach(adjustData -> {
            // Built the same way as the keys in beforeExcute, so the lookup finds entries with
            // equal account and change type numbers.
            String packKey = adjustData.getString("account.number").concat("!").concat(adjustData.getString("changetype.number"));
            Set<DynamicObject> linkDeployGroup = this.linkDeploy.get(packKey);
            
            if(linkDeployGroup != null  && linkDeployGroup.size()>0){
                // Each match becomes a "configuration, group, sequence" label, and the set
                // collapses duplicate labels.
                Set<String> linkSchemeNums = linkDeployGroup.stream().filter(e->this.applyEntity(e,adjustData))
                        .filter(linkScheme -> this.equals(linkScheme,adjustData)).map(p -> String.format(ResManager.loadKDString("%1$s组%2$s序号%3$s", "AdjustCheckTarLinkRepeatOperation_1", "fi-bcm-business", new Object[0]),this.linkDeployMsg.get(p.getLong("id")),p.getString("groupnum"),p.getString("seq"))).collect(Collectors.toSet());
      
                // One warning per adjustment entry lists all its matches; for example, an entry in
                // group 1, sequence 3 that matches two configurations yields a single warning
                // naming both.
                if(linkSchemeNums.size()>0){
                        //分组号“”下序号为“”的分录，在主附联动设置“”的目标联动类型中。
                    this.addWarnOper(adjustNum, adjustDy.getLong("id"),String.format(ResManager.loadKDString("分组号“%1$s”下序号为“%2$s”的分录，在主附联动设置“%3$s”的目标联动类型中。", "AdjustCheckTarLinkRepeatOperation_2", "fi-bcm-business", new Object[0]), adjustData.getString("groupnum"),adjustData.getString("dseq"),linkSchemeNums));
                }
              
            }
        });
        // The adjustment counts as a success even when warnings were added above.
        this.addSuccessOper(adjustDy.getLong("id"));
    }
    
    private boolean applyEntity(DynamicObject e, DynamicObject adjustData) {
    	DimensionScope dimensionScope = this.linkApplyEntityMap.get(e.getLong("id"));
    	if(dimensionScope == null)
    		return true;

    	// When isRelaProcess accepts the entry's process, the scope is tested against the merge
    	// member instead of the entity.
    	String entityNum = OrgRelaProcessMembPool.isRelaProcess(adjustData.getString("process.number")) ? adjustData.getString("merge.number") : adjustData.getString("entity.number");
    	if(!dimensionScope.contains(entityNum))
    		return false;
    	
    	return true;
    }
    
    /**
     * 仅检查默认本位币分录，跳过分录来源为2、4、6的分录
     */
    private boolean needCheck(DynamicObject adjustData){
        if(!adjustData.getBoolean("isdefaultcurrency")){
            return false;
        }
        //分录来源
        if (Arrays.asList(2,4,6).contains(adjustData.getInt("entrysource"))) {
            return false;
        }
        return true;
    }

    /**
     * Every remaining context dimension must match. Account and change type are already equal
     * through the lookup key, and audit trail is left out of the comparison.
     */
    private boolean  equals(DynamicObject linkScheme,DynamicObject adjustData){
        return this.actx.getSctx().getDimensions().stream().filter(p ->
                !PresetConstant.AUDITTRIAL_DIM.equals(p.getNumber())
                        && !PresetConstant.ACCOUNT_DIM.equals(p.getNumber())
                        && !PresetConstant.CHANGETYPE_DIM.equals(p.getNumber())
        ).allMatch(p -> {
            // The linkage side is read through the deployMap field name and the adjustment side
            // through fieldmapped. checkIsMatch then compares the two members under the scenario,
            // year and period given to this operation.
            IDNumberTreeNode link =  MemberReader.findMemberByNumber(this.getModelNum(),p.getNumber(), linkScheme.getString( deployMap.get(p.getFieldmapped())  + ".number"));
            IDNumberTreeNode srcData = MemberReader.findMemberByNumber(this.getModelNum(),p.getNumber(), adjustData.getString(p.getFieldmapped() + ".number"));
            return LinkageMappingServiceHelper.checkIsMatch(AdjustOperationHelper.createVersionParam(getModelId(), scenario, year, period), link,srcData, false);
        });
    }
    /**
     * Nothing is needed after the run; the warnings and successes have already been recorded per
     * adjustment.
     */
    @Override
    protected void afterExcute() {
      
    }


    @Override
    protected Map<String, Object> createRecordParam() {
        Map<String, Object> param = new HashMap<>();
        param.put("model", this.getModelId());
        param.put("scenario", this.scenario);
        param.put("year", this.year);
        param.put("period", this.period);
        return param;
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.CHECKTARLINKREPEATOPERATION;
    }

}
