/*
 * Holds shared string keys and two numeric limits for the template pages. The keys name the
 * parameters passed with the template's expand, export and workpaper-browse actions, page cache
 * flags, tree page fields, serial-number settings, and entry fields for the report progress view.
 * Every value is a literal, so code that writes a parameter and code that reads it must use the
 * same constant to match the key exactly, including its case. Several keys share one string, such
 * as "area", "number" and "pid", so two of them put into one map overwrite each other.
 */
package kd.fi.bcm.spread.common;

/**
 * 模板常量类
 *
 */
public class TemplateConstant {

    public static final int MAX_NUMBER_COUNT = 50;
    /**
     * 生成公司代码最大流水号后三位999
     */
    public static final int MAX_NUMBER_SUFFIX = 999;

    public final static String POSITIONINFO_FP = "ps";// 模板，按钮“工作节点”
    public static final String AREA_FP = "area";// 模板，按钮“展开”，参数saveType的值
    public static final String EXTENDDATAMODEL_FP = "extenddatamodel";// 模板，按钮“展开”，展开方向
    public static final String TN_FP = "templatenumber";// 模板，模板界面 templatenumber
    /**
     * The key keeps its capitals as "FilterDimensions"; a lower-case copy of the string is a
     * different key.
     */
    public static final String FILTERDIMENSIONS_FP = "FilterDimensions";
    // "多维分析"，维度多选
    public static final String SELECT_FP = "select";// 模板，按钮“展开”，参数type的值
    public static final String HASSPLIT_FP = "hasSplit";// 模板，按钮“展开”，是否分拆
    public static final String EXIST_FP = "exist";// 模板，按钮“展开”，是否打开时存在
    public static final String WEAVE_FP = "weave";// 模板，按钮“展开”，分拆
    public static final String AREARANGE_FP = "areaRange";// 模板，按钮“展开”，选择区域范围/
    // 数据传递，变动汇总
    public static final String STARTPOSITION_FP = "startPosition";//模板，按钮“展开”，选择区域范围
    public final static String IFCA_FP = "isFromChangeArea";// 模板，按钮“展开”，来源于changeArea
    public final static String IDS_FP = "ids";// 模板，按钮“展开”，ids
    public final static String MODELID_FP = "modelid";// 数据传递，模型id
    public final static String CELLDIFFERENCE_FP = "celldifference";// 数据传递，资源ID
    public final static String ORGID_FP = "orgId"; // 组织ID
    public static final String EXT_COLS_FP = "cols";// 模板，按钮“展开”，extcols
    public static final String EXT_EXTFIELDMAP_FP = "extfieldmap";// 模板，按钮“展开”，extfieldmap
    public static final String EXT_COLNUMBERTONAME_FP = "colnumbertoname";// 模板，按钮“展开”，colnumbertoname
    public static final String EXT_CUSTOMCOLNAME_FP = "customcolname";// 模板，按钮“展开”，customcolname
    public static final String EXT_MUSTINPUTFIELDS_FP = "mustinputfields";// 模板，按钮“展开”，mustinputfields
    public static final String EXT_TOPSETTING_FP = "exttopsetting";// 模板，按钮“展开”，exttopsetting
    /**
     * Both the field and its key are capitalised "ExtendsGroupNumber", unlike most of the
     * lower-case keys around it.
     */
    public static final String EXTENDSGROUPNUMBER = "ExtendsGroupNumber";// 模板，按钮“展开”,ExtendsGroupNumber
    public static final String MYCOMPANYISRC = "mycompanyisrc";//模板，代码过滤,myCompanyIsRC
    public static final String ALTERNATEFLOAT = "alternatefloat";//模板，交错浮动
    public static final String WEAVE_REPORT_FP = "isWeaveReport";// 模板，按钮“导出”,底稿高级导出，是否分拆
    public static final String FROM_WORKPAPER = "fromworkpaper";// 模板，按钮“导出”,从哪里导出
    public static final String TEMPLATEONLYREADER_FP = "templateonlyreader";// 模板，按钮“导出”,templateOnlyReader
    public static final String READONLY_TEMPLATES = "readOnlytemplates";// 模板，按钮“导出”,readOnlytemplates
    public static final String CATEGORYREADONLY = "categoryReadOnly";//模板目录，按钮“复制”,categoryReadOnly
    /**
     * Unlike the final constants around them, TREELIST through ROOT_ID are plain static fields. An
     * assignment anywhere changes the value seen by every later reader in the same class loader.
     */
    public static String TREELIST = "treelist"; // 树形页面
    public static String FOCUSNODEID = "focusnodeid"; // 选中节点
    public static String HEADNODEID = "headnodeid"; // 需要定位的根结点
    public static String ID = "id";
    public static String NUMBER = "number";
    public static String NAME = "name";
    public static String PARENTID = "parentid";
    public static String PARENT = "parent";
    /**
     * The root parent id is held as the string "0", so comparing it with a numeric id needs a
     * conversion on one side.
     */
    public static String ROOT_ID = "0";
    public static final String TEMPLATE_ISMODIFIED = "templateisModified";// 页面缓存-模板是否修改
    public static final String PAGECACHE_ISFROMSAVE = "isFromSave";// 页面缓存-是否保存后打开
    /**
     * The key is spelled "close_save_comfirm", and it must be copied exactly to reach the same
     * cache entry.
     */
    public static final String CLOSE_SAVE_COMFIRM = "close_save_comfirm";// 页面缓存-【模板信息】关闭表示保存
    public static final String ORDERBY = "orderby";
    public static final String SORTORDER = "sortorder";
    public static final String TOP = "top";
    public static final String MEMSHOWONE = "memshowone";
    public static final String FLOATDIMNUMS_FP = "floatdimnums";

