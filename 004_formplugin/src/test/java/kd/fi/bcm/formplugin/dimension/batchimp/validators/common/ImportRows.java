/*
 * Shared fixtures for the import validator tests. model() seeds model M1 and its Account
 * dimension, member() adds saved account members, and row() parses a JSON import row. context()
 * installs the import context the validators read, looking up the model (id 1) and dimension (id
 * 11). The usual order is model() first, then member() calls, then context(), since model() resets
 * the rows the others point at.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.impl.MemoryStore;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;

/** Model M1 with its account dimension, and import rows of that dimension. */
public final class ImportRows {

    public static final String ACCOUNT = "bcm_accountmembertree";

    private ImportRows() {
    }

    /**
     * With cm043 true, parameter CM043 is saved for model 1 with the value {"config":1}; with
     * false it is left unset.
     */
    public static void model(boolean cm043) {
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1");
        StandIn.row("bcm_dimension", "id", 11L, "model", 1L, "number", "Account", "membermodel", ACCOUNT);
        if (cm043) {
            ParamSettingServiceHelper.save(1L, "CM043", old -> "{\"config\":1}");
        }
    }

    public static DynamicObject member(Object... nameValues) {
        // Copies the pairs into an array two slots longer and fills the last two with the model
        // entry, so every saved member belongs to M1.
        Object[] all = Arrays.copyOf(nameValues, nameValues.length + 2);
        all[nameValues.length] = "model";
        all[nameValues.length + 1] = MemoryStore.get("bcm_model", 1L);
        return StandIn.row(ACCOUNT, all);
    }

    /** A row of the account import; "extparent" is the dimension's root. */
    public static ImportBillData row(String json) {
        // fastjson reads the single-quoted strings and unquoted keys the tests pass.
        JSONObject data = JSON.parseObject(json);
        data.put("extparent", new DynamicObject(ACCOUNT));
        return new ImportBillData(data);
    }

    /**
     * The waiting rows are the rest of the import batch; validators can find a member among them
     * before it is saved.
     */
    public static void context(String entity, ImportOperateType type, ImportBillData... waiting) {
        ImportContextHolder.setImportContext(new DimensionImportContext(entity, type, MemoryStore.get("bcm_model", 1L),
                MemoryStore.get("bcm_dimension", 11L), false, Arrays.asList(waiting)));
    }
}
