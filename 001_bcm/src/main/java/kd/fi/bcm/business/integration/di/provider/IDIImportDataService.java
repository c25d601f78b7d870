package kd.fi.bcm.business.integration.di.provider;

import java.util.Map;

/**
 * 数据集成（DI）导入：把一次执行的来源数据导入方案的导入表。
 */
public interface IDIImportDataService {

    /**
     * Imports the execution's rows for the target members; the result holds success, the import,
     * derive and total counts and a message.
     */
    Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId, Long yearId, Long periodId,
                                   Long currencyId, Long orgId, String serviceParam);
}
