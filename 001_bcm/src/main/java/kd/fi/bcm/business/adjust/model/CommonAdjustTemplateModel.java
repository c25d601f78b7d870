/*
 * Turns a stored adjustment template, whose body is a spreadsheet, into row entries.
 * loadDynaObj2Model lets the base class fill the header, then reads the execute order and parses
 * the spreadsheet. collectSpreadDataFromTemplate then walks the first sheet. Row 0 supplies the
 * column headers, which createOrGetIndexMap maps to column indexes. Each later row with dimension
 * data becomes a CommonTemplateEntry holding direction, amount or formula, and member IDs. The raw
 * spreadsheet and timestamp fields are then cleared, leaving getEntries and getSpreadManager to
 * carry the body.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * <p>
 * 通用调整模板是以电子表格事务为模板，其内包含单据体 <br/>
 * 单据头 <br/>
 * <br/>
 *
 */
public class CommonAdjustTemplateModel extends RptAdjustTemplateModel implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set from outside through setMergeNode; loading never touches it.
	 */
	private IDNumberTreeNode mergeNode;
	
	private Set<Long> orgScope;// 可配置 业务组织范围
	
	/**
	 * Null until loadDynaObj2Model runs, then rebuilt on each load.
	 */
	private List<CommonTemplateEntry> entries;
	
	private SpreadManager spreadManager;
	
	public static final String EXECUTEORDER = "executeorder";
	
	public BigDecimal getExecuteOreder(){
		// Falls back to 99999 when no order is stored; a stored value is cast, so it must be a
		// BigDecimal.
		return this.get(EXECUTEORDER)==null?BigDecimal.valueOf(99999):(BigDecimal)this.get(EXECUTEORDER);
	}
	
	public void setExecuteOrder(BigDecimal order){
		put(EXECUTEORDER, order);
	}

	/**
	 * Returns 0 when OrgRelaProcessMembPool does not flag the process as a relation process,
	 * whatever is stored; otherwise a missing value also gives 0.
	 */
	@Override
	public long getCvtBeforeCurrencyId() {
		// 仅在需要进行折算时，获取当前环境对应币种
		if(OrgRelaProcessMembPool.isRelaProcess(getProcess())){
			return get("cvtbeforecurrency", Long.valueOf(0)).longValue();			
		}else{
			return 0;
		}
	}
	

	
	/**
	 * 基类Model与设计时记录的模型对象基本一致，直接赋值;
	 * 自行处理特别的field
	 * 
	 * @param dyna
	 */
	@Override
	public void loadDynaObj2Model(DynamicObject dyna){
		// Order matters: collectSpreadDataFromTemplate reads getData(), so it must run before
		// setData(null) clears it.
		super.loadDynaObj2Model(dyna);
		setExecuteOrder(dyna.getBigDecimal(EXECUTEORDER));
		// Parsed from the JSON string in the data field, separate from the serialized bytes that
		// collectSpreadDataFromTemplate reads.
		spreadManager = JsonSerializerUtil.toSpreadManager((String)dyna.get("data"));
		collectSpreadDataFromTemplate();
		this.setSpreadJson(null);
		this.setData(null);
		this.setModifyTime(null);
		this.setCreateTime(null);
	}
		
	private void collectSpreadDataFromTemplate(){
		entries = new ArrayList<CommonTemplateEntry>();
		// Deserializes the template bytes from getData; only sheet 0 is read.
		SpreadManager sm = (SpreadManager)ObjectSerialUtil.deSerializedBytesAdjust(this.getData());
		Sheet sheet = sm.getBook().getSheet(0);
		Map<String, Integer> idx = createOrGetIndexMap(sheet);
		// The values collection is a live view, so removing through it also drops Entity from idx.
		// The Entity column is then neither checked for emptiness nor copied into row data.
		Collection<Integer> dimIdx = idx.values();
		if(idx.containsKey("Entity")) {
			dimIdx.remove(idx.get("Entity"));
		}
		CommonTemplateEntry entry ;
		int maxRow = sheet.getMaxRowCount();
		boolean isHasDimData = Boolean.FALSE;
		// Row 0 holds the column headers read by createOrGetIndexMap, so data starts at row 1; the
		// loop stops before maxRow.
		for(int row =  1; row < maxRow; row++){ // skip title row
			// Reset for each row, so only cells of the current row decide whether it is kept.
			isHasDimData = Boolean.FALSE;
			if(isEmptRow(sheet, row, dimIdx)) continue;
			entry = new CommonTemplateEntry();
			entry.setRow(row);
			for(Map.Entry<String, Integer> cell : idx.entrySet()){				
				Cell cs = sheet.getCell(row, cell.getValue());
				if("debit".equals(cell.getKey()) || "credit".equals(cell.getKey())){
					// A debit or credit cell with neither value nor formula is skipped, so the
					// direction comes from whichever of the two columns is filled.
					if(cs == null || (cs.getValue() == null && !cs.hasFormula())) continue;
					entry.setDc("debit".equals(cell.getKey())?DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS:DrCRDirectEnum.BORROW_MINUS_lOAN_PLUS);
					// Marks a balance line only when the cell's isBlanceLine user object is the
					// string 1.
					entry.setBalanceLine("1".equals(cs.getUserObject("isBlanceLine")));
					entry.setHasFormula(cs.hasFormula());							
					// Formula cells keep the formula text and leave value null; plain cells
					// convert their value to BigDecimal.
					if(entry.isHasFormula()){
						entry.setOrginFormula(cs.getFormula());
					}else{
						entry.setValue(InvestUtils.convertToBigDecimal(cs.getValue()));
					}
				}else{
					// 维度单元格取成员ID，其余单元格取原值
					if(cs != null && (((String) cs.getUserObject("entitysign","")).startsWith("bcm_"))){
						entry.getRowData().put(cell.getKey(), cs.getUserObject("membid"));
						isHasDimData = Boolean.TRUE;						
					}else{
						if(cs != null){
							entry.getRowData().put(cell.getKey(), cs.getValue());
						}
					}					
				}
			}
			// 不为空行
			if(isHasDimData){
				// A row is kept only if at least one bcm_ dimension cell was found; rows with only
				// amounts or plain values are dropped.
				entries.add(entry);				
			}
		}
		
	}
	
	/**
	 * True when every listed column either is blank, with no text, member or formula, or holds
	 * text containing = or --. With no columns, allMatch yields true and every row counts as
	 * empty.
	 */
	private static boolean isEmptRow(Sheet sheet,Integer row,Collection<Integer> cols){
		return cols.stream().allMatch(col->{
			Cell cell = sheet.getCell(row, col);
			if((cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString())) && cell.getMemberFromUserObject() == null && !cell.hasFormula()){
				return true;
			}else if(cell.getValue() != null && (cell.getValue().toString().contains("=") || cell.getValue().toString().contains("--"))){
				return true;
			}else {
				return false;
			}
		});
		
	}
	
	/**
	 * Scans header row 0. A column signed with bcm_, other than bcm_mergenode, is keyed by its
	 * first dimension's number; a header whose dimension number is Entity maps Entity to that
	 * column. Other signed columns, such as debit and credit, are keyed by the sign itself.
	 * Unsigned columns are left out, and a repeated key keeps the rightmost column.
	 */
	public static Map<String, Integer> createOrGetIndexMap(Sheet effectiveSheet){
		// 维度
		Map<String, Integer> indexMap = new HashMap<>(16);
		for(int i = 0; i < effectiveSheet.getMaxColumnCount(); i++){
			Cell cell = effectiveSheet.getCell(0, i);
			if(cell != null && cell.getUserObject("entitysign") != null){
				String sign = (String)cell.getUserObject("entitysign");
				if(StringUtils.isNotEmpty(sign) && sign.startsWith("bcm_") && !("bcm_mergenode".equals(sign))){
					indexMap.put(cell.getDimension(0).getNumber(), i);
				}else{
					indexMap.put(sign, i);
				}
			}
		}
		return indexMap;
	}
	
	public Set<Long> getOrgScope() {
		return orgScope;
	}

	public void setOrgScope(Set<Long> orgScope) {
		this.orgScope = orgScope;
	}

	public List<CommonTemplateEntry> getEntries() {
		return entries;
	}
	
	@Override
	public String getProcess() {
		return super.getProcess();
	}

	public void setMergeNode(IDNumberTreeNode mergeNode) {
		this.mergeNode = mergeNode;
	}

	public IDNumberTreeNode getMergeNode() {
		return mergeNode;
	}

	public SpreadManager getSpreadManager() {
		return spreadManager;
	}
	
}
