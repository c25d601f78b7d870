package kd.fi.bcm.business.integrationnew.provider.eas2my;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.dataset.ListDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.MapRow;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;

/**
 * The general ledger's balances of the pair, asked of the ledger's balance service with the source
 * org, year, period and currency (empty: every currency, in the base currency amounts): one row
 * per balance line with account, booktype, currency, assgrp / comassist (source key -> member
 * number) and the amounts by fetch field (beginlocal, endfor, ...).
 */
public class GLBalanceDataProvider extends AbstractDataProvider {

    public GLBalanceDataProvider(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected IDataSet<IRow> doLoadData() {
        // Capacity 8 holds the four parameters without resizing, since 8 * 0.75 = 6 is at least 4.
        Map<String, Object> param = new HashMap<>(8);
        param.put("org", _ctx.getMapOrg().p2);
        param.put("year", _ctx.getFy().p2);
        param.put("period", _ctx.getMapPeriod().p2);
        param.put("currency", _ctx.getMapCurrency().p2);
        // The cast checks only that the result is a List; an element that is not a map fails
        // later, when it is wrapped below.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "gl",
                "BalanceService", "getBalance", param);
        ListDataSet<IRow> ds = new ListDataSet<>();
        // A null answer from the service gives an empty data set, not an error.
        if (rows != null) {
            rows.forEach(row -> ds.add(new MapRow(row)));
        }
        return ds;
    }
}
