/*
 * Builds a per-thread tree of formula log nodes. createLogPoint pushes a new node whose parent is
 * the thread's current node, and removeLogPoint pops back to that parent, so calls must be paired
 * like a stack. Each node records child formulas keyed by its p-index and a period number. It
 * renders either as JSON, recursing into child nodes through InvestFormulaParseHelper, or as a
 * joined string of its keys.
 */
package kd.fi.bcm.business.invest.model;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.util.CollectionUtil;

public class PFormulaLogInfo {
    private static final ThreadLocal<PFormulaLogInfo> tl = new ThreadLocal<>();
    /**
     * Defaults to 1, giving the key "p1". Set it before addChildFormulaLog, because the key is
     * built into the map entry at insertion time.
     */
    private int index = 1;
    private PFormulaLogInfo parent;
    private final Map<String, PChildFormulaLogInfo> childExpressMap = new LinkedHashMap<>();  // key : pN(时间类型) value: pN最终的表达式
    /**
     * Keeps child nodes in creation order. No equals is defined here, so nodes are distinguished
     * by identity.
     */
    private final Set<PFormulaLogInfo> childPFormulaLogList = new LinkedHashSet<>();
    PFormulaLogInfo(PFormulaLogInfo parent) {
        if (parent != null) {
            this.parent = parent;
            this.parent.childPFormulaLogList.add(this);
        }
    }

    public static PFormulaLogInfo get() {
        return tl.get();
    }

    public static PFormulaLogInfo createLogPoint() {
        tl.set(new PFormulaLogInfo((tl.get())));
        return tl.get();
    }

    public static PFormulaLogInfo removeLogPoint() {
        // With no open point, curLogInfo is null and getParent throws NullPointerException.
        PFormulaLogInfo curLogInfo = tl.get();
        tl.set(curLogInfo.getParent());
        return curLogInfo;
    }

    public void addChildFormulaLog(String periodNum, String childFormula) {
        // With index 2 and period "M1", the key is "p2(M1)". Adding the same period again replaces
        // the formula but keeps the entry's original position.
        this.getChildExpressMap().put(String.format("%s(%s)", this.getKey(), periodNum)
                , new PChildFormulaLogInfo().setFormula(childFormula)
        );
    }

    public Map<String, PChildFormulaLogInfo> getChildExpressMap() {
        return childExpressMap;
    }

    public PFormulaLogInfo getParent() {
        return parent;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getKey() {
        return String.format("p%s", index);
    }

    public JSONObject toJsonObject() {
        JSONObject js = new JSONObject(new LinkedHashMap(3));
        js.put(String.format(ResManager.loadKDString("%s分段因子", "PFormulaLogInfo_2", "fi-bcm-business"
                , new Object[0]), this.getKey())
                , this.getChildExpressJsonObject());
        // The nested list is written only when this node has child nodes.
        if (!CollectionUtil.isEmpty(this.childPFormulaLogList)) {
            js.put("childPFormulaLogList", InvestFormulaParseHelper.castPFormulaLogInfoJsonArray(childPFormulaLogList));
        }
        return js;
    }

    private JSONObject getChildExpressJsonObject() {
        JSONObject js = new JSONObject(new LinkedHashMap(this.childExpressMap.size()));
        this.childExpressMap.forEach((k, v) -> js.put(k, v.toJsonObject()));
        return js;
    }

    public String getSpecialShowStyle() {
        // Keys "p1(A)" and "p1(B)" give "(p1(A)+p1(B))"; an empty map gives "()".
        StringJoiner sj = new StringJoiner("+", "(", ")");
        for (String periodNum : this.getChildExpressMap().keySet()) {
            sj.add(periodNum);
        }
        return sj.toString();
    }
}
