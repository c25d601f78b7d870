/*
 * Base for strategies that decide which page controls to hide or disable: a subclass's check
 * records keys through hideControl and disableControl, and the caller reads getHideSet and
 * getDisEnableSet afterwards.
 */
package kd.fi.bcm.business.adjust.controller.newstrategy;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.adjust.controller.AdjustStyleNewContext;

/**
 * @description 判断控制抽象
 *
 */
public abstract class AbstractNewAdjustStrategy {

    private AdjustStyleNewContext _ctx;

    // 隐藏集合
    private final Set<String> hideSet = new HashSet<>();
    // 禁用集合
    private final Set<String> disEnableSet = new HashSet<>();

    /**
     * setCtx must be called first because subclasses read the context through _ctx(); the sets are
     * never cleared, so a reused instance keeps earlier keys.
     */
    public abstract void check(Map<String, Integer> pageControls);

    protected void hideControl(String key) {
        hideSet.add(key);
    }

    protected void disableControl(String key) {
        disEnableSet.add(key);
    }

    public Set<String> getDisEnableSet() {
        return disEnableSet;
    }

    public Set<String> getHideSet() {
        return hideSet;
    }

    public AdjustStyleNewContext _ctx() {
        return _ctx;
    }

    public void setCtx(AdjustStyleNewContext _ctx) {
        this._ctx = _ctx;
    }

}
