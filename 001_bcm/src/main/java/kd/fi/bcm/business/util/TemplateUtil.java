package kd.fi.bcm.business.util;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Report templates of a model: the versions in effect in a period, the templates distributed to
 * an organization (bcm_templateassignrecord) and their report status (bcm_reportentity).
 */
public class TemplateUtil {

    /**
     * For each organization of the params, its templates in effect sorted by report status: a
     * template without a report, or with status A, is unweave; B to F go to their lists. The
     * templates are the given ones (or, unless unCheckTplDisOrg, those distributed to the
     * organization, the given ones among them), the version in effect for the year and period,
     * without the ones the user has no permission on (unless unCheckUserPerm).
     */
    public static Map<Long, ReportEditStatus> getCommitReportCount(RightVersionTemplateParams params) {
        long modelId = params.getModelId();
        Set<Long> noPermIds = new HashSet<>(16);
        // Permissions are applied only when checking is on and a user is given.
        if (!params.isUnCheckUserPerm() && params.getUserId() != null) {
            // The ids under key "1" are removed from every organization's templates.
            noPermIds.addAll(PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId),
                    String.valueOf(params.getUserId())).get("1"));
        }
        Map<Long, ReportEditStatus> result = new HashMap<>(params.getOrgIds().size());
        for (Long orgId : params.getOrgIds()) {
            Set<Long> tplIds = new HashSet<>(16);
            // Without the distribution check, only the given templates are used. No given
            // templates means none.
            if (params.isUnCheckTplDisOrg()) {
                if (params.getTemplateIds() != null) {
                    tplIds.addAll(params.getTemplateIds());
                }
            } else {
                // With the distribution check, given ids only narrow the distributed set. No given
                // ids keeps every distributed template.
                tplIds.addAll(getTempDisOrgs(modelId, orgId, true));
                if (params.getTemplateIds() != null) {
                    tplIds.retainAll(params.getTemplateIds());
                }
            }
            tplIds.removeAll(noPermIds);
            // Several templates of one group map to the same version, and the set counts that
            // version once.
            Set<Long> rightIds = new HashSet<>(getRightTplIdByVersioned(modelId, params.getYearId(), params.getPeriodId(), tplIds).values());
            ReportEditStatus status = new ReportEditStatus(modelId, orgId, params.getSceneId(), params.getYearId(),
                    params.getPeriodId(), params.getCurrencyId() == null ? 0L : params.getCurrencyId());
            Map<Long, String> tpl2Status = new HashMap<>(16);
            // The query is skipped when no template is left.
            if (!rightIds.isEmpty()) {
                QFilter qf = new QFilter("model", "=", modelId);
                qf.and(new QFilter("entity", "=", orgId));
                qf.and(new QFilter("scene", "=", params.getSceneId()));
                qf.and(new QFilter("fyear", "=", params.getYearId()));
                qf.and(new QFilter("period", "=", params.getPeriodId()));
                qf.and(new QFilter("template", "in", rightIds));
                if (params.getCurrencyId() != null) {
                    qf.and(new QFilter("currency", "=", params.getCurrencyId()));
                }
                for (DynamicObject report : QueryServiceHelper.query("bcm_reportentity", "template,template.number tnumber,reportstatus", qf.toArray())) {
                    // With several reports for one template, e.g. several currencies when none is
                    // given, the last row's status is kept.
                    tpl2Status.put(report.getLong("template"), report.getString("reportstatus"));
                    status.getHasRecordTemNums().add(report.getString("tnumber"));
                }
            }
            for (Long tplId : rightIds) {
                String code = tpl2Status.get(tplId);
                // A template without a report counts as unweave. The default branch also takes any
                // status not listed.
                ReportStatusEnum st = code == null ? ReportStatusEnum.UNWEAVE : ReportStatusEnum.getStatusEnumBy(code);
                switch (st) {
                    case WEAVING:
                        status.getWeavingTemplates().add(tplId);
                        break;
                    case COMPLETE:
                        status.getCompleteTemplates().add(tplId);
                        break;
                    case COMMIT:
                        status.getCommitTemplates().add(tplId);
                        break;
                    case BACK:
                        status.getBackTemplates().add(tplId);
                        break;
                    case BACKAPPLY:
                        status.getBackapplyTemplates().add(tplId);
                        break;
                    default:
                        status.getUnweaveTemplates().add(tplId);
                        break;
                }
            }
            result.put(orgId, status);
        }
        return result;
    }

    public static Map<Long, Long> getRightTplIdByVersioned(long modelId, long yearId, long periodId, Set<Long> templateIds) {
        return getRightTplIdByVersioned(modelId, yearId, periodId, templateIds, false);
    }

    /**
     * Maps each template id to the version of its group (bcm_templateentity group, versionnumber,
     * effectivedate, expiringdate) in effect in the period: the highest version effective by the
     * period's last day and not expired before its first day. A template whose group has no
     * version in effect maps to itself when keepSelf, else it is left out.
     */
    public static Map<Long, Long> getRightTplIdByVersioned(long modelId, long yearId, long periodId, Set<Long> templateIds,
            boolean keepSelf) {
        Map<Long, Long> source2Right = new HashMap<>(16);
        if (templateIds == null || templateIds.isEmpty()) {
            return source2Right;
        }
        // range[0] is the period's first day and range[1] its last.
        Date[] range = PeriodUtils.calcStartAndEndDate(modelId, yearId, periodId);
        Map<Long, Long> source2Group = new HashMap<>(16);
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("id", "in", templateIds));
        QueryServiceHelper.query("bcm_templateentity", "id,group", qf.toArray())
                .forEach(t -> source2Group.put(t.getLong("id"), t.getLong("group")));
        QFilter groupQf = new QFilter("model", "=", modelId);
        // The versions of all groups are read in one query.
        groupQf.and(new QFilter("group", "in", new HashSet<>(source2Group.values())));
        // Rows come sorted by versionnumber ascending, and grouping keeps that order within each
        // list.
        Map<Long, List<DynamicObject>> versions = QueryServiceHelper.query("bcm_templateentity",
                "id,group,versionnumber,effectivedate,expiringdate", groupQf.toArray(), "versionnumber")
                .stream().collect(Collectors.groupingBy(t -> t.getLong("group")));
        for (Map.Entry<Long, Long> entry : source2Group.entrySet()) {
            Long right = null;
            // Never null, since each template's own row matches the group query.
            for (DynamicObject version : versions.get(entry.getValue())) {
                Date eff = version.getDate("effectivedate");
                Date exp = version.getDate("expiringdate");
                // Both bounds are inclusive. A version effective on the period's last day, or
                // expiring on its first day, still counts. Later matches overwrite earlier ones,
                // so the highest version wins.
                if (eff != null && !eff.after(range[1]) && (exp == null || !exp.before(range[0]))) {
                    right = version.getLong("id");
                }
            }
            if (right != null) {
                source2Right.put(entry.getKey(), right);
            } else if (keepSelf) {
                source2Right.put(entry.getKey(), entry.getKey());
            }
        }
        return source2Right;
    }

    /**
     * The templates distributed to the organization: an assignment row covers its entity alone
     * (range 10) or with every member below it (other ranges). With excludeExcept, templates
     * whose exception rows cover the organization are left out.
     */
    public static Set<Long> getTempDisOrgs(long modelId, long orgId, boolean excludeExcept) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // The organization node whose ancestors decide which assignment rows cover it.
        IDNumberTreeNode org = MemberReader.findMemberById(modelNum, "bcm_entitymembertree", orgId);
        Set<Long> result = new HashSet<>(16);
        Set<Long> except = new HashSet<>(16);
        // Every assignment row of the model is read and filtered in memory.
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateassignrecord", "template,entity,range,isexcept",
                new QFilter("model", "=", modelId).toArray())) {
            if (!covers(row.getLong("entity"), row.getString("range"), org)) {
                continue;
            }
            String isExcept = row.getString("isexcept");
            // A null, empty or "0" flag marks a normal assignment; any other value marks an
            // exception.
            if (isExcept == null || isExcept.isEmpty() || "0".equals(isExcept)) {
                result.add(row.getLong("template"));
            } else {
                except.add(row.getLong("template"));
            }
        }
        if (excludeExcept) {
            // An exception outweighs an assignment of the same template, whatever the row order.
            result.removeAll(except);
        }
        return result;
    }

    private static boolean covers(long entityId, String range, IDNumberTreeNode org) {
        // Walks from the organization up to its root.
        for (IDNumberTreeNode up = org; up != null; up = up.getParent()) {
            if (up.getId() == entityId) {
                // Range "10" covers only the organization itself. A row on the parent with range
                // 10 does not cover the child, but with another range it does.
                return up == org || !"10".equals(range);
            }
        }
        return false;
    }

    /**
     * The number of a sheet filter's member (null for no member).
     */
    public static String getMemberNumber(IDimMember member) {
        return member == null ? null : member.getNumber();
    }

    /** The name of the model's dimension of the number; the number when there is no such dimension. */
    public static String getDimName(long modelId, String dimNumber) {
        DynamicObject dim = QueryDimensionServiceHelper.getDMDimByNumber(dimNumber, modelId, "bcm_dimension");
        // Falls back to the number when the model has no such dimension.
        return dim == null ? dimNumber : dim.getString("name");
    }
}
