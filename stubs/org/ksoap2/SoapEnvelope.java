/*
 * Stand-in for ksoap2-android's SoapEnvelope (not served by any registry): writes a SOAP 1.1
 * envelope around the body and reads the answer, throwing the server's Fault as a SoapFault.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** version: VER11, the one written. */
    public SoapEnvelope(int version) {
    }

    /**
     * Only the envelope prefix is declared; ksoap2 also declares prefixes for XML Schema and SOAP
     * encoding.
     */
    public void write(XmlSerializer xml) throws IOException {
        xml.setPrefix("v", ENV);
        xml.startTag(ENV, "Envelope");
        xml.startTag(ENV, "Header").endTag(ENV, "Header");
        xml.startTag(ENV, "Body");
        writeBody(xml);
        xml.endTag(ENV, "Body");
        xml.endTag(ENV, "Envelope");
        xml.endDocument();
    }

    protected void writeBody(XmlSerializer xml) throws IOException {
    }

    /** Reads an envelope from a namespace-aware parser; a Fault in the body is thrown. */
    public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        p.nextTag();
        if (ENV.equals(p.getNamespace()) && "Header".equals(p.getName())) {
            skip(p);
            p.nextTag();
        }
        p.require(XmlPullParser.START_TAG, ENV, "Body");
        if (p.nextTag() != XmlPullParser.START_TAG)
            return;
        if (ENV.equals(p.getNamespace()) && "Fault".equals(p.getName())) {
            SoapFault fault = new SoapFault();
            while (p.nextTag() == XmlPullParser.START_TAG) {
                if ("faultcode".equals(p.getName()))
                    fault.faultcode = p.nextText().trim();
                else if ("faultstring".equals(p.getName()))
                    fault.faultstring = p.nextText();
                else
                    skip(p);
            }
            // The fault is thrown from parse, and so from HttpTransportSE.call; ksoap2's
            // SoapSerializationEnvelope keeps the fault and throws it from getResponse.
            throw fault;
        }
        parseBody(p);
    }

    /** Called on the start tag of the body's first element. */
    protected void parseBody(XmlPullParser p) throws IOException, XmlPullParserException {
    }

    private static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
        for (int depth = 1; depth > 0; ) {
            int event = p.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
        }
    }
}
