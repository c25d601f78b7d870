// Stand-in for the sibling library's list member picker: the dimension's members (within the selectable range) as entry rows; a row click picks the member.
package kd.epm.epbs.formplugin.member.f7;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

public class MemberListF7 extends MemberF7Base {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        fillMemberRows(new ArrayList<>(QueryServiceHelper.query(f7Param.getEntityNumber(), "id,number,name",
                f7Param.filters(false), f7Param.getOrderBy())));
    }
}
