/*
 * Supplies the one SynoTorConfig it was built with to every class that injects the config.
 */
package com.synotor.sdk.inner.di.modules;

import com.synotor.sdk.api.SynoTorConfig;

import dagger.Module;
import dagger.Provides;

@Module
public class ConfigModule {
    private final SynoTorConfig config;

    public ConfigModule(SynoTorConfig config) {
        this.config = config;
    }

    @Provides
    public SynoTorConfig provideConfig() {
        return config;
    }
}
