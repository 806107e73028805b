/*
 * Stand-in for the ksoap2 serialization classes: not the library's code. Compile-level only, written
 * from the calls in com.syvivia.mobile.android.scra.LiteralArrayVector.
 */
package org.ksoap2.serialization;

import java.util.HashMap;
import java.util.Map;

public class SoapSerializationEnvelope {

    private final Map<String, Class> mappings = new HashMap<>();

    /** Records that elements of typeName in namespace map to clazz. */
    public void addMapping(String typeName, String namespace, Class clazz) {
        mappings.put(namespace + ":" + typeName, clazz);
    }
}
