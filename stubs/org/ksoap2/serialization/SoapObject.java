/*
 * Stand-in for ksoap2-android's SoapObject (not served by any registry): the called method, its
 * namespace and its named arguments.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<String[]> properties = new ArrayList<String[]>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        // The value is kept as text, with null as "null"; ksoap2 keeps the value object.
        properties.add(new String[] { name, String.valueOf(value) });
        return this;
    }
}
