package kd.fi.bcm.business.integrationnew.ctx;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimDefault;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.common.Pair;

/**
 * 集成上下文：一个组织按一个方案采集一个期间时，服务、取数和输出共用的信息。
 * The id and number of each member; the Map* members are the source-side values the ledger is
 * read with.
 */
public interface IIntegrateContext {

    Pair<Long, String> getModel();

    Pair<Long, String> getSchema();

    Pair<Long, String> getScenario();

    Pair<Long, String> getOrg();

    Pair<Long, String> getFy();

    Pair<Long, String> getPeriod();

    Pair<Long, String> getCurrency();

    /**
     * These Map* values are the ones the ledger is read with, and may differ from the plain org,
     * period and currency.
     */
    Pair<Long, String> getMapOrg();

    Pair<Long, String> getMapPeriod();

    Pair<Long, String> getMapCurrency();

    /**
     * Custom parameters let the service, fetch and output steps pass values to each other through
     * the context.
     */
    Object getCustomParam(String key);

    void putCustomParam(String key, Object value);

    /** The rows of the scheme's combined mappings, one group per combined dimension mapping. */
    List<MappedGroup> getCombineMappedGroup();

    /** The rows of the scheme's formula mappings (expression and uuid), one group per dimension mapping. */
    List<MappedGroup> getFormulaMappedGroup();

    /** How the combined mappings relate source fields to target dimensions. */
    DimMappedRelation getMappedRelation();

    /** The scheme's source field with that id. */
    MappedDimItem getMappedDimItemById(long id);

    /** The default members of source fields, by field id. */
    Map<Long, MappedDimDefault> getSourceDefaultValsMap();

    /** The default members of target dimensions, by dimension id. */
    Map<Long, MappedDimDefault> getTargetDefaultValsMap();

    /** The values collected so far, by mapping row. */
    Map<MappedRow, ValueList> getResult();
}
