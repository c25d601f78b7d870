package kd.fi.bcm.business.invest.api.validator;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.api.dto.InvMsResult;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Checks of an ownership API request.
 */
public class InvMsCheckHelper {

    private static final String RES = "fi-bcm-business";

    private InvMsCheckHelper() {
    }

    /**
     * Checks the request's fields marked {@link NotNull} and {@link MemberPerm}, then runs the
     * caller's own checks on the messages by field. Null when nothing is wrong, else a PARAM_ERROR
     * result with the messages by field as data. The function permission (permItemNumber, with
     * menuName as its message) is left to the host, which grants the API's callers.
     */
    public static InvMsResult checkDto(Object dto, Long modelId, String permItemNumber, String menuName,
                                       Consumer<Map<String, String>> moreChecks) {
        Map<String, String> messages = new LinkedHashMap<>(8);
        // Without a model id no member permission is checked. Only the NotNull checks and the
        // caller's own checks run.
        PermissionService permissionService = modelId == null ? null : PermissionServiceImpl.getInstance(modelId);
        // Walks up the superclasses so the parent class's fields are checked for subclass requests
        // as well.
        for (Class<?> type = dto.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Object value = read(field, dto);
                // Blank strings count as missing. A Long fails only when it is null.
                if (field.isAnnotationPresent(NotNull.class) && (value == null || "".equals(value.toString().trim()))) {
                    add(messages, field.getName(), String.format(ResManager.loadKDString("%s不能为空。", "InvMsCheckHelper_0", RES), field.getName()));
                }
                MemberPerm perm = field.getAnnotation(MemberPerm.class);
                // Only Long values are checked, and an admin skips the check. A null value is left
                // to the NotNull message.
                if (perm != null && value instanceof Long && permissionService != null && !permissionService.isAdmin()) {
                    long dimensionId = MemberReader.getDimensionIdByNum(modelId, perm.value().getDimNumber());
                    if (!permissionService.matchWritePermMembers(dimensionId, null, Collections.singleton((Long) value)).contains(value)) {
                        add(messages, field.getName(), String.format(ResManager.loadKDString("无成员%s的写权限。", "InvMsCheckHelper_1", RES), value));
                    }
                }
            }
        }
        // Runs even after field errors so all messages come back together. moreChecks must not be
        // null.
        moreChecks.accept(messages);
        if (messages.isEmpty()) {
            return null;
        }
        return InvMsResult.fail(InvMsResult.ResultEnum.PARAM_ERROR).setData(messages);
    }

    private static Object read(Field field, Object dto) {
        try {
            field.setAccessible(true);
            return field.get(dto);
        } catch (IllegalAccessException e) {
            // A field that cannot be read counts as null, so NotNull reports it missing.
            return null;
        }
    }

    private static void add(Map<String, String> messages, String key, String msg) {
        // Several messages for one field are joined with a space in the order they were found. The
        // LinkedHashMap keeps the fields in order.
        messages.compute(key, (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
    }
}
