/*
 * Shows the current model's Process dimension as a checkable tree, lets the user pick members, and
 * returns their numbers as one comma-separated string. afterCreateNewData builds the tree from the
 * CCTotal, CT and DIF branches, opens every node, and disables each node not allowed under the
 * expandProcess parameter. It then checks the members named in expandPath. Every check change goes
 * through treeNodeClick, which unchecks the ancestors, descendants and rival members of the
 * changed node and rebuilds the selected list. The page-cache entry checkedNumber is shared state:
 * the init, check, remove and remove-all handlers write it, and the OK button returns it to the
 * parent and closes the view.
 */
package kd.fi.bcm.formplugin.linkdata;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.F7SelectedList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.linkdata.util.DataTraceSchemeUtils;
import kd.fi.bcm.formplugin.tree.dimension.AbstractDimensionTreeNode;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

public class DataTraceExpandPathPlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener {
    private static final String MEMBER_TREE = "treeviewap";
    private static final String F7_SELECTED = "f7selectedlistap";
    private static final String BTN_OK = "btnok";
    /**
     * Page-cache key whose value is the comma-separated numbers of the checked members, such as
     * "Rpt,ADJ"; it must stay in step with the tree's checked state.
     */
    private static final String CACHE_CHECKED_NUMBER = "checkedNumber";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_OK);
        TreeView treeView = getView().getControl(MEMBER_TREE);
        // treeNodeClick is registered as the check listener, so it runs on each check or uncheck,
        // not on a plain node click.
        treeView.addTreeNodeCheckListener(this::treeNodeClick);
        F7SelectedList f7SelectedList = getView().getControl(F7_SELECTED);
        f7SelectedList.addF7SelectedListRemoveListener(f7SelectedListRemoveEvent -> {
            // The removed item's value is the node id placed in each ValueTextItem, so the tree
            // node can be unchecked by that id.
            Object param = f7SelectedListRemoveEvent.getParam();
            if (param != null) {
                treeView.uncheckNode(param.toString());
                String checked = getView().getPageCache().get(CACHE_CHECKED_NUMBER);
                // All Process members, shared ones included, are searched by id to find the
                // removed member's number.
                IDNumberTreeNode removed = MemberReader.getAllNodeByDimNum("Process",
                        MemberReader.findModelNumberById(getModelId())).stream()
                        .filter(p -> String.valueOf(p.getId()).equals(param.toString())).findFirst().orElse(null);
                // If the cache was never written or the id matches no member, the tree node is
                // still unchecked but the cached numbers stay as they were.
                if (checked != null && removed != null) {
                    StringJoiner sj = new StringJoiner(",");
                    // The rebuilt string keeps every other number in its order and drops empty
                    // pieces left by earlier joins; for example, removing ADJ from "Rpt,ADJ" gives
                    // "Rpt".
                    Arrays.stream(checked.split(",")).filter(n -> !n.isEmpty() && !n.equals(removed.getNumber())).forEach(sj::add);
                    getView().getPageCache().put(CACHE_CHECKED_NUMBER, sj.toString());
                }
            }
        });

        f7SelectedList.addF7SelectedListRemoveAllListener(f7SelectedListRemoveEvent -> {
            // Remove-all unchecks the id of every Process member in the model, not only the
            // checked ones, and then empties the cached numbers.
            List<String> nodeIds = MemberReader.getAllNodeByDimNum("Process",
                    MemberReader.findModelNumberById(getModelId())).
                    stream().map(p -> String.valueOf(p.getId())).collect(Collectors.toList());
            treeView.uncheckNodes(nodeIds);
            getView().getPageCache().put(CACHE_CHECKED_NUMBER, "");
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built before the saved path is checked and listed.
        buildLeftTree();
        initCheckedNodeAndF7SelectedList();
    }

    private void initCheckedNodeAndF7SelectedList() {
        // expandPath holds comma-separated member numbers from the caller; without it nothing is
        // pre-checked and the cache is not written here.
        if (getView().getFormShowParameter().getCustomParam("expandPath") != null) {
            String expandPath = getView().getFormShowParameter().getCustomParam("expandPath").toString();
            TreeView treeView = getView().getControl(MEMBER_TREE);
            F7SelectedList f7SelectedList = getView().getControl(F7_SELECTED);
            // Only non-shared members are keyed by number; Collectors.toMap throws
            // IllegalStateException if two non-shared members share a number.
            Map<String, IDNumberTreeNode> bpNumber2NodeMap = MemberReader.getAllNodeByDimNum("Process",
                    MemberReader.findModelNumberById(getModelId())).stream().filter(p -> !p.isShare()).collect(Collectors.toMap(IDNumberTreeNode::getNumber, p -> p));
            List<TreeNode> checkedNodeList = new ArrayList<>(10);
            List<ValueTextItem> listValue = new ArrayList<>(10);
            StringJoiner sj = new StringJoiner(",");
            Arrays.stream(expandPath.split(",")).forEach(p -> {
                IDNumberTreeNode node = bpNumber2NodeMap.get(p);
                // Unknown numbers are skipped; for example, "Rpt,XYZ" checks and lists only Rpt
                // and caches "Rpt".
                if (node != null) {
                    TreeNode treeNode = new TreeNode();
                    treeNode.setId(String.valueOf(node.getId()));
                    checkedNodeList.add(treeNode);
                    ValueTextItem valueText = new ValueTextItem(String.valueOf(node.getId()), node.getNumber() + " " + node.getName());
                    listValue.add(valueText);
                    sj.add(node.getNumber());
                }
            });

            treeView.checkNodes(checkedNodeList);
            f7SelectedList.addItems(listValue);
            // The cache is rewritten with only the numbers that matched a member, so the OK button
            // returns this cleaned-up path.
            getView().getPageCache().put(CACHE_CHECKED_NUMBER, sj.toString());
        }
    }

    private void buildLeftTree() {
        AbstractDimensionTreeNode root = initMemberTree();
        // A root with no children leaves the tree control unfilled.
        if (root.getChildren() == null) {
            return;
        }
        TreeView tree = getView().getControl(MEMBER_TREE);
        TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel<>(root);
        TreeNode nodeRoot = treeModel.buildEntryTree(tree);
        String expandProcess = "";
        if (getView().getFormShowParameter().getCustomParam("expandProcess") != null) {
            expandProcess = getView().getFormShowParameter().getCustomParam("expandProcess").toString();
        }
        // When expandProcess is absent, no case in getCheckableNumberSetByNumber matches and the
        // checkable set is empty, so every node below is disabled.
        Set<String> checkableIdSet=getCheckableIdSetByNumber(expandProcess);
        // Walks up to 999 levels, opening and expanding every node; a node stays enabled only when
        // its id is in the checkable set, which holds ids of non-shared members.
        nodeRoot.iterate(999, (v -> {
            v.setIsOpened(true);
            v.setExpend(true);
            if (!checkableIdSet.contains(v.getId())) {
                v.setDisabled(true);
            }
        }));

    }

    private AbstractDimensionTreeNode initMemberTree() {
        // Loads the members whose long number starts with Process!CCTotal or Process!CT, plus DIF,
        // ordered by dseq.
        DynamicObjectCollection process = QueryServiceHelper.query("bcm_processmembertree", "id,number,name,storagetype,parent",
                new QFilter[]{new QFilter("model", "=", getModelId()),
                        new QFilter("longnumber", "like", "Process!CCTotal%").or(new QFilter("longnumber", "like", "Process!CT%")).or(new QFilter("number", "=", "DIF")), },
                "dseq");
        IDNumberTreeNode processNode=MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(getModelId()),"Process");
        // The root is the Process member itself, labeled by its name only, while each child is
        // labeled "number name".
        AbstractDimensionTreeNode root=new AbstractDimensionTreeNode(String.valueOf(processNode.getId()),processNode.getName());
        root.SetIsOpened(true);
        HashMap<Long, List<AbstractDimensionTreeNode>> map = new HashMap(16);
        for (DynamicObject dyn : process) {
            AbstractDimensionTreeNode child = new AbstractDimensionTreeNode(dyn.getString("id"), dyn.getString("number") + " " + dyn.getString("name"), dyn.getString("number"), dyn.getString("storagetype"));
            // Rows are grouped by parent id and keep dseq order within each group; rows whose
            // parent is not reached from the root are never attached.
            map.computeIfAbsent(dyn.getLong("parent"), p -> Lists.newArrayList()).add(child);
        }
        // Linking starts from the rows whose parent is the Process member.
        createTreeNode(root, map, map.get(LongUtil.toLong(root.getId())));
        return root;
    }

    /**
     * Attaches each child to its parent in both directions and recurses depth-first into its own
     * group of children from the parent-id map.
     */
    private void createTreeNode(AbstractDimensionTreeNode root, HashMap<Long, List<AbstractDimensionTreeNode>> map, List<AbstractDimensionTreeNode> childNodes) {
        for (AbstractDimensionTreeNode childNode : childNodes) {
            root.addChild(childNode);
            childNode.setParent(root);
            List<AbstractDimensionTreeNode> grandchildNodes = map.get(LongUtil.toLong(childNode.getId()));
            if (CollectionUtils.isNotEmpty(grandchildNodes)) {
                createTreeNode(childNode,map,grandchildNodes);
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt){
        Object nodeId = evt.getNodeId();
        if (nodeId==null)return;
        TreeView treeView = getView().getControl(MEMBER_TREE);
        F7SelectedList f7SelectedList = getView().getControl(F7_SELECTED);
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        // The tree state is read after the change, so isCancel is true when this event unchecked
        // the node.
        boolean isCancel=!checkedNodeIds.contains(nodeId.toString());
        //当前模型下的全部流程节点
        Collection<IDNumberTreeNode> allProcess = MemberReader.getAllNodeByDimNum("Process",
                MemberReader.findModelNumberById(getModelId()));
        // Ids map to every member, shared ones included, while numbers map only to non-shared
        // members, because the special rules name members by number.
        Map<String, IDNumberTreeNode> bpId2NodeMap = allProcess.stream().collect(Collectors.toMap(p -> String.valueOf(p.getId()), p -> p));
        Map<String, IDNumberTreeNode> bpNumber2NodeMap = allProcess.stream().filter(p -> !p.isShare()).collect(Collectors.toMap(IDNumberTreeNode::getNumber, p -> p));
        //存储不需要被选择的节点id，会被取消勾选
        Set<String> exclusions = new HashSet<>();
        //1.自身的父级和子集不可勾选
        IDNumberTreeNode selectNode = bpId2NodeMap.get(nodeId.toString());
        collectParentAndChildExclusions(selectNode, exclusions);
        //2.特殊节点处理
        collectSpecialExclusions(selectNode, exclusions, bpNumber2NodeMap);
        List<ValueTextItem> listValue=new ArrayList<>();
        StringJoiner sj=new StringJoiner(",");
        //不应该被选中的流程
        List<String> uncheckedNodeIds = new ArrayList<>(10);
        // Each checked id stays selected only if it is a known member and not excluded; for
        // example, checking ADJ while SADJ and ADJT are checked puts both of them in
        // uncheckedNodeIds.
        checkedNodeIds.forEach(n->{
            IDNumberTreeNode node = bpId2NodeMap.get(n);
            if(node!=null &&!exclusions.contains(n)){
                ValueTextItem valueText = new ValueTextItem(n, node.getNumber() + " " + node.getName());
                listValue.add(valueText);
                sj.add(node.getNumber());
            }else {
                uncheckedNodeIds.add(n);
            }
        });
        // The batch uncheck runs first; when the event was a check, the changed node is then
        // checked again explicitly.
        treeView.uncheckNodes(uncheckedNodeIds);
        if(!isCancel){
            TreeNode treeNode = new TreeNode();
            treeNode.setId(nodeId.toString());
            treeView.checkNode(treeNode);
        }
        f7SelectedList.addItems(listValue);
        // The cached numbers follow the order of the tree's checked ids and hold only the members
        // that survived the exclusions.
        getView().getPageCache().put(CACHE_CHECKED_NUMBER,sj.toString());
    }

    /**
     * Excludes every descendant of the selected member and every ancestor up to the Process root,
     * so no node is checked together with a node above or below it.
     */
    private void collectParentAndChildExclusions(IDNumberTreeNode selectNode, Set<String> exclusions) {
        //子集不可勾选
        exclusions.addAll(selectNode.getAllChildren().stream().map(n->String.valueOf(n.getId())).collect(Collectors.toList()));
        //所有的父级不可勾选
        addAllParentNode(selectNode,exclusions);
    }

    /**
     * Adds the members that may not be checked together with the selected one, matched by its
     * number. Most pairs go both ways; for example, SRPT excludes Rpt, and Rpt excludes SRPT. SEJE
     * and EJET also exclude the EICA to EOther members only under the old model. Numbers with no
     * case add nothing.
     */
    private void collectSpecialExclusions(IDNumberTreeNode selectNode, Set<String> exclusions,Map<String, IDNumberTreeNode> bpNumber2Node) {
        String number = selectNode.getNumber();
        boolean isOldModel=DataTraceSchemeUtils.judgeOldModelByEJE(getModelId());
        switch (number){
            case "SRPT":addId2Exclusions(exclusions,bpNumber2Node,"Rpt","ERAdj","EIRpt");
                break;
            case "Rpt":addId2Exclusions(exclusions,bpNumber2Node,"SRPT","ERAdj","EIRpt");
                break;
            case "SADJ":addId2Exclusions(exclusions,bpNumber2Node,"ADJ");
                break;
            case "ADJT":addId2Exclusions(exclusions,bpNumber2Node,"ADJ","CADJ","CCADJ");
                break;
            case "ADJ":addId2Exclusions(exclusions,bpNumber2Node,"SADJ","ADJT");
                break;
            case "SCADJ":addId2Exclusions(exclusions,bpNumber2Node,"CADJ");
                break;
            case "CADJ":addId2Exclusions(exclusions,bpNumber2Node,"SCADJ","ADJT");
                break;
            case "SCCADJ":addId2Exclusions(exclusions,bpNumber2Node,"ADJT","CCADJ");
                break;
            case "CCADJ":addId2Exclusions(exclusions,bpNumber2Node,"SCCADJ","ADJT");
                break;
            case "SEJE":
                addId2Exclusions(exclusions, bpNumber2Node, "EJE");
                if (isOldModel) {
                    addId2Exclusions(exclusions, bpNumber2Node, "EICA", "EOE", "EIT", "ECF", "EOther");
                }
                break;
            case "SEIC":addId2Exclusions(exclusions,bpNumber2Node,"EICA");
                break;
            case "SEOE":addId2Exclusions(exclusions,bpNumber2Node,"EOE");
                break;
            case "SEIT":addId2Exclusions(exclusions,bpNumber2Node,"EIT");
                break;
            case "SECF":addId2Exclusions(exclusions,bpNumber2Node,"ECF");
                break;
            case "SEOther":addId2Exclusions(exclusions,bpNumber2Node,"EOther");
                break;
            case "EJET":
                addId2Exclusions(exclusions, bpNumber2Node, "EJE");
                if (isOldModel) {
                    addId2Exclusions(exclusions, bpNumber2Node, "EICA", "EOE", "EIT", "ECF", "EOther");
                }
                break;
            case "EJE":
                addId2Exclusions(exclusions, bpNumber2Node, "SEJE", "EJET");
                break;
            case "EICA":addId2Exclusions(exclusions,bpNumber2Node,"EJET","SEJE","SEIC");
                break;
            case "EOE":addId2Exclusions(exclusions,bpNumber2Node,"EJET","SEJE","SEOE");
                break;
            case "EIT":addId2Exclusions(exclusions,bpNumber2Node,"EJET","SEJE","SEIT");
                break;
            case "ECF":addId2Exclusions(exclusions,bpNumber2Node,"EJET","SEJE","SECF");
                break;
            case "EOther":addId2Exclusions(exclusions,bpNumber2Node,"EJET","SEJE","SEOther");
                break;
            case "ERAdj":addId2Exclusions(exclusions,bpNumber2Node,"DIF","SRPT","Rpt");
                break;

            case "EIRpt":addId2Exclusions(exclusions,bpNumber2Node,"DIF","SRPT","Rpt");
                break;
            case "DIF":addId2Exclusions(exclusions,bpNumber2Node,"ERAdj","EIRpt");
                break;
        }
    }



    /**
     * Each number is looked up among non-shared members; a number with no member in this model is
     * skipped.
     */
    private void addId2Exclusions(Set<String> exclusions, Map<String, IDNumberTreeNode> bpNumber2Node, String... bpNumbers) {
        for (String bpNumber : bpNumbers) {
            if (bpNumber2Node.get(bpNumber)!= null){
                exclusions.add(String.valueOf(bpNumber2Node.get(bpNumber).getId()));
            }
        }
    }


    /**
     * Walks up one parent at a time until a member with no parent, adding each ancestor's id.
     */
    private void addAllParentNode(IDNumberTreeNode selectNode, Set<String> exclusions) {
        if (selectNode.getParent()!=null){
            exclusions.add(String.valueOf(selectNode.getParent().getId()));
            addAllParentNode(selectNode.getParent(),exclusions);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            // Returns the cached comma-separated numbers as they stand, whatever was last written
            // by the handlers above.
            getView().returnDataToParent(getView().getPageCache().get(CACHE_CHECKED_NUMBER));
            getView().close();
        }
    }

    /**
     * Maps the expandProcess number to the member numbers that may be checked beneath it; for
     * example, ARPT yields ADJ, Rpt, IRpt and RAdj. Several sets widen under the old model found
     * by judgeOldModelByEJE. Numbers with no case yield an empty set.
     */
    private Set<String> getCheckableNumberSetByNumber(String number) {
        boolean isOldModel = DataTraceSchemeUtils.judgeOldModelByEJE(getModelId());
        switch (number) {
            case "CCTotal":
                return Sets.newHashSet("CCADJ", "CC", "EJE", "PRPT", "CADJ", "ARPT", "ADJ", "Rpt", "IRpt", "RAdj");
            case "CC":
                return Sets.newHashSet("EJE", "PRPT", "CADJ", "ARPT", "ADJ", "Rpt", "IRpt", "RAdj");
            case "PRPT":
                return Sets.newHashSet("CADJ", "ARPT", "ADJ", "Rpt", "IRpt", "RAdj");
            case "ARPT":
                return Sets.newHashSet("ADJ", "Rpt", "IRpt", "RAdj");
            case "Rpt":
                return Sets.newHashSet("IRpt", "RAdj");
            case "IRpt":
                return Sets.newHashSet("ERpt", "EIRpt", "ERAdj");
            case "ERpt":
                return Sets.newHashSet("EIRpt", "ERAdj", "DIF", "SRPT", "Rpt");
            case "EIRpt":
                return Sets.newHashSet("SRPT", "Rpt", "ADJT", "SADJ", "ADJ", "SCADJ", "CADJ", "SCCADJ", "CCADJ", "DADJ", "EJET", "SEJE", "EJE", "DEJE");
            case "CT":
                return Sets.newHashSet("CSTE", "SRPT", "ADJT", "EJET");
            case "EJE":
                if (isOldModel) {
                    return Sets.newHashSet("EICA", "EOE", "EIT", "ECF", "EOther");
                }
                break;
            case "SRPT":
                break;
            case "ADJT":
                return Sets.newHashSet("SADJ", "ADJ", "SCADJ", "CADJ", "SCCADJ", "CADJ", "CCADJ", "DADJ");
            case "SADJ":
                return Sets.newHashSet("ADJ");
            case "SCADJ":
                return Sets.newHashSet("CADJ");
            case "SCCADJ":
                return Sets.newHashSet("CCADJ");
            case "EJET":
                if (isOldModel) {
                    return Sets.newHashSet("SEJE", "SEIC", "SEOE", "SEIT", "SECF", "SEOther", "EJE", "EICA", "EOE", "EIT", "ECF", "EOther", "DEJE");
                }
                return Sets.newHashSet("SEJE", "EJE", "DEJE");
            case "SEJE":
                if (isOldModel) {
                    return Sets.newHashSet("SEIC", "SEOE", "SEIT", "SECF", "SEOther", "EJE", "EICA", "EOE", "EIT", "ECF", "EOther");
                }
                return Sets.newHashSet( "EJE");
            // With the old model each of SEIC through SEOther returns only its matching E-number;
            // without it they break out like EJE.
            case "SEIC":
                if (isOldModel) {
                    return Sets.newHashSet("EICA");
                }
                break;
            case "SEOE":
                if (isOldModel) {
                    return Sets.newHashSet("EOE");
                }
                break;
            case "SEIT":
                if (isOldModel) {
                    return Sets.newHashSet("EIT");
                }
                break;
            case "SECF":
                if (isOldModel) {
                    return Sets.newHashSet("ECF");
                }
                break;
            case "SEOther":
                if (isOldModel) {
                    return Sets.newHashSet("EOther");
                }
                break;
            case "DIF":
                // Under the old model DIF also gains the SEIC to SEOther and EICA to EOther
                // members; EJE appears in both lists but the set holds it once.
                HashSet<String> bpSet = Sets.newHashSet("ERAdj", "ADJT", "SADJ", "ADJ", "SCADJ", "CADJ", "SCCADJ",
                        "CCADJ", "DADJ", "EJET", "SEJE", "EJE", "DEJE");
                if (isOldModel) {
                    bpSet.addAll(Sets.newHashSet("SEIC", "SEOE", "SEIT", "SECF", "SEOther", "EJE", "EICA", "EOE", "EIT", "ECF", "EOther"));
                }
                return bpSet;
            default:
                return Sets.newHashSet();
        }
        // This is reached only through a break, by EJE or SEIC to SEOther outside the old model or
        // by SRPT, and all then return the single number Rpt.
        return Sets.newHashSet("Rpt");
    }

    /**
     * Turns the checkable numbers into the id strings compared against tree node ids in
     * buildLeftTree.
     */
    private Set<String> getCheckableIdSetByNumber(String number) {
        Set<String> checkableNumbers = getCheckableNumberSetByNumber(number);
        // An empty set is returned as is, and every node is then disabled.
        if (checkableNumbers.isEmpty()){
            return checkableNumbers;
        }
        Map<String, Long> number2IdMap = MemberReader.getAllNodeByDimNum("Process",
                MemberReader.findModelNumberById(getModelId())).stream().
                filter(p -> !p.isShare()).collect(Collectors.toMap(IDNumberTreeNode::getNumber, IDNumberTreeNode::getId));
        Set<String>set=new HashSet<>(checkableNumbers.size());
        // A number with no non-shared member becomes the text "null" through String.valueOf, and
        // that matches no node id.
        checkableNumbers.forEach(p->{
            set.add(String.valueOf(number2IdMap.get(p)));
        });
        return set;
    }
}
