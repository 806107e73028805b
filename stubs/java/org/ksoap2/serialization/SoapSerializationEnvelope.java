/*
 * Stand-in for the ksoap2 serialization classes: not the library's code. Compile-level only, written
 * from the calls in com.syvivia.mobile.android.scra.LiteralArrayVector.
 */
package org.ksoap2.serialization;

public class SoapSerializationEnvelope {

    /**
     * Keeps nothing in this stub; ksoap2 records the class for that type name and namespace.
     */
    public void addMapping(String typeName, String namespace, Class clazz) {
    }
}
