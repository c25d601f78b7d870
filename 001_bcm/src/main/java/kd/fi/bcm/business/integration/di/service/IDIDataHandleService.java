package kd.fi.bcm.business.integration.di.service;

/**
 * 数据集成（DI）的数据处理：方案的导入表与比较表。
 */
public interface IDIDataHandleService {

    /** Creates the scheme's import and compare tables of the year and period when they do not exist. */
    void createPlan(long schemeId, long yearId, long periodId);
}
