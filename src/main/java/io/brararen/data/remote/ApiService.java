/*
 * Declares the backend HTTP endpoints for Retrofit as suspend calls. Each method takes a trailing
 * Continuation, so Kotlin callers await it directly. Each result is wrapped in a retrofit2
 * Response, so a non-2xx status comes back for the caller to check rather than being thrown. Paths
 * are relative and resolve against the Retrofit base URL. Endpoints cover playlists, screen
 * display, proof-of-play batches, device registration, Reverb config, error logging and
 * multiscreen readiness; those typed Response<Unit> are called for their status, not a body.
 */
package io.brararen.data.remote;

import io.brararen.data.remote.model.CheckRegistrationStatusResponse;
import io.brararen.data.remote.model.ErrorLogDto;
import io.brararen.data.remote.model.MultiscreenPlayReadyRequest;
import io.brararen.data.remote.model.MultiscreenReadyRequest;
import io.brararen.data.remote.model.PlaylistDto;
import io.brararen.data.remote.model.ProofOfPlayBatchRequest;
import io.brararen.data.remote.model.ProofOfPlayBatchResponse;
import io.brararen.data.remote.model.RegisterDeviceRequest;
import io.brararen.data.remote.model.RegisterDeviceResponse;
import io.brararen.data.remote.model.RequestCodeRequest;
import io.brararen.data.remote.model.RequestCodeResponse;
import io.brararen.data.remote.model.ReverbConfigResponse;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Retrofit API for the backend. */
public interface ApiService {

    // ── Playlists ───────────────────────────────────────────────

    @GET("playlists")
    Object getPlaylists(
            @Query("active") Boolean active,
            Continuation<? super Response<List<PlaylistDto>>> continuation);

    /**
     * The id is substituted into the path and URL-encoded by Retrofit; a single PlaylistDto is
     * expected back, unlike the list returned by getPlaylists.
     */
    @GET("playlists/{id}")
    Object getPlaylistById(
            @Path("id") String id,
            Continuation<? super Response<PlaylistDto>> continuation);

    /**
     * Hits the same playlists endpoint as getPlaylists but filters on updated_after, an
     * epoch-millisecond timestamp. As a primitive long it is always sent, whereas a null active in
     * getPlaylists leaves that query parameter out of the URL.
     */
    @GET("playlists")
    Object getPlaylistsUpdatedAfter(
            @Query("updated_after") long epochMs,
            Continuation<? super Response<List<PlaylistDto>>> continuation);

    // ── Screens ─────────────────────────────────────────────────

    @GET("screens/{screen}/display")
    Object getScreenDisplay(
            @Path("screen") String screen,
            Continuation<? super Response<Unit>> continuation);

    // ── Proof of Play ───────────────────────────────────────────

    @POST("proof-of-play/batch")
    Object submitProofOfPlayBatch(
            @Body ProofOfPlayBatchRequest request,
            Continuation<? super Response<ProofOfPlayBatchResponse>> continuation);

    // ── Device Registration ─────────────────────────────────────

    @POST("device-registration/request-code")
    Object requestRegistrationCode(
            @Body RequestCodeRequest request,
            Continuation<? super Response<RequestCodeResponse>> continuation);

    /**
     * The registration code travels as a path segment rather than in a body, so it goes through
     * Retrofit's path encoding; this status check is a GET with no request body.
     */
    @GET("device-registration/{code}/status")
    Object checkRegistrationStatus(
            @Path("code") String code,
            Continuation<? super Response<CheckRegistrationStatusResponse>> continuation);

    /**
     * Unlike the status check, registration posts a RegisterDeviceRequest body, converted by the
     * Retrofit instance's converter, and reads back a RegisterDeviceResponse.
     */
    @POST("device-registration/register-device")
    Object registerDevice(
            @Body RegisterDeviceRequest request,
            Continuation<? super Response<RegisterDeviceResponse>> continuation);

    // ── Reverb Config ───────────────────────────────────────────

    @GET("reverb-config")
    Object getReverbConfig(Continuation<? super Response<ReverbConfigResponse>> continuation);

    // ── Error Log ───────────────────────────────────────────────

    @POST("log-error")
    Object logError(
            @Body ErrorLogDto request,
            Continuation<? super Response<Unit>> continuation);

    // ── Multiscreen Coordination ───────────────────────────────

    /** Notify server that this screen is ready for multiscreen coordination. */
    @POST("multiscreen/coordination/screen-ready")
    Object notifyMultiscreenReady(
            @Body MultiscreenReadyRequest request,
            Continuation<? super Response<Unit>> continuation);

    /** Notify server that a multiscreen screen is ready to play. */
    @POST("screens/{screenId}/multiscreen/play-ready")
    Object notifyMultiscreenPlayReady(
            @Path("screenId") String screenId,
            @Body MultiscreenPlayReadyRequest request,
            Continuation<? super Response<Unit>> continuation);

    /** Notify server that a synchronized screen is ready to play. */
    @POST("screen-sync/{screenId}/play-ready")
    Object notifyScreenSyncPlayReady(
            @Path("screenId") String screenId,
            @Body MultiscreenPlayReadyRequest request,
            Continuation<? super Response<Unit>> continuation);
}
