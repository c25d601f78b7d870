/*
 * Base form plugin for a paper-template spreadsheet that keeps two lazily built models, the
 * template model and the spread model, in fields backed by the page cache. getTemplateModel reads
 * the cache, then the form's custom parameter, then creates a fresh model chosen by spread key,
 * and writes the result back; getSpreadModel reads the cache, then the template model's data, then
 * builds an empty spread. The template model is stored as byte-serialized text and the spread
 * model as JSON. Cell updates are written both to the server-side sheet and, through
 * SpreadClientInvoker, to the client view.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.papertemplate.CommonPaperTemplateModel;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateSpreadKeyEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public abstract class AbstractPaperTemplate extends SpreadBasePlugin
		implements ISpreadModelSupplier, ISupportPageCacheProxy{
	
	protected final String KEY_TEMPLATE_MODEL= "paper_template_model";
	protected final String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";
	protected final String SPREAD_KEY =  PaperTemplateSpreadKeyEnum.INTERNAL_TRANSACTION.getKey();

	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractPaperTemplate.class);
	
	protected CommonPaperTemplateModel template;
	
	protected SpreadManager spread;
	
	@Override
	public String getSpreadKey() {
		return SPREAD_KEY;
	}

	@Override
	public SpreadManager getSpreadModel() {
		// The field shortcut makes repeated calls reuse one instance; later edits reach the page
		// cache only when cacheSpreadModel is called.
		if(spread!=null) return spread;

		boolean hasCache=true;
		String spreadModelSerial = getPageCache().get(KEY_SPREAD_MODEL);
		Predicate<String> isEmpty = StringUtils::isEmpty;
		// On a cache miss a template plugin seeds the spread from the template model's data, and
		// hasCache false makes the result get cached below.
		if(isEmpty.test(spreadModelSerial)){
			if(isTemplatePlugin()){
				spreadModelSerial = getTemplateModel().getData();
			}
			hasCache=false;
		}

		if(!isEmpty.test(spreadModelSerial))
			spread = JsonSerializerUtil.toSpreadManager(spreadModelSerial);
		else
			spread = buildSpreadManager();
		// Only a spread not taken from the page cache is written back, so a cached one is not
		// serialized again here.
		if(!hasCache) 
			cacheSpreadModel(spread);
		
		return spread;
	}
	
	/**
	 * Creates an empty spread named after the template, lets IntrTemplateHelper.repairTableRow
	 * adjust its rows, then stores it in both the field and the page cache at once.
	 */
	protected SpreadManager buildSpreadManager(){
		SpreadManager spread = new SpreadManager(getTemplateModel().getName(), null);
		IntrTemplateHelper.repairTableRow(spread);
		this.spread = spread;
		getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(spread));
		return spread;
	}

	public void cacheSpreadModel(){
		cacheSpreadModel(getSpreadModel());
	}
	
	@Override
	public void cacheSpreadModel(SpreadManager spread){
		getPageCache().put(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(spread));
	}
	
	public CommonPaperTemplateModel getTemplateModel(){
		if(template!=null) return template;
		String serial = getPageCache().get(KEY_TEMPLATE_MODEL);
		Predicate<String> isEmpty = StringUtils::isEmpty;
		
		// Order of sources: page cache, then the form custom parameter under the same key, then a
		// new model; only the last two paths write to the cache.
		if(isEmpty.test(serial)){
			serial = (String) getFormCustomParam(KEY_TEMPLATE_MODEL);
			
			if(!isEmpty.test(serial))
				template = getTemplateModelFromSerial(serial);
			else
				template = newInstancePaperTemplate();
			
			getPageCache().put(KEY_TEMPLATE_MODEL, toSerialTemplateModel(template));
		}else{
			template = getTemplateModelFromSerial(serial);
		}
		
		return template;
	}
	
	private CommonPaperTemplateModel newInstancePaperTemplate(){
		// INTERNAL_TRANSACTION and INV both give InnerTradeTemplateModel and any other key the
		// common model; with getSpreadKey as written here the first case is taken.
		PaperTemplateSpreadKeyEnum paperTemplateSpreadKeyEnum = PaperTemplateSpreadKeyEnum.getSpreadKeyEnumByKey(getSpreadKey());
		switch (paperTemplateSpreadKeyEnum) {
		case INTERNAL_TRANSACTION:
			return new InnerTradeTemplateModel();
		case INV:
			return new InnerTradeTemplateModel();
		default:
			return new CommonPaperTemplateModel();
		}
	}
	
	/**
	 * Callers work on the first sheet of the book only.
	 */
	protected Sheet getEffectiveSheet(){
		return getSpreadModel().getBook().getSheet(0);
	}
	
	protected CommonPaperTemplateModel getTemplateModelFromSerial(String serial){
		return (CommonPaperTemplateModel)deSerializedBytes(serial);
	}
	
	protected String getTemplateModelSerial(){
		return toSerialTemplateModel(getTemplateModel());
	}
	
	protected String getSpreadModelSerial(){
		return toSerialSpreadModel(getSpreadModel());
	}
	
	protected SpreadManager getSpreadModelFromSerial(String serial){
		return JsonSerializerUtil.toSpreadManager(serial);
	}
	
	protected String toSerialTemplateModel(CommonPaperTemplateModel model){
		return toByteSerialized(model);
	}
	
	public String toSerialSpreadModel(SpreadManager spread){
		return JsonSerializerUtil.toJson(spread);
	}
	
	protected void cacheTemplateModel(){
		getPageCache().put(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
	}
	
	public void cacheTemplateModel(CommonPaperTemplateModel model){
		getPageCache().put(KEY_TEMPLATE_MODEL, toSerialTemplateModel(model));
	}
	
	/**
	 * Returning true lets getSpreadModel fall back to the template model's data; a subclass
	 * returning false goes straight to an empty spread.
	 */
	protected boolean isTemplatePlugin(){
		return true;
	}
	
	abstract public boolean checkIsExistReport();
	
	@Override
	public boolean isOpenPageCacheProxy() {
		return true;
	}
	
	/**
	 * A null field clears the cell; the value is set on the server sheet first and then sent to
	 * the client as a one-element update list, so both sides show the same text.
	 */
	protected void invokeJsUpdateCellValues(int r,int c,IntrField field){
		String msg = field==null?null:field.getName();
		getEffectiveSheet().getCell(r, c).setValue(msg);
		List<Map<String, Object>> cellValues = new ArrayList<>();
		cellValues.add(packedUpdateCellMap(r,c,msg));
		invokeSpreadUpdateValueMethod(cellValues);
	}
	
	protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues){
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY, cellValues);
	}
	
	/**
	 * Builds the row, column and value map keyed by the names the client update method expects.
	 */
	public Map<String, Object> packedUpdateCellMap(int r,int c,Object value){
		Map<String, Object> valMap = new HashMap<>();
		valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
		valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
		valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
		return valMap;
	}
	
}
