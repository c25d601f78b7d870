/*
 * Loads all members of one member entity for a model and links them into a parent tree.
 * getStrategy picks the fields to read from the entity name: account, audit trail, scenario and
 * entity members add their own fields, and any other entity reads only the base fields.
 * getAllNodes runs one query filtered by model number and builds one node per row. It links the
 * parents in a second pass, after every node exists.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Reads all members of one member entity of a model into a linked member tree; the entities whose
 * members carry a data source read that property too.
 */
public class MemberQueryStrategy {

    /**
     * Every strategy reads these fields, and any extra fields are appended after them.
     */
    private static final String BASE_FIELDS = "id,number,name,longnumber,storagetype,aggoprt,parent,dimension.id,dimension.number,dseq";

    private final String entityName;
    private final String[] extraFields;

    private MemberQueryStrategy(String entityName, String... extraFields) {
        this.entityName = entityName;
        this.extraFields = extraFields;
    }

    /**
     * The entity name is compared with the entity numbers of four DimEntityNumEnum constants in
     * turn, and the first match decides the extra fields.
     */
    public static MemberQueryStrategy getStrategy(String entityName, String dimNum) {
        if (DimEntityNumEnum.ACCOUNT.getEntityNum().equals(entityName)) {
            return new MemberQueryStrategy(entityName, "datasource", "drcrdirect", "accountpart.isaccountoffset");
        }
        if (DimEntityNumEnum.AUDITTRIAL.getEntityNum().equals(entityName)) {
            return new MemberQueryStrategy(entityName, "datasource");
        }
        if (DimEntityNumEnum.SCENARIO.getEntityNum().equals(entityName)) {
            return new MemberQueryStrategy(entityName, "isversioned", "scenequote.id");
        }
        if (DimEntityNumEnum.ENTITY.getEntityNum().equals(entityName)) {
            return new MemberQueryStrategy(entityName, "currency.number", "cslscheme.id");
        }
        return new MemberQueryStrategy(entityName);
    }

    /**
     * All members of the model keyed by id, in the stored order, each linked to its parent.
     */
    public Map<Long, IDNumberTreeNode> getAllNodes(String modelNum) {
        // With no extra fields the list is BASE_FIELDS alone; the audit trail strategy reads
        // BASE_FIELDS + ",datasource".
        String fields = extraFields.length == 0 ? BASE_FIELDS : BASE_FIELDS + "," + String.join(",", extraFields);
        // LinkedHashMap keeps the nodes in the order the query returns them.
        Map<Long, IDNumberTreeNode> nodes = new LinkedHashMap<>(16);
        Map<Long, Long> parentIds = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entityName, fields, new QFilter[]{new QFilter("model.number", "=", modelNum)})) {
            IDNumberTreeNode node = new IDNumberTreeNode(row.getLong("id"), row.getString("number"), row.getString("name"), row.getString("longnumber"));
            node.setStorageType(StorageTypeEnum.getStorageTypeEnumByIndex(row.getString("storagetype")));
            node.setAggOprt(row.getString("aggoprt"));
            node.setSource(entityName, modelNum);
            node.setDimension(row.getLong("dimension.id"), row.getString("dimension.number"));
            node.setProperty("dseq", row.get("dseq"));
            // Each extra field is stored as a node property under its full name, so callers look
            // it up by that name, for example "cslscheme.id".
            for (String field : extraFields) {
                // the id of an empty reference reads as 0, as a query gives it
                node.setProperty(field, field.endsWith(".id") ? (Object) row.getLong(field) : row.get(field));
            }
            nodes.put(node.getId(), node);
            // Parent ids are kept aside because a parent's row may come after its child's row in
            // the result.
            parentIds.put(node.getId(), row.getLong("parent"));
        }
        // A parent id that matches no loaded node makes nodes.get return null, so that node gets
        // setParent(null).
        parentIds.forEach((id, parentId) -> nodes.get(id).setParent(nodes.get(parentId)));
        return nodes;
    }
}
