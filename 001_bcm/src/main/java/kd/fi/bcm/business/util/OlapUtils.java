/*
 * Converts aggregation codes into OLAP AggOperators and wraps them in AggFactorMetadataItem
 * objects. Numeric codes 1–5 and symbols + - * / ~ select plus, subtract, multiply, divide and no
 * consolidation in the current dimension. Codes outside those sets map to ERROR in the id-based
 * factory and to NoConsolidationInAnyDimension in the other factories.
 */
package kd.fi.bcm.business.util;

import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggOperators;

/**
 * 和olap相关的工具类
 */
public class OlapUtils {

    /**
     * Builds the item with the member id as a string key. It keeps its own switch instead of
     * getAggOperators because its fallback differs.
     */
    public static AggFactorMetadataItem createAggFactorMetadataItem(long id, String number, int aggOprt) {
        AggOperators operator = null;
        switch (aggOprt) {
            case 1:
                operator = AggOperators.PLUS;
                break;
            case 2:
                operator = AggOperators.SUBTRACT;
                break;
            case 3:
                operator = AggOperators.MULTIPLY;
                break;
            case 4:
                operator = AggOperators.DIVIDE;
                break;
            case 5:
                operator = AggOperators.NoConsolidationInCurrentDimension;
                break;
            default:
                // In this overload an unknown code, such as 0 or 6, yields ERROR rather than
                // NoConsolidationInAnyDimension.
                operator = AggOperators.ERROR;
                break;
        }
        return new AggFactorMetadataItem(String.valueOf(id), number, operator);
    }

    public static AggFactorMetadataItem createAggFactorMetadataItem(String number, int aggOprt) {
        return new AggFactorMetadataItem(number, getAggOperators(aggOprt));
    }

    public static AggFactorMetadataItem createAggFactorMetadataItem(String number, String aggOprt) {
        return new AggFactorMetadataItem(number, getAggOperators(aggOprt));
    }

    /**
     * A switch on a String throws NullPointerException for null aggOprt.
     */
    public static AggOperators getAggOperators(String aggOprt) {
        AggOperators operator;
        switch (aggOprt) {
            case "+":
                operator = AggOperators.PLUS;
                break;
            case "-":
                operator = AggOperators.SUBTRACT;
                break;
            case "*":
                operator = AggOperators.MULTIPLY;
                break;
            case "/":
                operator = AggOperators.DIVIDE;
                break;
            case "~":
                operator = AggOperators.NoConsolidationInCurrentDimension;
                break;
            // Any symbol not listed, including an empty string, means the member takes no part in
            // consolidation in any dimension.
            default:
                operator = AggOperators.NoConsolidationInAnyDimension;
                break;
        }
        return operator;
    }

    /**
     * For example, 2 returns SUBTRACT, and 9 returns NoConsolidationInAnyDimension.
     */
    public static AggOperators getAggOperators(int aggOprt) {
        AggOperators operator;
        switch (aggOprt) {
            case 1:
                operator = AggOperators.PLUS;
                break;
            case 2:
                operator = AggOperators.SUBTRACT;
                break;
            case 3:
                operator = AggOperators.MULTIPLY;
                break;
            case 4:
                operator = AggOperators.DIVIDE;
                break;
            case 5:
                operator = AggOperators.NoConsolidationInCurrentDimension;
                break;
            default:
                operator = AggOperators.NoConsolidationInAnyDimension;
                break;
        }
        return operator;
    }
}
