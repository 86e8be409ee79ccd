/*
 * Retrofit service that posts a token body to a complete URL given per call, so the client's base
 * URL is ignored.
 */
package api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface QrTokenApi {
    /**
     * POSTs the body to the full URL {serverUrl}/qr-token/v1/tokens/{id}.
     */
    @POST
    Call<ResponseBody> postToken(@Url String url, @Body RequestBody body);
}
