package com.synotor.sdk.inner;

import android.support.annotation.NonNull;

import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.api.SynoTorServerType;

/*
Builds the SDK's URLs.
 */
public class URLS {

    public static final String buildScriptUrl(@NonNull SynoTorConfig config){
        String env = config.getEnvironment();
        // A null or blank environment adds no path segment. Any other value is inserted untrimmed
        // as "/"+env, so "qa" gives .../users/<guid>/qa/synotor_<guid>_https.js.
        String environment = (env ==null || env.trim().isEmpty()) ? "" : "/" + env;
        // A custom URL replaces the host. Otherwise DEV uses a fixed host, and every other server
        // type builds its host from getValue().
        if(config.getCustomUrl() != null){
            return config.getCustomUrl() + "/users/"+ config.getGuid() + environment + "/synotor_" + config.getGuid() + "_https.js";
        } else if(config.getServer() == SynoTorServerType.DEV){
            // Dev configuration.
            return "https://dev-cdn.example/users/"+ config.getGuid() + environment + "/synotor_" + config.getGuid() + "_https.js";
        } else {
            return "https://cdn."+ config.getServer().getValue()+".com/users/"+ config.getGuid() + environment + "/synotor_" + config.getGuid() + "_https.js";
        }
    }

    // A custom URL replaces the host here too.
    public static final String buildEventLogUrl(SynoTorConfig config){
        return (config.getCustomUrl() != null ? config.getCustomUrl() : "https://ec." + config.getServer().getValue() + ".com") + "/event/bulkLog";
    }
    public static final String buildScreenshotUploadUrl(SynoTorConfig config){
        return (config.getCustomUrl() != null ? config.getCustomUrl() : "https://editor." + config.getServer().getValue() + ".com") + "/ScreenshotApi/UploadImage";
    }
}
