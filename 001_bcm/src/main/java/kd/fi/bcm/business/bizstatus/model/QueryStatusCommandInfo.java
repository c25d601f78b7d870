/*
 * Describes one business-status query as a map of JSON-friendly entries (model number, flags,
 * common dimensions, ids, query types), plus a model of fixed and cross dimension members. toJson
 * and of convert it to and from JSON. iterateCrossDims hands each member combination to a
 * consumer, and the key packer turns a combination into a lookup key.
 */
package kd.fi.bcm.business.bizstatus.model;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.collect.WithFixMemCrossModel;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 业务状态查询命令
 */
public class QueryStatusCommandInfo extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(QueryStatusCommandInfo.class);

    public QueryStatusCommandInfo() {
    }


    private Function<Map<String, String>, String> keyPacker;

    private WithFixMemCrossModel crossMembModel = new WithFixMemCrossModel();

    /**
     * True when at least one cross-member combination has been added; this is the same test as
     * hasCrossDims.
     */
    public boolean isExitFixMemCross() {
        return crossMembModel.size() != 0;
    }

    public QueryStatusCommandInfo(String modelNumber) {
        put("modelNumber", modelNumber);
    }

    public Function<Map<String, String>, String> getKeyPacker() {
        if (keyPacker == null) {
            // The default key joins the members of the cross dimensions in order with no
            // separator. For cross dimensions [d3, d4] and members {d3=m3, d4=m4}, the key is
            // "m3m4". A missing member adds the text "null".
            setKeyPacker(membs -> {
                StringBuilder sb = new StringBuilder();
                this.getCrossDimensions().forEach(dim -> {
                    sb.append(membs.get(dim));
                });
                return sb.toString();
            });
        }
        return keyPacker;
    }

    public void setKeyPacker(Function<Map<String, String>, String> keyPacker) {
        this.keyPacker = keyPacker;
    }

    public String getModelNumber() {
        return (String) get("modelNumber");
    }

    public void setModelNumber(String modelNumber) {
        put("modelNumber", modelNumber);
    }

    public boolean isBizGroupInMerge() {
        // These flags default to false when the entry is absent or null.
        return get("isBizGroupInMerge", false);
    }

    public void setBizGroupInMerge(boolean isMerge) {
        put("isBizGroupInMerge", isMerge);
    }

    public void setFormulaCal(boolean formulaCal) {
        put("isFormulaCal", formulaCal);
    }

    public boolean getFormulaCal() {
        return get("isFormulaCal", false);
    }

    public void setFromNeedSum(boolean isFromNeedSum) {
        put("isFromNeedSum", isFromNeedSum);
    }

    public boolean getFromNeedSum() {
        return get("isFromNeedSum", false);
    }


    public void addCommonDims(String dim, Long mid, String membNumber) {
        // Each common dimension is stored as a two-element array of member id and member number,
        // in a map created on first use.
        Map<String, Object[]> commonDims = (Map<String, Object[]>) computeIfAbsent("commonDims", k -> new HashMap<>(16));
        commonDims.put(dim, new Object[]{mid, membNumber});
    }

    public Map<String, Object[]> getCommonDims() {
        return (Map<String, Object[]>) get("commonDims");
    }


    public void iterateCrossDims(Consumer<Map<String, String>> consumer) {
        if (!hasCrossDims()) {
            // With no cross combinations, a single combination is built from the fixed dimensions.
            // Common dimensions are added only where no fixed member exists, using the member
            // number at index 1. The value may be an Object[], as stored by addCommonDims, or a
            // List.
            Map<String, String> map = new HashMap<>(crossMembModel.getFixDims());
            if (getCommonDims() != null) {
                Map<String, Object> commonDims = get("commonDims");
                commonDims.forEach((k, v) -> {
                    if (!map.containsKey(k))
                        map.put(k, (v instanceof Object[] ? ((Object[]) v)[1] : ((List<?>) v).get(1)).toString());
                });
            }
            consumer.accept(map);
        } else
            crossMembModel.iterateCrossDims(consumer);
    }

    public Map<String, String> getCompCrossMembs(int index) {
        return crossMembModel.get(index);
    }

    public void addFixDimension(String dim, String member) {
        crossMembModel.addFixDimension(dim, member);
    }

    public Map<String, String> getFixDimension() {
        return crossMembModel.getFixDims();
    }

    public void setCrossDimensions(List<String> dimNums) {
        crossMembModel.setCrossDims(dimNums);
    }

    public List<String> getCrossDimensions() {
        return crossMembModel.getCrossDims();
    }

    public void addCrossMembers(List<String> cross) {
        crossMembModel.addCross(cross);
    }

    public void setBizStatusQueryTypes(List<Integer> types) {
        put("bizTypes", types);
    }

    public List<Integer> getBizStatusQueryTypes() {
        return (List<Integer>) get("bizTypes");
    }

    /**
     * The unchecked cast lets callers receive the stored value as any type; a wrong type fails
     * only at the caller's use.
     */
    public <T> T get(String key) {
        return (T) super.get(key);
    }

    public <T> T get(String key, T defaultVal) {
        // The default is returned both when the key is absent and when it maps to null.
        return get(key) == null ? defaultVal : get(key);
    }

    public void setTemplateId(long id) {
        put("templateId", id);
    }

    public long getTemplateId() {
        // The templateId entry must be set; unlike getReportId, there is no fallback for an absent
        // value.
        return ((Number) get("templateId")).longValue();
    }

    public void setReportId(long id) {
        put("reportId", id);
    }

    public long getReportId() {
        // An absent reportId yields 0.
        Object reportId = get("reportId");
        if (reportId == null) {
            return 0;
        } else {
            return ((Number) reportId).longValue();
        }
    }

    public List<String> getDimMembers(String dim) {
        return crossMembModel.getDimMembers(dim);
    }

    public boolean hasCrossDims() {
        return crossMembModel.size() != 0;
    }


    /**
     * Serialization errors are logged and rethrown as KDBizException, so callers deal with a
     * single unchecked type; of converts them the same way.
     */
    public String toJson() {
        try {
            return JSONUtils.toString(this);
        } catch (IOException e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    public static QueryStatusCommandInfo of(String json) {
        try {
            return JSONUtils.cast(json, QueryStatusCommandInfo.class);
        } catch (IOException e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        // Printing or logging the command therefore produces its JSON form.
        return toJson();
    }

    /**
     * Builds a sample command with fixed, cross and common dimensions, converts it to JSON and
     * back, and prints each cross combination.
     */
    public static void main(String[] args) {

        QueryStatusCommandInfo comm = new QueryStatusCommandInfo("cube00001");
        comm.addFixDimension("dim1", "mem1");
        comm.addFixDimension("dim2", "mem2");

        comm.setCrossDimensions(Arrays.asList("d3", "d4", "d5", "d6"));

        comm.addCrossMembers(Arrays.asList("m3", "m4", "m5", "m6"));
        comm.addCrossMembers(Arrays.asList("m3-1", "m4-1", "m5-1", "m6-1"));

        comm.setBizStatusQueryTypes(Arrays.asList(1, 2, 3));

        comm.addCommonDims("Entity", 9999L, "BIZ0001");
        comm.addCommonDims("Account", 77777L, "R0001");

        comm.setTemplateId(1212L);


        String json = comm.toJson();
        System.out.println(json);
        comm = of(json);
        System.out.println(comm.toJson());

        comm.iterateCrossDims(System.out::println);

    }


}
