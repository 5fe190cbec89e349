package com.zenritec.rave.ife.loaders;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenritec.rave.ife.retry.TimeoutRetryPolicy;
import com.zenritec.rave.ife.util.HeaderUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic network JSON request object.
 *
 * @param <T> the class of the passed response object.
 */
public abstract class JsonRequest<T> extends Request<T> {
    /**
     * One instance is shared by every JsonRequest. 20000 is passed as timeoutMs, so the limit is
     * 20 s for all JSON requests.
     */
    private static final RetryPolicy DEFAULT_RETRY_POLICY = new TimeoutRetryPolicy(20000);

    // currently body is being passed as string and sent using "utf-8"
    private final String requestBody;
    private final Class<T> responseClass;
    private final Response.Listener<T> listener;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private boolean emptyAllowed = false;
    private boolean loggingEnabled = true;

    /**
     * Set at construction, so the "completed in" time logged later includes any wait before the
     * response is handled, not only the parsing.
     */
    private long startNanos;

    /**
     * Creates the JsonRequest object.
     *
     * @param url           the url of request to be called.
     * @param responseClass the class of model for json object to be transformed to.
     * @param listener      the listener that handles response.
     * @param errorListener the listener that handles error.
     */
    public JsonRequest(String url, Class<T> responseClass, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, null, responseClass, listener, errorListener);
    }

    /**
     * Creates the JsonRequest object.
     *
     * @param method        the method type (GET, POST, etc).
     * @param url           the url of request to be called.
     * @param requestBody   json body to be sent as request.
     * @param responseClass the class of model for json object to be transformed to.
     * @param listener      the listener that handles response.
     * @param errorListener the listener that handles error.
     */
    public JsonRequest(int method, String url, String requestBody, Class<T> responseClass,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.requestBody = requestBody;
        this.responseClass = responseClass;
        this.listener = listener;

        // Unknown JSON fields are ignored and "" maps to null for object targets. Untyped arrays
        // become lists rather than Object[]. A one-element array such as [5] is accepted where a
        // single value is expected.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        objectMapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        objectMapper.configure(DeserializationFeature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, false);
        objectMapper.configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, true);

        this.startNanos = System.nanoTime();

        setRetryPolicy(DEFAULT_RETRY_POLICY);
        setShouldCache(false);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;
        try {
            long startNanos = System.nanoTime();

            // The String constructor throws UnsupportedEncodingException for an unsupported
            // charset name, which lands in the parse-error branch below.
            String jsonString =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Pretty-printing is for the log only. Bodies that are not a JSON object, such as
            // arrays or empty text, are skipped silently and parsing still goes ahead.
            if (loggingEnabled) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    Timber.d("received json: \n%s", jsonObject.toString(2));
                } catch (JSONException e){
                    //do nothing
                }
            }

            // An empty body succeeds with a null result only after setEmptyAllowed(true).
            // Otherwise it goes to Jackson like any other body.
            if (TextUtils.isEmpty(jsonString) && emptyAllowed){
                result = Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                T jsonModel = objectMapper.readValue(jsonString, responseClass);

                long parsingFinishedAt = System.nanoTime();

                // Overrides may return the same object, a different one or null. A literal JSON
                // null body reaches them as null.
                T modifiedModel = transformResponse(jsonModel);
                Log.d("LoadingTime", "[" + responseClass + "] completed in "
                        + String.valueOf(TimeUnit.MILLISECONDS.convert(System.nanoTime() - this.startNanos,
                                                                       TimeUnit.NANOSECONDS)) + " milliseconds"
                        + ", parsed in " + String.valueOf(TimeUnit.MILLISECONDS.convert(parsingFinishedAt -
                        startNanos, TimeUnit.NANOSECONDS)) + " milliseconds"
                        + ", handled in " + String.valueOf(TimeUnit.MILLISECONDS.convert(System.nanoTime() -
                        parsingFinishedAt, TimeUnit.NANOSECONDS)) + " milliseconds");

                // A null model from transformResponse becomes an error rather than a null
                // delivery.
                result = modifiedModel != null? Response.success(modifiedModel,
                                                     HttpHeaderParser.parseCacheHeaders(response)) :
                        Response.<T>error(new VolleyError("Response model is null"));
            }
        } catch (UnsupportedEncodingException e) {
            Timber.e("Error in parsing response: %s", e.toString());
            result = Response.error(new ParseError(e));
        } catch (JsonParseException e){
            Timber.e("Error in parsing response: %s", e.toString());
            result = Response.error(new ParseError(e));
        } catch (JsonMappingException e){
            Timber.e("Error in parsing response: %s", e.toString());
            result = Response.error(new ParseError(e));
        } catch (IOException e){
            Timber.e("Error in parsing response: %s", e.toString());
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    protected void deliverResponse(T response) {
        Timber.d("delivering response");
        listener.onResponse(response);
    }

    /**
     * Package-private, so only request classes in this package can allow empty replies.
     */
    void setEmptyAllowed(boolean emptyAllowed) {
        this.emptyAllowed = emptyAllowed;
    }

    @Override
    public Map<String, String> getHeaders() {
        return HeaderUtils.getDefaultHeaders();
    }

    @Override
    public String getBodyContentType() {
        // Matches the utf-8 encoding of the body in getBody().
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body stays null rather than becoming an empty array.
            return requestBody == null ? null : requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                             requestBody, "utf-8");
            return null;
        }
    }

    /**
     * Allows modifying the parsed response before it is delivered.
     */
    protected abstract T transformResponse(T response);
}
