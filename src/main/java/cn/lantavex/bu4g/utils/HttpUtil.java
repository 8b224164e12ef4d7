package cn.lantavex.bu4g.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking HTTP calls to the app's servers; run them off the main thread.
 * <p>
 * The system property {@value #SERVER_PROPERTY} (for example "http://127.0.0.1:8080") points every
 * server address of the app at that base instead, keeping path and query. Unset, the app keeps its
 * own addresses.
 */
public class HttpUtil {
    private static final String LOG_TAG = "HttpUtil";
    public static final String SERVER_PROPERTY = "bu4g.server";
    private static final List<String> SERVER_HOSTS = Arrays.asList("api.vendor.example",
            "legacy.vendor.example", "app.rural5g.example", "speedtest.example");
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .url(serverUrl(chain.request().url())).build()))
                    .build();
        }
        return client;
    }

    static HttpUrl serverUrl(HttpUrl url) {
        String server = System.getProperty(SERVER_PROPERTY);
        HttpUrl base = server == null ? null : HttpUrl.parse(server);
        if (base == null || !SERVER_HOSTS.contains(url.host())) {
            return url;
        }
        return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    /**
     * Posts json (an empty body when null) and returns the answer's body, or null when the call
     * fails or the server answers with an error status.
     */
    public static String post(String url, String json) {
        return post(url, json, null);
    }

    /**
     * Like {@link #post(String, String)}, but a non-null text is sent as the body instead of json.
     */
    public static String post(String url, String json, String text) {
        RequestBody body = text != null ? RequestBody.create(TEXT, text)
                : RequestBody.create(JSON, json == null ? "" : json);
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                LogUtils.e(LOG_TAG, url + " answered " + response.code());
                return null;
            }
            return response.body().string();
        } catch (Exception e) {
            LogUtils.e(LOG_TAG, url + ": " + Log.getStackTraceString(e));
            return null;
        }
    }
}
