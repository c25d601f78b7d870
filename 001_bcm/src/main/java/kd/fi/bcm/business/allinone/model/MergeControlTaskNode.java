/*
 * Represents a task node, identified by a number, in a merge-control task graph. One task node can
 * be referenced by several ExecuteOrgNode entries, and each entry carries its own parent and child
 * task nodes plus a volatile status byte. isFinish requires every reference to report success, and
 * isFinishWithChilds applies that test to the children of every reference. The level only ever
 * rises, and compareTo orders nodes with higher levels first.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class MergeControlTaskNode implements Comparable {
    private String number;

    /**
     * The array grows by one slot on each addRef, so the references stay in the order they were
     * added.
     */
    private ExecuteOrgNode[] ref;

    /**
     * Starts at 1 and only rises through setLevel.
     */
    private byte level = 1;

    public MergeControlTaskNode(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public byte getLevel() {
        return level;
    }

    public void setLevel(byte level) {
        // Keeps the maximum level seen: with level 2, setLevel(1) changes nothing and setLevel(4)
        // sets it to 4.
        if (this.level < level) {
            this.level = level;
        }
    }

    public void addRef(long id,MergeControlTaskNode parent, MergeControlTaskNode[] childs) {
        ExecuteOrgNode refNode = new ExecuteOrgNode(id,parent,childs);
        if (ref == null) {
            ref = new ExecuteOrgNode[]{refNode};
        } else {
            // The array is copied into a new one that is one slot longer and the new reference is
            // placed last, so each add costs time proportional to the existing count.
            ExecuteOrgNode[] dest = new ExecuteOrgNode[ref.length + 1];
            System.arraycopy(ref, 0, dest, 0, ref.length);
            dest[ref.length] = refNode;
            ref = dest;
        }
    }


    /**
     * 所有引用节点的子节点都完成时返回true
     */
    public boolean isFinishWithChilds() {
        // Every child of every reference is visited with no early exit; references whose child
        // array is null are skipped, so a node without children returns true.
        boolean flag = true;
        for (MergeControlTaskNode.ExecuteOrgNode refNode : this.getRef()) {
            if (refNode.getChilds() != null) {
                for (MergeControlTaskNode child : refNode.getChilds()) {
                    if (!child.isFinish()) {
                        flag = false;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * 自身所有引用节点都完成时返回true
     */
    public boolean isFinish() {
        boolean flag = true;
        // isSuc is true only for status 99, so references that are waiting, running or failed all
        // make the result false.
        for (ExecuteOrgNode refNode : ref) {
            if (!refNode.isSuc()) {
                flag = false;
            }
        }
        return flag;
    }


    public ExecuteOrgNode[] getRef() {
        return ref;
    }

    @Override
    public int compareTo(@NotNull Object o) {
        // A higher level on the other node returns 1, which places this node after it: comparing a
        // level-1 node with a level-3 node gives 1, so an ascending sort puts the level-3 node
        // first.
        if (o instanceof MergeControlTaskNode) {
        byte newLevel = ((MergeControlTaskNode) o).getLevel();
            if (newLevel > level) {
                return 1;
            } else if (newLevel == level) {
                return 0;
            } else {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public int hashCode() {
        // Equality and hash stay identity-based, so two nodes with the same number and level are
        // still distinct.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return number + "->" + level;
    }

    public static class ExecuteOrgNode{
        private long id;
        private MergeControlTaskNode parentNode;
        private MergeControlTaskNode[] childs;
        /**
         * Status codes: 0 at creation, 1 waiting, 2 running, 99 finished, -1 exception; the field
         * is volatile so that status changes are visible across threads.
         */
        private volatile byte status = 0;

        public ExecuteOrgNode(long id, MergeControlTaskNode parentNode, MergeControlTaskNode[] childs) {
            this.id = id;
            this.parentNode = parentNode;
            this.childs = childs;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public MergeControlTaskNode getParentNode() {
            return parentNode;
        }

        public void setParentNode(MergeControlTaskNode parentNode) {
            this.parentNode = parentNode;
        }

        public MergeControlTaskNode[] getChilds() {
            return childs;
        }

        public void setChilds(MergeControlTaskNode[] childs) {
            this.childs = childs;
        }

        public void finish(){
            status = 99;
        }

        public boolean isSuc(){
            return status == 99;
        }

        public void except(){
            status = -1;
        }

        public boolean isRunning(){
            return status == 2;
        }

        public void waiting(){
            status = 1;
        }


        public void startRunning(){
            status = 2;
        }

        @Override
        public String toString() {
            // Parent and children print through the task node toString (number->level), which does
            // not descend into references.
            return "RefNode{" +
                    "id=" + id +
                    ", parentNode=" + parentNode +
                    ", childs=" + Arrays.toString(childs) +
                    ", status=" + status +
                    '}';
        }
    }

}
