/*
 * Wraps one CompletableFuture and forwards every Future and CompletionStage call to it, rewrapping
 * each derived stage so chains keep returning this type. Async variants called without an executor
 * are routed through the shared static asyncPool, which hands each task to
 * ThreadPoolService.runCompletableFutureThread instead of CompletableFuture's own default pool.
 * Variants that take an executor pass it through untouched. Instances come only from the static
 * factories or from chaining, since the constructor is private. The only per-instance state is the
 * inner future, so completing or cancelling through this wrapper, or through toCompletableFuture,
 * acts on the same future and on every stage chained from it.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * CompletableFuture 的包装类，未指定执行器的异步方法使用 ThreadPoolService 的线程池
 *
 */
public class BCMFuture<T> implements Future<T>, CompletionStage<T> {

    // 异步调用的默认执行器
    private final static Executor asyncPool = command -> ThreadPoolService.runCompletableFutureThread(command::run);

    // 全部使用该成员的实现，该类仅作包装使用
    private final CompletableFuture<T> completableFuture;

    /**
     * The only constructor; it stores the given future itself, so the wrapper and the caller's
     * reference are the same future.
     */
    private BCMFuture(CompletableFuture<T> future) {
        this.completableFuture = future;
    }

    /**
     * Runs the supplier on asyncPool; the result completes with the supplier's value, or
     * exceptionally with whatever it throws.
     */
    public static <U> BCMFuture<U> supplyAsync(Supplier<U> supplier) {
        return new BCMFuture<>(CompletableFuture.supplyAsync(supplier, asyncPool));
    }

    /**
     * Same as the one-argument form but on the caller's executor, so ThreadPoolService is not
     * involved.
     */
    public static <U> BCMFuture<U> supplyAsync(Supplier<U> supplier, Executor executor) {
        return new BCMFuture<>(CompletableFuture.supplyAsync(supplier, executor));
    }

    /**
     * Void counterpart of supplyAsync; the result completes with null once the runnable returns.
     */
    public static BCMFuture<Void> runAsync(Runnable runnable) {
        return new BCMFuture<>(CompletableFuture.runAsync(runnable, asyncPool));
    }

    public static BCMFuture<Void> runAsync(Runnable runnable, Executor executor) {
        return new BCMFuture<>(CompletableFuture.runAsync(runnable, executor));
    }

    /**
     * Already complete on return, so dependents attached later through non-Async methods run at
     * once on the attaching thread.
     */
    public static <U> BCMFuture<U> completedFuture(U value) {
        return new BCMFuture<>(CompletableFuture.completedFuture(value));
    }

    @Override
    public boolean isDone() {
        return completableFuture.isDone();
    }

    /**
     * Blocks until done; a failure surfaces as a checked ExecutionException wrapping the cause.
     */
    @Override
    public T get() throws InterruptedException, ExecutionException {
        return completableFuture.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return completableFuture.get(timeout, unit);
    }

    /**
     * Like get, but a failure is thrown as the unchecked CompletionException, which suits use
     * inside lambdas of later stages.
     */
    public T join() {
        return completableFuture.join();
    }

    /**
     * Never blocks: returns valueIfAbsent while pending, otherwise the result, or throws as join
     * does on failure.
     */
    public T getNow(T valueIfAbsent) {
        return completableFuture.getNow(valueIfAbsent);
    }

    /**
     * Takes effect only while the future is still pending and returns whether it did; once a task
     * or an earlier call has completed it, later values are ignored.
     */
    public boolean complete(T value) {
        return completableFuture.complete(value);
    }

    public boolean completeExceptionally(Throwable ex) {
        return completableFuture.completeExceptionally(ex);
    }

    /**
     * Non-Async chaining methods like this one run fn on the thread that completes this future, or
     * on the calling thread if it is already done; no executor is used.
     */
    @Override
    public <U> BCMFuture<U> thenApply(Function<? super T, ? extends U> fn) {
        return new BCMFuture<>(completableFuture.thenApply(fn));
    }

    /**
     * Async variants without an executor pass asyncPool explicitly, because CompletableFuture
     * would otherwise pick its own default pool.
     */
    @Override
    public <U> BCMFuture<U> thenApplyAsync(Function<? super T, ? extends U> fn) {
        return new BCMFuture<>(completableFuture.thenApplyAsync(fn, asyncPool));
    }

    @Override
    public <U> BCMFuture<U> thenApplyAsync(Function<? super T, ? extends U> fn, Executor executor) {
        return new BCMFuture<>(completableFuture.thenApplyAsync(fn, executor));
    }

    @Override
    public BCMFuture<Void> thenAccept(Consumer<? super T> action) {
        return new BCMFuture<>(completableFuture.thenAccept(action));
    }

    @Override
    public BCMFuture<Void> thenAcceptAsync(Consumer<? super T> action) {
        return new BCMFuture<>(completableFuture.thenAcceptAsync(action, asyncPool));
    }

