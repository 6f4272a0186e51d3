package com.ralletro.internal;

/**
 * A pool for reusing arrays to reduce GC overhead.
 */
public interface ArrayPool {
    /** Default size that is most commonly passed to the pool. */
    int STANDARD_BUFFER_SIZE_BYTES = 64 * 1024;

    /**
     * Returns an array from the pool if available, or a new array otherwise.
     *
     * <p>If an array is returned it will be at least the size requested and newly allocated arrays
     * will be exactly the size requested.
     */

    <T> T get(int size, Class<T> arrayClass);

    /**
     * Returns an array from the pool if available, or a new array otherwise.
     *
     * <p>Note - Prefer {@link #get(int, Class)}  since array Pool is cannot understand if the type of the
     * array is primitive (hence not suitable for materializing Objects).
     *
     */

    <T> T getExact(int size, Class<T> arrayClass);

    /**
     * Adds the given array to the pool if there is room, otherwise does nothing.
     *
     */
    <T> void put(T array);

    /**
     * Adds the given array to the pool if there is room, otherwise does nothing.
     *
     * <p>Note - Prefer {@link #put(Object)} since array Pool is cannot understand if the type of the
     * array is primitive (hence not suitable for materializing Objects).
     *
     * @deprecated Use {@link #put(Object)} instead.
     */
    @Deprecated
    <T> void put(T array, Class<T> arrayClass);

    /** Clears all arrays from the pool. */
    void clearMemory();

    /**
     * Reduces the size of the pool in accordance with the given trim level.
     *
     * @see android.content.ComponentCallbacks2
     */
    void trimMemory(int level);
}
