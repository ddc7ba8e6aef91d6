/*
 * Volley request that turns the raw response bytes into a string using the response's charset,
 * parses that string as one JSONObject and returns it together with cache metadata. Volley then
 * hands a success to deliverResponse and a ParseError to the error listener.
 */
package com.ralderex.aydym.v2.tv.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request whose answer is parsed into a JSONObject; a body that is not a JSON object reaches the
 * error listener as ParseError.
 */
public class VolleyRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> mListener;

    public VolleyRequest(int method, String url, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // Cache metadata taken from the response headers lets Volley store and reuse this
            // answer.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Called only for successful parses; failures reach the error listener given to the
        // constructor.
        mListener.onResponse(response);
    }
}
