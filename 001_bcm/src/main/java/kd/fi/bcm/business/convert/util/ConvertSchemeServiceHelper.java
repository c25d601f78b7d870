/*
 * Works out currency conversion settings for a consolidation model: an organization's conversion
 * path from its default currency to its parent's, and the model's base conversion formula. The
 * public getOrgConvertPath reads the auto-convert flag through ExchangeQueryHelper and hands it to
 * a private overload. That overload resolves entity and currency members via MemberReader and
 * throws KDBizException when a default currency has no currency member. getBaseConvertFormula
 * copies balance, profit/loss and rights settings from a bcm_basecvtformula record, takes
 * audit-trail members from that record or from fallback members, and uses
 * BaseConvertFormula.getDefaultValue when no record is found.
 */
package kd.fi.bcm.business.convert.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 折算服务辅助类
 * 
 */
public class ConvertSchemeServiceHelper {

	/**
	 * 获取组织的汇率转换路径。
	 * 
	 * @param baseData 折算服务上下文基础数据 
	 * @param orgId    当前要取路径的组织id, 不能为null。
	 *
	 * @return 币别路径：组织默认币，以及与之不同的父级组织默认币；无需折算时为空
	 */
	public static PairList<Long, String> getOrgConvertPath(BaseData baseData, Long orgId){
		// When this flag is false, the overload does no member lookups at all and goes straight to
		// its final clear-and-return.
		boolean autoConvert = ExchangeQueryHelper.getAutoConvert(baseData,orgId);
		return getOrgConvertPath(baseData, orgId, autoConvert);
	}

	/**
	 *
	 * 获取组织汇率挂接路径
	 * @param baseData 基础数据
	 * @param orgId 组织ID
	 * @param isAutoConvert 单独去判断是否折算，true 折算，false 不折算
	 * @return 汇率路径
	 */
	private static PairList<Long, String> getOrgConvertPath(BaseData baseData, Long orgId, boolean isAutoConvert){

		PairList<Long,String> path = new PairList<>();
		Long modelId = baseData.getModel().id;
		if(isAutoConvert) {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId,orgId);
			// The organization stores its default currency as a number, so the number is looked up
			// in the currency dimension of the model found by modelId.
			IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId),orgNode.getCurrency());
			if (currencyNode == IDNumberTreeNode.NotFoundTreeNode){
				throw new KDBizException(String.format(ResManager.loadKDString("组织 %1$s 的默认币 %2$s 不存在币别维度成员中。", "ConvertSchemeServiceHelper_1", "fi-bcm-business", new Object[0]), orgNode.getNumber(),orgNode.getCurrency()));
			} else {
				// The organization's own currency goes in first. An organization in HKD under a
				// parent in CNY thus yields the pairs (HKD id, HKD) then (CNY id, CNY).
				path.addPair(currencyNode.getId(),currencyNode.getNumber());
			}
			IDNumberTreeNode parentNode = orgNode.getParent();
			// The root "Entity" is no org, so its currency is not added.
			if (parentNode.getCurrency() != null && !parentNode.getNumber().equals("Entity")) {
				IDNumberTreeNode parentCurrencyNode = MemberReader.findCurrencyMemberByNum(
						MemberReader.findModelNumberById(modelId), parentNode.getCurrency());
				if (parentCurrencyNode == IDNumberTreeNode.NotFoundTreeNode) {
					throw new KDBizException(String.format(ResManager.loadKDString("父级组织 %1$s 的默认币 %2$s 不存在币别维度成员中。", "ConvertSchemeServiceHelper_2", "fi-bcm-business", new Object[0]), parentNode.getNumber(),parentNode.getCurrency()));
				}
				// Currencies are compared by member number. When they are equal nothing is
				// returned here and control falls through to the clear at the end.
				if (!currencyNode.getNumber().equals(parentCurrencyNode.getNumber())) {
					path.addPair(parentCurrencyNode.getId(),parentCurrencyNode.getNumber());
					// This early return is the only way the caller gets a non-cleared path, which
					// then holds two pairs.
					return path;
				}
			}
		}
		// Every path that does not return early ends here, so the caller gets an empty path
		// whenever no conversion is needed. That covers auto-convert being off, a parent without a
		// currency, and the root "Entity" as parent. It also covers a parent whose currency
		// matches the org's.
		path.toList().clear();
		return path;
	}

	public static BaseConvertFormula getBaseConvertFormula(long modelId, long scenarioId) {
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", modelId);
		builder.add("scenario", "=", 0);
		DynamicObject formulaObject = BusinessDataServiceHelper.loadSingleFromCache("bcm_basecvtformula", "id, balance, profitloss, rights, " +
				"convertmodel, convertaudittrial, cvtdiffaudittrial", builder.toArray());
		if(formulaObject != null){
			BaseConvertFormula convertFormula = new BaseConvertFormula();
			convertFormula.setBalance(formulaObject.getInt("balance"));
			convertFormula.setProfitloss(formulaObject.getInt("profitloss"));
			convertFormula.setRights(formulaObject.getInt("rights"));
			// Only convertmodel "1" fills the conversion audit trail; any other value leaves it
			// unset on the formula.
			if(formulaObject.getString("convertmodel").equals("1")){
				if(formulaObject.getDynamicObject("convertaudittrial")!=null){
					convertFormula.setConvertAudittrial(formulaObject.getDynamicObject("convertaudittrial").getString("number"));
				}else{
					// The fallback accepts EntityInput only if an audit-trail member with that
					// number exists in this model and its storage type is not SHARE.
					QFBuilder qf = new QFBuilder("model", "=", modelId);
					qf.add("number", "=", "EntityInput");
					qf.add("storagetype","!=", StorageTypeEnum.SHARE.index);
					if(QueryServiceHelper.exists("bcm_audittrialmembertree", qf.toArray())){
						convertFormula.setConvertAudittrial("EntityInput");
					}
				}
			}
			// Unlike the conversion audit trail, the difference audit trail is filled whatever
			// convertmodel holds, with TraDif as the same kind of fallback.
			if(formulaObject.getDynamicObject("cvtdiffaudittrial")!=null){
				convertFormula.setCvtDiffAudittrial(formulaObject.getDynamicObject("cvtdiffaudittrial").getString("number"));
			}else{
				QFBuilder qf = new QFBuilder("model", "=", modelId);
				qf.add("number", "=", "TraDif");
				qf.add("storagetype","!=", StorageTypeEnum.SHARE.index);
				if(QueryServiceHelper.exists("bcm_audittrialmembertree", qf.toArray())){
					convertFormula.setCvtDiffAudittrial("TraDif");
				}
			}
			return convertFormula;
		}else{
			// No formula record matched the filter, so the model-level default is returned in its
			// place.
			return BaseConvertFormula.getDefaultValue(modelId);
		}
	}

}
