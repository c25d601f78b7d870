package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;

/**
 * Cube metadata commands and the cube functions that read metadata back (piecewise formulas, data scopes).
 */
public class OlapScopeHelper {

    /**
     * True when the member dimNumber@number has a piecewise formula of that name.
     */
    public static boolean findPiecewise(String cube, String dimNumber, String number, String piecewiseName) {
        PropertyBag params = new PropertyBag();
        // Cube functions take the path as "dimension@member". Metadata owner names instead join
        // cube, dimension and member with dots.
        params.set("path", dimNumber + "@" + number);
        for (Object one : callFunction(cube, "getFactorsV2", params)) {
            // A factor entry without calcExpression or expressions is skipped rather than failing.
            JSONObject calcExpression = ((JSONObject) one).getJSONObject("calcExpression");
            JSONArray expressions = calcExpression == null ? null : calcExpression.getJSONArray("expressions");
            if (expressions != null) {
                for (int i = 0; i < expressions.size(); i++) {
                    // Names match exactly and are case-sensitive.
                    if (piecewiseName.equals(expressions.getJSONObject(i).getString("name"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when the cube has a data scope of that name.
     */
    public static boolean findCubeDataScope(String cube, String scopeName) {
        for (Object one : callFunction(cube, "getCubeDataScopes", new PropertyBag())) {
            if (scopeName.equals(((JSONObject) one).getString("name"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates or drops metadata items of that kind under the owner path of the cube.
     */
    public static void execCubeMetadata(String cube, String ownerName, MetadataTypes type, CommandTypes commandType,
            MetadataItem... items) {
        // Each command opens and closes its own connection, so a sequence of calls is not run as
        // one unit.
        try (OlapConnection olapConn = OlapServiceHelper.getOlapConnection(cube)) {
            new OlapCommand(olapConn, new MetadataCommandInfo(ownerName, type, commandType, items)).execute();
        }
    }

    /**
     * Runs a cube function and gives its JSON result.
     */
    static JSONArray callFunction(String cube, String function, PropertyBag params) {
        try (OlapConnection olapConn = OlapServiceHelper.getOlapConnection(cube)) {
            // cubeName is written into the caller's params, which changes the bag that was passed
            // in.
            params.set("cubeName", cube);
            PropertyBag result = new OlapCommand(olapConn, new FunctionCommandInfo(function, params)).executeFunction();
            // result must be a JSON array text; callers cast its elements to JSONObject.
            return JSON.parseArray(result.get("result"));
        }
    }
}
