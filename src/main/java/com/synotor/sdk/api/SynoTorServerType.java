/*
 * Lists the servers the SDK can target; each server has a key equal to its name and a separate
 * value string. @SerializedName fixes the form Gson uses for each constant. list returns all three
 * in declaration order.
 */
package com.synotor.sdk.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public enum SynoTorServerType {
    @SerializedName("PROD")
    PROD("PROD", "synotor"),

    @SerializedName("QA")
    QA("QA", "walkmeqa"),

    @SerializedName("DEV")
    DEV("DEV", "walkmedev");

    @Expose
    private String key;

    @Expose
    private String value;

    SynoTorServerType(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public static List<SynoTorServerType> list(){
        List<SynoTorServerType> list = new ArrayList<>();
        list.add(PROD);
        list.add(QA);
        list.add(DEV);
        return list;
    }
}
