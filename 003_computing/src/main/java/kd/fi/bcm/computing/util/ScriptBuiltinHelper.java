package kd.fi.bcm.computing.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class ScriptBuiltinHelper {

    /**
     * The processes posted at a merge node for its own companies, whose data keeps the org as
     * "parent_company": the related processes of OrgRelaProcessMembPool.
     */
    public static final java.util.Set<String> PARENT_JOURNAL_BPS = OrgRelaProcessMembPool.getRelaProcessMembPool();

    /**
     * The members of the dimension whose custom property has one of the values.
     */
    public static List<IDNumberTreeNode> getRefPropertyMembers(String modelNum, String dimNum, String property, String... values) {
        // Matching uses equals on the property value, so case and spaces count. With no values
        // nothing matches. The member order of getAllNodeByDimNum is kept.
        List<String> wanted = Arrays.asList(values);
        return MemberReader.getAllNodeByDimNum(dimNum, modelNum).stream()
                .filter(node -> wanted.contains(node.getCustomPropVal(property)))
                .collect(Collectors.toList());
    }
}
