// Stand-in for the sibling library's picker of the members picked before: those members as entry rows; a row click picks one.
package kd.epm.epbs.formplugin.member.f7;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

public class MemberSelectedF7 extends MemberF7Base {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        if (f7Param.getSelectIds() != null && !f7Param.getSelectIds().isEmpty()) {
            QFilter filter = new QFilter("id", "in", f7Param.getSelectIds()).and(f7Param.getModelFilter());
            fillMemberRows(new ArrayList<>(QueryServiceHelper.query(f7Param.getEntityNumber(), "id,number,name",
                    new QFilter[]{filter}, f7Param.getOrderBy())));
        }
    }
}
