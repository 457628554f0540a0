/*
 * Parses the SDK URL-info response into public string fields, one per JSON key; the key rf goes to
 * rfUrl and every other key keeps its own name. optString turns a missing key into an empty
 * string, so only malformed JSON makes the constructor throw.
 */
package com.fennera.sdk.api;

import org.json.JSONException;
import org.json.JSONObject;

// SDK url 정보 api(sdkUrls.php)의 응답
public class SdkUrlInfoJson {
    public String rfUrl;
    public String ending_s;
    public String intro_s;
    public String banner_s;
    public String json1_s;
    public String json2_s;
    public String json3_s;
    public String json4_s;
    public String bntype;
    public String domain;
    public String logView;

    public SdkUrlInfoJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        rfUrl = obj.optString("rf");
        ending_s = obj.optString("ending_s");
        intro_s = obj.optString("intro_s");
        banner_s = obj.optString("banner_s");
        json1_s = obj.optString("json1_s");
        json2_s = obj.optString("json2_s");
        json3_s = obj.optString("json3_s");
        json4_s = obj.optString("json4_s");
        bntype = obj.optString("bntype");
        domain = obj.optString("domain");
        logView = obj.optString("logView");
    }
}
