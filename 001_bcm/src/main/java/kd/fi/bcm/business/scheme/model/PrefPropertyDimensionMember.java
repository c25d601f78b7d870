/*
 * Member defined by a colon-separated common field instead of a member id. The id is null and the
 * number is the whole common field. resolveItemIds parses the field with CreateCommonFieldUtil
 * against the dimension's member model and the model id. The name, label and page entry are all
 * derived from the parts of the split field.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.util.CreateCommonFieldUtil;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * @Description 系统属性维度成员 自助属性因子
 **/
public class PrefPropertyDimensionMember extends AbstractDimensionMember implements Serializable {
    /**
     * 公共属性字段，各部分以 : 分隔
     */
    private String commonField;

    public PrefPropertyDimensionMember(Dimension dimension, String commonField, int scope) {
        // The id is passed as null, which is why this class supplies its own getDimMember instead
        // of the base version, which needs an id.
        super(dimension, commonField, null, scope);
        this.commonField = commonField;
    }

    @Override
    public Set<String> resolveItems(String modelId, VersionParam param) {
        return null;
    }

    @Override
    public Set<Long> resolveItemIds(String modelId, VersionParam param) {
        // Converts the string model id to a long with LongUtil before parsing the field.
        return CreateCommonFieldUtil.analysisCommonFiled(this.dimension.getMembermodel(), this.commonField, LongUtil.toLong(modelId));
    }

    public String getName(){
        String[] strs = commonField.split(":");
        return CreateCommonFieldUtil.getName(strs);
    }

    public String getCommonField() {
        return commonField;
    }

    @Override
    public String toString(Map<String, String> dimensionMemberMap) {
        StringBuilder sb = new StringBuilder();
        // The label uses the name parsed from the common field, so the map argument is not
        // consulted.
        sb.append(this.getName()).append("(").append(this.getNumber()).append(")");
        if (this.scope != 0 && this.scope != 10) {
            sb.append(ResManager.loadKDString("的", "SysPropertyDimensionMember_0", "fi-bcm-business", new Object[0])).append(RangeEnum.getRangeByVal(scope).getName());
        }
        sb.append(';');
        return sb.toString();
    }

    /**
     * 单据属性维度 给页面做成员录入时 需要的成员
     */
    @Override
    public Map<String,String> getDimMember(){
        Map<String, String> map = new HashMap<>();
        String[] strs = commonField.split(":");
        // Needs at least two colon-separated parts. The first part is turned into a parent id
        // through the member model, and the entry id is that parent id concatenated with the
        // second part. For example, a field "p:x" whose first part maps to parent id P gives the
        // id "Px".
        String pid = CreateCommonFieldUtil.getField(strs[0], dimension.getMembermodel());
        map.put("id", pid+strs[1]);
        // The scope is written as "10" whatever this.scope holds.
        map.put("scope","10");
        map.put("number",commonField);
        map.put("name", CreateCommonFieldUtil.getName(strs));
        // 页面的成员树 做级次的时候，需要关联成员父id
        map.put("pid", pid);
        return map;
    }
}
