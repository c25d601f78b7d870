/*
 * Checks that a data source number exists in epbs_datasource, and keeps each model's data source
 * in the distributed cache region bcm_datasource, keyed by model number.
 */
package kd.fi.bcm.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The OLAP data source of each model, cached under the model number.
 */
public class DataConnectCacheUtil {

    private static final String REGION = "bcm_datasource";

    private DataConnectCacheUtil() {
    }

    /**
     * Throws when no data source has that number.
     */
    public static void checkDataSource(String dataSourceNumber) {
        // A null number is refused without a query, and the message then shows null.
        if (dataSourceNumber == null || !QueryServiceHelper.exists("epbs_datasource",
            new QFilter[]{new QFilter("number", "=", dataSourceNumber)})) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据源%s不存在。", "DataConnectCacheUtil_0",
                "fi-bcm-common", new Object[0]), dataSourceNumber));
        }
    }

    public static void cacheDataSource(String modelNumber, DatasourceModel datasource) {
        cache().put(modelNumber, datasource);
    }

    private static DistributeSessionlessCache cache() {
        // The region is fetched from the common cache factory on each use, and every cache access
        // goes through it.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
