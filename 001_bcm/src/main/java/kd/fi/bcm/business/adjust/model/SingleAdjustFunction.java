/*
 * Generic two-argument function returning a result, usable as a lambda.
 */
package kd.fi.bcm.business.adjust.model;

/**
 * 接收两个参数并返回结果的函数接口
 */
public interface SingleAdjustFunction<A,E,R> {
    R apply(A a,E e)  ;
}
