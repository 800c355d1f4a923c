/*
 * Sends the app's HTTP requests through one shared OkHttp client whose cookie jar keeps the latest
 * cookies for each host, so cookies set by one response go out with later requests to that host.
 * The blocking methods (GetCSRToken, ForgotPassword, doPostRequest) run on the calling thread. The
 * Async variants run them on a new thread and report through an AsyncResult callback, passing
 * either an error message or a value. The forgot-password flow first POSTs for a token and then
 * posts that token with the email; when both addresses resolve to the same host, cookies from the
 * token response are sent along. Each request body is rendered to text and logged before the
 * request is sent.
 */
package com.teltalin.teltalin;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

public class OkHttpClientRequests {
    /**
     * Fixed endpoint for doPostRequest, resolved once when the class loads.
     */
    public static final String url = TeltaLin_App.ServerUrl("https://android.server.music-lessons.example/");


    /**
     * put all cookies in cookieStore
     * try to load cookie by url.host
     * send the cookies if they url.host has them
     */
    //store app cookies in a list by url
    public static CookieJar cookieManager = new CookieJar() {
        // Keyed by host only, so different paths or ports on one host share a single list, and
        // each save replaces that host's whole list.
        private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            Log.d("csrtoken set url","url"+url.toString() +" host "+ url.host());
            for (int i =0;i<cookies.size();i++) Log.d("csrtoken set",""+cookies.get(i).toString());
            // An empty cookie list leaves the stored cookies in place instead of clearing them.
            if (cookies.size() > 0)cookieStore.put(url.host(), cookies);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = cookieStore.get(url.host());
            Log.d("csrtoken get url","url"+url.toString() +" host "+ url.host());
            if (cookies != null) {
                for (int i = 0; i < cookies.size(); i++)
                    Log.d("csrtoken get", "" + cookies.get(i).toString());
            }
            // An empty list is returned instead of null when nothing is stored for the host.
            return cookies != null ? cookies : new ArrayList<Cookie>();
        }
    };

    /**
     * store a static instance of okhttp client
     */
    static final OkHttpClient client;
    static {
        // A single client built once in the static initializer, so every request in this class
        // shares the cookie jar above.
        client = new OkHttpClient.Builder()
                .cookieJar(cookieManager)
                .build();

    }

    /**
     * used for debugging for obtaining bodies data of requests
     * @param request
     * @return
     */
    private static String bodyToString(final Request request){
        try {
            // Every caller in this class builds a POST, so body() is present for the copy to write
            // out.
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            // Failure yields fixed text instead of throwing, so logging never stops the request
            // from being sent.
            return "did not work";
        }
    }

    /**
     * used for asyncronous idea
     */
    public static abstract class AsyncResult {
        /**
         * Called once with error null and the value on success, or with the error message and null
         * on failure.
         */
        public abstract void Result(String error, String value);
    }

    /**
     * forget password implementation
     * @param email
     * @param result
     */
    public void ForgotPasswordAsync(final String emailToken, final String email, final AsyncResult result) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The token is fetched first on the same thread, so ForgotPassword always gets
                    // a completed token.
                    String token = GetCSRToken();
                    String reply = ForgotPassword(token,email);

                    // Exceptions thrown by the callback itself are only printed here, so the outer
                    // catch cannot call the callback a second time with an error.
                    try {
                        result.Result(null, reply);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }catch (Exception e) {
                    // Covers network failures and the non-200 IOException from ForgotPassword,
                    // passing only the exception message.
                    result.Result(e.getMessage(), null);
                }

            }
        });
        t.start();
    }

    /**
     * send request for receive email password
     * @param email
     * @return
     * @throws IOException
     */
    public String ForgotPassword( String emailToken, String email) throws IOException {
        Log.i("forgot password", "req");
        DBHandler.FormBodyNullCheck bodyBuilder = new DBHandler.FormBodyNullCheck(new FormBody.Builder());

        HttpUrl.Builder httpBuilder = HttpUrl.parse(TeltaLin_App.ServerUrl("https://www.music-lessons.example/password/email")).newBuilder();

        bodyBuilder.add("_token",  emailToken);
        bodyBuilder.add("email",  email);

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(bodyBuilder.mBody.build())
                .build();

        String body = bodyToString(request);
        Log.d("csrtoken","is : "+body);

        // send http->post the request
        Response response = client.newCall(request).execute();

        /**
         * log the request
         */
        FileLog.i("forgotPassword-Request", body);

        Log.d("csrtoken","is : "+body);

        /**
         * log the result
         */
        int code = response.code();
        // The status code is read before closing; the body is never read.
        response.close();
        Log.d("csrtoken","result code is : "+code);
        FileLog.i("forgotPassword-Result",""+code);
        // Any status other than 200 becomes an IOException; success returns an empty string.
        if (response.code() != 200) {
            throw new IOException("request failed");
        }
        return "";
    }

    /**
     * send GetCSRToken asynchronous to server
     * @param result
     */
    public void GetCSRTokenAsync(final AsyncResult result) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String csrToken = GetCSRToken();
                    try {
                        result.Result(null, csrToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }catch (Exception e) {
                    result.Result(e.getMessage(), null);
                }
            }
        });
        t.start();
    }

    /**
     * for append the user csrt token to session
     * @return
     * @throws IOException
     */
    public String GetCSRToken() throws IOException {
        Log.i("csrtoken", "req");
        // An empty form makes this a POST with an empty body.
        DBHandler.FormBodyNullCheck formBuilder = new DBHandler.FormBodyNullCheck(new FormBody.Builder());
        Request request = new Request.Builder()
            .url(TeltaLin_App.ServerUrl("https://www.music-lessons.example/external/get/csr-token"))
            .post(formBuilder.mBody.build())
            .build();

        /**
         * log the request
         */
        String body = bodyToString(request);

        Log.d("csrtoken","body is:"+body);
        FileLog.i("forgotPassword-CSRToken", body);
        Response response = client.newCall(request).execute();
        // The whole response text is returned as the token, whatever the status code; string()
        // reads the body to the end.
        return response.body().string();
    }


    /**
     * do post request to server
     * @param formBuilder
     * @param auth
     * @return
     * @throws IOException
     */
    String doPostRequest(FormBody.Builder formBuilder, String auth) throws IOException {
        Log.i("request", "req");
        FormBody formBody = formBuilder.build();
        Request.Builder requestBuilder = new Request.Builder().url(url).post(formBody);
        // The auth and extra headers are added only when auth is non-null; otherwise the request
        // goes out without them.
        if (auth != null){
            Log.d("auth","auth header set");
            requestBuilder.addHeader("auth", auth).addHeader("cache-control", "no-cache").addHeader("Postman-Token", "POSTMAN_TOKEN_PLACEHOLDER");
        }

        Request request = requestBuilder.build();

        /**
         * log the request
         */
        String b=bodyToString(request);
        FileLog.i("postRequest", b);
        Log.d("post data",b);
        Response response = client.newCall(request).execute();
        // The body text is returned whatever the status code.
        return response.body().string();
    }
}
