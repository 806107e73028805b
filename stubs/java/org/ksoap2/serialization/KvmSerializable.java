/*
 * Stand-in for the ksoap2 serialization classes: not the library's code. Compile-level only, written
 * from the calls in com.syvivia.mobile.android.scra.LiteralArrayVector.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
