package kd.fi.bcm.formplugin.dimension.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.fi.bcm.common.enums.RangeF7PropertyCataEnum;
import kd.fi.bcm.formplugin.dimension.vo.BcmSelectedMember;

/**
 * Turns a member picker's picks (member id -> [number, name, range, kind]) into what its caller
 * asked for.
 */
public class F7Utils {

    /** One list row per pick: the member id with its number and name. */
    public static ListSelectedRowCollection getListSelectedRow(Map<String, List<String>> selectData) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        selectData.forEach((id, values) -> {
            // Every key must be a numeric id; any other key throws NumberFormatException.
            ListSelectedRow row = new ListSelectedRow(Long.valueOf(id));
            // A short value list leaves the number or name null instead of failing.
            row.setNumber(values.size() > 0 ? values.get(0) : null);
            row.setName(values.size() > 1 ? values.get(1) : null);
            rows.add(row);
        });
        return rows;
    }

    /**
     * One picked member per pick, read again as its kind (member or property value) with the picked
     * range; picks that are no longer stored are left out.
     */
    public static List<BcmSelectedMember> getBcmSelectedMember(Map<String, List<String>> selectData, AbstractMemberF7Parameter f7Param) {
        List<BcmSelectedMember> members = new ArrayList<>(selectData.size());
        selectData.forEach((id, values) -> {
            // A missing or unknown kind counts as a member, so ["A1", "Cash", "2"] is read as a
            // member with range 2.
            String type = values.size() > 3 && RangeF7PropertyCataEnum.of(String.valueOf(values.get(3))) != null
                    ? values.get(3) : RangeF7PropertyCataEnum.Member.getIndex();
            BcmSelectedMember member = new BcmSelectedMember().loadMember(Long.valueOf(id), type, f7Param);
            // Null means the pick is no longer stored; it is dropped, so the list can be shorter
            // than the map.
            if (member != null) {
                // Only an all-digit range is applied; any other value leaves the range as loaded.
                if (values.size() > 2 && values.get(2) != null && values.get(2).matches("\\d+")) {
                    member.setScope(Integer.parseInt(values.get(2)));
                }
                members.add(member);
            }
        });
        return members;
    }
}
