/*
 * Shows a full-screen ending ad in a dialog, using either a JSON response cached in shared
 * preferences or a fresh network request. getEndingData picks the path. With isLoad true it only
 * prefetches: it reports the result through the callback, caches a successful response and
 * dismisses. With isLoad false it renders the ad through updateUI on the main thread. updateUI
 * fills one of two layouts, depending on whether the first data item has a pcode, and makes the ad
 * image open a landing URL. Several failure paths and the close button finish the hosting
 * Activity, so the context passed in must be an Activity.
 */
package com.fennera.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.manager.LogPrint;
import com.fennera.manager.RetrofitService;
import com.fennera.manager.SpManager;
import com.fennera.manager.Utils;
import com.fennera.sdk.callback.iFenneraEndingPopupCallback;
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
class FullEndingPopupDialog extends Dialog implements View.OnClickListener {

    /**
     * Used both as a Context and cast to Activity for finish() and isFinishing(), so callers must
     * pass an Activity.
     */
    private final Context mContext;
    /**
     * Set in updateUI from whichever layout was inflated last; it receives the ad image and the
     * landing-page click listener.
     */
    private ImageView mContentIv;
    /**
     * Container that updateUI empties and refills with exactly one inflated ad layout per render.
     */
    private final LinearLayout mTagetLayout;
    /**
     * May be null; without a callback, the close button and some failures finish the host Activity
     * instead.
     */
    private iFenneraEndingPopupCallback mIEndingAdCallback = null;

    public FullEndingPopupDialog(Context context, iFenneraEndingPopupCallback _callback) {
        super(context, R.style.ThemeDim);
        mContext = context;
        mIEndingAdCallback = _callback;
        // A window feature must be requested before content is added, so this line has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fennera_fullending_popup);
        findViewById(R.id.btn_layout).setOnClickListener(this);

        mTagetLayout = findViewById(R.id.t_layout);
    }

