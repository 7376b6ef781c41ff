/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope (not served by any registry): writes
 * the SoapObject as the body's method element and keeps the text of the answer's return element.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** When true the arguments are written in the method's namespace, else unqualified. */
    public boolean dotNet;
    private SoapObject bodyOut;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    @Override
    protected void writeBody(XmlSerializer xml) throws IOException {
        xml.setPrefix("n0", bodyOut.namespace);
        xml.startTag(bodyOut.namespace, bodyOut.name);
        String ns = dotNet ? bodyOut.namespace : "";
        for (String[] p : bodyOut.properties)
            xml.startTag(ns, p[0]).text(p[1]).endTag(ns, p[0]);
        xml.endTag(bodyOut.namespace, bodyOut.name);
    }

    @Override
    protected void parseBody(XmlPullParser p) throws IOException, XmlPullParserException {
        // This keeps only the first element's text, as a String; ksoap2 returns a SoapPrimitive or
        // SoapObject, and nextText fails on an element that has children.
        response = p.nextTag() == XmlPullParser.START_TAG ? p.nextText() : null;
    }

    /** The single value the method returned (null when it returned none). */
    public Object getResponse() {
        return response;
    }
}
