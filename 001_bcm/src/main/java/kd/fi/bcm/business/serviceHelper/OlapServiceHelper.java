package kd.fi.bcm.business.serviceHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.encrypt.EncrypterFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggShieldRuleMetadataItem;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.metadata.MetadataTypes;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * The model's cube (named by the model number): cells saved and read, dimension members, aggregation factors
 * and shield rules kept in step with the model.
 */
public class OlapServiceHelper {

    /**
     * The shield rule that leaves months out of a year.
     */
    private static final String EXCLUDE_MONTHS = "ExcludeMonths";

    public static OlapConnection getOlapConnection(String cubeNumber) {
        return new OlapConnection(cubeNumber);
    }

    public static void saveData(SaveCommandInfo info, CellSet cellSets, String cubeNumber) {
        saveData(info, cellSets, cubeNumber, true);
    }

    /**
     * Rounds the money cells by the scale of their account or currency (CurrencyScaleHandler), then writes the
     * cells; a cell set to null is cleared. The stand-in host keeps no data status, so isNeedUpdateDataStatus
     * changes nothing here.
     */
    public static void saveData(SaveCommandInfo info, CellSet cellSets, String cubeNumber, boolean isNeedUpdateDataStatus) {
        CurrencyScaleHandler.handle(info, cellSets, cubeNumber);
        try (OlapConnection olapConn = getOlapConnection(cubeNumber)) {
            olapConn.save(info, cellSets);
        }
    }