    /**
     * 엔딩 데이터 얻어오기
     *
     * @param isLoad : 광고로딩 후 바로 dismiss 할 건지 판단.
     */
    public void getEndingData(boolean isLoad) {
        // A non-empty value is a response stored by an earlier prefetch call (isLoad true).
        String cashData = SpManager.getString(mContext, Key.ENDING_CACHE_DATA);
        if (!TextUtils.isEmpty(cashData)) {
            // The ad is already prefetched, so success is reported at once and no request is made.
            if (isLoad) {
                if (mIEndingAdCallback != null) {
                    mIEndingAdCallback.onLoadedAdInfo(true, "");
                }
                dismiss();
                return;
            } else {
                final String finalCashData = cashData;
                // Posted to the main looper because updateUI touches views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject obj = new JSONObject(finalCashData);
                            updateUI(obj);
                            // The cache is cleared only after a successful render, so each cached
                            // ad is shown once; if parsing throws, the cache stays as it was.
                            SpManager.setString(mContext, Key.ENDING_CACHE_DATA, "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return;
            }
        } else {
            // No cache and no connection: the request is skipped and the failure is reported or
            // handled right here.
            if (!Utils.isConnectNetwork(mContext)) {
                if (mIEndingAdCallback != null) {
                    mIEndingAdCallback.onLoadedAdInfo(false, "noConnectNetwork");
                    dismiss();
                } else {
                    dismiss();
                    // Without a callback, a display call (isLoad false) also closes the host
                    // Activity.
                    if (!isLoad)
                        ((Activity) mContext).finish();
                }
                return;
            }
        }

        Map<String, String> params = CommonUtils.getDefaultParams(mContext);
        // The "s" parameter comes from the stored ending media value and is added to the shared
        // default parameters.
        params.put("s", SpManager.getString(mContext, Key.FENNERA_MEDIA_ENDING_S_VALUE));
        Call call = RetrofitService.get("http://ads.example/servlet/adbnMobileBanner", params);
        // enqueue runs the request asynchronously, and these callbacks arrive off the main thread,
        // which is why rendering is posted through a Handler below.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogPrint.d("ERROR", "error => " + e.getMessage());

                if (mIEndingAdCallback != null) {
                    mIEndingAdCallback.onLoadedAdInfo(false, e.getMessage());
                }
                dismiss();
                // A failed display request closes the host Activity whether or not a callback
                // exists.
                if (!isLoad)
                    ((Activity) mContext).finish();
            }

            @Override
            public void onResponse(Call call, Response fenneraResponse) throws IOException {
                // The body is read only for a 2xx response that has a body; anything else goes to
                // the error branch at the end.
                if (fenneraResponse != null && fenneraResponse.isSuccessful() && fenneraResponse.body() != null) {
                    try {
                        String body = fenneraResponse.body().string();
                        // The no-fill marker is checked on the raw text before any JSON parsing,
                        // and is reported as a failure.
                        if (body.contains(Key.EMPTY_AD_KEYWORD)) {
                            if (mIEndingAdCallback != null) {
                                mIEndingAdCallback.onLoadedAdInfo(false, Key.NOFILL);
                            }
                            dismiss();
                        } else {
                            final JSONObject obj = new JSONObject(body);
                            // Prefetch: the parsed JSON is stored back as a string for a later
                            // display call to pick up.
                            if (isLoad) {
                                dismiss();
                                SpManager.setString(mContext, Key.ENDING_CACHE_DATA, obj.toString());
                                if (mIEndingAdCallback != null) {
                                    mIEndingAdCallback.onLoadedAdInfo(true, "");
                                }
                            } else {
                                // Display: success is reported before rendering, which then runs
                                // on the main thread.
                                if (mIEndingAdCallback != null) {
                                    mIEndingAdCallback.onLoadedAdInfo(true, "");
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateUI(obj);
                                    }
                                });
                            }
                        }
                    } catch (IOException e) {
                        LogPrint.d("ERROR", "error => " + e.getMessage());
                        dismiss();
                        if (!isLoad)
                            ((Activity) mContext).finish();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (mIEndingAdCallback != null) {
                            mIEndingAdCallback.onLoadedAdInfo(false, e.getMessage());
                        }
                        dismiss();
                        // Malformed JSON is reported with the parser message; in display mode it
                        // also closes the host Activity.
                        if (!isLoad)
                            ((Activity) mContext).finish();
                    }
                } else {
                    LogPrint.d("ERROR", "error => " + fenneraResponse.message());
                    if (mIEndingAdCallback != null) {
                        mIEndingAdCallback.onLoadedAdInfo(false, fenneraResponse.message());
                    }
                    dismiss();
                    if (!isLoad)
                        ((Activity) mContext).finish();
                }
            }
        });
    }

    private void updateUI(JSONObject obj) {
        try {
            // show() runs only while the host Activity is not finishing; the views below are
            // filled either way.
            if (mContext != null && !((Activity) mContext).isFinishing())
                show();

            // Removing earlier children keeps repeated renders from stacking layouts.
            mTagetLayout.removeAllViews();
            // Expected shape: client[0].data[...]. client[0] must also carry length and target.
            JSONObject jObj = obj.getJSONArray("client").getJSONObject(0);
            final JSONArray jArray = jObj.getJSONArray("data");
            // These values are discarded, but if either key is missing a JSONException is thrown
            // and rendering stops.
            jObj.getInt("length");
            jObj.getString("target");

            mTagetLayout.setVisibility(View.VISIBLE);
            // Only the first item of data is displayed.
            JSONObject item = jArray.getJSONObject(0);
            final String pcode = item.optString("pcode");
            final String purl = item.optString("purl");
            // An empty pcode selects the generic ad layout; otherwise the product layout with logo
            // and price is used.
            if (TextUtils.isEmpty(pcode)) {
                View.inflate(mContext, R.layout.ending_ad_layout, mTagetLayout);
                mContentIv = mTagetLayout.findViewById(R.id.t_img);
                TextView mTitle = mTagetLayout.findViewById(R.id.t_title);
                TextView descTv = mTagetLayout.findViewById(R.id.t_desc);

                mTitle.setText(item.optString("pnm"));
                final String desc = item.optString("desc_web");
                // desc_web wins; site_desc1 is used only when desc_web is missing or empty.
                if (TextUtils.isEmpty(desc))
                    descTv.setText(item.optString("site_desc1"));
                else
                    descTv.setText(desc);

                // Image keys are tried in priority order, and the first whose extension is jpg,
                // png or gif is loaded. A missing key gives "", so lastIndexOf returns -1 and
                // substring(0) yields "", which does not match. "a/b.png?x=1" yields "png?x=1",
                // which does not match either. If no key matches, no image is loaded.
                final String[] imgArray = new String[]{item.optString("mimg_300_250"), item.optString("mimg_250_250"), item.optString("mimg_640_350"), item.optString("img")};
                for (int i = 0; i < imgArray.length; i++) {
                    String ext = imgArray[i].substring(imgArray[i].lastIndexOf(".") + 1);
                    if (ext.equals("jpg") || ext.equals("png") || ext.equals("gif")) {
                        Picasso.with(mContext).load(CommonUtils.urlProtocolCheck(imgArray[i])).fit().into(mContentIv);
                        break;
                    }
                }

            } else {
                View.inflate(mContext, R.layout.full_ending_sr_layout, mTagetLayout);

                ImageView mLogoIv = mTagetLayout.findViewById(R.id.t_logo);
                mContentIv = mTagetLayout.findViewById(R.id.t_img);
                final TextView mTitle = mTagetLayout.findViewById(R.id.t_title);
                final TextView mPrice = mTagetLayout.findViewById(R.id.t_price);

                final String logoUrl = item.optString("logo2");
                if (!TextUtils.isEmpty(logoUrl)) {
                    // logo2 is appended as a file name to a fixed image base path.
                    String imgUrl2x = "http://img.example/ad/imgfile/" + logoUrl;
                    Picasso.with(mContext).load(CommonUtils.urlProtocolCheck(imgUrl2x)).fit().centerInside().into(mLogoIv);
                }

                final String title = item.optString("pnm");
                final String price = item.optString("price");
                if (TextUtils.isEmpty(title))
                    mTitle.setText(item.optString("site_desc1"));
                else
                    mTitle.setText(title);

                if (!TextUtils.isEmpty(price)) {
                    // The price is formatted by getCommaNumeric, followed by the currency suffix
                    // from resources; an empty price leaves the view as inflated.
                    final String re_price = CommonUtils.getCommaNumeric(price) + mContext.getResources().getString(R.string.fennera_won);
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
            // The landing URL is the fixed host, followed by purl, then "&au_id=" and the stored
            // AUID value.
            mContentIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback learns of the click before the browser intent starts.
                    if (mIEndingAdCallback != null)
                        mIEndingAdCallback.onClickEvent(Key.ENDING_KEYCODE.ADCLICK);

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
            // Dismissal is delayed 200 ms. The callback or finish() below runs at once, before the
            // dialog closes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 200);

            // With a callback, closing the host is left to it; without one, the Activity is
            // finished here.
            if (mIEndingAdCallback != null)
                mIEndingAdCallback.onClickEvent(Key.ENDING_KEYCODE.CLOSE);
            else
                ((Activity) mContext).finish();
        }
    }
}
