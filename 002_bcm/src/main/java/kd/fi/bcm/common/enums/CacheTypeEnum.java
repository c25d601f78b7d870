package kd.fi.bcm.common.enums;

/**
 * description:缓存定义类型
 */
public enum CacheTypeEnum {

    /**
     * 缓存维度成员
     */
    DimMemberCache,

    /**
     * 缓存模型定义
     */
    TemplateModelReadCache,

    /**
     * 临时缓存执行级缓存
     */
    TemporaryCache,

    /**
     * 其他用途缓存
     */
    CommonCache,

    /**
     * 状态缓存
     */
    BizStatusCache,
    /**
     * 缓存所有
     */
    All,
    
    /**
     * 模板缓存
     */
    TemplateAlternateFloatCache
}
