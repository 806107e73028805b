/*
 * Stand-in for the ksoap2 serialization classes: not the library's code. Compile-level only, written
 * from the calls in com.syvivia.mobile.android.scra.LiteralArrayVector.
 */
package org.ksoap2.serialization;

/**
 * Only name and type here; ksoap2's PropertyInfo also carries namespace and value.
 */
public class PropertyInfo {

    public String name;
    public Object type;
}
