package com.ralletro.internal;

/**
 * Package-private, so only classes in com.ralletro.internal can implement it.
 */
interface ArrayAdapterInterface<T> {
    String getTag();

    int getArrayLength(T array);

    T newArray(int length);

    int getElementSizeInBytes();
}
