/*
 * Functional interfaces shaped like Runnable, Consumer, Function and Callable whose single method
 * may throw the checked exception type E, so lambdas can propagate it.
 */
package com.belraro.common.functions;

public interface Exceptional {

    @FunctionalInterface
    public interface Runnable<E extends Exception> {
        void run() throws E;
    }

    @FunctionalInterface
    public interface Consumer<T, E extends Exception> {
        public void accept(T t) throws E;
    }

    @FunctionalInterface
    public interface Function<T, R, E extends Exception> {
        R apply(T t) throws E;
    }

    @FunctionalInterface
    public interface Callable<R, E extends Exception> {
        R invoke() throws E;
    }
}
