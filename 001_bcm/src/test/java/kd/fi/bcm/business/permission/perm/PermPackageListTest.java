/*
 * Checks how PermPackageList picks a permission for a member id from its packages in list order.
 * The first package whose id set holds the member wins, otherwise the default is used. The creator
 * of model 1 (user 7) gets READWRITE regardless.
 */
package kd.fi.bcm.business.permission.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.PermEnum;

class PermPackageListTest {

    private PermPackageList list;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1", "creator", 7L);
        list = new PermPackageList(1L);
        // Member 12 is in both packages, so list order decides its permission.
        list.getList().add(pack(PermEnum.READONLY, 11L, 12L));
        list.getList().add(pack(PermEnum.READWRITE, 12L, 13L));
    }

    private static PermPackage pack(PermEnum perm, Long... ids) {
        PermPackage p = new PermPackage();
        p.setPerm(perm);
        p.setPermSet(new HashSet<>(Arrays.asList(ids)));
        return p;
    }

    @Test
    void theFirstPackageHoldingTheMemberWinsElseTheDefault() {
        assertEquals(PermEnum.READONLY, list.getPermEnum(12L, 1L));
        // The String overload takes the id as text.
        assertEquals(PermEnum.READWRITE, list.getPermEnum("13"));
        // With no default set, a member in no package gives null.
        assertNull(list.getPermEnum(14L));
        list.setDefaultPerm(PermEnum.NOPERM);
        assertEquals(PermEnum.NOPERM, list.getPermEnum(14L));
    }

    @Test
    void theModelOwnerHasReadWriteOnEveryMember() {
        // Package one makes 11 READONLY, yet user 7 created model 1 and gets READWRITE.
        assertEquals(PermEnum.READWRITE, list.getPermEnum(11L, 7L));
    }
}
