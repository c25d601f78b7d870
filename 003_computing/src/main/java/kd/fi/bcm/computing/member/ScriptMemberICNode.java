/*
 * Internal-company member for scripts whose tree navigation can follow versioned membership.
 * isOpenVersion checks whether versioning is active for the scene, year and period in the
 * computing context's scope. If it is, base, children and descendant call
 * BizRuleUtil.validICByScope by reflection with this member, the three scope ids and a
 * method-specific integer, and cache the array through ScriptCache; otherwise they use the
 * inherited results. hierarchy builds on descendant, and parent calls validParent without caching.
 * The isChild, isDescendant and isHierarchy checks always ask the dimension and never consult
 * versioning.
 */
package kd.fi.bcm.computing.member;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.bizabout.cach.ScriptCache;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 内部公司维度转JS成员
 * 内部公司Base、Children、Descendant、Hierarchy 支持版本校验，Parent 在成员不属于预置内部公司成员时支持版本校验
 */
@KSObject
public class ScriptMemberICNode extends ScriptMember {
    /**
     * Preset member numbers whose parent always comes from the inherited tree; the set cannot be
     * modified.
     */
    public static final Set<String> SPECIAL_IC = Collections.unmodifiableSet(
            Sets.newHashSet(
                    "InternalCompany",
                    "ICTotal",
                    "ICEntity",
                    "ICOEntity",
                    "ICNone"
            )
    );

    public ScriptMemberICNode(String number, ScriptDimension dimension, long id) {
        super(number, dimension, id);
    }

    @Override
    @KSMethod
    public ScriptMember[] base() {
        // The version check runs on every call, before any cache lookup, so when versioning is off
        // the cache is never touched.
        boolean openVersion = isOpenVersion();
        if(!openVersion){
            return super.base();
        }
        // The cache key joins the relation, dimension number, member id and the scope, apart from
        // the keys of plain members, so a result is reused only for the same scene, year and period.
        return ScriptCache.getCacheOf("ic_base_" + getDimension().getNumber() + getId() + scopeKey(), () ->{
            // The scope pairs are read without null checks because isOpenVersion returns true only
            // when all three are present; base passes 90 as the trailing argument.
            Object[] params = new Object[]{this
                    ,((Pair) getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM)).p1
                    ,((Pair) getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM)).p1
                    ,((Pair) getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM)).p1
                    , 90};
            ScriptMember[] members = (ScriptMember[]) InvokeUtils.invokeStaticMethod(
                    "kd.fi.bcm.business.bizrule.BizRuleUtil", "validICByScope",params);
            return members;
        });
    }

    @Override
    @KSMethod
    public ScriptMember[] children() {

        boolean openVersion = isOpenVersion();
        if(!openVersion){
            return super.children();
        }
        // Same pattern as base with 20 as the trailing argument; the distinct key prefix keeps
        // children and base results apart for the same member and scope.
        return ScriptCache.getCacheOf("ic_children_" + getDimension().getNumber() + getId() + scopeKey(), () -> {
            Object[] params = new Object[]{this
                    ,((Pair) getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM)).p1
                    ,((Pair) getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM)).p1
                    ,((Pair) getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM)).p1
                    , 20};
            ScriptMember[] members = (ScriptMember[]) InvokeUtils.invokeStaticMethod(
                    "kd.fi.bcm.business.bizrule.BizRuleUtil", "validICByScope",params);
            return members;
        });
    }

    @KSMethod
    @Override
    public boolean isChild(String number) {
        // Checks by number through the dimension, with no version lookup and no cache.
        return getDimension().isChild(getNumber(),number);
    }

    @Override
    public boolean isChild(ScriptMember member) {
        // Delegates by the member's number, so a null member throws NullPointerException.
        return isChild(member.getNumber());
    }

    @Override
    @KSMethod
    public ScriptMember[] descendant() {

        boolean openVersion = isOpenVersion();
        if(!openVersion){
            return super.descendant();
        }
        // Uses 40 as the trailing argument; hierarchy reuses this cached array when versioning is
        // on.
        return ScriptCache.getCacheOf("ic_descendant_" + getDimension().getNumber() + getId() + scopeKey(), () -> {
            Object[] params = new Object[]{this
                    ,((Pair) getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM)).p1
                    ,((Pair) getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM)).p1
                    ,((Pair) getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM)).p1
                    , 40};
            ScriptMember[] members = (ScriptMember[]) InvokeUtils.invokeStaticMethod(
                    "kd.fi.bcm.business.bizrule.BizRuleUtil", "validICByScope",params);
            return members;
        });



    }

    @Override
    @KSMethod
    public boolean isDescendant(String number) {
        return getDimension().isDescendant(getNumber(),number);
    }

    @KSMethod
    @Override
    public boolean isDescendant(ScriptMember member) {
        return isDescendant(member.getNumber());
    }

    @KSMethod
    @Override
    public ScriptMember[] hierarchy() {

        boolean openVersion = isOpenVersion();
        if(!openVersion){
            return super.hierarchy();
        }

        // This member comes first, followed by its versioned descendants; for example, two
        // descendants give a three-element array.
        ScriptMember[] self = new ScriptMember[] {this};
        return ArrayUtils.addAll(self, descendant());
    }

    @KSMethod
    @Override
    public boolean isHierarchy(String number) {
        return getDimension().isHierarchy(getNumber(),number);
    }

    @Override
    public boolean isHierarchy(ScriptMember member) {
        return isHierarchy(member.getNumber());
    }

    @Override
    @KSMethod
    public ScriptMember parent() {
        // Preset members skip the version check entirely.
        if(SPECIAL_IC.contains(getNumber())) {
            return super.parent();
        }

        boolean openVersion = isOpenVersion();
        if(openVersion){

            // Unlike the list methods, no trailing integer is passed and nothing is cached, so
            // every call invokes validParent.
            Object[] params = new Object[]{this
                    ,((Pair) getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM)).p1
                    ,((Pair) getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM)).p1
                    ,((Pair) getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM)).p1};
            return (ScriptMember) InvokeUtils.invokeStaticMethod(
                    "kd.fi.bcm.business.bizrule.BizRuleUtil", "validParent",params);

        }else{
            return super.parent();
        }

    }


    /**
     * Joins the scene, year and period ids with underscores; ids 5, 7 and 3 give "_5_7_3". All
     * three entries must exist, which isOpenVersion has already confirmed.
     */
    private String scopeKey() {
        Map<String, Pair<Long, String>> scope = getOutline().getComputingContext().getScopeItems();
        return "_" + scope.get(PresetConstant.SCENE_DIM).p1 + "_" + scope.get(PresetConstant.FY_DIM).p1 + "_" + scope.get(PresetConstant.PERIOD_DIM).p1;
    }

    /**
     * Returns false when the scope map is null or lacks the scene, year or period, so callers fall
     * back to inherited navigation. Otherwise it asks BizRuleUtil with the model number and the
     * three ids.
     */
    private boolean isOpenVersion() {
        boolean openVersion = false;
        if(getOutline().getComputingContext().getScopeItems() != null){
            if(getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM) != null
                    && getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM) != null
                    && getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM) != null){
                Object[] objs = new Object[]{getOutline().getModelNum()
                        ,((Pair) getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM)).p1
                        ,((Pair) getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM)).p1
                        ,((Pair) getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM)).p1};
                openVersion = (boolean)InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil",
                        "isOpenVersion",objs);
            }
        }
        return openVersion;
    }
}
