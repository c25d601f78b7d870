/*
 * Carries the state used to resolve investment sheet formulas: the spread workbook, the fill
 * direction, relation headers, a lazily loaded scheme context and merge-organization member, and a
 * graph of formula references between positions. Each addExrToRefPosPool call adds one edge and
 * then runs a depth-first search from its source, marking positions found on a cycle; marks
 * persist until clear. The cell and range helpers always read the first sheet of the book and need
 * setSheet to have been called.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class InvestFormulaContext extends AbstractContext {

    private Long cslschemeId;

    private Long mergeOrgId;
    /**
     * 合并主题下合并组织维度节点
     */
    private IDNumberTreeNode mergeNode = null;

    /**
     * 是否横向填报  false:纵向
     */
    private boolean isFlowRow = false;

    /**
     * 投资关系名称
     */
    private List<InvLimSheetHeadInfo> relas = null;

    /**
     * 方案上下文
     */
    private SchemeContext sctx;

    /**
     * 当前上下文的表
     */
    private SpreadManager sm = null;

    /**
     * 公式引用坐标池
     */
    private final HashMultimap<String, String> refPathParserPool = HashMultimap.create();

    /**
     * 循环引用的位置
     */
    private final Set<String> circularRefSet = new HashSet<>();

    Integer maxFloatCount;

    public InvestFormulaContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }

    public void setSheet(SpreadManager sm) {
        this.sm = sm;
    }

    public SpreadManager getSheet(){
        return sm;
    }

    public Cell getCell(int row,int col){
        return getCell(row,col,true);
    }

    /**
     * Returns null when no workbook is set; isCreated is passed to the sheet's getCell, and the
     * two-argument overload passes true.
     */
    public Cell getCell(int row,int col, boolean isCreated){
        if (sm==null){
            return null;
        }
        return sm.getBook().getSheet(0).getCell(row, col, isCreated);
    }

    /**
     * 缓存引用公式的坐标
     * @param srcPos 自身坐标
     * @param tarPos 所引用的坐标
     * @return 是否不存在循环引用
     */
    public boolean addExrToRefPosPool(String srcPos, String tarPos) {
        // HashMultimap keeps a set per source, so adding the same edge twice stores it once.
        refPathParserPool.put(srcPos, tarPos);

        // 检查是否循环引用
        List<String> pahList = new ArrayList<>(16);
        // The search starts at srcPos with an empty path. Example: with A to B stored, adding B to
        // A searches from B, reaches A, then B, and on the next step finds A already on the path,
        // so A and B are marked and false is returned.
        if (checkCircularReference(srcPos, pahList)) {
            circularRefSet.add(srcPos);
            return false;
        } else {
            return true;
        }
    }

    private boolean checkCircularReference(String tarPos, List<String> pahList) {
        // 存在与循环引用坐标池给出提示
        if (circularRefSet.contains(tarPos)) {
            // A position already marked as circular counts as circular at once, so any later
            // search that reaches it returns true.
            return true;
        }

        Set<String> refPosSet = refPathParserPool.get(tarPos);
        if (CollectionUtils.isEmpty(refPosSet)) {
            return false;
        }

        // 递归引用坐标，查看是否存在环
        for (String refPos : refPosSet) {
            // Meeting a position already on the current path closes a loop; a self reference such
            // as A to A is caught here one level down.
            if (pahList.contains(refPos)) {
                circularRefSet.add(refPos);
                return true;
            }

            pahList.add(refPos);
            if (checkCircularReference(refPos, pahList)) {
                circularRefSet.add(refPos);
                pahList.remove(pahList.size() - 1);
                return true;
            }
            pahList.remove(pahList.size() - 1);
        }
        return false;
    }

    /**
     * Empties the edges and the cycle marks together; clearing only one would leave stale marks or
     * edges that sway later checks.
     */
    public void clear() {
        circularRefSet.clear();
        refPathParserPool.clear();
    }

    public boolean isFlowRow() {
        return isFlowRow;
    }

    public void setFlowRow(boolean flowRow) {
        isFlowRow = flowRow;
    }

    /**
     * Looked up once from the model number and mergeOrgId, then cached; setMergeOrgId and
     * setCslschemeId reset the cache.
     */
    public IDNumberTreeNode queryMergeOrg(){
        if (mergeNode == null) {
            // 查长期股权投资条件中合并组织对应的维度对应的成员
            mergeNode = MemberReader.findEntityMemberById(this.getModelNum(), this.getMergeOrgId());
        }
        return mergeNode;
    }

    public SchemeContext getSctx() {

        if (sctx == null) {
            sctx = SchemeContext.getInstance(this.getModelId());
        }
        return sctx;
    }

    public Long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(Long cslschemeId) {
        this.cslschemeId = cslschemeId;
        // Changing the scheme drops the cached merge node so queryMergeOrg looks it up again.
        this.mergeNode = null;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
        this.mergeNode = null;
    }

    /**
     * Needs a workbook to be set. Horizontal fill measures floating entries by column count,
     * vertical fill by row count.
     */
    public int getMaxFloatCount() {
        Sheet sheet = this.getSheet().getBook().getSheet(0);
        if (this.isFlowRow()) {
            maxFloatCount = sheet.getMaxColumnCount();
        } else {
            maxFloatCount = sheet.getMaxRowCount();
        }
        return maxFloatCount;
    }

    public void setRelas(List<InvLimSheetHeadInfo> relas) {
        this.relas = relas;
    }

    public List<InvLimSheetHeadInfo> getRelas() {

        return relas;
    }

    /**
     * 判断是否在数据区域，
     *  区分横向和纵向的取值方式
     * @param row 行号
     * @param col 列号
     * @return 是否在数据区域
     */
    public boolean isRefInDataPos(int row,int col){
        // These user objects must have been stored on the sheet as Integers; the casts unbox them.
        int startRow = (Integer)getSheet().getBook().getSheet(0).getUserObject("startRow") ;
        int startCol = (Integer)getSheet().getBook().getSheet(0).getUserObject("startCol") ;
        int floatCount = (Integer)getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
        if (isFlowRow()){
            // Both bounds are inclusive, so floatCount + 1 positions match: with startRow 3 and a
            // count of 2, rows 3 to 5 are in the data area. Horizontal fill tests the row,
            // vertical fill the column.
            return row<=(startRow+floatCount) && row>=startRow;
        }
        return col<=(startCol+floatCount) && col>=startCol;
    }
}
