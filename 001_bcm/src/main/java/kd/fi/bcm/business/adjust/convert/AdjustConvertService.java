/*
 * Fills converted amounts on adjustment entries of one model version. batchConvert first indexes
 * the default-currency rows by adjustment, group and sequence. For each other row with a matching
 * key, it looks up the rate from the default row's currency to the row's own for the row's org. It
 * then writes the converted debit, credit and net amount, keeping the default row's amounts in the
 * cvtbefore fields. Rows without a matching default row in the batch are left untouched.
 */
package kd.fi.bcm.business.adjust.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Converts adjustment rows into other currencies: a row that is not the default-currency row of
 * its adjustment, group and sequence gets the default row's amounts converted at the org's
 * closing rate from the default currency to its own, the default amounts kept as "cvtbefore".
 */
public class AdjustConvertService {

    /**
     * The account read from the rate model; a missing value on it stops the whole batch with a
     * business error, so rows converted earlier in the loop keep their new values.
     */
    private static final String RATE_ACCOUNT = "ClosingRate";

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;

    public AdjustConvertService(long modelId, long scenarioId, long yearId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public void batchConvert(List<DynamicObject> entries) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        BaseData baseData = new BaseData(modelId,
                Pair.onePair(scenarioId, MemberReader.findScenaMemberById(modelId, scenarioId).getNumber()),
                Pair.onePair(yearId, MemberReader.findFyMemberById(modelId, yearId).getNumber()),
                Pair.onePair(periodId, MemberReader.findPeriodMemberById(modelId, periodId).getNumber()));
        // Keyed by key(); if two default rows share a key, the later one wins.
        Map<String, DynamicObject> defaultRows = new HashMap<>(16);
        for (DynamicObject entry : entries) {
            if (entry.getBoolean("isdefaultcurrency")) {
                defaultRows.put(key(entry), entry);
            }
        }
        for (DynamicObject entry : entries) {
            DynamicObject src = defaultRows.get(key(entry));
            // Default rows are the sources themselves, and a foreign row whose default row is not
            // in this batch has nothing to convert from.
            if (entry.getBoolean("isdefaultcurrency") || src == null) {
                continue;
            }
            IDNumberTreeNode org = BcmThreadCache.findNodeById(modelNum, "Entity", DynUtils.getBaseId(entry, "entity"));
            String srcCurrency = BcmThreadCache.findNodeById(modelNum, "Currency", DynUtils.getBaseId(src, "currency")).getNumber();
            String tarCurrency = BcmThreadCache.findNodeById(modelNum, "Currency", DynUtils.getBaseId(entry, "currency")).getNumber();
            // The rate is looked up row by row with that row's org, so rows of different orgs in
            // one adjustment may get different rates.
            RateModel rateModel = ExchangeQueryHelper.getRateData(baseData, SimpleVo.newOne(org), srcCurrency, tarCurrency);
            BigDecimal rate = rateModel.getRate(RATE_ACCOUNT);
            if (rate == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("找不到组织%1$s从%2$s到%3$s的汇率。", "AdjustConvertService_0", "fi-bcm-business"), org.getNumber(), srcCurrency, tarCurrency));
            }
            // Amounts are always read from the default row, never from the entry, so running the
            // batch again converts from the original amounts rather than from already converted
            // ones.
            entry.set("cvtbeforedebit", src.getBigDecimal("debit"));
            entry.set("cvtbeforecredit", src.getBigDecimal("credit"));
            entry.set("cvtbeforesummoney", src.getBigDecimal("summoney"));
            entry.set("rate", rate);
            entry.set("debit", convert(src.getBigDecimal("debit"), rate, rateModel.isMultiply()));
            entry.set("credit", convert(src.getBigDecimal("credit"), rate, rateModel.isMultiply()));
            entry.set("summoney", convert(src.getBigDecimal("summoney"), rate, rateModel.isMultiply()));
        }
    }

    private static String key(DynamicObject entry) {
        // Adjustment 5, group G1 and sequence 3 give "5_G1_3"; a default row and its currency
        // copies pair only when all three parts agree.
        return DynUtils.getBaseId(entry, "adjust") + "_" + entry.getString("groupnum") + "_" + entry.getString("dseq");
    }

    private static BigDecimal convert(BigDecimal amount, BigDecimal rate, boolean multiply) {
        if (amount == null) {
            return null;
        }
        // A null amount stays null. Multiplying keeps full precision, while dividing rounds half
        // up to ten decimals, so 100 at rate 3 gives 33.3333333333.
        return multiply ? amount.multiply(rate) : amount.divide(rate, 10, RoundingMode.HALF_UP);
    }
}
