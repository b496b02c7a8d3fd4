package com.urbanairship;

import android.content.Context;

/** Stand-in for the Urban Airship SDK's AirshipConfigOptions: the GCM sender and app keys. */
public class AirshipConfigOptions {

    public String gcmSender;
    public String developmentAppKey;
    public String developmentAppSecret;
    public String productionAppKey;
    public String productionAppSecret;
    public boolean inProduction;

    /**
     * Returns empty options and ignores context; the SDK reads airshipconfig.properties.
     */
    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
