package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * An org a consolidation step runs on: its own currency (EC), its parent's currency (PC), whether
 * it has children in the tree, whether it is set not to merge, and the direct children once
 * OrgBuilder extended it. Its text (toString) is JSON.
 */
public class OrgNode {

    private final Long id;
    private final String number;
    private String ec;
    private String pc;
    /**
     * True until genOrgNode sets it from the tree.
     */
    private boolean leaf = true;
    private boolean skipMerge;
    /**
     * Empty until OrgBuilder.extendDirectChildren fills it; the getter returns this same list, so
     * adding to it changes the node.
     */
    private List<OrgNode> children = new ArrayList<>(4);

    public OrgNode(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getEC() {
        return ec;
    }

    public void setEC(String ec) {
        this.ec = ec;
    }

    public String getPC() {
        return pc;
    }

    public void setPC(String pc) {
        this.pc = pc;
    }

    /**
     * The currency the org is consolidated in: its own.
     */
    public String getCslCurrency() {
        return ec;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * The org is set not to merge (isnomerge of its merge control row).
     */
    public boolean isSkipMerge() {
        return skipMerge;
    }

    public void setSkipMerge(boolean skipMerge) {
        this.skipMerge = skipMerge;
    }

    public List<OrgNode> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        // true keeps insertion order, so the fields print in the order put below.
        JSONObject json = new JSONObject(true);
        json.put("id", id);
        json.put("number", number);
        json.put("ec", ec);
        json.put("pc", pc);
        json.put("leaf", leaf);
        json.put("skipMerge", skipMerge);
        // Children are left out, so printing a node never walks the tree.
        return json.toJSONString();
    }
}
