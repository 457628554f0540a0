/*
 * Shows an interstitial ad in a dimmed, non-cancelable dialog sized from the screen, using the
 * same cache-or-fetch flow as the ending dialog. The constructor sizes the window: screen size
 * minus margins, plus the navigation bar height on devices with on-screen keys, with the height
 * capped at 1.74 times the width. getInterstitialData either reports a prefetched ad, renders it
 * from cache, or requests it; in prefetch mode a successful response is cached and reported
 * without showing anything. updateUI fills a full-bleed image, the generic ad layout or the
 * product layout, and makes the root layout open the landing page. The host Activity is finished
 * only when there is no network, no callback and isLoad is false.
 */
package com.fennera.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.manager.LogPrint;
import com.fennera.manager.RetrofitService;
import com.fennera.manager.SpManager;
import com.fennera.manager.Utils;
import com.fennera.sdk.callback.iFenneraInterstitialAdCallback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dimmed dialog that also acts as the click listener for its own close button.
 */
@SuppressWarnings("ConstantConditions")
class InterstitialDialog extends Dialog implements View.OnClickListener {

    /**
     * Cast to Activity for finish() and isFinishing(), so callers must pass an Activity.
     */
    private final Context mContext;
    /**
     * Holds the inflated generic or product layout; it is hidden when the full-size image is used
     * instead.
     */
    private final LinearLayout mTagetLayout;
    private iFenneraInterstitialAdCallback mInterstitialAdCallback = null;
    /**
     * Receives the full-size image when one is chosen, and carries the landing-page click listener
     * for the whole ad.
     */
    private final RelativeLayout root_layout;

    public InterstitialDialog(Context context, iFenneraInterstitialAdCallback _callback) {
        super(context, R.style.ThemeDim);
        mContext = context;
        mInterstitialAdCallback = _callback;
        // A window feature must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fennera_interstitial_popup2);
        root_layout = findViewById(R.id.fullimg_layout);
        mTagetLayout = findViewById(R.id.t_layout);
        findViewById(R.id.btn_layout).setOnClickListener(this);
        //전면 dialog 크기 변경
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        if (getWindow() != null) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Width is the screen width minus 60 dp and height is the screen height minus 120 dp,
            // both converted to pixels.
            params.width = dm.widthPixels - Utils.convertDpToPx(mContext, 60);
            params.height = dm.heightPixels - Utils.convertDpToPx(mContext, 120);

            // On devices judged to have an on-screen navigation bar, its height is added back to
            // the dialog height.
            if (hasSoftMenu()) {
                params.height = params.height + getSoftMenuHeight();
            }
            //height width 1.74 이상이면 final height = width * 1.74
            float final_r = ((float) params.height / params.width);
            if (final_r > 1.74) {
                params.height = (int) (params.width * 1.74);
            }


            // The stored dim amount is used as is, except that a negative value falls back to 0.6.
            float _alpha = SpManager.getFloat(mContext);
            if (_alpha < 0) {
                _alpha = 0.6f;
            }
            params.dimAmount = _alpha;
            // dimAmount only takes effect once FLAG_DIM_BEHIND is set on the window.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setAttributes(params);
        }


