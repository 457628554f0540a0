package com.fennera.sdk.callback;

import com.fennera.sdk.Key;

// 엔딩팝업의 로드 결과와 클릭 이벤트를 받는 곳
public interface iFenneraEndingPopupCallback {
    void onLoadedAdInfo(boolean isSuccess, String message);

    void onClickEvent(Key.ENDING_KEYCODE keyCode);
}
