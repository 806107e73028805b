/*
 * Single-method hook that receives a result as an untyped Object.
 */
package com.telvofen.openedgemobile.util;

public interface Callback {
    void onResult(Object o);


}
