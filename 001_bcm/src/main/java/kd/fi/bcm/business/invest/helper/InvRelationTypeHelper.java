package kd.fi.bcm.business.invest.helper;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * Helpers of the investment relation types (bcm_invrelationtype): the static ones (holding
 * relations, catalog relation) and the change types a paper template lists.
 */
public class InvRelationTypeHelper {

    private InvRelationTypeHelper() {
    }

    /**
     * What a static relation type is handed to: its number, its name and whether it is in use.
     */
    @FunctionalInterface
    public interface RelationTypeConsumer {
        void accept(String number, ILocaleString name, boolean isUse);
    }

    /**
     * Hands every static relation type of the model (catalog relation) to the consumer, in the
     * stored order.
     */
    public static void consumeStaticRelationsType(long modelId, RelationTypeConsumer consumer) {
        QFilter filter = new QFilter("model", "=", modelId)
                .and(new QFilter("catalog", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode()));
        for (DynamicObject type : QueryServiceHelper.query("bcm_invrelationtype", "number,name,isuse", filter.toArray())) {
            // The stored name is wrapped in a LocaleString built from its text.
            consumer.accept(type.getString("number"), new LocaleString(type.getString("name")), type.getBoolean("isuse"));
        }
    }

    /**
     * Hands the number of each relation type a template lists (its invrelationtype rows,
     * fbasedataid) to the consumer, in the template's order.
     */
    public static void foreachRelationType(List<DynamicObject> relationTypes, Consumer<String> consumer) {
        for (DynamicObject relationType : relationTypes) {
            // The number is read through each row's fbasedataid reference.
            consumer.accept(relationType.getString("fbasedataid.number"));
        }
    }

    /**
     * The share type code (D, A, M, DLU, SLU) a template lists for a relation's type (the type code
     * 1 to 5 a relation stores); a code given as it is stays; an unknown type is returned as it is.
     */
    public static String findUnitNumber(String invRelaType, Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum) {
        // A value that is already a template code wins before any type is compared.
        if (code2InvRelaTypeEnum.containsKey(invRelaType)) {
            return invRelaType;
        }
        // The first entry whose type matches is taken, in the map's iteration order.
        for (Map.Entry<String, InvRelaTypeEnum> entry : code2InvRelaTypeEnum.entrySet()) {
            if (entry.getValue().getType().equals(invRelaType)) {
                return entry.getKey();
            }
        }
        // With no match the input comes back unchanged, so an unknown type and a code look alike
        // to the caller.
        return invRelaType;
    }
}
