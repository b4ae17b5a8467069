package com.ixvoro.info_traffic.network;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit of the traffic API, on which HighwayInfoService reaches the node list.
 */
public class HighwayInfo {

    private static final String BASE_URL = "https://www.webcam-autoroute.eu/api/";
    private static Retrofit retrofit;

    public static Retrofit getHighwayInfo() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
