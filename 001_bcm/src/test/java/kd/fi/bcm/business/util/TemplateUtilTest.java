package kd.fi.bcm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.common.StandIn;

class TemplateUtilTest {

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_fymembertree", "id", 3L, "number", "FY2025", "model", model);
        StandIn.row("bcm_periodmembertree", "id", 4L, "number", "M03", "model", model);
        DynamicObject group = StandIn.row("bcm_entitymembertree", "id", 10L, "number", "Group", "model", model);
        StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "parent", group, "model", model);
        template(71L, 71L, 1, "2020-01-01", "2025-01-31");
        template(72L, 71L, 2, "2025-02-01", null);
        template(73L, 71L, 3, "2025-04-01", null);
        template(74L, 74L, 1, "2020-01-01", null);
        StandIn.row("bcm_templateassignrecord", "id", 81L, "template", 71L, "entity", 10L, "range", "40", "isexcept", "0", "model", model);
        StandIn.row("bcm_templateassignrecord", "id", 82L, "template", 74L, "entity", 10L, "range", "10", "isexcept", "0", "model", model);
    }

    private void template(long id, long group, int version, String eff, String exp) {
        StandIn.row("bcm_templateentity", "id", id, "number", "T" + id, "group", group, "versionnumber", version,
                "effectivedate", Date.valueOf(eff), "expiringdate", exp == null ? null : Date.valueOf(exp), "model", model);
    }

    @Test
    void theVersionInEffectInThePeriodStandsForTheTemplate() {
        assertEquals(Collections.singletonMap(71L, 72L), TemplateUtil.getRightTplIdByVersioned(1L, 3L, 4L, Collections.singleton(71L)));
    }

    @Test
    void reportStatusesOfTheTemplatesDistributedToTheOrganization() {
        StandIn.row("bcm_reportentity", "id", 91L, "template", 72L, "entity", 11L, "scene", 2L, "fyear", 3L, "period", 4L,
                "currency", 41L, "reportstatus", "D", "model", model);
        Set<Long> orgs = new HashSet<>(List.of(10L, 11L));
        RightVersionTemplateParams params = new RightVersionTemplateParams(1L, 2L, 3L, 4L, 41L, true);
        params.setOrgIds(orgs);

        Map<Long, ReportEditStatus> status = TemplateUtil.getCommitReportCount(params);

        assertEquals(List.of(72L), status.get(11L).getCommitTemplates());
        assertEquals(true, status.get(11L).isAllCommit());
        assertEquals(Set.of(72L, 74L), new HashSet<>(status.get(10L).getUnweaveTemplates()));
    }
}
