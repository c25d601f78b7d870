package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;

/**
 * The saved members of the dimension being imported: the members of the import's entity in the
 * import's model.
 */
public final class PersistProxy {

    /**
     * Holds no state; what it reads depends on the import context of the calling thread.
     */
    public static final PersistProxy instance = new PersistProxy();

    private PersistProxy() {
    }

    private List<DynamicObject> members(QFilter filter) {
        // Every query is limited to the model of this thread's import, so a context must be set
        // first.
        QFilter qf = new QFilter("model", "=", ImportContextHolder.getModelId());
        if (filter != null) {
            // and adds to qf itself; its result is not needed.
            qf.and(filter);
        }
        // Loads every field ("*") of each match from the import's entity.
        return Arrays.asList(BusinessDataServiceHelper.load(ImportContextHolder.getEntityName(), "*", qf.toArray()));
    }

    /** The share members of the member with the number. */
    public List<DynamicObject> listShareMembers(String number) {
        return members(new QFilter("number", "=", number).and("storagetype", "=", StorageTypeEnum.SHARE.getOIndex()));
    }

    /** The members (not shares) with the numbers. */
    public List<DynamicObject> batchGetNonShareMember(List<String> numbers) {
        return members(new QFilter("number", "in", numbers).and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
    }

    /** The members the filter accepts. */
    public List<DynamicObject> listMemberByFilter(Predicate<DynamicObject> filter) {
        // Loads every member of the model and filters in memory, so the cost grows with the
        // dimension.
        return members(null).stream().filter(filter).collect(Collectors.toList());
    }

    /** The direct children of the member with the id. */
    public List<DynamicObject> listChildMembers(long parentId) {
        return members(new QFilter("parent", "=", parentId));
    }

    /** The member with the id, or null; saved members are read from the store either way. */
    public DynamicObject getById(long id, boolean fromCache) {
        List<DynamicObject> found = members(new QFilter("id", "=", id));
        // With several matches only the first one returned is kept.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The member (not a share) with the number; saved members are read from the store either way. */
    public Optional<DynamicObject> getNonShareMember(String number, boolean fromCache) {
        List<DynamicObject> found = batchGetNonShareMember(java.util.Collections.singletonList(number));
        return found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
    }
}