    /**
     * True when the cube holds a value for one of the members of that dimension.
     */
    public static boolean hasOlapData(String cubeNumber, List<String> numbers, String dimNumber) {
        DimensionFilterItem filter = new DimensionFilterItem();
        filter.setName(dimNumber);
        filter.getValues().addAll(numbers);
        try (OlapConnection olapConn = getOlapConnection(cubeNumber)) {
            CellSet cells = olapConn.query(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()}, Arrays.asList(filter));
            return !cells.getMembers().isEmpty();
        }
    }

    public static boolean isExistCube(String cubeNumber) {
        try (OlapConnection olapConn = getOlapConnection(cubeNumber)) {
            return olapConn.exists();
        }
    }

    /**
     * Drops the cube with its data and metadata.
     */
    public static void dropCubeSchemes(String cubeNumber) {
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber, MetadataTypes.Cube, CommandTypes.drop);
    }

    /**
     * Adds a member to the dimension, outside any parent.
     */
    public static void createMember(String cubeNumber, String dimNumber, String number) {
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber + "." + dimNumber, MetadataTypes.Member,
                CommandTypes.create, new MetadataItem(number));
    }

    /**
     * Adds a member under its parent, into which it aggregates with the operator of aggOprt (OlapUtils codes).
     */
    public static void createMember(String cubeNumber, String dimNumber, String number, int aggOprt, String parentNumber) {
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber + "." + dimNumber + "." + parentNumber,
                MetadataTypes.Member, CommandTypes.create, OlapUtils.createAggFactorMetadataItem(number, aggOprt));
    }

    /**
     * Adds members under parents, each given as "parent_child".
     */
    public static void batchCreateDimensionMembers(String cubeNumber, String dimNumber, String[] parentChildNumbers) {
        for (String parentChild : parentChildNumbers) {
            int split = parentChild.indexOf('_');
            OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber + "." + dimNumber + "." + parentChild.substring(0, split),
                    MetadataTypes.Member, CommandTypes.create, new MetadataItem(parentChild.substring(split + 1)));
        }
    }

    /**
     * Removes the member, its factors and the factors that refer to it.
     */
    public static void dropDimensionMember(String cubeNumber, String dimNumber, String number) {
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber + "." + dimNumber, MetadataTypes.Member,
                CommandTypes.drop, new MetadataItem(number));
    }

    public static void createAggFactor(String cubeNumber, String dimNumber, String number, List<AggFactorMetadataItem> factors) {
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber + "." + dimNumber + "." + number, MetadataTypes.AggFactor,
                CommandTypes.create, factors.toArray(new MetadataItem[0]));
    }

    public static void dropAggFactor(String cubeNumber, String dimNumber, String number, List<AggFactorMetadataItem> factors) {
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber + "." + dimNumber + "." + number, MetadataTypes.AggFactor,
                CommandTypes.drop, factors.toArray(new MetadataItem[0]));
    }

    /**
     * Replaces every aggregation factor of the member by the given ones (none leaves it without factors).
     */
    public static void repairAggFactor(String cubeNumber, String dimNumber, String number, List<AggFactorMetadataItem> factors) {
        PropertyBag params = new PropertyBag();
        params.set("path", dimNumber + "@" + number);
        List<MetadataItem> old = new ArrayList<>();
        for (Object member : OlapScopeHelper.callFunction(cubeNumber, "getFactorsV2", params)) {
            JSONArray oldFactors = ((JSONObject) member).getJSONArray("factors");
            for (int i = 0; i < oldFactors.size(); i++) {
                old.add(new MetadataItem(oldFactors.getJSONObject(i).getString("name")));
            }
        }
        String ownerName = cubeNumber + "." + dimNumber + "." + number;
        OlapScopeHelper.execCubeMetadata(cubeNumber, ownerName, MetadataTypes.AggFactor, CommandTypes.drop,
                old.toArray(new MetadataItem[0]));
        OlapScopeHelper.execCubeMetadata(cubeNumber, ownerName, MetadataTypes.AggFactor, CommandTypes.create,
                factors.toArray(new MetadataItem[0]));
    }

    public static boolean existAggShieldRule(String cubeNumber, String ruleNumber) {
        return findAggShieldRule(cubeNumber, ruleNumber) != null;
    }

    /**
     * Creates a shield rule: a member bound to it does not aggregate along those dimensions.
     */
    public static void createAggShieldRule(String cubeNumber, String ruleNumber, List<String> dimNumbers) {
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber, MetadataTypes.AggShieldRule, CommandTypes.create,
                new AggShieldRuleMetadataItem(ruleNumber, dimNumbers));
    }

    /**
     * Binds the member to the rule.
     */
    public static void setMemberAggShieldRule(String cubeNumber, String dimNumber, String number, String ruleNumber) {
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber + "." + dimNumber + "." + number,
                MetadataTypes.AggShieldRule, CommandTypes.create, new MetadataItem(ruleNumber));
    }

    /**
     * Leaves the months (comma-separated) of the year out through the ExcludeMonths rule on the dimension,
     * created first unless hasShieldRule says the cube has it.
     */
    public static void excludeMonth(String cubeNumber, String months, String year, String dimNumber, Boolean hasShieldRule) {
        if (!hasShieldRule) {
            createAggShieldRule(cubeNumber, EXCLUDE_MONTHS, Arrays.asList(dimNumber));
        }
        changeExcludeMonth(cubeNumber, months, year);
    }

    /**
     * Sets the months (comma-separated) and the year the ExcludeMonths rule leaves out.
     */
    public static void changeExcludeMonth(String cubeNumber, String months, String year) {
        JSONObject rule = findAggShieldRule(cubeNumber, EXCLUDE_MONTHS);
        AggShieldRuleMetadataItem item = new AggShieldRuleMetadataItem(EXCLUDE_MONTHS,
                rule.getJSONArray("dimensions").toJavaList(String.class));
        item.setYear(year);
        item.getMonths().addAll(Arrays.asList(months.split(",")));
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber, MetadataTypes.AggShieldRule, CommandTypes.create, item);
    }

    private static JSONObject findAggShieldRule(String cubeNumber, String ruleNumber) {
        for (Object rule : OlapScopeHelper.callFunction(cubeNumber, "getAggShieldRules", new PropertyBag())) {
            if (ruleNumber.equals(((JSONObject) rule).getString("name"))) {
                return (JSONObject) rule;
            }
        }
        return null;
    }

    /**
     * The OLAP server answers at a data connection that is an http address with host and port, to a user
     * whose password (after the "OlapPwd_" prefix) decrypts with the host's key.
     */
    public static boolean checkIsOnline(String dataConnect, String username, String password) {
        try {
            URL url = new URL(dataConnect);
            if (!"http".equals(url.getProtocol()) || url.getHost().isEmpty() || url.getPort() < 0
                    || username == null || username.isEmpty()) {
                return false;
            }
            EncrypterFactory.getAesEncrypter().decrypt(password.substring("OlapPwd_".length()));
            return true;
        } catch (MalformedURLException | RuntimeException e) {
            return false;
        }
    }
}
