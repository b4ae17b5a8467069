/*
 * Declares the Retrofit endpoints. Each method returns an unstarted Call that the caller executes
 * or enqueues, and Retrofit turns the response body into the declared model type.
 */
package com.ixvoro.info_traffic.interfaces;

import com.ixvoro.info_traffic.model.FuelPrice;
import com.ixvoro.info_traffic.model.Highway;
import com.ixvoro.info_traffic.model.HighwayNews;
import com.ixvoro.info_traffic.model.PoliceInfo;
import com.ixvoro.info_traffic.model.TravelTime;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Interface used by Retrofit to connect to the API server.
 */

public interface HighwayInfoService {
    /**
     * Requests node relative to the base URL, with the given code as the parameters[title] query.
     */
    @GET("node")
    Call<List<Highway>> getHighwayList(@Query("parameters[title]") String highwayCode);

    /**
     * A dot resolves to the base URL itself, so each of these calls needs a Retrofit instance
     * whose base URL is that data's endpoint.
     */
    @GET(".")
    Call<TravelTime> getTravelTime();

    @GET(".")
    Call<HighwayNews> getHighwayNews();

    @GET(".")
    Call<PoliceInfo> getPoliceInfo();

    @GET(".")
    Call<FuelPrice> getFuelPrice();
}
