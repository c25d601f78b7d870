/*
 * Runs the parameter-settings upgrade that maps old parameters to new ones for every model found
 * by queryBcmModel plus model id 0. Numbers that fail to upgrade are reported through fail(), and
 * any exception becomes a localized business exception. The common cache is cleared only when
 * every number upgrades without error.
 */
package kd.fi.bcm.business.upgrade.epbs;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 参数设置 新老参数mapping 升级
 */
public class EpbsParamSetUpgradeService extends BcmUpgradeService {

  @Override
  public Map<String, Object> upgrade() {
    // 获取所有模型
    List<Long> modelIds = queryBcmModel().stream().map(e -> e.p1).collect(Collectors.toList());
    // Id 0 is passed to the helper in addition to the queried models.
    modelIds.add(0L);
    return upgrade(modelIds);
  }

  public Map<String, Object> upgrade(List<Long> modelIds) {
    try {
      List<String> failedNumbers = new EpbsParamSetUpgradeServiceHelper().upgrade(modelIds);
      // The early fail() return skips the cache invalidation below.
      if (CollectionUtils.isNotEmpty(failedNumbers)) {
        return fail(
            new KDBizException(new ErrorCode("", "param %s upgrade fail."), failedNumbers));
      }
    } catch (Exception e) {
      throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("升级失败!",
          "EpbsParamSetUpgradeService_1", "fi-bcm-business", new Object[0])));
    }
    // 清除缓存
    GlobalCacheServiceHelper.getCommonCache().invalidateAll();
    return success();
  }
}
