package com.synotor.sdk.inner.storage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple POJO class for holding a response about a specific value in shared-preferences.
 *
 * JSON Template for this class:
 * {
 *     "variableName": "value_from_prefs"
 * }
 */
public final class StoragePojo {

    /* Properties */
    private final String key;
    private final boolean keyExists;
    private final String value;

    public StoragePojo(final String key, final boolean keyExists, final String value) {
        this.key = key;
        this.keyExists = keyExists;
        this.value = value;
    }

    public StoragePojo(final String key, final boolean keyExists, final Object value) {
        // value must be non-null, since toString() is called on it directly.
        this(key, keyExists, value.toString());
    }

    /**
     * @return a JSON version of the object.
     * @throws JSONException if the value cannot be put into the JSON object.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The key is written only when it exists, so a missing key serializes to "{}" rather than
        // to an empty value.
        if (keyExists) json.put(key, value.toString());
        return json.toString();
    }

    @Override
    public String toString() {
        return "StoragePojo{" +
                "keyExists=" + keyExists +
                ", value=" + value +
                '}';
    }
}
