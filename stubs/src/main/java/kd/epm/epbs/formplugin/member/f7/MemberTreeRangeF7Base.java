// Stand-in for the sibling library's tree range member picker: a click on a tree node adds the member as an entry row with its range.
package kd.epm.epbs.formplugin.member.f7;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class MemberTreeRangeF7Base extends MemberF7Base {

    protected static final int RANGE_SELF = 10;

    protected SelectedMember instanceSelectedMember() {
        return new SelectedMember();
    }

    @Override
    protected void pickMember(Long memberId) {
        if (getCachedSelection(getPageCache()).containsKey(String.valueOf(memberId))) {
            return;
        }
        SelectedMember member = instanceSelectedMember().loadMember(memberId, SelectedMember.TYPE_MEMBER, getF7Parameter());
        if (member == null) {
            getView().showTipNotification("The member " + memberId + " is not in the dimension.");
            return;
        }
        member.setScope(RANGE_SELF);
        fillBillList(member);
        Map<String, List<String>> picked = new LinkedHashMap<>();
        putSelectedMember(picked, member);
        cacheSelectMember(getPageCache(), picked);
    }

    /** Appends the member as an entry row. */
    protected void fillBillList(SelectedMember selectedMember) {
        int row = getModel().batchCreateNewEntryRow(ENTRY, 1)[0];
        getModel().setValue("memberid", selectedMember.getId(), row);
        getModel().setValue("number", selectedMember.getNumber(), row);
        getModel().setValue("name", selectedMember.getName(), row);
        getModel().setValue("scope", String.valueOf(selectedMember.getScope()), row);
        getModel().setValue("type", selectedMember.getType(), row);
    }

    @Override
    protected Map<String, List<String>> getSelectData() {
        return getEntrySelectData();
    }
}
