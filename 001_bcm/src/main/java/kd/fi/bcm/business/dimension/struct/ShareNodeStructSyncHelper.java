package kd.fi.bcm.business.dimension.struct;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Keeps shared nodes in step with the node they share.
 */
public class ShareNodeStructSyncHelper {

    private static final String IC_TREE = "bcm_icmembertree";

    private ShareNodeStructSyncHelper() {
    }

    /**
     * An intercompany number that sits under several parents is stored once: its first node (the
     * one no other copies from, else the oldest) is the storage node, the others share it and
     * copy from it. A number left with one node that is still marked shared becomes storage again.
     * Dynamic and label nodes keep their type.
     */
    public static void syncICNodeStorageType(long modelId, long dimensionId) {
        // Loaded in id order, so within a number the first node has the lowest id.
        DynamicObject[] nodes = BusinessDataServiceHelper.load(IC_TREE, "number,storagetype,copyfrom", new QFilter[]{
            new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId)}, "id");
        Map<String, List<DynamicObject>> byNumber = new LinkedHashMap<>();
        for (DynamicObject node : nodes) {
            String type = node.getString("storagetype");
            // Only storage and share nodes are grouped. Dynamic and label nodes are neither
            // changed nor counted.
            if (StorageTypeEnum.STORAGE.getOIndex().equals(type) || StorageTypeEnum.SHARE.getOIndex().equals(type)) {
                byNumber.computeIfAbsent(node.getString("number"), k -> new ArrayList<>()).add(node);
            }
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (List<DynamicObject> same : byNumber.values()) {
            // The lowest id is the fallback when every node of the number copies from another.
            DynamicObject storage = same.get(0);
            for (DynamicObject node : same) {
                // The first node that copies from none wins, even when it is not the lowest id.
                if (node.getLong("copyfrom") == 0L) {
                    storage = node;
                    break;
                }
            }
            for (DynamicObject node : same) {
                boolean isStorage = node == storage;
                String type = isStorage ? StorageTypeEnum.STORAGE.getOIndex() : StorageTypeEnum.SHARE.getOIndex();
                // Shared nodes point at the storage node's id, and the storage node points at 0.
                long copyFrom = isStorage ? 0L : storage.getLong("id");
                // Only rows whose type or source changes are saved. A number with a single node
                // ends as storage with copyfrom 0.
                if (!type.equals(node.getString("storagetype")) || copyFrom != node.getLong("copyfrom")) {
                    node.set("storagetype", type);
                    node.set("copyfrom", copyFrom);
                    changed.add(node);
                }
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
