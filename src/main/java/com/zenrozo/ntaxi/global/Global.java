/*
 * Holds process-wide application state in one lazily created instance reached through get(). The
 * state covers the current place, profile, ride request, payment methods, preloaded countries and
 * messages, session and device identifiers, and a location listener. All of it lives in public
 * mutable fields that any caller may read or replace. Static constants configure the SOAP
 * endpoint, the messaging sender, toast timing and message types. getStringFromBuffer drains a
 * stream into one string.
 */
package com.zenrozo.ntaxi.global;

import android.location.LocationListener;

import com.zenrozo.ntaxi.models.Country;
import com.zenrozo.ntaxi.models.Message;
import com.zenrozo.ntaxi.models.Place;
import com.zenrozo.ntaxi.models.Profile;
import com.zenrozo.ntaxi.models.Request;
import com.zenrozo.ntaxi.models.parse.FormaPagamento;
import com.parse.ParseUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.oliveira.mediacache.lazylist.ImageLoader;

public class Global {
    /**
     * Application attributes
     */
    public Place place = new Place();
    public Profile profile;
    public ImageLoader cache;

    public List<FormaPagamento> formaPagamentosList;
    public Request request;

    public ArrayList<Country> preloadCountry;
    public ArrayList<Message> preloadMessage = new ArrayList<>();

    /**
     * These start null until some caller assigns them, so readers must allow for an unset value.
     */
    public String remoteId, authCode, rideId, version;
    public long lastChronometerTime;

    //Device Info
    public String macaddress;
    public String imei;
    public String model;
    public String brand;


    public ParseUser parseUser;

    public LocationListener locationListener;


    /**
     * Soap Configuration
     */
    public HeaderProperty jsessionid;
    public static final String SOAP_URL = "http://app1.service.example:80/ws/services/TaxiService?wsdl";
    public static final String SOAP_NAMESPACE = "http://ws.service.example/";
    public static final String SOAP_ENVELOPE = "arg0";
    public static final String SOAP_ACTION = "http://app1.service.example:80/ws/services/TaxiService";
    public static final String IMAGES_URL = "http://app1.service.example:80/ws/images/flag/";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";
    public final static String FACEBOOK_APP = "YOUR_FACEBOOK_APP_ID";

    /**
     * External Encode support UTF-8
     */
    public static final String EXTERNAL_ENCODE = "UTF-8";

    /**
     * Toast display duration in milliseconds
     */
    public static final int TOAST_DURATION = 3000;

    public static final float DIM = 0.8f;

    public boolean supportGCM = true;
    /**
     * Starts as an empty string rather than null.
     */
    public String gcmId = "";
    /**
     * Numeric codes that tell message kinds apart: 1 for share, 2 for invite.
     */
    public static final int MESSAGE_TYPE_SHARE = 1;
    public static final int MESSAGE_TYPE_INVITE = 2;

    /**
     * Reads all lines of a stream into one string, without line separators.
     *
     * @param is Input stream of incoming buffer
     * @return String of buffer transformed
     * @throws IOException
     */
    public String getStringFromBuffer(InputStream is) throws IOException {
        // readLine strips each line terminator, so a stream holding "a\nb\n" yields "ab".
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Object Singleton
     */
    private static Global instance;

    /**
     * The first call creates the instance and every later call returns that same object, so fields
     * set by one caller are seen by all others.
     */
    public static Global get() {
        if (instance == null) {
            instance = new Global();
        }
        return instance;
    }
}
