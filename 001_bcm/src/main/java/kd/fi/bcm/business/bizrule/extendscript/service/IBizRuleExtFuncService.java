/*
 * Declares the operations that extend-dimension script functions call on a host outline: reading
 * extend data sets, column values or sums, writing column values, inserting, copying and deleting
 * rows, and building when filters. Writes follow two tracks. One fills a SaveCommand and the other
 * fills a list of InvEDSaveComInfo for investment data, and each track has its own save overload
 * that persists what was gathered. Methods taking investOrg, investedOrg, shareType and
 * isCustomerShareType are the investment variants of the same operation.
 */
package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.model.WhenFilterItem;

public interface IBizRuleExtFuncService {

    public ScriptObject getXDMSet(Object[] args, int type, IOutline host);

    public String[] xSyn(IOutline host, Map<String, Object> param, Object[] args);

    public void xRuns(IOutline host, ScriptAllMemberExtDimensionNode node, XDMScopeInfo xdmScopeInfo, String[] dimNums);

    public ExtendResultSet getColSumSet(IOutline host, String argNumber, String modelKey, XDMScopeInfo xdmScopeInfo);

    /**
     * 获取扩展数据集
     */
    public ExtendResultSet getColSumSetResult(IOutline host, String argNumber, XDMScopeInfo xdmScopeInfo,
                                              ExtendsModel extendsModel, QFilter whenFilter);

    /**
     * Scope-based variant; the overload below addresses the row by investing org, invested org and
     * share type instead of an XDMScopeInfo.
     */
    public void setColValue(IOutline host, Map<String, ScriptMemberExtDimensionNode> xdrMap, String argNumber, Object colNumberValue, String modelKey, XDMScopeInfo xdmScopeInfo);

    public void setColValue(IOutline host, Map<String, ScriptMemberExtDimensionNode> xdrMap, String argNumber, Object colNumberValue, String modelKey, String investOrg, String investedOrg, String shareType, boolean isCustomerShareType);

    /**
     * Takes and returns a SaveCommand, which the save(IOutline, SaveCommand) overload later
     * persists in one pass.
     */
    public SaveCommand insertRow(IOutline host, String argNumber, SaveCommand saveModel, String modelKey, Object[] paramObjs);

    public void copy(IOutline host, String dimNum, String fromShared, String targetVal, SaveCommand command);

    /**
     * 新增插入投资数据
     */
    public void insertRow(IOutline host, String argNumber, List<InvEDSaveComInfo> saveCommands, String investOrg, String investedOrg, String shareType, String modelKey, Object[] paramObjs, boolean isCustomerShareType);

    /**
     * 扩维公式脚本准备结束之后一次性保存
     */
    public void save(IOutline host, SaveCommand command);


    /**
     * 投资插入数据一次性保存
     */
    public void save(IOutline host, List<InvEDSaveComInfo> command);

    /**
     * xCopy补充批量插入数据
     */
    public void batchInsertRows(IOutline host, String modelKey, long maxId, long batchCnt, String argNumber, Object[] paramObjs, int numberStartInt);

    /**
     * 删除维度内数据
     */
    public void delRows(IOutline host, String argNumber, XDMScopeInfo xdmScopeInfo);


    public void delRows(IOutline host, String dimNum, String investOrg, String investedOrg, String shareType, boolean isCustomerShareType);

    public BigDecimal getColSum(IOutline host, String id, String argNumber, XDMScopeInfo xdmScopeInfo);

    /**
     * The scope variant returns an array, while the investment variant below returns a single
     * value and also takes a member number map.
     */
    public Object[] getColValue(IOutline host, long id, String dimNum, String argNumber, XDMScopeInfo xdmScopeInfo);

    public Object getColValue(IOutline host, long id, String dimNum, String argNumber, String investOrg, String investedOrg, String shareType, boolean isCustomerShareType, Map<String, String> memberNumMap);

    public void xCopy(IOutline host, Object[] paramObjs);

    public WhenFilterItem when(IOutline host, Object[] paramObjs);

}
