/*
 * Callback receiving an integer result code together with an associated value.
 */
package tv.ipanel.util;

public interface Listener<T> {
    void onResult(int result, T obj);
}
