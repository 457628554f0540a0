package com.fennera.sdk.callback;

import org.json.JSONObject;

// onConnectFenneraAdData 의 결과를 받는 곳
public interface iFenneraAdCallback {
    void onLoadedFenneraAdData(boolean isSuccess, JSONObject data, String message);
}
