/*
 * Runs the supplier on the first get and keeps its value until dispose clears it. Since null means
 * not loaded, a supplier returning null is called on every get.
 */
package com.belraro.common.lambdas;

import java.util.function.Supplier;

public class LazyLoader<T> {
    private final Supplier<T> loader;
    private volatile T value = null;

    public LazyLoader(Supplier<T> loader) {
        this.loader = loader;
    }

    public T get() {
        if (!isLoaded()) {
            value = loader.get();
        }
        return value;
    }

    public boolean isLoaded() {
        return value != null;
    }

    public void dispose() {
        value = null;
    }
}
