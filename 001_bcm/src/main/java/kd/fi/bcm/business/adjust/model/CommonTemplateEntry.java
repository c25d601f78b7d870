/*
 * Holds one parsed template row: direction, balance-line flag, either an amount or a formula, the
 * sheet row number, and dimension values keyed by column name. clone gives each copy its own
 * row-data map so copies can be edited apart.
 */
package kd.fi.bcm.business.adjust.model;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.DrCRDirectEnum;

public class CommonTemplateEntry implements Serializable,Cloneable {
	private static final long serialVersionUID = 1L;
	private boolean isBalanceLine;
	private DrCRDirectEnum dc;
	/**
	 * Stays 0 unless set; entries parsed from a sheet start at row 1.
	 */
	private int row = 0;
	
	/**
	 * Defaults to true, so an entry never given setHasFormula is treated as formula-based.
	 */
	private boolean hasFormula = true;
	private String orginFormula;
	private BigDecimal value;
	private List<String> floatFormulas;//浮动公式
	
	// rows except dc column
	private Map<String,Object> rowData = Maps.newHashMap();

	public CommonTemplateEntry() {
	}


	public boolean isBalanceLine() {
		return isBalanceLine;
	}

	public void setBalanceLine(boolean isBalanceLine) {
		this.isBalanceLine = isBalanceLine;
	}

	public DrCRDirectEnum getDc() {
		return dc;
	}

	public void setDc(DrCRDirectEnum dc) {
		this.dc = dc;
	}

	public Map<String, Object> getRowData() {
		return rowData;
	}

	public void setRowData(Map<String, Object> rowData) {
		this.rowData = rowData;
	}

	public boolean isHasFormula() {
		return hasFormula;
	}

	public void setHasFormula(boolean hasFormula) {
		this.hasFormula = hasFormula;
	}

	public String getOrginFormula() {
		return orginFormula;
	}

	public void setOrginFormula(String orginFormula) {
		this.orginFormula = orginFormula;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public List<String> getFloatFormulas() {
		// Without explicit float formulas, returns an immutable one-element list of orginFormula,
		// which holds null for value rows.
		if(floatFormulas == null){
			return Collections.singletonList(orginFormula);
		}
		return floatFormulas;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getRow() {
		return row;
	}


	public void setFloatFormulas(List<String> floatFormulas) {
		this.floatFormulas = floatFormulas;
	}


	@SuppressWarnings("unchecked")
	@Override
	public CommonTemplateEntry clone() {
		try {
			
			CommonTemplateEntry clone = (CommonTemplateEntry) super.clone();
			// Copies rowData into a new HashMap so edits to the clone's map don't reach the
			// original; map values and floatFormulas stay shared. rowData must be a HashMap, or
			// this cast throws ClassCastException.
			clone.setRowData((Map<String,Object>) ((HashMap<String,Object>)this.getRowData()).clone());
			return clone;
		} catch (CloneNotSupportedException ecp) {
			// The class implements Cloneable, so this path is not reached in practice; it is
			// wrapped as KDBizException.
			throw new KDBizException("CommonTemplateEntry.clone fail:"+ecp.getMessage()); 
		}
		
	}
	
}
