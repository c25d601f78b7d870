/*
 * Carries one row of adjustment data as a plain mutable bean. For the account, change type, audit
 * trail, data sort, multigaap and six user-defined dimensions it keeps a member value next to a
 * separate class type string. It also keeps entity, mycompany and intercompany values and the
 * debit and credit amounts as text. Each field has a getter and a setter that return and store the
 * value unchanged, with no validation or defaulting, so null stays null. The only logic is
 * isExtendField, which tests a class type string against one fixed value.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;

/**
 * Implements Serializable, so for a row to be written out, every value it holds, including the
 * Pair objects, must itself be serializable at runtime.
 */
public class IntrAdjRow implements Serializable {

    /**
     * Fixed serialization version id; changing it makes rows serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = -6328838876093005450L;

    /**
     * Member number and class type are set independently, so a caller that changes one must keep
     * the other consistent itself.
     */
    private String  accountNumber;

    private String  accountClassType;

    private String  changTpyeNumber;

    private String  changeTypeClassType;

    /**
     * These three are single strings with no class type companion, unlike the dimension slots
     * around them.
     */
    private String  entity;

    private String  mycompany;

    private String  intercompany;

    private String  audittrailNumber;

    private String  audittrailClassType;

    private String  datasortNumber;

    private String  datasortClassType;

    private String  multigaapNumber;

    private String  multigaapClassType;

    /**
     * Unlike the other dimension slots, each user-defined dimension value is a Pair of two strings
     * rather than one number string. Its class type lives in the field with the same digit, for
     * example userdefined1Number with dim1ClassType.
     */
    private Pair<String,String>  userdefined1Number;

    private String  dim1ClassType;

    private Pair<String,String>  userdefined2Number;

    private String  dim2ClassType;

    private Pair<String,String>  userdefined3Number;

    private String  dim3ClassType;

    private Pair<String,String>  userdefined4Number;

    private String  dim4ClassType;

    private Pair<String,String>  userdefined5Number;

    private String  dim5ClassType;

    private Pair<String,String>  userdefined6Number;

    private String  dim6ClassType;

    /**
     * Debit and credit amounts are kept as text, and nothing here parses or checks them, so a
     * non-numeric or empty value is stored exactly as given.
     */
    private String debitNum;

    private String creditNum;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getChangTpyeNumber() {
        return changTpyeNumber;
    }

    public void setChangTpyeNumber(String changTpyeNumber) {
        this.changTpyeNumber = changTpyeNumber;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getMycompany() {
        return mycompany;
    }

    public void setMycompany(String mycompany) {
        this.mycompany = mycompany;
    }

    public String getIntercompany() {
        return intercompany;
    }

    public void setIntercompany(String intercompany) {
        this.intercompany = intercompany;
    }

    public String getAudittrailNumber() {
        return audittrailNumber;
    }

    public void setAudittrailNumber(String audittrailNumber) {
        this.audittrailNumber = audittrailNumber;
    }

    public String getDatasortNumber() {
        return datasortNumber;
    }

    public void setDatasortNumber(String datasortNumber) {
        this.datasortNumber = datasortNumber;
    }

    public String getMultigaapNumber() {
        return multigaapNumber;
    }

    public void setMultigaapNumber(String multigaapNumber) {
        this.multigaapNumber = multigaapNumber;
    }

    public Pair<String, String> getUserdefined1Number() {
        return userdefined1Number;
    }

    public void setUserdefined1Number(Pair<String, String> userdefined1Number) {
        this.userdefined1Number = userdefined1Number;
    }

    public Pair<String, String> getUserdefined2Number() {
        return userdefined2Number;
    }

    public void setUserdefined2Number(Pair<String, String> userdefined2Number) {
        this.userdefined2Number = userdefined2Number;
    }

    public Pair<String, String> getUserdefined3Number() {
        return userdefined3Number;
    }

    public void setUserdefined3Number(Pair<String, String> userdefined3Number) {
        this.userdefined3Number = userdefined3Number;
    }

    public Pair<String, String> getUserdefined4Number() {
        return userdefined4Number;
    }

    public void setUserdefined4Number(Pair<String, String> userdefined4Number) {
        this.userdefined4Number = userdefined4Number;
    }

    public Pair<String, String> getUserdefined5Number() {
        return userdefined5Number;
    }

    public void setUserdefined5Number(Pair<String, String> userdefined5Number) {
        this.userdefined5Number = userdefined5Number;
    }

    public Pair<String, String> getUserdefined6Number() {
        return userdefined6Number;
    }

    public void setUserdefined6Number(Pair<String, String> userdefined6Number) {
        this.userdefined6Number = userdefined6Number;
    }

    public String getDebitNum() {
        return debitNum;
    }

    public void setDebitNum(String debitNum) {
        this.debitNum = debitNum;
    }

    public String getCreditNum() {
        return creditNum;
    }

    public void setCreditNum(String creditNum) {
        this.creditNum = creditNum;
    }

    public String getAccountClassType() {
        return accountClassType;
    }

    public void setAccountClassType(String accountClassType) {
        this.accountClassType = accountClassType;
    }

    public String getChangeTypeClassType() {
        return changeTypeClassType;
    }

    public void setChangeTypeClassType(String changeTypeClassType) {
        this.changeTypeClassType = changeTypeClassType;
    }

    public String getAudittrailClassType() {
        return audittrailClassType;
    }

    public void setAudittrailClassType(String audittrailClassType) {
        this.audittrailClassType = audittrailClassType;
    }

    public String getDatasortClassType() {
        return datasortClassType;
    }

    public void setDatasortClassType(String datasortClassType) {
        this.datasortClassType = datasortClassType;
    }

    public String getMultigaapClassType() {
        return multigaapClassType;
    }

    public void setMultigaapClassType(String multigaapClassType) {
        this.multigaapClassType = multigaapClassType;
    }

    public String getDim1ClassType() {
        return dim1ClassType;
    }

    public void setDim1ClassType(String dim1ClassType) {
        this.dim1ClassType = dim1ClassType;
    }

    public String getDim2ClassType() {
        return dim2ClassType;
    }

    public void setDim2ClassType(String dim2ClassType) {
        this.dim2ClassType = dim2ClassType;
    }

    public String getDim3ClassType() {
        return dim3ClassType;
    }

    public void setDim3ClassType(String dim3ClassType) {
        this.dim3ClassType = dim3ClassType;
    }

    public String getDim4ClassType() {
        return dim4ClassType;
    }

    public void setDim4ClassType(String dim4ClassType) {
        this.dim4ClassType = dim4ClassType;
    }

    public String getDim5ClassType() {
        return dim5ClassType;
    }

    public void setDim5ClassType(String dim5ClassType) {
        this.dim5ClassType = dim5ClassType;
    }

    public String getDim6ClassType() {
        return dim6ClassType;
    }

    public void setDim6ClassType(String dim6ClassType) {
        this.dim6ClassType = dim6ClassType;
    }
    
    /**
     * Returns true only when classType exactly matches the literal, and the match is
     * case-sensitive. Calling equals on the literal means a null argument returns false instead of
     * throwing. The method reads no field of this row, so its result depends on the argument
     * alone.
     */
    public boolean isExtendField(String classType){
    	if("bcm_structofextend".equals(classType)){
    		return true;
    	}else{
    		return false;
    	}
    }

}