    @Override
    public BCMFuture<Void> thenAcceptAsync(Consumer<? super T> action, Executor executor) {
        return new BCMFuture<>(completableFuture.thenAcceptAsync(action, executor));
    }

    @Override
    public BCMFuture<Void> thenRun(Runnable action) {
        return new BCMFuture<>(completableFuture.thenRun(action));
    }

    @Override
    public BCMFuture<Void> thenRunAsync(Runnable action) {
        return new BCMFuture<>(completableFuture.thenRunAsync(action, asyncPool));
    }

    @Override
    public BCMFuture<Void> thenRunAsync(Runnable action, Executor executor) {
        return new BCMFuture<>(completableFuture.thenRunAsync(action, executor));
    }

    /**
     * Waits for both stages; if either fails, fn is skipped and the result fails with that
     * exception. other may be any CompletionStage, not only a BCMFuture.
     */
    @Override
    public <U, V> BCMFuture<V> thenCombine(CompletionStage<? extends U> other,
        BiFunction<? super T, ? super U, ? extends V> fn) {
        return new BCMFuture<>(completableFuture.thenCombine(other, fn));
    }

    @Override
    public <U, V> BCMFuture<V> thenCombineAsync(CompletionStage<? extends U> other,
        BiFunction<? super T, ? super U, ? extends V> fn) {
        return new BCMFuture<>(completableFuture.thenCombineAsync(other, fn, asyncPool));
    }

    @Override
    public <U, V> BCMFuture<V> thenCombineAsync(CompletionStage<? extends U> other,
        BiFunction<? super T, ? super U, ? extends V> fn, Executor executor) {
        return new BCMFuture<>(completableFuture.thenCombineAsync(other, fn, executor));
    }

    @Override
    public <U> BCMFuture<Void> thenAcceptBoth(CompletionStage<? extends U> other,
        BiConsumer<? super T, ? super U> action) {
        return new BCMFuture<>(completableFuture.thenAcceptBoth(other, action));
    }

    @Override
    public <U> BCMFuture<Void> thenAcceptBothAsync(CompletionStage<? extends U> other,
        BiConsumer<? super T, ? super U> action) {
        return new BCMFuture<>(completableFuture.thenAcceptBothAsync(other, action, asyncPool));
    }

    @Override
    public <U> BCMFuture<Void> thenAcceptBothAsync(CompletionStage<? extends U> other,
        BiConsumer<? super T, ? super U> action, Executor executor) {
        return new BCMFuture<>(completableFuture.thenAcceptBothAsync(other, action, executor));
    }

    @Override
    public BCMFuture<Void> runAfterBoth(CompletionStage<?> other, Runnable action) {
        return new BCMFuture<>(completableFuture.runAfterBoth(other, action));
    }

    @Override
    public BCMFuture<Void> runAfterBothAsync(CompletionStage<?> other, Runnable action) {
        return new BCMFuture<>(completableFuture.runAfterBothAsync(other, action, asyncPool));
    }

    @Override
    public BCMFuture<Void> runAfterBothAsync(CompletionStage<?> other, Runnable action, Executor executor) {
        return new BCMFuture<>(completableFuture.runAfterBothAsync(other, action, executor));
    }

    /**
     * Applies fn to whichever stage finishes first; if that one failed, the result fails as well.
     */
    @Override
    public <U> BCMFuture<U> applyToEither(CompletionStage<? extends T> other, Function<? super T, U> fn) {
        return new BCMFuture<>(completableFuture.applyToEither(other, fn));
    }

    @Override
    public <U> BCMFuture<U> applyToEitherAsync(CompletionStage<? extends T> other, Function<? super T, U> fn) {
        return new BCMFuture<>(completableFuture.applyToEitherAsync(other, fn, asyncPool));
    }

    @Override
    public <U> BCMFuture<U> applyToEitherAsync(CompletionStage<? extends T> other, Function<? super T, U> fn,
        Executor executor) {
        return new BCMFuture<>(completableFuture.applyToEitherAsync(other, fn, executor));
    }

    @Override
    public BCMFuture<Void> acceptEither(CompletionStage<? extends T> other, Consumer<? super T> action) {
        return new BCMFuture<>(completableFuture.acceptEither(other, action));
    }

    @Override
    public BCMFuture<Void> acceptEitherAsync(CompletionStage<? extends T> other, Consumer<? super T> action) {
        return new BCMFuture<>(completableFuture.acceptEitherAsync(other, action, asyncPool));
    }

    @Override
    public BCMFuture<Void> acceptEitherAsync(CompletionStage<? extends T> other, Consumer<? super T> action,
        Executor executor) {
        return new BCMFuture<>(completableFuture.acceptEitherAsync(other, action, executor));
    }

    @Override
    public BCMFuture<Void> runAfterEither(CompletionStage<?> other, Runnable action) {
        return new BCMFuture<>(completableFuture.runAfterEither(other, action));
    }

    @Override
    public BCMFuture<Void> runAfterEitherAsync(CompletionStage<?> other, Runnable action) {
        return new BCMFuture<>(completableFuture.runAfterEitherAsync(other, action, asyncPool));
    }

