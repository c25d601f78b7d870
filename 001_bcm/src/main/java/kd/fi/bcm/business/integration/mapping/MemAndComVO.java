package kd.fi.bcm.business.integration.mapping;

/**
 * 成员与组合映射的展示对象；只有成员/组合映射类型生成它，缺省映射类型不生成。
 */
public class MemAndComVO {
}
