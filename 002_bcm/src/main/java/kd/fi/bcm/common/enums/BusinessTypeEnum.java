/*
 * Defines the consolidation business types, each tying an internal name, a numeric-string index, a
 * process member number, a display text and a description. Display text and description are looked
 * up in localized resources by index on each call. The text and description captured when the
 * constants are built are used only as a fallback. The static lookups scan values() in declaration
 * order and return the first match, or null when nothing matches. getAllMapNumber turns a batch of
 * indexes into names and puts an empty string where an index is unknown.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public enum BusinessTypeEnum{

    /**
     * Constructor arguments run name, index, text, description, processNumber, so the process
     * member number is the last argument. Constants are declared out of index order, but each
     * index from "0" to "15" appears exactly once, and names and process numbers are distinct.
     */
    RPTADJUSTSELFLEVEL("RPTADJUSTSELF", "0", getRPTADJUSTSELFLEVELText().getLocaleValue(),"过程成员为“个别报表”，调整个体公司的个别报表数据。","IRpt"),
    EADJ("ERAdj","14", getERADJText().getLocaleValue(),"过程成员为“ERAdj报表调整-本币”，在已选合并节点层面，对其所属个体公司进行调整。","ERAdj"),
    RADJ("RAdj","13", getRADJText().getLocaleValue(),"过程成员为“RAdj报表调整”，在已选合并节点层面，对其所属个体公司进行调整。","RAdj"),
    ADJUSTSUBLEVEL("ADJUSTSUBLEVEL","2", getADJUSTSUBLEVELText().getLocaleValue(),"过程成员为“ADJ合并调整”，在已选合并节点层面，对其所属个体公司进行调整。","ADJ"),
    ADJUSTLAYERLEVEL("ADJUSTLAYERLEVEL","11", getADJUSTLAYERLEVEL().getLocaleValue(),"过程成员为“CADJ比例合并调整”，在已选合并节点层面，对其所属个体公司进行调整，影响合并贡献数。","CADJ"),
    ADJUSTOFFSETLEVEL("ADJUSTOFFSETLEVEL","12",getADJUSTOFFSETLEVEL().getLocaleValue(),"过程成员为“EJE 抵销”，在已选合并节点层面，对其所属个体公司进行抵销。当体系不存在“EICA往来类抵销”等明细抵销过程成员时才可见该业务类型。","EJE"),
    ADJUSTCONTRIBUTIONLEVEL("ADJUSTCONTRIBUTIONLEVEL","10", getADJUSTCONTRIBUTIONLEVEL().getLocaleValue(),"过程成员为“CCADJ合并贡献调整”，在已选合并节点层面，对其所属个体公司进行调整，影响合并贡献汇总数。","CCADJ"),

    ADJUSTSELFLEVEL("ADJUSTSELFLEVEL","1", getADJUSTSELFLEVELText().getLocaleValue(),"过程成员为“DADJ合并单元调整”，在已选合并节点层面，直接调整合并前数据。","DADJ"),
    OFFSETSELFLEVEL("OFFSETSELFLEVEL","4", getOFFSETSELFLEVELText().getLocaleValue(),"过程成员为“DEJE合并单元抵销”，在已选合并节点层面，直接抵销合并前数据。","DEJE"),
    ADJUSTCROSSLEVEL("ADJUSTCROSSLEVEL","3", getADJUSTCROSSLEVELText().getLocaleValue(),"过程成员为“CS合并报表”，针对已选合并节点的合并后数据进行调整。","CS"),
    PADJ("PADJ","15", getPADJText().getLocaleValue(),"过程成员为“比例合并调整”，在已选合并节点层面，对其所属个体公司进行调整。","PADJ"),
    OFFSETEICA("OFFSETEICA","5", getOFFSETEICAText().getLocaleValue(),"过程成员为“EICA往来类”，在已选合并节点层面，对其所属个体公司进行抵销。","EICA"),
    OFFSETEIT("OFFSETEIT","6", getOFFSETEITText().getLocaleValue(),"过程成员为“EIT交易类”，在已选合并节点层面，对其所属个体公司进行抵销。","EIT"),
    OFFSETEOE("OFFSETEOE","8", getOFFSETEOEText().getLocaleValue(),"过程成员为“EOE投资类”，在已选合并节点层面，对其所属个体公司进行抵销。","EOE"),
    OFFSETECF("OFFSETECF","7", getOFFSETECFText().getLocaleValue(),"过程成员为“ECF现金流量类”，在已选合并节点层面，对其所属个体公司进行抵销。","ECF"),
    OFFSETEOther("OFFSETEOther","9", getOFFSETEOtherText().getLocaleValue(),"过程成员为“EOther其他类”，在已选合并节点层面，对其所属个体公司进行抵销。","EOther");

    /**
     * Internal code returned by getName, searchNameByProcessNumber and getAllMapNumber; for ERAdj,
     * RAdj and PADJ it equals the process number.
     */
    private String name;

    /**
     * 过程成员编码
     */
    private String processNumber;

    /**
     * 主键
     */
    private String index;

    /**
     * 提供给用户看到的Text
     */
    private String text;

    /**
     * 业务类型说明
     */
    private String description;

    /**
     * The text and description passed here are resolved in whatever locale is active when the enum
     * class initializes. They are read back only by the default branches of getTextLocale and
     * getDescriptionLocale.
     */
    BusinessTypeEnum(String name, String index, String text,String description, String processNumber) {
        this.name = name;
        this.index = index;
        this.text = text;
        this.description = description;
        this.processNumber = processNumber;
    }

    public String getName() {
        return name;
    }
    public String getProcessNumber(){return this.processNumber;}

    public String getIndex() {
        return index;
    }

    /**
     * Resolves the text again on every call, so the result follows the current locale rather than
     * the text frozen at class initialization.
     */
    public String getText() {
        return getTextLocale().getLocaleValue();
    }

    public LocaleString getTextLocale() {
        // Every current constant's index has a case here; for example EADJ has index "14", which
        // resolves through getERADJText. A constant added with a new index needs its own case, or
        // it falls to the default and shows the init-time text in every locale.
        switch(index){
            case "0":return getRPTADJUSTSELFLEVELText();
            case "1":return getADJUSTSELFLEVELText();
            case "2":return getADJUSTSUBLEVELText();
            case "3":return getADJUSTCROSSLEVELText();
            case "4":return getOFFSETSELFLEVELText();
            case "5":return getOFFSETEICAText();
            case "6":return getOFFSETEITText();
            case "7":return getOFFSETECFText();
            case "8":return getOFFSETEOEText();
            case "9":return getOFFSETEOtherText();
            case "10":return getADJUSTCONTRIBUTIONLEVEL();
            case "11":return getADJUSTLAYERLEVEL();
            case "12":return getADJUSTOFFSETLEVEL();
            case "13":return getRADJText();
            case "14":return getERADJText();
            case "15":return getPADJText();
            default:return new LocaleString(text);
        }
    }

    public String getDescription() {
        return getDescriptionLocale().getLocaleValue();
    }

    /**
     * Resource keys here are separate from the text keys, and each case repeats the Chinese
     * default passed to its constant's constructor. Changing one copy without the other makes the
     * fallback and the localized description disagree.
     */
    public LocaleString getDescriptionLocale() {
        switch(index){
            case "0":return ResManager.getLocaleString("过程成员为“个别报表”，调整个体公司的个别报表数据。","BusinessTypeEnum_1","fi-bcm-common");
            case "1":return ResManager.getLocaleString("过程成员为“DADJ合并单元调整”，在已选合并节点层面，直接调整合并前数据。","BusinessTypeEnum_3","fi-bcm-common");
            case "2":return ResManager.getLocaleString("过程成员为“ADJ合并调整”，在已选合并节点层面，对其所属个体公司进行调整。","BusinessTypeEnum_5","fi-bcm-common");
            case "3":return ResManager.getLocaleString("过程成员为“CS合并报表”，针对已选合并节点的合并后数据进行调整。","BusinessTypeEnum_7","fi-bcm-common");
            case "4":return ResManager.getLocaleString("过程成员为“DEJE合并单元抵销”，在已选合并节点层面，直接抵销合并前数据。","BusinessTypeEnum_9","fi-bcm-common");
            case "5":return ResManager.getLocaleString("过程成员为“EICA往来类”，在已选合并节点层面，对其所属个体公司进行抵销。","BusinessTypeEnum_11","fi-bcm-common");
            case "6":return ResManager.getLocaleString("过程成员为“EIT交易类”，在已选合并节点层面，对其所属个体公司进行抵销。","BusinessTypeEnum_13","fi-bcm-common");
            case "7":return ResManager.getLocaleString("过程成员为“ECF现金流量类”，在已选合并节点层面，对其所属个体公司进行抵销。","BusinessTypeEnum_15","fi-bcm-common");
            case "8":return ResManager.getLocaleString("过程成员为“EOE投资类”，在已选合并节点层面，对其所属个体公司进行抵销。","BusinessTypeEnum_17","fi-bcm-common");
            case "9":return ResManager.getLocaleString("过程成员为“EOther其他类”，在已选合并节点层面，对其所属个体公司进行抵销。","BusinessTypeEnum_19","fi-bcm-common");
            case "10":return ResManager.getLocaleString("过程成员为“CCADJ合并贡献调整”，在已选合并节点层面，对其所属个体公司进行调整，影响合并贡献汇总数。","BusinessTypeEnum_20","fi-bcm-common");
            case "11":return ResManager.getLocaleString("过程成员为“CADJ比例合并调整”，在已选合并节点层面，对其所属个体公司进行调整，影响合并贡献数。","BusinessTypeEnum_32","fi-bcm-common");
            case "12":return ResManager.getLocaleString("过程成员为“EJE 抵销”，在已选合并节点层面，对其所属个体公司进行抵销。当体系不存在“EICA往来类抵销”等明细抵销过程成员时才可见该业务类型。","BusinessTypeEnum_25","fi-bcm-common");
            case "13":return ResManager.getLocaleString("过程成员为“RAdj报表调整”，在已选合并节点层面，对其所属个体公司进行调整。","BusinessTypeEnum_31","fi-bcm-common");
            case "14":return ResManager.getLocaleString("过程成员为“ERAdj报表调整-本币”，在已选合并节点层面，对其所属个体公司进行调整。","BusinessTypeEnum_30","fi-bcm-common");
            case "15":return ResManager.getLocaleString("过程成员为“比例合并调整”，在已选合并节点层面，对其所属个体公司进行调整。","BusinessTypeEnum_29","fi-bcm-common");
            default:return new LocaleString(description);
        }
    }

    /**
     * Compares against each constant's index; an index outside "0" to "15", such as "16", yields
     * null, so callers must check the result.
     */
    public static BusinessTypeEnum indexOf(String index) {
        for(BusinessTypeEnum e : BusinessTypeEnum.values()){
            if(StringUtils.equals(index, e.getIndex())){
                return e;
            }
        }
        return null;
    }

    /**
     * Maps a process member number to the internal name, for example "CADJ" to "ADJUSTLAYERLEVEL".
     * It returns null when no constant uses that process number.
     */
    public static String searchNameByProcessNumber(String processNumber) {
        for(BusinessTypeEnum e : BusinessTypeEnum.values()){
            if(StringUtils.equals(processNumber, e.getProcessNumber())){
                return e.getName();
            }
        }
        return null;
    }

    /**
     * Same scan as searchNameByProcessNumber, but returns the constant itself.
     */
    public static BusinessTypeEnum searchByProcessNumber(String processNumber) {
        for(BusinessTypeEnum e : BusinessTypeEnum.values()){
            if(StringUtils.equals(processNumber, e.getProcessNumber())){
                return e;
            }
        }
        return null;
    }

    /**
     * The text comes from getText, so it is localized for the caller's current locale at call
     * time.
     */
    public static String searchTextByProcessNumber(String processNumber) {
        for(BusinessTypeEnum e : BusinessTypeEnum.values()){
            if(StringUtils.equals(processNumber, e.getProcessNumber())){
                return e.getText();
            }
        }
        return null;
    }

    /**
     * Matches on the internal name, for example "ERAdj" returns EADJ; there is no match on the
     * constant identifier unless the two happen to agree.
     */
    public static BusinessTypeEnum searchByName(String name) {
        for(BusinessTypeEnum e : BusinessTypeEnum.values()){
            if(StringUtils.equals(name, e.getName())){
                return e;
            }
        }
        return null;
    }

    /**
     * Compares against each constant's text in the current locale. A text stored under a different
     * locale, or an edited resource value, therefore may return null.
     */
    public static BusinessTypeEnum searchByText(String text) {
        for(BusinessTypeEnum e : BusinessTypeEnum.values()){
            if(StringUtils.equals(text, e.getText())){
                return e;
            }
        }
        return null;
    }

    /**
     * These helpers build a LocaleString from a default Chinese text, a resource key and the
     * "fi-bcm-common" project. They are called both from the constant initializers and from
     * getTextLocale. Because they run while the constants are still being built, they must not
     * read any static field of this enum.
     */
    private static LocaleString getRPTADJUSTSELFLEVELText(){
        return ResManager.getLocaleString("个别报表调整", "BusinessTypeEnum_0","fi-bcm-common");
    }

    private static LocaleString getADJUSTSELFLEVELText(){
        return ResManager.getLocaleString("DADJ合并单元调整", "BusinessTypeEnum_2","fi-bcm-common");
    }

    private static LocaleString getADJUSTSUBLEVELText(){
        return ResManager.getLocaleString("ADJ合并调整", "BusinessTypeEnum_4","fi-bcm-common");
    }

    private static LocaleString getADJUSTCROSSLEVELText(){
        return ResManager.getLocaleString("CS合并报表", "BusinessTypeEnum_6","fi-bcm-common");
    }

    private static LocaleString getOFFSETSELFLEVELText(){
        return ResManager.getLocaleString("DEJE合并单元抵销", "BusinessTypeEnum_8","fi-bcm-common");
    }

    private static LocaleString getOFFSETEICAText(){
        return ResManager.getLocaleString("EICA往来类抵销", "BusinessTypeEnum_10","fi-bcm-common");
    }

    private static LocaleString getOFFSETEITText(){
        return ResManager.getLocaleString("EIT交易类抵销", "BusinessTypeEnum_12","fi-bcm-common");
    }

    private static LocaleString getOFFSETECFText(){
        return ResManager.getLocaleString("ECF现金流量类抵销", "BusinessTypeEnum_14","fi-bcm-common");
    }

    private static LocaleString getOFFSETEOEText(){
        return ResManager.getLocaleString("EOE投资类抵销", "BusinessTypeEnum_16","fi-bcm-common");
    }

    private static LocaleString getOFFSETEOtherText(){
        return ResManager.getLocaleString("EOther其他类抵销", "BusinessTypeEnum_18","fi-bcm-common");
    }

    /**
     * This helper and the other helpers without a Text suffix are used the same way as the Text
     * helpers.
     */
    private static LocaleString getADJUSTCONTRIBUTIONLEVEL() {
        return ResManager.getLocaleString("CCADJ合并贡献调整","BusinessTypeEnum_22","fi-bcm-common");
    }

    private static LocaleString getADJUSTLAYERLEVEL() {
        return ResManager.getLocaleString("CADJ比例合并调整","BusinessTypeEnum_23","fi-bcm-common");
    }

    private static LocaleString getADJUSTOFFSETLEVEL() {
        return ResManager.getLocaleString("EJE抵销","BusinessTypeEnum_33","fi-bcm-common");
    }

    private static LocaleString getRADJText() {
        return ResManager.getLocaleString("RAdj报表调整","BusinessTypeEnum_28","fi-bcm-common");
    }

    private static LocaleString getERADJText() {
        return ResManager.getLocaleString("ERAdj报表调整-本币","BusinessTypeEnum_26","fi-bcm-common");
    }
    /**
     * The key "BusinessTypeEnum_27" differs from the "BusinessTypeEnum_29" key used for this
     * type's description; the two are independent resources.
     */
    private static LocaleString getPADJText() {
        return ResManager.getLocaleString("PADJ比例合并调整","BusinessTypeEnum_27","fi-bcm-common");
    }

    /**
     * The output keeps the length and order of the input. For example, ("2", "99") gives
     * ["ADJUSTSUBLEVEL", ""], and an empty argument list gives an empty array.
     */
    public static String[] getAllMapNumber(String... strs) {
        String[] numbers = new String[strs.length];
        for (int i = 0;i< strs.length; i++) {
            BusinessTypeEnum businessTypeEnum = BusinessTypeEnum.indexOf(strs[i]);
            // An unknown index becomes an empty string rather than null, so the returned array
            // holds no null elements.
            numbers[i] = businessTypeEnum == null ? "" : businessTypeEnum.getName();
        }
        return numbers;
    }
}
