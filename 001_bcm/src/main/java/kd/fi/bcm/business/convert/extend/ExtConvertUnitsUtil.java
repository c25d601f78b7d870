package kd.fi.bcm.business.convert.extend;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.extdata.model.ExtendsModel;

/**
 * The conversion units of one call. They share the model, scenario, year, period and target
 * currency; units whose source already is the target currency are left out.
 */
public class ExtConvertUnitsUtil {

    private final List<ExtConvertBaseUnit> effectiveUnits;
    private final BaseData baseData;
    private final String targetCurrency;
    private final Map<Long, ExtendsModel> extModels = new HashMap<>(8);

    public ExtConvertUnitsUtil(List<ExtConvertBaseUnit> units) {
        // Objects.equals also drops a unit whose two currencies are both null.
        this.effectiveUnits = units.stream()
                .filter(u -> !Objects.equals(u.getOrginCurrency(), u.getTargetCurrency()))
                .collect(Collectors.toList());
        // Taken from the first unit of all units, even one filtered out above, because all units
        // share these values. Both are null for an empty list.
        this.baseData = units.isEmpty() ? null : units.get(0).getBaseData();
        this.targetCurrency = units.isEmpty() ? null : units.get(0).getTargetCurrency();
    }

    public List<ExtConvertBaseUnit> getEffectiveExtConvertBaseUnit() {
        return effectiveUnits;
    }

    public BaseData getBaseData() {
        return baseData;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    /**
     * The extension model, loaded once per call.
     */
    public synchronized ExtendsModel getExtModelById(Long id) {
        return extModels.computeIfAbsent(id, ExtendsModel::new);
    }

    /**
     * Extension model -> the orgs converted into it.
     */
    public Map<SimpleVo, Collection<SimpleVo>> groupByExtModelOrgs() {
        // Linked collections keep first-seen order of models and orgs. An org repeated for a model
        // is kept once, by SimpleVo equality.
        Map<SimpleVo, Collection<SimpleVo>> result = new LinkedHashMap<>(8);
        for (ExtConvertBaseUnit unit : effectiveUnits) {
            for (SimpleVo extModel : unit.getExtModels()) {
                result.computeIfAbsent(extModel, k -> new LinkedHashSet<>()).add(unit.getOrg());
            }
        }
        return result;
    }
}
