/*
 * Retrofit suspend endpoints for coordinating multiscreen displays: server time, reading and
 * setting a display's schedule, and readiness notices, each returning a retrofit2 Response.
 */
package io.brararen.network.api;

import io.brararen.data.remote.model.MultiscreenPlayReadyRequest;
import io.brararen.data.remote.model.MultiscreenReadyRequest;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import multiscreen.ScheduleRequest;
import app.server.time.ServerTimeResponse;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Multiscreen display coordination API.
 */
public interface MultiscreenApi {

    @GET("multiscreen/time")
    Object getServerTime(Continuation<? super Response<ServerTimeResponse>> continuation);

    /**
     * displayId is an int path segment. Response<Object> leaves the schedule body untyped, so
     * callers must inspect the converter's output themselves.
     */
    @GET("multiscreen/{displayId}/schedule")
    Object getSchedules(
            @Path("displayId") int displayId,
            Continuation<? super Response<Object>> continuation);

    @POST("multiscreen/coordination/screen-ready")
    Object notifyMultiscreenReady(
            @Body MultiscreenReadyRequest request,
            Continuation<? super Response<Unit>> continuation);

    /**
     * Shares the schedule path with getSchedules but POSTs a ScheduleRequest body; the reply is
     * likewise untyped.
     */
    @POST("multiscreen/{displayId}/schedule")
    Object setSchedule(
            @Path("displayId") int displayId,
            @Body ScheduleRequest body,
            Continuation<? super Response<Object>> continuation);

    /**
     * Same endpoint and body type as ApiService.notifyMultiscreenPlayReady.
     */
    @POST("screens/{screenId}/multiscreen/play-ready")
    Object notifyPlayReady(
            @Path("screenId") String screenId,
            @Body MultiscreenPlayReadyRequest request,
            Continuation<? super Response<Unit>> continuation);
}
