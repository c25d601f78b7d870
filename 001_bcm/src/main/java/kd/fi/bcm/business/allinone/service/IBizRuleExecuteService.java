package kd.fi.bcm.business.allinone.service;

import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

/**
 * @Description 业务规则执行
 */
public interface IBizRuleExecuteService {

    /**
     * 执行规则单
     *
     * @param selectedIds ids
     * @param ruleId      规则id
     */
    boolean executeRule(List<String> selectedIds, String ruleId);


    /**
     * 执行规则单
     *
     * @param orgId  组织id
     * @param ruleId 规则id
     */
    boolean executeRule(String orgId, String ruleId);


    /**
     * 执行指定规则类型的规则
     *
     * @param orgIds            组织id
     * @param ruleId            规则id
     * @param ruleExecuteTypeId 规则执行类型id
     */
    boolean executeRule(List<String> orgIds, String ruleId, BizRuleExecuteTypeEnum ruleExecuteTypeId);

    /**
     * 执行指定规则类型的规则
     *
     * @param orgIds            组织id
     * @param ruleId            规则id
     * @param ruleExecuteTypeId 规则执行类型ids
     */
    boolean executeRuleMultiRuleExecuteType(List<String> orgIds, String ruleId, Set<BizRuleExecuteTypeEnum> ruleExecuteTypeId);


    /**
     * 一体化通用方式执行业务规则
     *
     * @param orgId  组织id
     * @param ruleId 规则id
     */
    boolean executeCommonRule(String orgId, String ruleId);

    /**
     * 多公司模式通用方式执行业务规则
     *
     * @param orgId   组织id
     * @param ruleId  规则id
     * @param datakvs 记录集id/数据库路由
     */
    boolean executeMultiOrgCommonRule(String orgId, String ruleId, PairList<Long, String> datakvs);

    /**
     * 多公司模式执行业务规则
     *
     * @param orgId   组织id
     * @param ruleId  规则id
     * @param datakvs 记录集id/数据库路由
     */
    boolean executeMultiOrgRule(List<String> orgId, String ruleId, PairList<Long, String> datakvs);

    /**
     * 多公司模式, 指定执行的业务规则
     *
     * @param orgId          组织id
     * @param ruleId         规则id
     * @param datakvs        记录集id/数据库路由
     * @param ruleExecTypeId 指定执行的业务规则ids
     */
    boolean executeMultiOrgRule(List<String> orgId, String ruleId, PairList<Long, String> datakvs, Set<BizRuleExecuteTypeEnum> ruleExecTypeId);
}
