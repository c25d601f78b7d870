/*
 * Describes one field through its identity and reference (id, extFieldRefId, extFieldRefType,
 * number, name, seq) and its binding and display (boundField, dataType, showType, converType). It
 * also holds an optional enum value list, an optional formula with its order, and flags for
 * read-only, join key, required, unique and dimension linking. Four constructors each fill a
 * different subset of these and leave the rest null or false, so setters must supply the
 * remainder. Static factories build the fixed sell and buy fields from shared constants, and
 * getCommonField returns both together.
 */
package kd.fi.bcm.business.innertrade.model;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.ExtRateTypeEnum;
import kd.fi.bcm.common.enums.MetricDatatypeEnum;

public class IntrField implements Serializable {

    private static final long serialVersionUID = 2634726246786307550L;

    private Long id;

    /**
     * Not set by the enum-list constructor, so fields built that way keep a null extFieldRefId
     * until setExtFieldRefId is called.
     */
    private Long extFieldRefId;

    /**
     * 元数据类型
     */
    private String extFieldRefType;

    private String number;

    private String name;

    /**
     * Set only by the first two constructors or by setSeq. Fields from the other constructors,
     * including the sell and buy fields, have a null seq, so unboxing getSeq() without a null
     * check throws NullPointerException.
     */
    private Integer seq;

    private String boundField;

    private String dataType;

    private String showType;

    /**
     * The setter and getter pass the same list reference, so changes made through getEunmList are
     * seen by every holder of this field.
     */
    private List<Object> eunmList;

    private String eunmDataType;
    
    private String converType;
    
    /**
     * No constructor sets formula or formulaSeq; both stay null until their setters run.
     */
    private String formula;
    
    private Integer formulaSeq;
    
    private boolean isReadOnly = false;

    private boolean isJoinKey = false;

    /**
     * Boolean.FALSE auto-unboxes to false, so these defaults behave the same as the plain false
     * used for the other flags.
     */
    private boolean isRequired = Boolean.FALSE;

    private boolean isUnique = Boolean.FALSE;
    
    /**
     * isLinkDim and dimInfo are set only through their setters, so every newly constructed field
     * starts unlinked with a null dimInfo.
     */
    private boolean isLinkDim = false;
    
    private Tuple<Long, String,String> dimInfo;
    
    /**
     * Builds a new mutable list on each call, holding a fresh sell field first and a fresh buy
     * field second. Callers may therefore change the list or the fields without affecting later
     * calls.
     */
    public static List<IntrField> getCommonField() {
        List<IntrField> intrFieldList = Lists.newArrayList();
        intrFieldList.add(getSellField());
        intrFieldList.add(getBuyField());
        return intrFieldList;
    }

    /**
     * Builds the sell-side field with extFieldRefType dim, boundField entity and the text data
     * type. It sets all four flags (read-only, join key, required, unique) to true, with NUM
     * conversion and show type F7. The name is loaded through ResManager on every call, and seq
     * stays null.
     */
    public static IntrField getSellField(){
        return new IntrField(IntrConstant.SELL_FIELD_ID,IntrConstant.SELL_FIELD_REF_ID,
                "dim",IntrConstant.FIELD_ORG_NUMBER,
                ResManager.loadKDString("销售方","IntrField_01","fi-bcm-business",new Object[0]),
                "entity", MetricDatatypeEnum.TEXT.index,
                Boolean.TRUE,Boolean.TRUE,Boolean.TRUE,
                Boolean.TRUE,ExtRateTypeEnum.NUM.index,"F7");
    }

    /**
     * Matches getSellField except for the buy-side id, ref id, number constant and name, and a
     * boundField of internalcompany.
     */
    public static IntrField getBuyField(){
        return new IntrField(IntrConstant.BUY_FIELD_ID,IntrConstant.BUY_FIELD_REF_ID,
                "dim",IntrConstant.FIELD_IC_NUMBER,
                ResManager.loadKDString("采购方","IntrField_02","fi-bcm-business",new Object[0]),
                "internalcompany", MetricDatatypeEnum.TEXT.index,
                Boolean.TRUE,Boolean.TRUE,Boolean.TRUE,
                Boolean.TRUE,ExtRateTypeEnum.NUM.index,"F7");
    }

