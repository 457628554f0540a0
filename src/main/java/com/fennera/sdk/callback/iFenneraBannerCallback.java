package com.fennera.sdk.callback;

// RectBannerView 의 광고 로드 결과를 받는 곳
public interface iFenneraBannerCallback {
    void onLoadedAdInfo(boolean isSuccess, String message);
}
