package io.brararen.data.remote;

import io.brararen.data.remote.model.CheckRegistrationStatusResponse;
import io.brararen.data.remote.model.RequestCodeRequest;
import io.brararen.data.remote.model.RequestCodeResponse;

import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Auth API service for device pairing.
 */
public interface AuthApiService {

    /**
     * Step 1 -- Request a new pairing code.
     */
    @POST("api/v1/pairing/code")
    Object requestRegistrationCode(
            @Body RequestCodeRequest request,
            Continuation<? super Response<RequestCodeResponse>> continuation);

    /**
     * Step 2 -- Check the pairing status for the code from step 1.
     */
    @GET("api/v1/pairing/{code}")
    Object checkRegistrationStatus(
            @Path("code") String code,
            Continuation<? super Response<CheckRegistrationStatusResponse>> continuation);
}
