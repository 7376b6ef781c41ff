/*
 * Stand-in for ksoap2-android's HttpTransportSE (not served by any registry): POSTs the envelope
 * to the URL over HttpURLConnection and parses the answer with the platform's XmlPullParser.
 */
package org.ksoap2.transport;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /** Sends the call with the given headers; returns the answer's headers as HeaderProperty. */
    public List call(String soapAction, SoapEnvelope envelope, List headers)
            throws IOException, XmlPullParserException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(body, "UTF-8");
        envelope.write(xml);

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(body.size());
            // Only these headers and the caller's are sent; ksoap2 also sends a User-Agent and
            // Accept-Encoding: gzip, then unpacks a gzipped answer.
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            c.setRequestProperty("SOAPAction", soapAction);
            if (headers != null)
                for (Object o : headers) {
                    HeaderProperty h = (HeaderProperty) o;
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
            OutputStream out = c.getOutputStream();
            body.writeTo(out);
            out.close();

            // A Fault comes with status 500: its envelope is read from the error stream
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null)
                throw new IOException("HTTP " + status);
            List<HeaderProperty> received = new ArrayList<HeaderProperty>();
            for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet())
                for (String value : e.getValue())
                    received.add(new HeaderProperty(e.getKey(), value));
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(in, null);
            envelope.parse(p);
            return received;
        } finally {
            c.disconnect();
        }
    }
}
