/*
 * Acts as a member F7 picker that tunes its fields to the member entity and the calling form, then
 * vets the chosen member before returning it. After creation, the audit-trail data source field
 * shows only for the audit-trail entity. The consolidation scheme field is enabled only for a few
 * parent forms. On return, non-leaf members are accepted or rejected by parent form, while leaf
 * members are checked for shared and calculated status. Only a member that passes every check
 * reaches the inherited return.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.SingleMemberF7Plugin;

public class SingleMemberf74RatePlugin extends SingleMemberF7Plugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		String memberModel = (String) this.getFormCustomParam("entity");
		if(!"bcm_audittrialmembertree".equals(memberModel)) {
			//非审计线索时隐藏数据来源字段
			this.getView().setVisible(Boolean.FALSE, "datasource");
		}
		// cslscheme 默认禁用
		this.getView().setEnable(Boolean.FALSE, "cslscheme");
		
		// Consolidation scheme stays disabled unless the parent is one of these four forms.
		if ("bcm_memberdefaultval".equals(this.getView().getFormShowParameter().getParentFormId())
				|| "fidm_disc_variable".equals(this.getView().getFormShowParameter().getParentFormId())
				|| "bcm_dataperm_report".equals(this.getView().getFormShowParameter().getParentFormId())
				|| "bcm_bizrulelogicalcopy".equals(this.getView().getFormShowParameter().getParentFormId())) {
			//以上父界面允许编辑 cslscheme
			this.getView().setEnable(Boolean.TRUE, "cslscheme");
		}
	}

	@Override
	protected  void exitAndReturn(IDataModel iDataModel) {
		int row = iDataModel.getEntryCurrentRowIndex("treeentryentity");
		DynamicObject selectedRow = (DynamicObject)iDataModel.getEntryRowEntity("treeentryentity", row);
		
			// With no current tree row, the picker closes and returns nothing.
			if(selectedRow == null) {
				this.getView().close();
				return;
			}
			boolean isLeaf = selectedRow.getBoolean("isleaf");
			String memberModel = (String) this.getFormCustomParam("entity");
			String parentFormId = this.getView().getFormShowParameter().getParentFormId();
			// For the disclosure variable parent, every check, including the elimination-template
			// check, is skipped.
			if ("fidm_disc_variable".equals(parentFormId)) {
				// 跳过校验
			}else {
				if (!isLeaf) {
					if ("bcm_memberdefaultval".equals(parentFormId)) {
						// The parent's cached "menu" decides the case: only the adjust-offset
						// entry menu rejects non-leaf members, and even then not for the entity
						// tree.
						String menu =  this.getView().getParentView().getPageCache().get("menu");
						if("bcm_adjustoffset_entry".equals(menu) && !"bcm_entitymembertree".equals(memberModel)) {
							throw new KDBizException(ResManager.loadKDString("请选择明细节点。", "SingleMemberf74RatePlugin_0", "fi-bcm-formplugin", new Object[0]));
						}
					}else if ("bcm_invchangecase".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
						//列号小于维度数量时才要求选明细节点
						Map<String, Object> customParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("customData");
						Integer dimsize = (Integer) customParam.get("dimsize");
						Integer col = (Integer) customParam.get("col");
						// With dimsize 3, a col of 1 is rejected while a col of 3 allows a
						// non-leaf member; a missing value on either side allows it too.
						if(col!= null &&   dimsize != null &&  col < dimsize) {
							throw new KDBizException(ResManager.loadKDString("请选择明细节点。", "SingleMemberf74RatePlugin_0", "fi-bcm-formplugin", new Object[0]));
						}
					}else if("bcm_invlimsheetlist".equals(parentFormId)){
						// 期间维且无 copyfrom 时不要求明细节点
						Map<String, Object> customData = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("customData");
						// A non-leaf member passes only for the period tree with no copyfrom in
						// customData. An account tree node fails, and so does a period node whose
						// customData holds copyfrom.
						if (!"bcm_periodmembertree".equals(memberModel) ||(Objects.nonNull(customData) && Objects.nonNull(customData.get("copyfrom")))) {
							throw new KDBizException(ResManager.loadKDString("请选择明细节点。", "SingleMemberf74RatePlugin_0", "fi-bcm-formplugin", new Object[0]));
						}
					}else if ("bcm_dataperm_report".equals(parentFormId)
							||"bcm_templatemutiscenceset".equals(parentFormId)
							||"bcm_card_myvalue".equals(parentFormId)
							|| "report_card_financialdata".equals(parentFormId)) {
						//跳过
					}else {
						// Any parent form not named above rejects a non-leaf member.
						throw new KDBizException(ResManager.loadKDString("请选择明细节点。", "SingleMemberf74RatePlugin_0", "fi-bcm-formplugin", new Object[0]));
					}
				}else {
					// A leaf row's stored member is loaded through its memberid to read its copy
					// source and calculated flag.
					DynamicObject  source = BusinessDataServiceHelper.loadSingle(memberModel, "copyfrom.id, copyfrom.isleaf,iscaltype",
							new QFBuilder("id","=",selectedRow.getLong("memberid")).toArray());
					// A copyfrom id other than 0 marks a shared member; it is refused when its
					// storage member is not a leaf.
					if(source!= null &&source.getLong("copyfrom.id") !=0 &&(!source.getBoolean("copyfrom.isleaf"))) {
						throw new KDBizException(ResManager.loadKDString("该成员是共享成员，其存储型成员为非明细成员，不能选择。", "SingleMemberf74RatePlugin_1", "fi-bcm-formplugin", new Object[0]));
					}else if ("bcm_accountmembertree".equals(memberModel) && source != null && source.getBoolean("iscaltype")) {
						// 不能选计算类科目
						throw new KDBizException(ResManager.loadKDString("不能选择计算类科目。", "SingleMemberf74RatePlugin_2", "fi-bcm-formplugin", new Object[0]));
					}
				}
			
				// This check runs for leaf and allowed non-leaf picks alike whenever the parent
				// view's entity is the elimination template.
				if ("bcm_invelimtemplate".equals(this.getView().getParentView().getEntityId())) {
					// 只能选择数据来源是分录调整的审计线索
					if ("bcm_audittrialmembertree".equals(memberModel)) {
						if(!"3".equals(selectedRow.getString("datasource"))) {
							throw new KDBizException(ResManager.loadKDString("只能选择数据来源是分录调整的审计线索。", "SingleMemberf74RatePlugin_3", "fi-bcm-formplugin", new Object[0]));
						}
					}

				}
			}
			
			// Reaching this call means every applicable check passed, so the inherited return
			// proceeds.
			super.exitAndReturn(iDataModel);

	}

}
