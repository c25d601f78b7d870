package kd.fi.bcm.business.invest.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * Checks of one shareholding row (an imported JSON row or a built DynamicObject) of a model. Each
 * check reads the current row and gives its message, or null when the row passes.
 */
public class InvShareholdingValidator<T> {

    private static final String RES = "fi-bcm-business";
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final Long modelId;
    /**
     * Shared by every check; InvValidateHelper sets it before each row, so one validator checks
     * one row at a time.
     */
    private T data;
    /** Key combinations met so far, for uniqueComboByKey. */
    private final Set<String> combos = new HashSet<>(16);

    public InvShareholdingValidator(Long modelId) {
        this.modelId = modelId;
    }

    void setData(T data) {
        this.data = data;
    }

    private Object value(String key) {
        // JSON rows are read by key, anything else as a DynamicObject; no row reads as null.
        if (data instanceof JSONObject) {
            return ((JSONObject) data).get(key);
        }
        return data == null ? null : ((DynamicObject) data).get(key);
    }

    private static boolean isEmpty(Object value) {
        // Null, blank or whitespace-only text counts as empty.
        return value == null || "".equals(value.toString().trim());
    }

    /** The value must be given. */
    public String notNull(String key, String name) {
        if (isEmpty(value(key))) {
            return String.format(ResManager.loadKDString("%s不能为空。", "InvShareholdingValidator_0", RES), name);
        }
        return null;
    }

    /** A given ratio must lie between 0 and 100. */
    public String ratioBetween0To100(String key, String name) {
        Object value = value(key);
        // An empty ratio passes here; pair with notNull when a ratio is required.
        if (isEmpty(value)) {
            return null;
        }
        BigDecimal ratio;
        try {
            ratio = new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            // Unparsable text fails the range check below, with the raw value in the message.
            ratio = null;
        }
        // Both bounds are inclusive: 0 and 100 pass, 100.01 and -0.5 fail.
        if (ratio == null || ratio.compareTo(BigDecimal.ZERO) < 0 || ratio.compareTo(HUNDRED) > 0) {
            return String.format(ResManager.loadKDString("%1$s【%2$s】应在0到100之间。", "InvShareholdingValidator_1", RES), name, value);
        }
        return null;
    }

    /** The number must name an org of the model's entity dimension. */
    public String independentOrg(String key, String name) {
        Object number = value(key);
        if (isEmpty(number)) {
            return String.format(ResManager.loadKDString("%s不能为空。", "InvShareholdingValidator_0", RES), name);
        }
        // Looked up by number in the entity dimension of this validator's model.
        IDNumberTreeNode node = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), number.toString());
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return String.format(ResManager.loadKDString("%1$s【%2$s】不是当前体系的组织。", "InvShareholdingValidator_2", RES), name, number);
        }
        return null;
    }

    /** The two values must differ. */
    public String notEquals(String key1, String key2) {
        Object v1 = value(key1);
        // An empty first value passes; otherwise the values are compared as text.
        if (!isEmpty(v1) && Objects.equals(String.valueOf(v1), String.valueOf(value(key2)))) {
            return String.format(ResManager.loadKDString("投资单位与被投资单位不能相同：%s。", "InvShareholdingValidator_3", RES), v1);
        }
        return null;
    }

    /** The combination of the values must not repeat among the rows checked by this validator. */
    public String uniqueComboByKey(String... keys) {
        StringJoiner combo = new StringJoiner("&");
        for (String key : keys) {
            // Missing values join as "null"; e.g. values A and B give "A&B".
            combo.add(String.valueOf(value(key)));
        }
        // The first row of a combination passes; only later rows with it are reported.
        if (!combos.add(combo.toString())) {
            return String.format(ResManager.loadKDString("数据重复：%s。", "InvShareholdingValidator_4", RES), combo);
        }
        return null;
    }

    /** The reference must be set to a stored member (an id other than 0). */
    public String baseDataNotNull(String key, String name) {
        Object value = value(key);
        // A reference gives its id, a number is the id, anything else counts as 0.
        long id = value instanceof DynamicObject ? ((DynamicObject) value).getLong("id")
                : value instanceof Number ? ((Number) value).longValue() : 0L;
        if (id == 0L) {
            return String.format(ResManager.loadKDString("%s不能为空。", "InvShareholdingValidator_0", RES), name);
        }
        return null;
    }

    /**
     * A static ratio names its investee, except a joint ratio (cross-level or same-level), which
     * belongs to the shareholder alone.
     */
    public String staticStockInvestedCompanyNotNull(String relationTypeKey, String investeeKey) {
        Object type = value(relationTypeKey);
        boolean joint = InvRelaTypeEnum.MinRelaType.getType().equals(type) || InvRelaTypeEnum.SameLevelRelaType.getType().equals(type);
        // The name is unused here, since only whether a message comes back matters; this check
        // reports its own message.
        if (!joint && baseDataNotNull(investeeKey, "") != null) {
            return ResManager.loadKDString("被投资单位不能为空。", "InvShareholdingValidator_5", RES);
        }
        return null;
    }

    /** The current user must be allowed to write the org. */
    public String entHavePerm(String key, PermissionService permissionService, Long dimensionId, String name) {
        Object value = value(key);
        long id = value instanceof DynamicObject ? ((DynamicObject) value).getLong("id")
                : value instanceof Number ? ((Number) value).longValue() : 0L;
        // A row with no org, or an admin user, passes.
        if (id == 0L || permissionService.isAdmin()) {
            return null;
        }
        if (!permissionService.matchWritePermMembers(dimensionId, "bcm_entitymembertree", Collections.singleton(id)).contains(id)) {
            return String.format(ResManager.loadKDString("无%1$s【%2$s】的写权限。", "InvShareholdingValidator_6", RES), name,
                    MemberReader.findEntityMemberById(modelId, id).getNumber());
        }
        return null;
    }
}
