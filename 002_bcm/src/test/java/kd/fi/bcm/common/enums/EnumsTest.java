/*
 * Checks lookups on several enums: report status messages, icons and lookup by number; check
 * methods found by expression and a true/false flag or by value; the controls shown in the adjust
 * template list; OLAP sources by id prefix; storage type by index; and member tree entities by
 * dimension number.
 */
package kd.fi.bcm.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.list.ListColumn;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.adjust.AdjustTemplateControlEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;

class EnumsTest {

    @Test
    void reportStatusGivesOperationTextsIconsAndColours() {
        Tuple<String, String, String> commit = ReportStatusEnum.getOperateMessage(ReportStatusEnum.COMMIT);
        assertEquals("上报成功。", commit.p2);
        assertEquals("上报失败。", commit.p3);
        // Weaving and unweaving share one operation name.
        assertEquals(ReportStatusEnum.getOperateMessage(ReportStatusEnum.WEAVING).p1, ReportStatusEnum.getOperateMessage(ReportStatusEnum.UNWEAVE).p1);
        assertEquals("icons/pc/state/blue_6_6.png", ReportStatusEnum.getIconClassByStatus("D"));
        // An unknown status falls back to the gray icon.
        assertEquals("icons/pc/state/gray_6_6.png", ReportStatusEnum.getIconClassByStatus("?"));
        // Unlike the icon lookup, looking up an unknown number throws.
        assertThrows(KDBizException.class, () -> ReportStatusEnum.getStatusEnumByNumber("none"));
    }

    @Test
    void checkMethodsNegateThroughTheirPairedValue() {
        // A "false" flag gives the negated method: isBase with false gives NOT_DETAIL, and >= with
        // false gives LESS.
        assertEquals(CheckMethodEnum.NOT_DETAIL, CheckMethodEnum.getEnumByExpress("isBase(%s)", "false", null));
        assertEquals(CheckMethodEnum.DETAIL, CheckMethodEnum.getEnumByExpress("isBase(%s)", "true", null));
        assertEquals(CheckMethodEnum.LESS, CheckMethodEnum.getEnumByExpress(">=", "false", null));
        assertEquals(CheckMethodEnum.LESS, CheckMethodEnum.getEnumByValue("21"));
        assertEquals(CheckMethodEnum.MORE_OR_EQUAL, CheckMethodEnum.getEnumByValue("20"));
        // An unknown expression yields null rather than throwing.
        assertNull(CheckMethodEnum.getEnumByExpress("~", "true", null));
    }

    @Test
    void adjustTemplateListShowsTheVisibleControls() {
        List<ListColumn> columns = AdjustTemplateControlEnum.getListColumn();
        // Only three controls are visible, and they appear in this order.
        assertEquals("bussnesstype,executeorder,balancetype", columns.stream().map(ListColumn::getKey).collect(Collectors.joining(",")));
        assertEquals(3, AdjustTemplateControlEnum.getListField().size());
    }

    @Test
    void olapSourcesAreReadFromTheFirstThreeDigits() {
        // The source is read from the leading digits: 1031234 starts with 103 and gives J, while
        // 12 has fewer than three digits and gives an empty string.
        assertEquals("J", OlapSourceEnum.getNumber(1031234L));
        assertEquals("", OlapSourceEnum.getNumber(12L));
        // Type 999 is expected to map to R1.
        assertEquals(OlapSourceEnum.R1, OlapSourceEnum.getSourceEnumByType(999));
        assertEquals(StorageTypeEnum.SHARE, StorageTypeEnum.getStorageTypeEnumByIndex("2"));
        assertEquals("bcm_icmembertree", DimEntityNumEnum.getEntieyNumByNumber("InternalCompany"));
        // Channel maps to the user-defined member tree entity.
        assertEquals("bcm_userdefinedmembertree", DimEntityNumEnum.getEntieyNumByNumber("Channel"));
    }
}
