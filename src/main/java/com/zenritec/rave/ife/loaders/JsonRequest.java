package com.zenritec.rave.ife.loaders;

import android.text.TextUtils;
import android.util.Log;

import com.a.a.b.d;
import com.a.a.j;
import com.a.a.l;
import com.a.a.m;
import com.a.a.o;
import com.a.a.q;
import com.a.a.t;
import com.a.a.u;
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

import a.a.a_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic network JSON request object.
 *
 * @param <T> the class of the passed response object.
 */
public abstract class JsonRequest<T> extends m<T> {
    /**
     * One instance is shared by every JsonRequest. 20000 is passed as timeoutMs, so the limit is
     * 20 s for all JSON requests.
     */
    private static final q DEFAULT_RETRY_POLICY = new TimeoutRetryPolicy(20000);

    // currently body is being passed as string and sent using "utf-8"
    private final String requestBody;
    private final Class<T> responseClass;
    private final o.b<T> listener;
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
    public JsonRequest(String url, Class<T> responseClass, o.b<T> listener, o.a_2 errorListener) {
        this(0 /* GET */, url, null, responseClass, listener, errorListener);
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
                       o.b<T> listener, o.a_2 errorListener) {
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

        a(DEFAULT_RETRY_POLICY);
        a(false);
    }

    @Override
    protected o<T> a(j response) {
        o<T> result;
        try {
            long startNanos = System.nanoTime();

            // The String constructor throws UnsupportedEncodingException for an unsupported
            // charset name, which lands in the parse-error branch below.
            String jsonString =
                    new String(response.b, d.a(response.c));
            // Pretty-printing is for the log only. Bodies that are not a JSON object, such as
            // arrays or empty text, are skipped silently and parsing still goes ahead.
            if (loggingEnabled) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    a_2.b("received json: \n%S", jsonObject.toString(2));
                } catch (JSONException e){
                    //do nothing
                }
            }

            // An empty body succeeds with a null result only after setEmptyAllowed(true).
            // Otherwise it goes to Jackson like any other body.
            if (TextUtils.isEmpty(jsonString) && emptyAllowed){
                result = o.a(null, d.a(response));
            } else {
                T jsonModel = objectMapper.readValue(jsonString, responseClass);

                long parsingFinishedAt = System.nanoTime();

                // Overrides may return the same object, a different one or null. A literal JSON
                // null body reaches them as null.
                T modifiedModel = transformResponse(jsonModel);
                Log.d("LoadingTime", "[" + responseClass + "] completed in "
                        + String.valueOf(TimeUnit.MILLISECONDS.convert(System.nanoTime() - this.startNanos,
                                                                       TimeUnit.NANOSECONDS)) + " milliseconds"
                        + ", parsed in " + String.valueOf(TimeUnit.MILLISECONDS.convert(System.nanoTime() -
                        startNanos, TimeUnit.NANOSECONDS)) + " milliseconds"
                        + ", handled in " + String.valueOf(TimeUnit.MILLISECONDS.convert(System.nanoTime() -
                        parsingFinishedAt, TimeUnit.NANOSECONDS)) + " milliseconds");

                // A null model from transformResponse becomes an error rather than a null
                // delivery.
                result = modifiedModel != null? o.a(modifiedModel,
                                                     d.a(response)) :
                        o.a(new t("Response model is null"));
            }
        } catch (UnsupportedEncodingException e) {
            a_2.e("Error in parsing response: %s", e.toString());
            result = o.a(new l(e));
        } catch (JsonParseException e){
            a_2.e("Error in parsing response: %s", e.toString());
            result = o.a(new l(e));
        } catch (JsonMappingException e){
            a_2.e("Error in parsing response: %s", e.toString());
            result = o.a(new l(e));
        } catch (IOException e){
            a_2.e("Error in parsing response: %s", e.toString());
            result = o.a(new l(e));
        }
        return result;
    }

    @Override
    protected void b(T response) {
        a_2.b("delivering response");
        listener.a(response);
    }

    /**
     * Package-private, so only request classes in this package can allow empty replies.
     */
    void setEmptyAllowed(boolean emptyAllowed) {
        this.emptyAllowed = emptyAllowed;
    }

    @Override
    public Map<String, String> j() {
        return HeaderUtils.getDefaultHeaders();
    }

    @Override
    public String q() {
        // Matches the utf-8 encoding of the body in r().
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] r() {
        try {
            // A null body stays null rather than becoming an empty array.
            return requestBody == null ? null : requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            u.d("Unsupported Encoding while trying to get the bytes of %s using %s",
                             requestBody, "utf-8");
            return null;
        }
    }

    /**
     * Allows modifying the parsed response before it is delivered.
     */
    protected abstract T transformResponse(T response);
}
