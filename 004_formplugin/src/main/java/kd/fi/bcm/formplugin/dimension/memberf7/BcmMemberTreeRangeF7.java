/*
 * Range selector for dimension members. It builds a left member tree and, optionally, a
 * custom-property tree. For each picked member, it also records the storage type in the entry
 * grid. It supplies BcmSelectedMember instances so fillBillList can read the storage type.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.MemberTreeRangeF7Base;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.fi.bcm.formplugin.dimension.vo.BcmSelectedMember;

import org.jetbrains.annotations.NotNull;

public class BcmMemberTreeRangeF7 extends MemberTreeRangeF7Base {

    protected void init_leftTree(AbstractMemberF7Parameter f7Param) {
        // A null parameter falls back to the form's own selector parameter.
        if (f7Param == null) {
            f7Param = getF7Parameter();
        }
        f7Param.getTreeBuilder(f7Param).buildTree((TreeView)this.getControl("lefttree"), this.getPageCache());
        // The property tree is built only when the parameter both requests custom properties and
        // allows them.
        if (f7Param.isShowCustomProperty() && f7Param.canShowCustomProperty()) {
            f7Param.getCustomPropertyTreeBuilder(f7Param).buildTree((TreeView)this.getControl("treeproperty"), this.getPageCache());
        }

    }

    @NotNull
    protected SelectedMember instanceSelectedMember() {
        // fillBillList casts to BcmSelectedMember, so this must keep returning that type.
        return new BcmSelectedMember();
    }

    @Override
    protected void fillBillList(@NotNull SelectedMember selectedMember) {
        super.fillBillList(selectedMember);
        // This takes the base call's new row to be the last one. With 3 rows, the storage type
        // goes to row 2.
        int curRow =  getModel().getEntryRowCount("entryentity")-1;
        getModel().setValue("storagetype", ((BcmSelectedMember)selectedMember).getStorageType(), curRow);
    }
}
