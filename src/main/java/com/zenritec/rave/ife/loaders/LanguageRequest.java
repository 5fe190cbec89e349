package com.zenritec.rave.ife.loaders;

import com.a.a.b.d;
import com.a.a.j;
import com.a.a.o;
import com.a.a.t;

import org.json.JSONException;
import org.json.JSONObject;

import a.a.a_2;

/**
 * POSTs the chosen language code, and only the status code decides the outcome.
 */
public class LanguageRequest extends JsonRequest<Boolean> {


    public LanguageRequest(String url, String languageCode, o.b<Boolean> listener,
                           o.a_2 errorListener) {
        super(1 /* POST */, url, buildLanguageJson(languageCode), Boolean.class, listener, errorListener);
    }

    /**
     * Static because it is evaluated as a super() argument, before the instance exists. A null
     * code yields "{}", because org.json removes a key that is put with null.
     */
    private static String buildLanguageJson(String languageCode) {
        JSONObject languageJson = new JSONObject();
        String languageJsonString = null;

        try {
            languageJson.put("language", languageCode);
            languageJsonString = languageJson.toString();
        } catch (JSONException e) {
            // The body then stays null, and the request is sent without one.
            a_2.d("Json Fail: %s", e.getMessage());
        }

        return languageJsonString;
    }


    @Override
    protected o<Boolean> a(j response) {
        o<Boolean> result;
        // Only 202 is success, so even 200 is an error. The response body is not read.
        if (response.a == 202) {
            result = o.a(true, d.a(response));
        } else {
            result = o.a(new t("response not accepted by server: " +
                                                false + " with status code: " + response.a));

        }
        return result;
    }

    @Override
    protected Boolean transformResponse(Boolean response) {
        return processResult(response);
    }

    /*
     * Override this to modify result before it is returned.
     */
    protected Boolean processResult(Boolean result) {
        return result;
    }
}
