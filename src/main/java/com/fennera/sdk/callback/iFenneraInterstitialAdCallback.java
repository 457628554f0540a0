package com.fennera.sdk.callback;

import com.fennera.sdk.Key;

// 전면팝업(Interstitial)의 로드 결과와 클릭 이벤트를 받는 곳
public interface iFenneraInterstitialAdCallback {
    void onLoadedAdInfo(boolean isSuccess, String message);

    void onClickEvent(Key.INTERSTITIAL_KEYCODE keyCode);
}
