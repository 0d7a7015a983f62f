/*
 * A generic factory: newT yields a value of type T.
 */
package com.melralia.spark;

public interface Ctor<T>
{
    T newT();
}