    public static final String SEQ_DATAAREA = "dataarea";// 模板，按钮“展开”,加载数据范围
    /**
     * This uses the same string "area" as AREA_FP, so the two constants name one key.
     */
    public static final String SEQ_AREA = "area";// 模板，按钮“展开”,areas
    public static final String SEQ_ISFIXEDVALUE = "isfixedvalue";// 模板，按钮“展开”,isfixedvalue
    public static final String SEQ_ISRECOUNT = "isrecount";// 模板，按钮“展开”,isrecount
    public static final String SEQ_INITVALUE = "initvalue";// 模板，按钮“展开”,initValue
    public static final String SEQ_FROMAREA = "fromarea";// 模板，按钮“展开”,fromAreaDs
    /**
     * The key string is "fixvalue", which is spelled differently from the field name.
     */
    public static final String SEQ_FIXEDVALUE = "fixvalue";
    public static final String SEQ_PREFIX = "prefix";
    public static final String SEQ_SUFFIX = "suffix";

    public static final String TEMPLATE_DIS_PERMCLASS = "template_dis_permclass";
    public static final String DIM_MEM_DP_FILTERMEM = "dim_mem_dp_filtermem";

    /**
     * The key "dim-mem" is also the start of DIM_MEM_VIEWPOINT's key "dim-mem-viewpoint", so a
     * prefix test on it matches both.
     */
    public static final String DIM_MEM_PAGEMEMBENTRY = "dim-mem";

    public static final String CELLFILTER_FP = "cellFilter";//模板，按钮“展开”,区域单元格过滤
    public static final String REPORTFILTER_FP = "reportCellFilter";// 模板，按钮“浏览工作底稿”,单元格过滤
    public static final String DIMENSIONCOMBINATION_FP = "dimensioncombination";// 模板，按钮“浏览工作底稿”,dimensioncombination
    public static final String ATTACHMENTTYPE_FP = "attachmenttype";// 模板，按钮“浏览工作底稿”,attachmenttype
    public static final String MARKCELLATTACHMENT = "markcellAttachment";// 模板，按钮“浏览 工作底稿”,markcellAttachment

    public static final String ISCONTAINNOTMERGEMEMBER_CB = "isContainNotMergeMember";// 模板复制时是否复制公司非合并内成员台账标示
    public static final String SELECTTABS_CB = "selectTabs";// 选中的Tab页ids
    // 模板，按钮“展开”,差异化展示-维度组合显示时，增加多版本信息
    public static final String DIM_MEM_VIEWPOINT = "dim-mem-viewpoint";
    //模板，按钮“展开”，差异化展示， 与当前现列值匹配的成员
    public static final String TEMPLATE_DIM_MEM = "template_dim_mem";

    /**
     * These keys reuse "number", as NUMBER does, and "pid", as ENTRYENTITY_TEMPLATECATALOG does.
     * They cannot share one map or row without colliding.
     */
    public static final String UNCHECKENTITY_ENTITY = "entity";
    public static final String UNCHECKENTITY_RANGEVALUE = "rangevalue";
    public static final String UNCHECKENTITY_NUMBER = "number";
    public static final String UNCHECKENTITY_OID = "oid";
    public static final String UNCHECKENTITY_PID = "pid";

    public static final String EXT_ENUMITEMID = "extenumitemid";// 模板，按钮“展开”,extenumitemid
    public static final String EXT_ENUMVALUE = "extenumvalue";// 模板，按钮“展开”,extenumvalue

    //模板，按钮“展开”，交错浮动模版
    public static final String TEMPLATEALTERNATEFLOAT = "templatealternatefloat";

    // 查看报表整体进度使用
    public static final String ENTRYENTITY_TEMPLATE = "template";
    public static final String ENTRYENTITY_VERSION = "version";
    public static final String ENTRYENTITY_REPORTSTATUS = "reportstatus";
    /**
     * The template catalog field is keyed "pid", not by a name containing "catalog".
     */
    public static final String ENTRYENTITY_TEMPLATECATALOG = "pid";
    public static final String ENTRYENTITY_DATACOLLECTSTATUS = "datacollectstatus";
    public static final String ENTRYENTITY_CHKRESULT = "chkresult";
    //判断报表予以打开是否存在,需要判断PAGE
    public static final String ENTRYENTITY_TABKEY = "tabkey";
    public static final String ENTRYENTITY_SHEETNAME = "sheetname";
    public static final String VERSIONNUMBER_CB = "versionnumber";//checkbox版本编码
    public static final String VERSIONNAME_CB = "versionname";//checkbox版本名称
}
