/*
 * Remaps the references in default-value records during a model transfer. updateEntityReferPK
 * takes the reference properties found on the first row's type, adds defaultvalueid, and visits
 * each row through iteratorBatchProcess. For each non-empty reference it first tries the inherited
 * updateEntityReferPK overload, then its own rules: bcm_ entities are remapped through the
 * PKExchanger, user references may be reset to the current user, and other platform references
 * keep their value.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.UserProp;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(
     entityNumber="bcm_defaultvalue"
)
public class DefaultValueInputComponent extends CommonBillInputComponent {

    /**
     * Not a declared reference property, so it is added to the exchange set by hand and resolved
     * against the member tree of the row's dimension.
     */
    private static final String DEFAULTVALUEID = "defaultvalueid";

	public DefaultValueInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
		super(transferContext, entityName, pkExchanger, billOrEntries);
	}
	
	@Override
	public void updateEntityReferPK() {
		Map<String, IDataEntityProperty> referPropMap = EntityPropertyParseHelper.getReferComplexPropMap(entityType);
		// The type comes from the first row, so the list must not be empty, or this throws
		// IndexOutOfBoundsException.
		DynamicObjectType currentEntityType = (billOrEntries.get(0).getValue()).getDynamicObjectType();
		ISimpleProperty pkProp = currentEntityType.getPrimaryKey();
		Set<String> exchangeSimpleProps = currentEntityType.getProperties().stream().map(x->x.getName()).collect(Collectors.toSet());
		// Keeps only the names that are both on the row type and reference properties of the
		// entity, so absent properties are never read.
		exchangeSimpleProps.retainAll(referPropMap.keySet());
		exchangeSimpleProps.add(DEFAULTVALUEID);
		long curUserId = Long.parseLong(RequestContext.get().getUserId());
		iteratorBatchProcess(row->{
			DynamicObject x = row;
			// The row already holds its new key, and the exchanger turns it back into the source
			// key used by the locator and the inherited overload.
			Object newPk = x.get(pkProp);
			String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
			for (String referIdProp : exchangeSimpleProps) {
				Object oldPk = x.get(referIdProp);
				// Unset references are skipped: null, a Long of 0 or an empty String.
				if (Objects.isNull(oldPk) || (oldPk instanceof Long && ((Long)oldPk).longValue() == 0L)
						|| ((oldPk instanceof String) && StringUtils.isEmpty(oldPk.toString()))) {
					continue;
				}
				IDataEntityProperty basedataProp = null;
				String propEntityName = null;
				// defaultvalueid has no metadata of its own, so a bare BasedataProp is used and
				// the target entity is looked up from the row's dimension field.
				if (DEFAULTVALUEID.equals(referIdProp)) {
					basedataProp = new BasedataProp();
					propEntityName = SysDimensionEnum.getMemberTreemodelByNumber(x.getString("dimension"));
				}else {
					basedataProp = referPropMap.get(referIdProp);
					propEntityName = ((BasedataProp) basedataProp).getBaseEntityId();
				}
				// True means the inherited overload already handled this reference, so none of the
				// rules below run for it.
				boolean isProccessed = updateEntityReferPK(entityName, x, originPk, referIdProp, basedataProp, propEntityName);
				if (isProccessed) {
					continue;
				}
				if (propEntityName.startsWith("bcm_")) {
					x.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk),
							Optional.of(new EntityName(propEntityName)), x.get(referIdProp).toString(), true));
				} else {
					if (basedataProp instanceof UserProp) {
						// Creator and modifier fields always take the current user, while other
						// user fields and bos_user references take it only outside LOCAL_COPY.
						if ((basedataProp instanceof CreaterProp) || (basedataProp instanceof ModifierProp)) {
							x.set(referIdProp, curUserId);
							continue;
						}
						if (transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
							x.set(referIdProp, curUserId);
						}
						continue;
					}
					// A bos_org value of 100000 is kept, and any other bos_org value falls through
					// unchanged as well.
					if ("bos_org".equals(propEntityName) && ((Long)oldPk).longValue() == 100000L) {
						continue;
					}
					if ("bos_user".equals(propEntityName)) {
						if (transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
							x.set(referIdProp, curUserId);
						}
						continue;
					}
				}
			}
		});
	}

	/**
	 * Matching is exact and case-sensitive: "Year" gives bcm_fymembertree, while "year" or any
	 * unlisted number gives bcm_userdefinedmembertree.
	 */
	private String getDefaultValueId(String lowerName) {
		String entityName = "";
		switch (lowerName) {
			case "Entity":
				entityName = "bcm_entitymembertree";
				break;
			case "Account":
				entityName = "bcm_accountmembertree";
				break;
			case "Scenario":
				entityName = "bcm_scenemembertree";
				break;
			case "Year":
				entityName = "bcm_fymembertree";
				break;
			case "Period":
				entityName = "bcm_periodmembertree";
				break;
			case "Process":
				entityName = "bcm_processmembertree";
				break;
			case "Currency":
				entityName = "bcm_currencymembertree";
				break;
			case "AuditTrail":
				entityName = "bcm_audittrialmembertree";
				break;
			case "ChangeType":
				entityName = "bcm_changetypemembertree";
				break;
			case "InternalCompany":
				entityName = "bcm_icmembertree";
				break;
			case "MultiGAAP":
				entityName = "bcm_rulemembertree";
				break;
			case "DataSort":
				entityName = "bcm_datasortmembertree";
				break;
			default:
				entityName = "bcm_userdefinedmembertree";
				break;
			}
		return entityName;
	}
}
