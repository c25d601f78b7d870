/*
 * Creates a consolidation model on save. Before the transaction it assigns the model a global id
 * and, in one transaction, grants the current user all function permissions, through the EPM
 * permission service for EPM apps or the local helper otherwise. Inside the transaction it derives
 * display fields and the cube number, stores the dynamic-service flag CM006, checks and caches the
 * data source, presets permissions, dimensions and rate-entity members, and seeds investment
 * settings. Afterwards it turns on dynamic OLAP when CM006 is set and syncs the EPBS model record.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.model.ModelSyncHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.helper.InitModelServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IDimensionComponent;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.business.invest.changecase.InvChangeTypeServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.olap.dynamic.DynamicOlapHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.DimProcessEntity;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.util.DataConnectCacheUtil;
import kd.fi.bcm.common.util.DatasourceModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.opplugin.AbstractBcmBaseOpServicePlugin;

public class ModelSaveOp extends AbstractBcmBaseOpServicePlugin {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ModelSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 获取模型对象
		DynamicObject model = e.getDataEntities()[0];

		// 初始化模型基本信息
		initCommmonInformation(model);

		// 写入新建模型的默认参数
		configModelParam(model);

		// 检查并缓存数据源
		DataConnectCacheUtil.checkDataSource(model.getString("datasource.number"));
		DatasourceModel datasourcemodel = new DatasourceModel(model.getString("datasource.dataconnect"),
				model.getString("datasource.username"), model.getString("datasource.password"));
		// The cache entry is keyed by the model's cube number and holds the data source's
		// connection, user and password.
		DataConnectCacheUtil.cacheDataSource(model.getString("number"), datasourcemodel);

		// 预置模型权限
		InitModelServiceHelper.preSetModelPerm(model);

		// 预置模型所需的基础维度
		preDims(model);

		// 默认投融管理参数设置
		InvRelationSetHelper.saveRelationParam(model.getLong("id"));
		// 设置默认投融变动类型
		InvChangeTypeServiceHelper.setDefaultChangeType(model.getLong("id"));
	}

	/**
	 * 修改前生成模型id
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// 添加分布式事务，事务范围是生成id 到添加权限
		try (TXHandle tx = TX.required()){
			try {
				DynamicObject model = e.getDataEntities()[0];
				// A report type equal to RPT's index selects RPT; any other value, null included,
				// selects CM.
				ApplicationTypeEnum app = null;
				String reporttype = model.getString("reporttype");
				if (ApplicationTypeEnum.RPT.getOIndex().equals(reporttype)) {
					app = ApplicationTypeEnum.RPT;
				} else {
					app = ApplicationTypeEnum.CM;
				}
				// The id is set here so that the permission grant, the cube number and the
				// parameter and preset steps can all key on it.
				long id = DBServiceHelper.genGlobalLongId();
				model.set("id", id);
				if(AppUtil.isEpmAppId(app.getAppnum())){
					//为当前用户添加该模型的所有功能权限
					//业务数据id
					String _modelId = String.valueOf(id);
					//用户ID
					String _userId = RequestContext.get().getUserId();
					// The arguments are the model id as a string, the current user id and the app
					// number.
					DispatchServiceHelper.invokeBizService("epm","eb", "EPMPermissionService", "addEPMPermByUser",new Object[]{_modelId,_userId, app.getAppnum()});
				}else{
					BcmFunPermissionHelper.addAllRootPermByUser(String.valueOf(id), RequestContext.get().getUserId(), app);
				}
			} catch (Throwable ex) {
				// Any failure rolls back the id and permission transaction and resurfaces as a
				// business exception carrying the printed error.
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.printError(ex));
			}
		}

	}


	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject model = e.getDataEntities()[0];
		if (model.getBoolean("monthinclude13")) {
		}
		// 动态服务
		long modelId = model.getLong("id");
		String cube = model.getString("number");
		// This reads back the CM006 flag that configModelParam wrote during the transaction.
		if (ConfigServiceHelper.getBoolParam(modelId, "CM006")) {
			DynamicOlapHelper.setDynamicModel(modelId, cube, true);
			DimProcessEntity.aggEIRptAndEAdj(cube);
		}
		// 生成EPBS模型关联数据
		ModelSyncHelper.saveEpbsModel(modelId, model.getString("reporttype"));
	}

	/**
	 * 预置维度
	 */
	private void preDims(DynamicObject model) {
		ApplicationTypeEnum app = null;
		// This is the same RPT/CM choice as in beforeExecuteOperationTransaction.
		if(ApplicationTypeEnum.RPT.getOIndex().equals(model.getString("reporttype"))) {
			app = ApplicationTypeEnum.RPT;
		}else {
			app = ApplicationTypeEnum.CM;
		}
		PreDimensionUtil pre = new PreDimensionUtil(model,app);
		List<IDimensionComponent> dimemtrees = pre.resolveDimemTrees();
		pre.afterModelSave(dimemtrees);
		changeRatePreset(model);
	}

	//更改RatePreset的属性，默认统一，不维护汇率维度
	private void changeRatePreset(DynamicObject model) {
		QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
		// Puts the RatePreset and RateEntity entity members on the model's DefaultRateScheme, with
		// display order 10000 and the exchange-rate flag set.
		QFilter qFilter2 = new QFilter("number", "in", new String[]{"RatePreset","RateEntity"});
		DynamicObject[] dyc = BusinessDataServiceHelper.load("bcm_entitymembertree" , "dseq,cslscheme,number,ISEXCHANGERATE" , new QFilter[] {qFilter,qFilter2});

		QFilter qf = new QFilter("number", "=", "DefaultRateScheme").and("model", "=", model.getLong("id"));
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[] {qf});

		for(DynamicObject dot : dyc) {
			dot.set("cslscheme", dy.getLong("id"));
			dot.set("dseq", 10000);
			dot.set("ISEXCHANGERATE", Boolean.TRUE);
		}
		SaveServiceHelper.save(dyc);
		setParentChildren(model);
	}

	private void setParentChildren(DynamicObject model) {
		// The pairs read parent_child: the entity dimension's own member over RateEntity, and
		// RateEntity over RatePreset, created in the model's cube.
		String[] parntChildNums = {DimTypesEnum.ENTITY.getNumber() + "_" + "RateEntity", "RateEntity_RatePreset"};
		OlapServiceHelper.batchCreateDimensionMembers(model.getString("number"), DimTypesEnum.ENTITY.getNumber(), parntChildNums);
	}

	/**
	 * 补充基本信息
	 */
	private void initCommmonInformation(DynamicObject model) {
		String beginyearofmonth = model.getString("beginyearofmonth");
		String beginperiod = model.getString("beginperiod");
		// The text is the fiscal-year text of beginyearofmonth, then beginperiod, then the month
		// suffix, so period 1 reads as that text plus "1月".
		model.set("beginperiodtext", FyEnum.getValue(beginyearofmonth) + beginperiod + "月");
		// E.g. shownumber " A01 " with id 123 gives CUBEA01123.
		model.set("number", "CUBE" + model.getString("shownumber").trim() + model.getString("id"));
		model.set("status", "C");
	}


	/**
	 * 初始化新建模型的参数：写入动态服务参数
	 */
	private void configModelParam(DynamicObject model) {
		//设置是否动态服务标志
		QFilter qf = new QFilter("id", "=", model.getLong("datasource.id"));
		DynamicObject ds = QueryServiceHelper.queryOne("epbs_datasource", "serveraddress,port,username,password", qf.toArray());
		// The flag comes from probing the model's data source server with its stored address, port
		// and credentials.
		boolean isDy = OlapServiceHelper.checkDSIsEnableDynamic(ds.getString("serveraddress"), ds.getString("port"), ds.getString("username"), ds.getString("password"));
		// requiresNew gives the parameter write its own transaction, committed or rolled back
		// apart from the model save.
		try(TXHandle tx = TX.requiresNew("ParamSettingUtils")) {
			try {
				boolean finalIsDy = isDy;
				ParamSettingServiceHelper.save(model.getLong("id"), "CM006", (value) -> finalIsDy);
			} catch (Exception ex) {
				tx.markRollback();
				throw new KDBizException("");
			}
		}
	}

}