        // Back presses and outside touches cannot cancel the dialog; it closes through the close
        // button or the code paths below.
        setCancelable(false);
    }

    /**
     * 전면 데이터 얻어오기
     *
     * @param isLoad : 광고로딩 후 바로 dismiss 할 건지 판단.
     */
    public void getInterstitialData(boolean isLoad) {
        // A non-empty value is a response cached by an earlier prefetch call.
        final String cashData = SpManager.getString(mContext, Key.INTERSTITIAL_CACHE_DATA);
        if (!TextUtils.isEmpty(cashData)) {
            // Prefetch with a cached ad: success is reported and the dialog is dismissed without a
            // request.
            if (isLoad) {
                if (mInterstitialAdCallback != null) {
                    mInterstitialAdCallback.onLoadedAdInfo(true, "");
                }
                dismiss();
            } else {
                // Rendering is posted to the main looper because updateUI touches views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject obj = new JSONObject(cashData);
                            updateUI(obj);

                            // The cache is cleared after rendering so the same ad isn't shown
                            // twice; if parsing throws, the cache is kept.
                            SpManager.setString(mContext, Key.INTERSTITIAL_CACHE_DATA, "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Both cache branches end here, so the network request below runs only when the cache
            // is empty.
            return;
        } else {
            // No cache and no connection: the failure is reported, or the Activity is finished
            // when there is no callback and isLoad is false.
            if (!Utils.isConnectNetwork(mContext)) {
                if (mInterstitialAdCallback != null) {
                    mInterstitialAdCallback.onLoadedAdInfo(false, "noConnectNetwork");
                    dismiss();
                } else {
                    dismiss();
                    if (!isLoad)
                        ((Activity) mContext).finish();
                }
                return;
            }
        }

        Map<String, String> params = CommonUtils.getDefaultParams(mContext);
        // The "s" parameter comes from the stored intro media value and is added to the shared
        // default parameters.
        params.put("s", SpManager.getString(mContext, Key.FENNERA_MEDIA_INTRO_S_VALUE));
        Call call = RetrofitService.get("http://ads.example/servlet/adbnMobileBanner", params);
        // The request runs asynchronously; these callbacks arrive off the main thread, hence the
        // Handler post before updateUI.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogPrint.d("ERROR", "error => " + e.getMessage());

                if (mInterstitialAdCallback != null) {
                    mInterstitialAdCallback.onLoadedAdInfo(false, e.getMessage());
                }
                // Network failures only dismiss; the host Activity keeps running.
                dismiss();
            }

            @Override
            public void onResponse(Call call, Response fenneraResponse) throws IOException {
                if (fenneraResponse != null && fenneraResponse.isSuccessful() && fenneraResponse.body() != null) {
                    try {
                        String body = fenneraResponse.body().string();
                        // The no-fill marker is checked on the raw text before parsing, and is
                        // reported as a failure.
                        if (body.contains(Key.EMPTY_AD_KEYWORD)) {
                            if (mInterstitialAdCallback != null) {
                                mInterstitialAdCallback.onLoadedAdInfo(false, Key.NOFILL);
                            }
                            dismiss();
                        } else {
                            final JSONObject obj = new JSONObject(body);
                            // Prefetch: the parsed response is cached and success is reported, and
                            // nothing is shown.
                            if (isLoad) {
                                SpManager.setString(mContext, Key.INTERSTITIAL_CACHE_DATA, obj.toString());
                                if (mInterstitialAdCallback != null) {
                                    mInterstitialAdCallback.onLoadedAdInfo(true, "");
                                }
                            } else {
                                // Display: rendering and clearing the cache happen together on the
                                // main thread, which also drops any older prefetched response.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateUI(obj);
                                        SpManager.setString(mContext, Key.INTERSTITIAL_CACHE_DATA, "");
                                    }
                                });
                            }
                        }
                    } catch (IOException e) {
                        LogPrint.d("ERROR", "error => " + e.getMessage());
                        if (mInterstitialAdCallback != null) {
                            mInterstitialAdCallback.onLoadedAdInfo(false, e.getMessage());
                        }
                        dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (mInterstitialAdCallback != null) {
                            mInterstitialAdCallback.onLoadedAdInfo(false, e.getMessage());
                        }
                        dismiss();
                    }
                } else {
                    LogPrint.d("ERROR", "error => " + fenneraResponse.message());
                    if (mInterstitialAdCallback != null) {
                        mInterstitialAdCallback.onLoadedAdInfo(false, fenneraResponse.message());
                    }
                    dismiss();
                }
            }
        });
    }

    private void updateUI(JSONObject obj) {
        try {

            // show() runs only while the host Activity is not finishing; the views are filled
            // either way.
            if (mContext != null && !((Activity) mContext).isFinishing())
                show();

            // Expected shape: client[0].data[...]. client[0] must also hold length and target, or
            // the JSONException ends rendering.
            JSONObject jObj = obj.getJSONArray("client").getJSONObject(0);
            final JSONArray jArray = jObj.getJSONArray("data");
            jObj.getInt("length");
            jObj.getString("target");

            // Both containers are emptied so that a full image or layout from an earlier render
            // doesn't remain.
            root_layout.removeAllViews();
            mTagetLayout.removeAllViews();

            mTagetLayout.setVisibility(View.VISIBLE);

            JSONObject item = jArray.getJSONObject(0);
            final String pcode = item.optString("pcode");
            final String purl = item.optString("purl");
            // An empty pcode selects the generic ad layout and hides fennera_light; otherwise the
            // product layout is used and fennera_light is shown.
            if (TextUtils.isEmpty(pcode)) {
                findViewById(R.id.fennera_light).setVisibility(View.INVISIBLE);
                View.inflate(mContext, R.layout.interstitial_ad_layout, mTagetLayout);
                ImageView mContentIv = mTagetLayout.findViewById(R.id.t_img);
                TextView mTitle = mTagetLayout.findViewById(R.id.t_title);
                TextView descTv = mTagetLayout.findViewById(R.id.t_desc);

                mTitle.setText(item.optString("pnm"));
                final String desc = item.optString("desc_web");
                if (TextUtils.isEmpty(desc))
                    descTv.setText(item.optString("site_desc1"));
                else
                    descTv.setText(desc);

                // Image keys are tried in priority order, and the first whose extension is jpg,
                // png or gif is loaded. Missing keys give "", whose extension is "" and is
                // skipped. "a.png?v=1" yields "png?v=1" and is also skipped.
                final String[] imgArray = new String[]{item.optString("mimg_720_1230"), item.optString("mimg_300_250"), item.optString("mimg_250_250"), item.optString("mimg_640_350"), item.optString("img")};
                for (int i = 0; i < imgArray.length; i++) {
                    String ext = imgArray[i].substring(imgArray[i].lastIndexOf(".") + 1);
                    if (!(ext.equals("jpg") || ext.equals("png") || ext.equals("gif"))) {
                        continue;
                    }

                    // Only the first key (index 0) gets the full-size treatment. The target layout
                    // is hidden, and a new match-parent ImageView added to root_layout shows the
                    // image. Any later key loads into t_img inside the inflated layout instead.
                    if (i == 0) {
                        mTagetLayout.setVisibility(View.GONE);
                        ImageView fullImage = new ImageView(mContext);
                        fullImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        root_layout.addView(fullImage);
                        Picasso.with(mContext).load(CommonUtils.urlProtocolCheck(imgArray[i])).fit().into(fullImage);
                    } else {
                        Picasso.with(mContext).load(CommonUtils.urlProtocolCheck(imgArray[i])).fit().into(mContentIv);
                    }
                    break;
                }

            } else {
                findViewById(R.id.fennera_light).setVisibility(View.VISIBLE);
                View.inflate(mContext, R.layout.interstitial_sr_layout, mTagetLayout);

                ImageView mLogoIv = mTagetLayout.findViewById(R.id.t_logo);
                ImageView mContentIv = mTagetLayout.findViewById(R.id.t_img);
                final TextView mTitle = mTagetLayout.findViewById(R.id.t_title);
                final TextView mPrice = mTagetLayout.findViewById(R.id.t_price);

                final TextView t_title1 = mTagetLayout.findViewById(R.id.t_title1);
                final TextView t_title2 = mTagetLayout.findViewById(R.id.t_title2);

                // logo2 is appended as a file name to a fixed image base path.
                final String logoUrl = item.optString("logo2");
                if (!TextUtils.isEmpty(logoUrl)) {
                    String imgUrl2x = "http://img.example/ad/imgfile/" + logoUrl;
                    Picasso.with(mContext).load(imgUrl2x).fit().centerInside().into(mLogoIv);
                }
                final String title = item.optString("pnm");
                final String price = item.optString("price");
                // The product layout has two extra text lines for site_name and site_desc,
                // alongside the title and price.
                t_title1.setText(item.optString("site_name"));
                t_title2.setText(item.optString("site_desc"));
                // pnm wins; site_desc1 is used only when pnm is missing or empty.
                if (TextUtils.isEmpty(title))
                    mTitle.setText(item.optString("site_desc1"));
                else
                    mTitle.setText(title);

                if (!TextUtils.isEmpty(price)) {
                    // The price is formatted by getCommaNumeric, followed by the currency suffix
                    // from resources.
                    String re_price = CommonUtils.getCommaNumeric(price) + mContext.getResources().getString(R.string.fennera_won);
                    mPrice.setText(re_price);
                }
                final String imgUrl = item.optString("img");
                if (!TextUtils.isEmpty(imgUrl)) {
                    String resultImg = imgUrl;
                    if (!resultImg.startsWith("http")) {
                        resultImg = "http://" + resultImg;
                    }

                    Picasso.with(mContext).load(CommonUtils.urlProtocolCheck(resultImg)).fit().into(mContentIv);
                }
            }
            // The listener is on root_layout, so a tap anywhere on the ad content opens the
            // landing page: the fixed host, then purl, then "&au_id=" and the stored AUID.
            root_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mInterstitialAdCallback != null)
                        mInterstitialAdCallback.onClickEvent(Key.INTERSTITIAL_KEYCODE.ADCLICK);

                    Intent i = new Intent(Intent.ACTION_VIEW);

                    LogPrint.d("landing url : " + ("http://ads.example" + purl + "&au_id=" + SpManager.getString(mContext, Key.AUID)));

                    Uri u = Uri.parse("http://ads.example" + purl + "&au_id=" + SpManager.getString(mContext, Key.AUID));
                    i.setData(u);
                    mContext.startActivity(i);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_layout) {
            // The callback hears of the close before the views are dropped; the host Activity is
            // not finished here.
            if (mInterstitialAdCallback != null)
                mInterstitialAdCallback.onClickEvent(Key.INTERSTITIAL_KEYCODE.CLOSE);

            // Both containers are emptied before dismissing, so the inflated views and any full
            // image go with the dialog.
            mTagetLayout.removeAllViews();
            root_layout.removeAllViews();
            dismiss();
        }
    }

    /**
     * Treats a device with neither a permanent menu key nor a back key as one with an on-screen
     * navigation bar.
     */
    private boolean hasSoftMenu() {
        boolean hasMenuKey = ViewConfiguration.get(mContext).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (!hasMenuKey && !hasBackKey) {
            //소프트 메뉴가 있음
            return true;
        } else {
            //소프트 메뉴가 없음
            return false;
        }
    }

    private int getSoftMenuHeight() {
        int deviceHeight = 0;
        Resources resources = mContext.getResources();
        // getIdentifier returns 0 when the platform dimension isn't found, so the added height
        // stays 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0)
            deviceHeight = resources.getDimensionPixelSize(resourceId);
        return deviceHeight;
    }
}