    @Override
    public BCMFuture<Void> runAfterEitherAsync(CompletionStage<?> other, Runnable action, Executor executor) {
        return new BCMFuture<>(completableFuture.runAfterEitherAsync(other, action, executor));
    }

    /**
     * fn returns a stage and the result follows that stage, so no nested future appears.
     */
    @Override
    public <U> BCMFuture<U> thenCompose(Function<? super T, ? extends CompletionStage<U>> fn) {
        return new BCMFuture<>(completableFuture.thenCompose(fn));
    }

    @Override
    public <U> BCMFuture<U> thenComposeAsync(Function<? super T, ? extends CompletionStage<U>> fn) {
        return new BCMFuture<>(completableFuture.thenComposeAsync(fn, asyncPool));
    }

    @Override
    public <U> BCMFuture<U> thenComposeAsync(Function<? super T, ? extends CompletionStage<U>> fn, Executor executor) {
        return new BCMFuture<>(completableFuture.thenComposeAsync(fn, executor));
    }

    /**
     * Passes on the same value or exception after running action; an exception thrown by action
     * replaces a normal result but not an existing failure.
     */
    @Override
    public BCMFuture<T> whenComplete(BiConsumer<? super T, ? super Throwable> action) {
        return new BCMFuture<>(completableFuture.whenComplete(action));
    }

    @Override
    public BCMFuture<T> whenCompleteAsync(BiConsumer<? super T, ? super Throwable> action) {
        return new BCMFuture<>(completableFuture.whenCompleteAsync(action, asyncPool));
    }

    @Override
    public BCMFuture<T> whenCompleteAsync(BiConsumer<? super T, ? super Throwable> action, Executor executor) {
        return new BCMFuture<>(completableFuture.whenCompleteAsync(action, executor));
    }

    /**
     * fn gets either the value with a null throwable or a null value with the throwable, and its
     * return becomes a normal result, so this recovers from failure.
     */
    @Override
    public <U> BCMFuture<U> handle(BiFunction<? super T, Throwable, ? extends U> fn) {
        return new BCMFuture<>(completableFuture.handle(fn));
    }

    @Override
    public <U> BCMFuture<U> handleAsync(BiFunction<? super T, Throwable, ? extends U> fn) {
        return new BCMFuture<>(completableFuture.handleAsync(fn, asyncPool));
    }

    @Override
    public <U> BCMFuture<U> handleAsync(BiFunction<? super T, Throwable, ? extends U> fn, Executor executor) {
        return new BCMFuture<>(completableFuture.handleAsync(fn, executor));
    }

    /**
     * Returns the inner future itself, so completing or cancelling it also changes this wrapper.
     */
    @Override
    public CompletableFuture<T> toCompletableFuture() {
        return completableFuture;
    }

    /**
     * fn runs only on failure and its value replaces the exception; a normal result passes through
     * unchanged.
     */
    @Override
    public BCMFuture<T> exceptionally(Function<Throwable, ? extends T> fn) {
        return new BCMFuture<>(completableFuture.exceptionally(fn));
    }

    /**
     * Unwraps the arguments and drops repeats, so the same wrapper given twice, or two wrappers of
     * one future, counts once; with no arguments the result is already complete.
     */
    public static BCMFuture<Void> allOf(BCMFuture<?>... cfs) {
        CompletableFuture<?>[] futures =
            Arrays.stream(cfs).map(future -> future.completableFuture).distinct().toArray(CompletableFuture[]::new);
        return new BCMFuture<>(CompletableFuture.allOf(futures));
    }

    /**
     * Completes with the result or exception of the first argument to finish; with no arguments
     * the underlying anyOf never completes, so join would block.
     */
    public static BCMFuture<Object> anyOf(BCMFuture<?>... cfs) {
        CompletableFuture<?>[] futures =
            Arrays.stream(cfs).map(future -> future.completableFuture).distinct().toArray(CompletableFuture[]::new);
        return new BCMFuture<>(CompletableFuture.anyOf(futures));
    }

    /**
     * Completes a pending future with a CancellationException; for CompletableFuture the flag does
     * not interrupt, so a task already running on asyncPool keeps going.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return completableFuture.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return completableFuture.isCancelled();
    }

    /**
     * True for cancellation as well as any other exceptional completion.
     */
    public boolean isCompletedExceptionally() {
        return completableFuture.isCompletedExceptionally();
    }

    /**
     * Overwrites the result even after completion, unlike complete; stages that already ran keep
     * what they saw.
     */
    public void obtrudeValue(T value) {
        completableFuture.obtrudeValue(value);
    }

    public void obtrudeException(Throwable ex) {
        completableFuture.obtrudeException(ex);
    }

    /**
     * An estimate of stages waiting on this future, for monitoring rather than synchronisation.
     */
    public int getNumberOfDependents() {
        return completableFuture.getNumberOfDependents();
    }
}
