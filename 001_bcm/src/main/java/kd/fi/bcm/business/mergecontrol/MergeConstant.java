/*
 * Holds the string constants shared by the merge-control code: column names of merge status
 * records, one-letter status codes stored in those columns, codes for auto-calculation and
 * organization scope choices, and comma-separated field lists for queries. MergeStatusHelper
 * writes STATUS_PROCESSING, STATUS_SUCCESS, STATUS_UNPASS and STATUS_UNDONE as check status
 * through the service's updateChkStatus.
 */
package kd.fi.bcm.business.mergecontrol;

public class MergeConstant {

    public static final String col_mergedatasource = "mergedatasource";
    // 合并状态
    public static final String col_calculatestatus = "calculatestatus";
    public static final String col_chkstatus = "chkstatus";
    public static final String col_mergestatus = "mergestatus";
    // 折算币计算状态
    public static final String col_pccalculatestatus = "pccalculatestatus";
    // 流程状态
    public static final String col_flowstatus = "flowstatus";
    public static final String col_pcflowstatus = "pcflowstatus";
    // 归档状态
    public static final String col_archivestatus = "archivestatus";
    // 勾稽检查状态
    public static final String col_checkstatus = "checkstatus";
    // 是否调整
    public static final String col_adjuststatus = "adjuststatus";
    // 是否版本化
    public static final String col_isversioned = "isversioned";
    // 情景名称
    public static final String col_scenename = "scenename";
    // 开始计算时间
    public static final String col_begintime = "begintime";
    // 结束计算时间
    public static final String col_endtime = "endtime";
    // 操作人
    public static final String col_modifier = "modifiername";
    // 操作时间
    public static final String col_modifytime = "modifytime";
    public static final String col_flow_modifier = "flowusername";
    public static final String col_flow_time = "flowtime";
    public static final String col_ecdataid = "ecdataid";
    public static final String col_pcdataid = "pcdataid";
    // 币别
    public static final String col_currencynumber = "currencynumber";
    public static final String col_progressid = "progressid";
    // 是否已经合并过
    public static final String col_ismerge = "ismerge";
    
    public static final String col_creator = "creator";
    public static final String col_createtime = "createtime";

    public static final String STATUS_NONE = "";
    // 合并待执行
    public static final String STATUS_PENDING = "A";
    // 处理中
    public static final String STATUS_UNDONE = "B";
    // 执行成功
    public static final String STATUS_SUCCESS = "C";
    // 已归档
    public static final String STATUS_ARCHIVE = "D";
    // 执行失败
    public static final String STATUS_FAIL = "E";
    // 处理中
    public static final String STATUS_PROCESSING = "Z";
    // 已编辑
    public static final String STATUS_UPDATED = "F";
    // 未通过
    public static final String STATUS_UNPASS = "U";

    /*
     * 自动计算规则
     */
    // 折算并合并
    public static final String AUTOCALFLAG_ALL = "0";
    // 合并
    public static final String AUTOCALFLAG_EC = "1";
    // 折算
    public static final String AUTOCALFLAG_PC = "2";

    // 包含自身
    public static final String INCLUDE_SELF = "1";
    // 包含下一级组织
    public static final String INCLUDE_SUB = "2";
    // 包含所有级组织
    public static final String INCLUDE_ALLSUB = "3";

    public static final String ITEM_CAL = "execcalculate";
    public static final String ITEM_CONVERT = "execconvert";
    public static final String ITEM_CONTRIBUTE = "execcontribution";

    /**
     * The aliases rename id to memberid and the currency's number and name to currencynumber and
     * currencyname, so readers of the result must use those names.
     */
    public static final String ORGSELECT_FIELDS = "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate";
    /**
     * Appending the char ',' to a String yields text, so the list expands to
     * ...,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name.
     */
    public static final String SELECT_FIELDS = "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask," + col_begintime + ',' + col_endtime + ",orgnumber,currencynumber,modifier.name";
    /**
     * These four fields are the dimensions that most MergeStatusHelper methods take as single ids.
     */
    public static final String REL_FIELDS = "model,scenario,year,period";
}
