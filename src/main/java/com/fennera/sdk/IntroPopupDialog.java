/*
 * Shows a non-cancelable, dimmed intro popup and fills it with one ad fetched from the banner API.
 * The constructor builds and shows the dialog, sets the dim level, then calls getData, which sends
 * an OkHttp request. The response is handled on a worker thread; when an ad is parsed, updateUI is
 * posted to the main looper to insert the title, description, image and landing-page click
 * handler. A missing network, a no-fill body, bad JSON or a failed request dismisses the dialog
 * instead. The OK button finishes the hosting Activity, and the close button may record today's
 * date before dismissing.
 */
package com.fennera.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.manager.DateManager;
import com.fennera.manager.LogPrint;
import com.fennera.manager.RetrofitService;
import com.fennera.manager.SpManager;
import com.fennera.manager.Utils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class IntroPopupDialog extends Dialog implements View.OnClickListener {
    private final Context mContext;
    private final ArrayList<AdItem> arrayList = new ArrayList<>();

    public IntroPopupDialog(Context context) {
        super(context, R.style.ThemeDim);

        mContext = context;
        arrayList.clear();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fennera_intro_popup);
        findViewById(R.id.okBtn).setOnClickListener(this);
        findViewById(R.id.closeBtn).setOnClickListener(this);
        // Back presses and outside touches do nothing, so the dialog closes only through its two
        // buttons or a failed load.
        setCancelable(false);
        mContext.getResources().getDisplayMetrics();
        // The dialog is shown before the request starts, so it is already visible while the ad
        // loads; the dim settings below are applied to the live window.
        show();

        if (getWindow() != null) {
            WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
            float _alpha = SpManager.getFloat(mContext);
            // A negative stored value falls back to 0.6, while a stored 0 is kept and gives no
            // dimming.
            if (_alpha < 0) {
                _alpha = 0.6f;
            }
            lpWindow.dimAmount = _alpha;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setAttributes(lpWindow);
        }

        getData();
    }

    private void getData() {
        // When offline, no request is sent and the popup closes at once.
        if (!Utils.isConnectNetwork(mContext)) {
            dismiss();
            return;
        }

        Map<String, String> params = CommonUtils.getDefaultParams(mContext);
        // The default parameters are extended with an "s" value read from the stored intro
        // setting.
        params.put("s", SpManager.getString(mContext, Key.FENNERA_MEDIA_INTRO_S_VALUE));
        RetrofitService.get(Url.API_MOBILE_BANNER, params).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response fenneraResponse) throws IOException {
                // A failed response or a null body becomes "", which has no no-fill keyword; the
                // JSON parse then throws, and the catch block dismisses the dialog.
                String body = fenneraResponse.isSuccessful() && fenneraResponse.body() != null ? fenneraResponse.body().string() : "";
                try {
                    // 광고가 없으면(no fill) 닫음
                    if (body.contains(Key.EMPTY_AD_KEYWORD)) {
                        dismiss();
                        return;
                    }
                    // Only the first "data" entry of the first "client" entry is used, and any
                    // missing level throws JSONException.
                    final JSONObject item = new JSONObject(body).getJSONArray("client").getJSONObject(0).getJSONArray("data").getJSONObject(0);
                    // The callback runs off the main thread, so view updates are posted to the
                    // main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            updateUI(item);
                        }
                    });
                } catch (JSONException e) {
                    LogPrint.e("IntroPopupDialog getData() Exception!", e);
                    dismiss();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                LogPrint.d("ERROR", "error => " + e.getMessage());
                dismiss();
            }
        });
    }

    // 일반 광고처럼 제목, 설명, 이미지를 보여주고 이미지 클릭시 랜딩 페이지를 연다.
    private void updateUI(JSONObject item) {
        LinearLayout targetLayout = findViewById(R.id.t_layout);
        // The ad layout is inflated into t_layout, so later lookups search inside targetLayout.
        View.inflate(mContext, R.layout.ending_ad_layout, targetLayout);
        ((TextView) targetLayout.findViewById(R.id.t_title)).setText(item.optString("pnm"));
        String desc = item.optString("desc_web");
        ((TextView) targetLayout.findViewById(R.id.t_desc)).setText(TextUtils.isEmpty(desc) ? item.optString("site_desc1") : desc);

        ImageView contentIv = targetLayout.findViewById(R.id.t_img);
        // Image fields are tried in this order, and the first whose whole value ends in .jpg, .png
        // or .gif is loaded. For example, with mimg_300_250 = "" and mimg_250_250 = "x/a.png", the
        // second one loads. If none match, no image is set, but the click handler is still
        // attached.
        for (String name : new String[]{"mimg_300_250", "mimg_250_250", "mimg_640_350", "img"}) {
            if (item.optString(name).matches(".*\\.(jpg|png|gif)")) {
                Picasso.with(mContext).load(CommonUtils.urlProtocolCheck(item.optString(name))).fit().into(contentIv);
                break;
            }
        }

        final String purl = item.optString("purl");
        contentIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // au_id is appended to purl with "&", and purl is used as received.
                Uri u = Uri.parse(Url.DOMAIN_ROOT + purl + "&au_id=" + SpManager.getString(mContext, Key.AUID));
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, u));
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.okBtn) {
            ((Activity) mContext).finish();
            return;
        }

        if (v.getId() == R.id.closeBtn) {
            // 오늘 그만보기 설정이면 닫은 날짜를 기록해 오늘은 다시 열지 않음
            if (SpManager.getBoolean(mContext, Key.INTRO_POPUP_TODAY_CLOSED_VISIBILITY)) {
                SpManager.setString(mContext, Key.CHECK_CLOSE_POPUP_DATE, DateManager.getDate());
            }
            dismiss();
        }
    }


    //하단 소프트바가 있는지 체크
    private boolean hasSoftMenu() {
        boolean hasMenuKey = ViewConfiguration.get(mContext).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // Returns true only when the device reports neither a permanent menu key nor a hardware
        // back key.
        return !hasMenuKey && !hasBackKey;
    }

    //하단 소프트메뉴가 있으면 높이 가져옴
    @SuppressLint("DiscouragedApi")
    private int getSoftMenuHeight() {
        Resources resources = mContext.getResources();
        // The platform dimension is looked up by name; an id of 0 means it was not found, and the
        // height stays 0.
        int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int h = 0;

        if (resId > 0) {
            h = resources.getDimensionPixelSize(resId);
        }

        return h;
    }
}
