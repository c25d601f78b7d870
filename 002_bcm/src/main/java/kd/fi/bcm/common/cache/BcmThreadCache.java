/*
 * Member lookups cached per thread: every get overload packs its key parts into one string and
 * hands it, with the loader, to ThreadCache; the two find methods use this for MemberReader
 * lookups.
 */
package kd.fi.bcm.common.cache;

import java.util.Arrays;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/**
 * Per-thread cache keyed by several parts, and per-thread member lookups.
 */
public class BcmThreadCache {

    private BcmThreadCache() {
    }

    public static <T> T get(Object k1, Object k2, Object k3, Supplier<?> loader) {
        return load(loader, k1, k2, k3);
    }

    public static <T> T get(Object k1, Object k2, Object k3, Object k4, Supplier<?> loader) {
        return load(loader, k1, k2, k3, k4);
    }

    public static <T> T get(Object k1, Object k2, Object k3, Object k4, Object k5, Supplier<?> loader) {
        return load(loader, k1, k2, k3, k4, k5);
    }

    /**
     * The unchecked cast means a caller whose T differs from the loader's result type fails with
     * ClassCastException where it uses the result.
     */
    @SuppressWarnings("unchecked")
    private static <T> T load(Supplier<?> loader, Object... keys) {
        // The key is the class name plus the listed parts, e.g. "BcmThreadCache[findMemberByNum,
        // M01, Entity, E1]"; the first part names the lookup so entries of the two find methods
        // never share a key.
        return (T) ThreadCache.get(BcmThreadCache.class.getSimpleName() + Arrays.asList(keys), loader);
    }

    public static IDNumberTreeNode findMemberByNum(String modelNum, String dimNum, String number) {
        return get("findMemberByNum", modelNum, dimNum, number, () -> MemberReader.findMemberByNumber(modelNum, dimNum, number));
    }

    public static IDNumberTreeNode findNodeById(String modelNum, String dimNum, Long id) {
        // The entity number is resolved from the dimension inside the loader, not before the cache
        // call.
        return get("findNodeById", modelNum, dimNum, id,
                () -> MemberReader.findMemberById(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimNum), id));
    }
}
