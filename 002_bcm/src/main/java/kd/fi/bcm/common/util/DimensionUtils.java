/*
 * Validates dimension member codes against reserved words and a character pattern, returning a
 * localized message on failure or null on success. It also collects leaf members of a model's
 * audit trail tree that sit under an "RptDS" node, are stored, and take report-entry data.
 */
package kd.fi.bcm.common.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

public class DimensionUtils {

    /**
     * isNotAllowNumber matches these case-insensitively, so "ALL" and "Null" are rejected too.
     */
    public static final Set<String> OLAP_NOT_ALLOW_NUMBER  = Collections.unmodifiableSet(Sets.newHashSet("all", "other", "none", "null"));


    /**
     * 检查编码合法行
     * @param number
     * @return 校验通过返回null,失败返回原因
     */
    public static String checkNumber(String number) {
        //检查非法编码
        if(isNotAllowNumber(number)){
            return ResManager.loadKDString("维度成员编码不可为多维库保留字段all、other、none、null。", "DimensionUtils_1", "fi-bcm-common");
        }
        // Allows one or more letters, digits, '-', '_' or '.', and the lookahead bars a leading
        // '_'. The extra checks below bar a leading '.' or '-' and "..", so "A.01" passes while
        // "a..b" and ".a" fail. number must not be null, since matcher throws on null input.
        Pattern pattern = Pattern.compile("^(?!_)[-a-zA-Z0-9_.]+$");
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()
                || number.contains("..")
                || number.startsWith(".")
                || number.startsWith("-")) {
            return ResManager.loadKDString("维度成员编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "DimensionUtils_2", "fi-bcm-common");
        }

        return null;
    }


    public static boolean isNotAllowNumber(String number) {
        return OLAP_NOT_ALLOW_NUMBER.stream().anyMatch(n -> n.equalsIgnoreCase(number));
    }


    /**
     * 获取所有适合审计轨迹关联存储的维度成员
     */
    public static List<IDNumberTreeNode> getAllSuitAuMemsOfAssoSto(long modelId) {
        Collection<IDNumberTreeNode> allAuMems = MemberReader.getAllNodeFromCache("bcm_audittrialmembertree", modelId).values();
        // Long numbers of every node coded "RptDS"; a member qualifies below if its own long
        // number contains one of these as a substring.
        Set<String> longnums = allAuMems.stream().filter(x -> "RptDS".equals(x.getNumber())).map(x -> x.getLongNumber()).collect(Collectors.toSet());
        List<IDNumberTreeNode> list = new ArrayList<>(10);
        allAuMems.forEach(ele -> {
            if(longnums.stream().anyMatch(x -> ele.getLongNumber().contains(x))
                    && ele.getStorageType() == StorageTypeEnum.STORAGE //存储类型为存储
                    && DataSourceEnum.REPORTENTRY.getOIndex().equals(ele.getProperty("datasource")) //数据源为报表录入
                    && ele.getChildren().size() == 0){
                list.add(ele);
            }
        });
        return list;
    }


}
