package com.synotor.sdk.inner.finder.pojos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.WorkerThread;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.inner.URLS;
import com.synotor.sdk.inner.capture.socket.SocketConnector;
import com.synotor.sdk.inner.global.http.IVolleyBackgroundResponse;
import com.synotor.sdk.inner.global.http.VolleyRequest;
import timber.log.Timber;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

/**
 * Captures the screen and the selected view's bounds, then uploads the image. The activity and the
 * bitmap are excluded from serialization.
 */
public class ViewPrintScreenPojo {

    @Expose(serialize = false, deserialize = false) private final WeakReference<Activity> activityRef;
    @Expose @SerializedName("imageId") private final String imageId;
    @Expose(serialize = false, deserialize = false) private Bitmap bitmap;
    @Expose @SerializedName("elementLeft") private int elementLeft;
    @Expose @SerializedName("elementTop") private int elementTop;
    @Expose @SerializedName("elementWidth") private int elementWidth;
    @Expose @SerializedName("elementHeight") private int elementHeight;
    @Expose @SerializedName("screenWidth") private int screenWidth;
    @Expose @SerializedName("screenHeight") private int screenHeight;

    /**
     * Everything is captured at construction. activityRef.get() is used without a null check, so
     * the activity must still be alive.
     */
    public ViewPrintScreenPojo(WeakReference<Activity> activityRef, View selectedView) {
        this.activityRef = activityRef;
        this.imageId = generateImageId();
        final int[] vPos = new int[2];

        selectedView.getLocationOnScreen(vPos);
        elementLeft = vPos[0];
        // Makes top relative to the area below the status bar. For example, screen y 300 with a 72
        // px status bar gives 228.
        elementTop = vPos[1] - getStatusBarHeight(activityRef.get());
        elementWidth =  selectedView.getWidth();
        elementHeight = selectedView.getHeight();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activityRef.get().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        bitmap = captureScreenshot(this.activityRef.get());
    }

    /**
     * Encoding happens before any request is made. If encoding throws, the failure is logged and
     * nothing is sent.
     */
    @WorkerThread
    public void upload(SynoTorConfig config,
                          final RequestQueue requestQueue,
                          final String userId,
                          final String userToken,
                          final SocketConnector connector) {
        final String url = URLS.buildScreenshotUploadUrl(config);
        String bitmapEncode;

        try {
            bitmapEncode = encodeBitmap(bitmap);
        } catch (Exception ex) {
            Timber.e("ViewMapperPojo() io exception, userId: %s, imageId: %s\ncaused by: %s", userId, imageId, ex.getMessage());
            return;
        }

        final String finalEncodedBitmap = bitmapEncode;

        VolleyRequest volleyRequest = new VolleyRequest(
                Request.Method.POST,
                Request.Priority.HIGH,
                url,
                new IVolleyBackgroundResponse() {
                    @Override
                    public void onResponseBackgroundThread(Object response) {
                        onUploadResponse((String) response);
                    }

                    public void onUploadResponse(String response) {
                        // imageId is sent through the connector only after a successful response.
                        connector.sendKeyValue(6, "imageId", imageId);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.e("onErrorResponse() error message: %s.  imageId: %s, userId: %s",
                                error.getMessage(), imageId, userId);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new Hashtable<>();
                params.put("imageDataUrl", "data:image/jpeg;base64," + finalEncodedBitmap);
                params.put("imageId", imageId);
                params.put("userId", userId);
                params.put("userToken", userToken);

                return params;
            }
        };

        requestQueue.add(volleyRequest);
    }

    /**
     * Returns 0 when the platform dimen is not found.
     */
    private int getStatusBarHeight(Context context) {
        int result = 0;
        final int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Integer.toHexString drops leading zeros, so each chunk is 1 to 8 hex chars. Chunks are
     * appended until there are at least 32 chars, then the result is trimmed. For example, chunks
     * of 8,8,7,8,8 give 39 chars, trimmed to 32.
     */
    private String generateImageId() {
        Random random = new Random();
        StringBuffer stringBuffer = new StringBuffer();
        while (stringBuffer.length() < 32) {
            stringBuffer.append(Integer.toHexString(random.nextInt()));
        }
        return stringBuffer.toString().substring(0, 32);
    }

    /**
     * The drawing cache is turned on only for the copy and turned off right after.
     */
    private Bitmap captureScreenshot(Activity activity) {
        View decorView = activity.getWindow().getDecorView(); //view of entire screen
        View rootView = decorView.findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * JPEG at quality 50. Base64.DEFAULT inserts line breaks, so newlines are stripped to keep the
     * data URL on one line.
     */
    private String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] b = baos.toByteArray();

        return Base64.encodeToString(b, Base64.DEFAULT).replaceAll("\n", "");
    }
}