    public IntrField(Long id, Long extFieldRefId, String extFieldRefType, String number, String name, Integer seq) {
        this.id = id;
        this.extFieldRefId = extFieldRefId;
        this.extFieldRefType = extFieldRefType;
        this.number = number;
        this.name = name;
        this.seq = seq;
    }

    public IntrField(Long id, Long extFieldRefId, String extFieldRefType, String number, String name, String dataType, Integer seq) {
        this.id = id;
        this.extFieldRefId = extFieldRefId;
        this.extFieldRefType = extFieldRefType;
        this.number = number;
        this.name = name;
        this.dataType = dataType;
        this.seq = seq;
    }

    /**
     * Parameter order differs from the other constructors because number and name come before
     * extFieldRefType, so swapping adjacent String arguments still compiles. extFieldRefId and seq
     * stay null.
     */
    public IntrField(Long id, String number, String name,String extFieldRefType, String boundField, String dataType, List<Object> eunmList, String eunmDataType,String converType,String showType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.extFieldRefType = extFieldRefType;
        this.boundField = boundField;
        this.dataType = dataType;
        this.eunmList = eunmList;
        this.eunmDataType = eunmDataType;
        this.converType = converType;
        this.showType = showType;
    }

    /**
     * The sell and buy factories use this constructor. It sets every flag except isLinkDim and
     * leaves seq, the enum list and the formula null.
     */
    public IntrField(Long id, Long extFieldRefId, String extFieldRefType, String number, String name, String boundField, String dataType, boolean isReadOnly, boolean isJoinKey, boolean isRequired, boolean isUnique,String converType,String showType) {
        this.id = id;
        this.extFieldRefId = extFieldRefId;
        this.extFieldRefType = extFieldRefType;
        this.number = number;
        this.name = name;
        this.boundField = boundField;
        this.dataType = dataType;
        this.isReadOnly = isReadOnly;
        this.isJoinKey = isJoinKey;
        this.isRequired = isRequired;
        this.isUnique = isUnique;
        this.converType = converType;
        this.showType = showType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getExtFieldRefId() {
        return extFieldRefId;
    }

    public void setExtFieldRefId(Long extFieldRefId) {
        this.extFieldRefId = extFieldRefId;
    }

    public String getExtFieldRefType() {
        return extFieldRefType;
    }

    public void setExtFieldRefType(String extFieldRefType) {
        this.extFieldRefType = extFieldRefType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getConverType() {
        return converType;
    }

    public void setConverType(String converType) {
        this.converType = converType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBoundField() {
        return boundField;
    }

    public void setBoundField(String boundField) {
        this.boundField = boundField;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public void setEunmList(List<Object> eunmList) {
        this.eunmList = eunmList;
    }

    public List<Object> getEunmList() {
        return eunmList;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
    
    public Integer getFormulaSeq() {
        return formulaSeq;
    }

    public void setFormulaSeq(Integer formulaSeq) {
        this.formulaSeq = formulaSeq;
    }

    public boolean isJoinKey() {
        return isJoinKey;
    }

    public void setJoinKey(boolean joinKey) {
        isJoinKey = joinKey;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    public boolean isUnique() {
        return isUnique;
    }

    public void setUnique(boolean unique) {
        isUnique = unique;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

	public String getEunmDataType() {
		return eunmDataType;
	}

	public void setEunmDataType(String eunmDataType) {
		this.eunmDataType = eunmDataType;
	}

	public Tuple<Long, String, String> getDimInfo() {
		return dimInfo;
	}

	public void setDimInfo(Tuple<Long, String, String> dimInfo) {
		this.dimInfo = dimInfo;
	}

	public boolean isLinkDim() {
		return isLinkDim;
	}

	public void setLinkDim(boolean isLinkDim) {
		this.isLinkDim = isLinkDim;
	}
	
	@Override
    public String toString() {
        // Joins number, name and boundField with underscores, and a null part prints as the text
        // null. For example, number a, name b and no bound field give a_b_null.
        return String.format("%s_%s_%s", getNumber(), getName(), getBoundField());
    }

}
