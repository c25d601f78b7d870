package kd.fi.bcm.computing.member;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.entity.EntityBizRecord;
import kd.fi.bcm.common.cache.entity.EntityQueryHelper;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;

/**
 * A member of the entity dimension in a rule script. Its valid members are those that belong to
 * the structure on the last day of the rule's year and period: an entity with business change
 * records belongs to it while one of its records is in effect; one without records always does.
 */
@KSObject
public class ScriptMemberEntityNode extends ScriptMember {

    /**
     * Takes the number, dimension and id as given and checks none of them.
     */
    public ScriptMemberEntityNode(String number, ScriptDimension dimension, long id) {
        super(number, dimension, id);
    }

    /**
     * These are the direct children that are valid on the scope date. With no year or period in
     * the scope, every child is returned.
     */
    @KSMethod
    public ScriptMember[] validChildren() {
        return valid(getIDNumberTreeNode().getChildren());
    }

    @KSMethod
    public ScriptMember[] validBase() {
        return valid(getIDNumberTreeNode().getAllChildren(3));
    }

    @KSMethod
    public ScriptMember[] validDescendant() {
        return valid(getIDNumberTreeNode().getAllChildren());
    }

    /**
     * The input order is kept. Each kept node becomes a new ScriptMember of this member's
     * dimension, built by ScriptMember.create.
     */
    private ScriptMember[] valid(List<IDNumberTreeNode> nodes) {
        Date date = scopeDate();
        String modelNum = getOutline().getModelNum();
        // These are the change records of every entity of the model, keyed by entity id. They are
        // fetched once per call through the shared model cache, not once per node.
        Map<Long, List<EntityBizRecord>> records = GlobalCacheServiceHelper.getOrLoadAboutDim(modelNum, EntityBizRecord.CACHE_KEY,
                () -> EntityQueryHelper.queryBizChangeRecord(modelNum));
        // A null date means the scope has no year or period, so every node passes.
        return nodes.stream()
                .filter(node -> date == null || isInEffect(records.get(node.getId()), date))
                .map(node -> ScriptMember.create(node.getNumber(), getDimension(), node.getId()))
                .toArray(ScriptMember[]::new);
    }

    /**
     * An entity with no records is always in effect. Otherwise one record must cover the date.
     * Both bounds are inclusive, and a null bound is open. For example, a record that expired
     * before the period's last day does not count, but one starting before that day with no expiry
     * does.
     */
    private static boolean isInEffect(List<EntityBizRecord> records, Date date) {
        if (records == null || records.isEmpty()) {
            return true;
        }
        return records.stream().anyMatch(r -> (r.getBizEffDate() == null || !r.getBizEffDate().after(date))
                && (r.getBizExpDate() == null || !r.getBizExpDate().before(date)));
    }

    /**
     * The last day of the rule's period; null when the rule has no year or period in its scope.
     */
    private Date scopeDate() {
        Map<String, Pair<Long, String>> scope = getOutline().getComputingContext().getScopeItems();
        // If either the year or the period is missing, null is returned and filtering is switched
        // off. A scope holding only one of them gives no partial filter.
        if (scope == null || scope.get(PresetConstant.FY_DIM) == null || scope.get(PresetConstant.PERIOD_DIM) == null) {
            return null;
        }
        long modelId = MemberReader.findModelIdByNum(getOutline().getModelNum());
        // Element 1 of the returned pair is the end date of the period, which is what the class
        // comment calls the last day.
        return PeriodUtils.calcStartAndEndDate(modelId, scope.get(PresetConstant.FY_DIM).p1, scope.get(PresetConstant.PERIOD_DIM).p1)[1];
    }
}
