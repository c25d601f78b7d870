// Stand-in for the sibling library's range member picker: each picked member is an entry row with its range; the rows are returned.
package kd.epm.epbs.formplugin.member.f7;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

public abstract class MemberRangeF7 extends MemberF7Base {

    /** The range a member clicked in the tree starts with: the member itself. */
    protected static final int RANGE_SELF = 10;

    /** Lists the parameter's selected data (member id -> range) as entry rows. */
    protected abstract void addMember(IFormView view, IDataModel dataModel, IPageCache pageCache, String controlKey, AbstractMemberF7Parameter f7Param);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        if (f7Param.getSelectedData() != null && !f7Param.getSelectedData().isEmpty()) {
            addMember(getView(), getModel(), getPageCache(), ENTRY, f7Param);
        }
    }

    /** A member not listed yet gets a row with the range "itself". */
    @Override
    protected void pickMember(Long memberId) {
        if (getCachedSelection(getPageCache()).containsKey(String.valueOf(memberId))) {
            return;
        }
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        f7Param.setSelectedData(Collections.singletonMap(memberId, RANGE_SELF));
        addMember(getView(), getModel(), getPageCache(), ENTRY, f7Param);
    }

    @Override
    protected Map<String, List<String>> getSelectData() {
        return getEntrySelectData();
    }
}
