/*
 * Receives calls from JavaScript in a WebView and turns them into SDK actions. call() parses a
 * JSON message into a BridgePojo, filling the Gson fields first and then a few nested values by
 * hand, and posts it on the SDK bus. close(), email() and emailWithData() move to the main thread,
 * and each posts a SOClosedByLibEvent with "close.all.sos" on the same bus; the email methods
 * first open a share chooser.
 */
package com.synotor.sdk.inner.bridge;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.synotor.sdk.api.SynoTor;
import com.synotor.sdk.inner.finder.pojos.ViewPathWrapperPojo;
import timber.log.Timber;
import com.synotor.sdk.inner.pojo.BridgePojo;
import com.synotor.sdk.inner.so.SOClosedByLibEvent;
import com.synotor.sdk.inner.views.AppletConfig;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSInterface {

    /**
     * This is an Application context, not an Activity, so each chooser it starts needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private final Application app;
    private final Gson gson;

    public JSInterface(Application app, Gson gson) {
        this.app = app;
        this.gson = gson;
    }

    @JavascriptInterface
    public void call(String message, String bridgePojoStr) {
        BridgePojo bridgePojo = toBridge(gson, bridgePojoStr);
        if(bridgePojo == null){
            Timber.e("call() bridgePojo returned null after Json parsing. original output: %s", bridgePojoStr);
        } else {
            SynoTor.getInstance().getBus().post(bridgePojo);
        }
    }

    private static BridgePojo toBridge(Gson gson, String bridgePojoStr){
        BridgePojo bridgePojo = null;
        try {
            // Gson fills the annotated fields first, then the same string is parsed again with
            // org.json to set extra values on that result.
            bridgePojo = gson.fromJson(bridgePojoStr, BridgePojo.class);
            // A missing or non-object "data" key throws JSONException, which is caught below, so
            // the Gson result is returned without the extra values.
            JSONObject jsonData = new JSONObject(bridgePojoStr).getJSONObject("data");

            if(jsonData.has("deployableType")){
                bridgePojo.setDeployableType(jsonData.getInt("deployableType"));
            }
            if(jsonData.has("deployableData")){
                JSONObject jsonObject = jsonData.getJSONObject("deployableData");
                AppletConfig config = AppletConfig.fromJson(jsonObject);
                bridgePojo.getData().setDeployableConfig(config);
            }
            // Needs IdentifySettings.ElementDescription as nested objects; only the inner object
            // is mapped into ViewPathWrapperPojo.
            if(jsonData.has("IdentifySettings")){
                JSONObject identifyPathObj = jsonData.getJSONObject("IdentifySettings");
                JSONObject elementObj = identifyPathObj.getJSONObject("ElementDescription");
                ViewPathWrapperPojo pathPojo = gson.fromJson(elementObj.toString(), ViewPathWrapperPojo.class);
                bridgePojo.getData().setIdentifyPath(pathPojo);
            }
        } catch (JsonSyntaxException e){
            Timber.e("JsonSyntaxException call error: %s", e.getMessage());
        } catch (IllegalStateException e){
            Timber.e("IllegalStateException call error: %s", e.getMessage());
        } catch (JSONException e) {
            Timber.e("JSONException call error: %s", e.getMessage());
        }
        return bridgePojo;
    }

    /**
     * Parses a JSON object of string pairs, e.g. {"a":"b"} gives a one-entry map; malformed input
     * is logged and gives null.
     */
    private static Map<String, String> toScreensMap(Gson gson, String mapStr){
        Map<String, String> res = null;
        try {
            Type t = new TypeToken<Map<String, String>>(){}.getType();
            res = gson.fromJson(mapStr, t);
        } catch (JsonSyntaxException e){
            Timber.e("JsonSyntaxException call error: %s", e.getMessage());
        } catch (IllegalStateException e){
            Timber.e("IllegalStateException call error: %s", e.getMessage());
        }
        return res;
    }

    @JavascriptInterface
    public void close() {
        // JavaScript bridge methods run on a WebView background thread, so the bus post is moved
        // to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SynoTor.getInstance().getBus().post(new SOClosedByLibEvent("close.all.sos"));
            }
        });
    }

    @JavascriptInterface
    public void email(final String emailArr){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailArr });
                try {
                    // A chooser with an empty title lets the user pick the sending app.
                    Intent intent = Intent.createChooser(i, "");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Timber.e("sendEmail() No email clients found error: %s ", e.getMessage());
                }
                // Posted even when no activity could be started, so the close event follows every
                // email request.
                SynoTor.getInstance().getBus().post(new SOClosedByLibEvent("close.all.sos"));
            }
        });
    }

    @JavascriptInterface
    public void emailWithData(final String subject, final String extraData){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text");
                // Only the subject and body are set here; no recipient is filled in.
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.putExtra(Intent.EXTRA_TEXT, extraData);
                try {
                    Intent intent = Intent.createChooser(i, "");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Timber.e("sendEmail() No email clients found error: %s ", e.getMessage());
                }
                SynoTor.getInstance().getBus().post(new SOClosedByLibEvent("close.all.sos"));
            }
        });
    }

}
