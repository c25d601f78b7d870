package kd.fi.bcm.business.integration.mapping;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 集成产品：方案的来源或目标系统，及其维度。
 */
interface IProduct {

    /** The product's number (bcm_isproduct). */
    String getNumber();

    /** The dimensions of the product that a mapping of the scheme has to cover: number -> dimension row. */
    Map<String, DynamicObject> checkDimNumbers(DynamicObject scheme);

    /** The entity the product's dimensions are rows of. */
    String getDimEntity();

    /** What a target entry generated from the product records as its origin: the product's number. */
    String byFrom();
}
