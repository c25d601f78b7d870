/*
 * Wraps platform facilities so callers pass only the work as a lambda. The wrappers cover the
 * current operation method, transactional execution, exception-swallowing execution and guarded
 * distributed locking. Both transaction helpers mark the transaction for rollback on any Throwable
 * and rethrow it, and try-with-resources closes the handle in every case.
 */
package kd.fi.bcm.business.util;

import java.util.function.Consumer;

import kd.bos.context.OperationContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;

/**
 * 提供平台统一的能力
 * <p>
 * 以及基于底层定义的统一能力
 *
 */
public class PlatUtil {
    /**
     * 获取平台提供的操作参数
     */
    public static String getOpMethod(){
        return OperationContext.get().getOpMethod();
    }

    /**
     * 在新事务中执行,出现异常时回滚并继续抛出
     */
    @SuppressWarnings("try")
    public static void executeWithTX(Consumer<TXHandle> consumer){
       // TX.requiresNew opens a separate transaction even when one is already active.
       try(TXHandle txHandle=TX.requiresNew()){
           try{
               consumer.accept(txHandle);
           }catch (Throwable t){
               txHandle.markRollback();
               throw t;
           }
       }
    }
    /**
     * 在事务中执行,出现异常时回滚并继续抛出
     * <p>对于底层支持传播性事务(参考Spring),如果存在事务,则使用,否则会创建一个新的</p>
     */
    @SuppressWarnings("try")
    public static void executeWithTXNew(Consumer<TXHandle> consumer){
        // TX.required joins an active transaction, so a rollback mark here also affects the
        // enclosing work.
        try(TXHandle txHandle=TX.required()){
            try{
                consumer.accept(txHandle);
            }catch (Throwable t){
                txHandle.markRollback();
                throw t;
            }
        }
    }


    /**
     * 忽略掉当前的异常，提供统一的执行方法，一些非核心操作可以使用这个方法
     * <p> 排除几乎不可能存在的Errors
     */
    public static void executeIgoredExc(Consumer<Throwable> consumer){
        // The consumer always receives null. Exceptions are discarded, while Errors still
        // propagate.
        try{
            consumer.accept(null);
        } catch (Exception ex){
        }
    }

    /**
     * 尝试分布式锁
     * @param key 锁key
     * @param desc 描述信息，便于分析
     * @param reentrant 可重入
     * @param consumer 业务处理
     */
    public static void tryDLock(String key, String desc, boolean reentrant,int lockTime, Consumer<DLock> consumer){
        try(DLock dc = reentrant ? DLock.createReentrant(key,desc) : DLock.create(key, desc)){
            // If the lock is not obtained within lockTime, the consumer never runs and the method
            // returns normally; the finally block unlocks after the consumer, even on exception.
            if(dc.tryLock(lockTime)){
                try{
                    consumer.accept(dc);
                } finally {
                    dc.unlock();
                }
            }
        }
    }
}
