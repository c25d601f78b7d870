package kd.fi.bcm.business.formula.model;

import java.util.Map;

import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * 公式父类接口
 */
public interface IFormula {

    /**
     * 填充消息
     *
     * @param msgMap
     */
    void fillBack(Map<String, Object> msgMap);

    /**
     * 初始化参数
     *
     * @param params
     */
    void initParam(ParamList params);

    /**
     * 计算表达式
     *
     * @param <T>
     * @return 结果
     */
    <T> T getValue();

    /**
     * 设置计算值
     */
    void setValue(Object value);

    /**
     * 公式key
     */
    String getKey();

    /**
     * 公式名称
     */
    String getName();
    
    /**
     * 设置公式 名称
     * @param fname
     */
    default void setFormulaName(String fname) {
        
    }

    /**
     * 获取所有参数项
     *
     * @return 参数项集合
     */
    ParamList getParamList();

    /**
     * 是否自己处理参数
     *
     * @param p
     * @param key
     */
    default boolean hasHandleParamItemBySelf(ParamItem p, int key) {
        // Default is false, meaning the caller handles the parameter item itself.
        return false;
    }

    /**
     * 判断异常
     */
    boolean hasException();

    /**
     * 异常
     */
    Exception getException();

    /**
     * 设置异常
     */
    void setException(Exception e);

    /**
     * 设置公式ID
     */
    void setUUID(String uuid);

    /**
     * 获取公式ID
     */
    String getUUID();

    /**
     * 设置公式计算层级
     */
    void setCalcLevel(int calcLevel);

    /**
     * 获取公式计算层级
     */
    int getCalcLevel();

    /**
     * 是否excel框架支持的函数
     */
    default boolean isExcelSupport() {
        // Default is false; only formulas that override this are treated as supported by the Excel
        // framework.
        return false;
    }

	/**
	 * 返回结果可能存在的异常信息
	 */
	String getExceptionMsg();

	/**
	 * Message text kept separately from the exception object returned by getException.
	 */
	void setExceptionMsg(String exceptionMsg);

	String getLogMsg();

	void setLogMsg(String logMsg);

	/**
	 * 获取录入项浮动维度
	 */
	int getFloatParamIndex();

	/**
	 * 设置录入项浮动维度
	 * @param floatParamIndex
	 */
	void setFloatParamIndex(int floatParamIndex);

	/**
	 * 获取日志详情
	 */
	String getTipLogMsg();

	/**
	 * 设置日志详情
	 * @param tipLogMsg
	 */
	void setTipLogMsg(String tipLogMsg);

	/**
	 * Flag set from outside; Formula only stores it and defaults to false.
	 */
	boolean isPeriodInFormula();

	void setPeriodInFormula(boolean periodInFormula);
}
