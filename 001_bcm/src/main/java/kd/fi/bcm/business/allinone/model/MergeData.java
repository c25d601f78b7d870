/*
 * Bundles the EC record, the PC record, the related conversion records and the org tree node for
 * one org. The constructor derives a McStatus from these records, with defaults for any record
 * that is missing. allConvertData and orgNode are read in the constructor, so neither may be null.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class MergeData {

    IDNumberTreeNode orgNode;
    DynamicObject ecData;

    DynamicObject pcData;

    List<DynamicObject> allConvertData; //相关的转换数据

    McStatus mergeStatus; //相关的合并状态

    public MergeData(DynamicObject ecDyn, DynamicObject pcDyn, List<DynamicObject> allConvertData, IDNumberTreeNode orgNode) {
        this.orgNode = orgNode;
        ecData = ecDyn;
        pcData = pcDyn;
        this.allConvertData = allConvertData;

        // The convert status is C if any conversion record has flowstatus C, otherwise B if any
        // has B, otherwise empty; for example, records with flowstatus B and C give C.
        String convertStatus = "";
        boolean isAny = allConvertData.stream().anyMatch(o -> "C".equals(o.getString("flowstatus")));
        if (isAny) {
            convertStatus = "C";
        } else {
            isAny = allConvertData.stream().anyMatch(o -> "B".equals(o.getString("flowstatus")));
            if (isAny) {
                convertStatus = "B";
            }
        }

        String pcStatus;
        // The PC status is A when the parent org node's number is "Entity"; otherwise it is the PC
        // record's calculatestatus, or B when there is no PC record.
        if (orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())) {
            pcStatus = "A";
        } else if (pcData != null) {
            pcStatus = pcData.getString("calculatestatus");
        } else {
            pcStatus = "B";
        }

        // Without an EC record, the merge, calculate and check statuses default to B, while the EC
        // flow and archive statuses are null; a missing PC record gives a null PC flow and a PC
        // check status of B.
        mergeStatus = new McStatus(
                (ecData == null ? "B" : ecData.getString("mergestatus")), (ecData == null ? "B" : ecData.getString("calculatestatus")), pcStatus,
                (ecData == null ? null : ecData.getString("flowstatus")),
                (pcData == null ? null : pcData.getString("flowstatus")),
                convertStatus,
                (ecData == null ? null : ecData.getString("archivestatus")),
                (ecData == null ? "B" : ecData.getString("chkstatus")),
                (pcData == null ? "B" : pcData.getString("chkstatus"))
        );

    }

    public DynamicObject getEcData() {
        return ecData;
    }

    public DynamicObject getPcData() {
        return pcData;
    }

    public List<DynamicObject> getAllConvertData() {
        return allConvertData;
    }

    public McStatus getMergeStatus() {
        return mergeStatus;
    }

    public IDNumberTreeNode getOrgNode() {
        return orgNode;
    }

}
