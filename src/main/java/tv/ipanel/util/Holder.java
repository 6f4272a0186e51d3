/*
 * Mutable box that holds one value of type T in a public field.
 */
package tv.ipanel.util;

public class Holder<T> {

    public T data;
}
