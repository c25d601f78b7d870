// Stand-in for the host platform's OLAP cell key: the members of one cell, in the order of the cell set's dimensions.
package kd.bos.olap.common;

public class MembersKey {

    private final String[] members;

    public MembersKey(String[] members) {
        this.members = members;
    }

    public Object get(int index) {
        return members[index];
    }

    public String getKey(int index) {
        return members[index];
    }

    public int getCount() {
        return members.length;
    }
}
