package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * The transfer's input of one entity (or one entry of it): the exported rows get new ids, their
 * references the new ids of the rows they refer to, and are saved. The transfer framework calls,
 * for every entity, exchangePk, then updateEntityPK, updateEntityReferPK, updateEntityNonPKProps and
 * saveData; a component of an entity changes what its entity needs.
 */
public class CommonBillInputComponent {

    private static final String ID = "id";

    protected final TransferContext transferContext;
    protected final EntityName entityName;
    protected final PKExchanger pkExchanger;
    protected final List<DynamicObjWrap> billOrEntries;
    /** The metadata of the entity in the target. */
    protected final MainEntityType entityType;

    public CommonBillInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        this.transferContext = transferContext;
        this.entityName = entityName;
        this.pkExchanger = pkExchanger;
        this.billOrEntries = billOrEntries;
        // Looked up by the entity's name, even for an entry component.
        this.entityType = EntityMetadataCache.getDataEntityType(entityName.getEntityName());
    }

    /** The new id of each old id of the entity's rows: a new id of the id sequence each. */
    public Map<String, String> exchangePk(Set<String> oldPks) {
        Map<String, String> newPks = new LinkedHashMap<>(oldPks.size());
        for (String oldPk : oldPks) {
            // Every old id gets a fresh id, so no old id is reused in the target.
            newPks.put(oldPk, String.valueOf(GlobalIdUtil.genGlobalLongId()));
        }
        return newPks;
    }

    /** Gives every row its new id. */
    public void updateEntityPK() {
        iteratorBatchProcess(row -> {
            // The lookup is required: a row whose old id exchangePk did not cover fails here, and
            // the message names the row.
            String oldPk = String.valueOf(row.get(ID));
            row.set(ID, pkExchanger.getNewPK(new RecordLocator(entityName, ID, oldPk), Optional.of(entityName), oldPk, true));
        });
    }

    /**
     * Gives every reference of the rows to a model's own data (entities bcm_ and epbs_) the new id
     * of the referenced row; references to the platform's data (users, organizations) stay.
     */
    public void updateEntityReferPK() {
        Map<String, IDataEntityProperty> referPropMap = EntityPropertyParseHelper.getReferComplexPropMap(entityType);
        iteratorBatchProcess(row -> {
            // updateEntityPK has already run, so the row's id is its new id. Mapping it back gives
            // the old id for messages; when the old id is unknown, the locator holds null.
            String originPk = pkExchanger.getOldPK(Optional.of(entityName), String.valueOf(row.get(ID)), false);
            for (Map.Entry<String, IDataEntityProperty> refer : referPropMap.entrySet()) {
                String referIdProp = refer.getKey();
                Object oldPk = row.get(referIdProp);
                // Unset references (null, 0 or "") are left as they are.
                if (Objects.isNull(oldPk) || "0".equals(oldPk.toString()) || oldPk.toString().isEmpty()) {
                    continue;
                }
                String propEntityName = ((BasedataProp) refer.getValue()).getBaseEntityId();
                // A subclass's own handling comes first. Returning true skips the general handling
                // for this reference only.
                if (updateEntityReferPK(entityName, row, originPk, referIdProp, refer.getValue(), propEntityName)) {
                    continue;
                }
                // Only references to these entities are remapped, and a missing new id fails the
                // transfer. All other references keep their ids.
                if (propEntityName.startsWith("bcm_") || propEntityName.startsWith("epbs_")) {
                    row.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk),
                            Optional.of(new EntityName(propEntityName)), oldPk.toString(), true));
                }
            }
        });
    }

    /**
     * A component's own handling of one reference of a row; true when it handled it (the general
     * handling is then skipped). None here.
     */
    protected boolean updateEntityReferPK(EntityName entityName, DynamicObject row, String originPk, String referIdProp,
            IDataEntityProperty referProp, String propEntityName) {
        return false;
    }

    /** The rows' other properties that hold ids; none in general. */
    public void updateEntityNonPKProps() {
    }

    /** Runs the action on every row. */
    protected void iteratorBatchProcess(Consumer<DynamicObject> action) {
        for (DynamicObjWrap wrap : billOrEntries) {
            action.accept(wrap.getValue());
        }
    }

    /**
     * Gives the member id in memberProp its new id: a value of the property in propIdProp when it
     * names one, else a member of the dimension in dimIdProp (both already new ids). A member the
     * transfer did not carry keeps its id.
     */
    protected void replaceMemberIdProp2(DynamicObject row, String memberProp, String dimIdProp, String propIdProp) {
        Object oldMember = row.get(memberProp);
        // An unset member (null, 0 or "") is left as it is.
        if (oldMember == null || "0".equals(oldMember.toString()) || oldMember.toString().isEmpty()) {
            return;
        }
        String memberEntity;
        if (row.getLong(propIdProp) != 0L) {
            memberEntity = "bcm_definedpropertyvalue";
        } else {
            // Reads the dimension from the database by its new id, so the dimension must already
            // be saved in the target. If it is not found, the member keeps its id.
            DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "membermodel",
                    new QFilter[]{new QFilter(ID, "=", row.getLong(dimIdProp))});
            if (dimension == null) {
                return;
            }
            memberEntity = dimension.getString("membermodel");
        }
        String originPk = pkExchanger.getOldPK(Optional.of(entityName), String.valueOf(row.get(ID)), false);
        Object newMember = pkExchanger.getNewPK(new RecordLocator(entityName, memberProp, originPk), Optional.of(new EntityName(memberEntity)),
                oldMember.toString(), false);
        if (newMember != null) {
            row.set(memberProp, newMember);
        }
    }

    /** Whether the rows are saved in the target. */
    protected boolean isRequireSave() {
        return true;
    }

    /** Saves the entity's rows (an entry's rows are saved with their bill). */
    public void saveData() {
        // An entry's rows are never saved on their own. An empty list makes no save call.
        if (!isRequireSave() || billOrEntries.isEmpty() || entityName.isBillEntry()) {
            return;
        }
        SaveServiceHelper.save(billOrEntries.stream().map(DynamicObjWrap::getValue).toArray(DynamicObject[]::new));
    }
}
