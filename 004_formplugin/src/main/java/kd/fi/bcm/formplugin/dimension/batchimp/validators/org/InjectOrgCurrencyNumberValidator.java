/*
 * Prepares an imported organization row and checks its currency, returning an error message or
 * empty. validate first makes sure the ctrlorg key is in the row data, then resolves the currency
 * number. The currency comes from the row, or is CNY when the row has none. It is looked up in the
 * batch-import read-only cache; when found, it is attached to the row and, outside a dry run, a
 * currency member is also checked or created for the model.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * description: 注入或者校验（单据带过来）组织的币种，控制组织
 */

public class InjectOrgCurrencyNumberValidator extends AbstractDimensionImportValidator {
    @Override
    public Optional<String> validate(ImportBillData bill) {
        injectCtrlOrgNumber(bill);
        Optional<String> checkCurrencyMsg = checkOrInjectCurrencyNumber(bill);
        if (checkCurrencyMsg.isPresent()) {
            return checkCurrencyMsg;
        }
        return Optional.empty();
    }

    /**
     * 组织模型下，没有填写控制组织时需要把控制组织的number都置空
     *
     * @param bill 单据
     */
    private void injectCtrlOrgNumber(ImportBillData bill) {
        Map<String, Object> data = bill.getData();
        // A get that returns null cannot tell a missing key from a null value, so the put leaves
        // the key present with a null value in both cases.
        if (data.get("ctrlorg") == null) {
            data.put("ctrlorg", null);
        }
    }

    /**
     * 1、币种为空时，自动填充为CNY，
     * 2、币种不为空时，但是校验系统中是否已存在币种
     */
    private Optional<String> checkOrInjectCurrencyNumber(ImportBillData bill) {
        String number = "";
        Map<String, Object> data = bill.getData();
        if (data.get("currency") == null) {
            // A row without a currency is treated as CNY and goes through the same lookup, so CNY
            // must also exist in the currency cache.
            number = "CNY";
        } else {
            number = ImportHelper.getImportBillProp(bill, "currency.number").toString();
        }
        // An unknown number, whether read from the row or defaulted, falls through to the
        // "currency code does not exist" message.
        Optional<DynamicObject> currency = BatchImportReadOnlyCache.getBdCurrencyByNumber(number);
        if (currency.isPresent()) {
            // A dry run skips creating the currency member, but the currency is still attached to
            // the row so that later checks can see it.
            if (!ImportContextHolder.isDryRun()) {
                BatchImportReadOnlyCache.checkCurrencyAndCreateCurrencyMember(getModelId(), number, currency.get().getString("name"));
            }
            RowDataExtUtil.addCurrency(bill, currency.get());
            return Optional.empty();
        }
        return Optional.of(ResManager.loadKDString(
                "币种编码不存在。",
                "InjectOrgCurrencyNumberValidator_0",
                "fi-bcm-formplugin"
                , new Object[0]));
    }
}
