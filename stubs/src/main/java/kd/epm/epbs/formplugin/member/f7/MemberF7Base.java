// Stand-in for the sibling library's member picker form base: reads the F7 parameter, shows the members, keeps the picks and returns them to the parent.
package kd.epm.epbs.formplugin.member.f7;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

/**
 * The picks are kept in the page cache as member id -> [number, name, range, kind]. A click on a
 * node of the member tree (or on a row of the member list) picks the member; a single-select picker
 * keeps only the last one. "btnok" hands the picks to returnData and closes the picker.
 */
public abstract class MemberF7Base extends AbstractFormPlugin implements TreeNodeClickListener {

    /** The custom parameters the picker is opened with: the F7 parameter as JSON and its class. */
    public static final String F7_PARAMETER = "f7Parameter";
    public static final String F7_PARAMETER_CLASS = "f7ParameterClass";

    protected static final String LEFT_TREE = "lefttree";
    protected static final String ENTRY = "entryentity";
    protected static final String BTN_OK = "btnok";
    private static final String CACHE_SELECTED = "selectedMembers";

    private AbstractMemberF7Parameter f7Parameter;

    protected AbstractMemberF7Parameter getF7Parameter() {
        if (f7Parameter == null) {
            String className = getView().getFormShowParameter().getCustomParam(F7_PARAMETER_CLASS);
            Object json = getView().getFormShowParameter().getCustomParam(F7_PARAMETER);
            if (className == null || json == null) {
                throw new KDBizException("The member picker was opened without its F7 parameter.");
            }
            try {
                f7Parameter = (AbstractMemberF7Parameter) JSON.parseObject(json.toString(), Class.forName(className));
            } catch (ClassNotFoundException e) {
                throw new KDBizException("Unknown F7 parameter class " + className);
            }
        }
        return f7Parameter;
    }

    @Override
    public void registerListener(EventObject e) {
        Control tree = getControl(LEFT_TREE);
        if (tree instanceof TreeView) {
            ((TreeView) tree).addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        f7Param.check();
        f7Param.loadData();
        initUI(e);
        if (getControl(LEFT_TREE) instanceof TreeView) {
            init_leftTree(f7Param);
        }
    }

    /** Sets up the picker's own controls before the members are shown. */
    protected void initUI(EventObject e) {
    }

    protected void init_leftTree(AbstractMemberF7Parameter f7Param) {
        f7Param.getTreeBuilder(f7Param).buildTree((TreeView) getControl(LEFT_TREE), getPageCache());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = String.valueOf(evt.getNodeId());
        if (nodeId.matches("\\d+")) {
            pickMember(Long.valueOf(nodeId));
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object memberId = getModel().getValue("memberid", evt.getRow());
        if (memberId != null) {
            pickMember(Long.valueOf(memberId.toString()));
        }
    }

    /** Picks the member of the dimension with the id (a single-select picker drops the earlier pick). */
    protected void pickMember(Long memberId) {
        SelectedMember member = new SelectedMember().loadMember(memberId, SelectedMember.TYPE_MEMBER, getF7Parameter());
        if (member == null) {
            getView().showTipNotification("The member " + memberId + " is not in the dimension.");
            return;
        }
        Map<String, List<String>> picked = new LinkedHashMap<>();
        putSelectedMember(picked, member);
        if (!getF7Parameter().isMultiSelect()) {
            getPageCache().remove(CACHE_SELECTED);
        }
        cacheSelectMember(getPageCache(), picked);
    }

    protected void putSelectedMember(Map<String, List<String>> selectedMembers, SelectedMember member) {
        selectedMembers.put(String.valueOf(member.getId()),
                Arrays.asList(member.getNumber(), member.getName(), String.valueOf(member.getScope()), member.getType()));
    }

    /** Adds the members to the picks kept in the page cache. */
    protected void cacheSelectMember(IPageCache pageCache, Map<String, List<String>> selectedMembers) {
        Map<String, List<String>> all = getCachedSelection(pageCache);
        all.putAll(selectedMembers);
        pageCache.put(CACHE_SELECTED, JSON.toJSONString(all));
    }

    protected Map<String, List<String>> getCachedSelection(IPageCache pageCache) {
        String json = pageCache.get(CACHE_SELECTED);
        return json == null ? new LinkedHashMap<>()
                : JSON.parseObject(json, new TypeReference<LinkedHashMap<String, List<String>>>() { });
    }

    /** The picks handed back: member id -> [number, name, range, kind]. */
    protected Map<String, List<String>> getSelectData() {
        return getCachedSelection(getPageCache());
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Control && BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            Map<String, List<String>> selectData = getSelectData();
            if (selectData.isEmpty()) {
                getView().showTipNotification("Pick at least one member.");
                return;
            }
            returnData(getView(), selectData, getF7Parameter());
            getView().close();
        }
    }

    /** Hands the picks back to the parent form as they are. */
    public void returnData(IFormView view, Map<String, List<String>> selectData, AbstractMemberF7Parameter f7Param) {
        view.returnDataToParent(new LinkedHashMap<>(selectData));
    }

    /** The picks listed in the entry rows: member id -> [number, name, range, kind]. */
    protected Map<String, List<String>> getEntrySelectData() {
        Map<String, List<String>> selectData = new LinkedHashMap<>();
        for (int row = 0; row < getModel().getEntryRowCount(ENTRY); row++) {
            Object memberId = getModel().getValue("memberid", row);
            if (memberId != null) {
                selectData.put(String.valueOf(memberId), Arrays.asList(String.valueOf(getModel().getValue("number", row)),
                        String.valueOf(getModel().getValue("name", row)), String.valueOf(getModel().getValue("scope", row)),
                        String.valueOf(getModel().getValue("type", row))));
            }
        }
        return selectData;
    }

    /** Lists the member rows in the entry (memberid, number, name). */
    protected void fillMemberRows(List<kd.bos.dataentity.entity.DynamicObject> members) {
        if (members.isEmpty()) {
            return;
        }
        int[] rows = getModel().batchCreateNewEntryRow(ENTRY, members.size());
        for (int i = 0; i < rows.length; i++) {
            getModel().setValue("memberid", members.get(i).getLong("id"), rows[i]);
            getModel().setValue("number", members.get(i).getString("number"), rows[i]);
            getModel().setValue("name", members.get(i).getString("name"), rows[i]);
        }
    }
}
