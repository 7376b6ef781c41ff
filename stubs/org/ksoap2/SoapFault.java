/*
 * Stand-in for ksoap2-android's SoapFault (not served by any registry): the Fault a SOAP 1.1
 * server answered with, its code as sent (e.g. "ns2:12").
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public String faultcode;
    /**
     * ksoap2's SoapFault also keeps faultactor and detail.
     */
    public String faultstring;

    @Override
    public String getMessage() {
        return faultstring;
    }
}
