/*
 * Shows an ending advertisement in a dimmed, screen-sized popup and reports its progress to an
 * optional host callback. The constructor builds the layout, applies the stored bar and text
 * colors, and sizes the window from the display. getEndingData either uses a cached response or
 * fetches one with OkHttp. With isLoad it only caches the JSON and reports success; otherwise it
 * passes the JSON to updateUI, which shows the dialog and inflates a banner or product layout into
 * the target container. The cache string in SpManager is shared between a preload call and a later
 * display call, and it is cleared once the ad has been displayed.
 */
package com.fennera.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.widget.Toast;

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

class EndingPopupDialog extends Dialog implements View.OnClickListener {

    private final Context mContext;
    /**
     * Container that updateUI inflates the ad layout into; the close button empties it when a
     * callback is set.
     */
    private final LinearLayout mTagetLayout;

    /**
     * Image view of the layout inflated most recently, assigned on the main thread in updateUI and
     * given the landing click listener.
     */
    private ImageView mContentIv;

    //매체 엔딩 콜백 인터페이스
    private iFenneraEndingPopupCallback mIEndingAdCallback = null;

    /**
     * Wherever finish or isFinishing is reached, the context is cast to Activity, so an Activity
     * context is required. A null callback switches several paths to finishing that Activity.
     */
    public EndingPopupDialog(Context context, iFenneraEndingPopupCallback _callback)
    {
        super(context, R.style.ThemeDim);
        mContext = context;
        mIEndingAdCallback = _callback;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fennera_ending_popup);
        findViewById(R.id.okBtn).setOnClickListener(this);
        findViewById(R.id.closeBtn).setOnClickListener(this);
        mTagetLayout = findViewById(R.id.t_layout);
        // The whole coloring block is skipped when no background color is stored, and then the
        // layout's own colors remain.
        String bgColor = SpManager.getString(mContext, Key.ENDING_BG_COLOR);

        if(!TextUtils.isEmpty(bgColor)) {

            RelativeLayout bar_layout = findViewById(R.id.bar_layout);
            TextView ending_ment = findViewById(R.id.ending_ment);

            try {
                int color = Color.parseColor(bgColor);

                bar_layout.setBackgroundColor(color);
                String textColor = SpManager.getString(mContext, Key.ENDING_TEXT_COLOR);

                if(!TextUtils.isEmpty(textColor)){
                    ending_ment.setTextColor(Color.parseColor(textColor));
                }else{
                    //텍스트 색상 설정이 없는경우 배경색의 반전 색상으로 처리
                    int alpha =  color >> 24 & 0xff;
                    // Each RGB channel is inverted and alpha is kept. For example, #80FF0000 gives
                    // alpha 128, red 0, green 255 and blue 255. A six-digit color parses with
                    // alpha 255.
                    int red = 255 - (color >> 16 & 0xff);
                    int green = 255 - (color >> 8 & 0xff);
                    int blue= 255 - (color & 0xff);
                    ending_ment.setTextColor(Color.argb(alpha, red, green, blue));
                }

            }catch(IllegalArgumentException e){
                // A parse failure of either stored color ends up here, so the bar may already be
                // colored when only the text color is malformed.
                Toast.makeText(mContext, "#rrggbb 포멧 형식이 아닙니다.", Toast.LENGTH_SHORT).show();
            }

        }

        //화면 100%체크
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

        // Without a window, the sizing and dim setup below are skipped entirely.
        if(getWindow() == null){
            return;
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();

        //margin 값을 빼서 전체 사이즈 계산
        int left_margin = Utils.convertDpToPx(mContext, 60);
        // The whole 60 dp value is subtracted from the full display width.
        params.width = dm.widthPixels - left_margin;

        int bottom_margin = Utils.convertDpToPx(mContext, 120);
        params.height = dm.heightPixels - bottom_margin;

        //소프트 메뉴가 있다면 해당 기기의 menubar height value를 추가.
        boolean hasSoftMenu = hasSoftMenu();
        // The navigation bar height is added back only when hasSoftMenu reports neither a
        // permanent menu key nor a hardware back key.
        if(hasSoftMenu)
            params.height = params.height + getSoftMenuHeight();

        //최대 세로/가로 비율
        double maxHeightRatio = 1.74;

        float agentHeight = params.height / (float) params.width;

        // Height is capped at 1.74 times the width. For example, width 1000 px and height 2000 px
        // give a ratio of 2.0, so the height becomes 1740 px. Shorter ratios keep the computed
        // height.
        if(agentHeight > maxHeightRatio) {

            int targetHeight = (int) (params.width * maxHeightRatio);
            params.height = targetHeight;

        }

        //화면 dim 값 얻어 오기
        float alpha = SpManager.getFloat(mContext);
        // A negative stored value means no dim amount was saved, so 0.6 is used.
        if(alpha < 0)
            alpha = 0.6f;

        //화면 dim 값 설정
        params.dimAmount = alpha;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(params);

    }

    /**
     * isLoad true preloads: the response is cached and success is reported without showing
     * anything. isLoad false displays: the cache is used if present, otherwise the ad is fetched
     * and drawn. The order is preload, then display, so that the display call can use the cache.
     */
    public void getEndingData(final boolean isLoad)
    {
        String cashData = SpManager.getString(mContext, Key.ENDING_CACHE_DATA);

        if(!TextUtils.isEmpty(cashData))
        {
            // A cache exists from an earlier preload, so another preload only confirms success
            // without fetching again.
            if(isLoad) {
                if(mIEndingAdCallback != null)
                    mIEndingAdCallback.onLoadedAdInfo(true, ""); //매체 API
                this.dismiss();
                return;
            }
            try {
                updateUI(new JSONObject(cashData));
                // Clearing the cache after display makes the next call fetch fresh data.
                SpManager.setString(mContext, Key.ENDING_CACHE_DATA, "");
                return;
            } catch (JSONException e) {
                // If the cached JSON fails to parse, execution falls through to the network
                // request below.
                e.printStackTrace();
            }
        }
        else {
            // The offline check runs only when there is no cache. With a callback, the host gets
            // noConnectNetwork and the dialog is dismissed. Without one, a display call also
            // finishes the Activity.
            boolean syncConnect = Utils.isConnectNetwork(mContext);
            if (!syncConnect) {

                if(mIEndingAdCallback != null){
                    mIEndingAdCallback.onLoadedAdInfo(false, "noConnectNetwork"); //매체 API
                    dismiss();
                }else {
                    //no connected network
                    this.dismiss();
                    if (!isLoad)
                        ((Activity) mContext).finish();
                }
                return;
            }

        }

        // The default parameters are extended with the stored s value before the asynchronous GET.
        Map<String, String> params = CommonUtils.getDefaultParams(mContext);
        params.put("s", SpManager.getString(mContext, Key.FENNERA_MEDIA_ENDING_S_VALUE));
        RetrofitService.get("http://www.adserver.example/servlet/adbnMobileBanner", params).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // With a callback, the host receives the exception message and the dialog closes
                // without finishing the Activity. Without a callback, a display call also finishes
                // it.
                LogPrint.d("ERROR", "error => " + e.getMessage());

                if(mIEndingAdCallback != null) {
                    mIEndingAdCallback.onLoadedAdInfo(false, e.getMessage()); //매체 API
                    dismiss();
                }else {
                    EndingPopupDialog.this.dismiss();
                    if (!isLoad)
                        ((Activity) mContext).finish();
                }
            }

            @Override
            public void onResponse(Call call, final Response fenneraResponse) throws IOException {

                // A missing body or a non-2xx status is reported as a failure using the response
                // message.
                if (fenneraResponse == null || !fenneraResponse.isSuccessful() || fenneraResponse.body() == null ) {

                    if(mIEndingAdCallback != null)
                    {
                        mIEndingAdCallback.onLoadedAdInfo(false, fenneraResponse.message());
                        dismiss();
                        if(!isLoad)
                            ((Activity)mContext).finish();
                    }
                    else {
                        EndingPopupDialog.this.dismiss();
                        if(!isLoad)
                            ((Activity)mContext).finish();
                    }
                    return;
                }

                String endingData = null;
                try {
                    //광고 데이터 읽기
                    endingData = fenneraResponse.body().string();

                    // An empty body, or one that contains the empty-ad keyword, is reported as
                    // NOFILL.
                    if(!TextUtils.isEmpty(endingData) && !endingData.contains(Key.EMPTY_AD_KEYWORD)) {

                        final JSONObject obj = new JSONObject(endingData);

                        // On the preload path, the raw JSON is stored for the next
                        // getEndingData(false) call and the views are left untouched.
                        if(isLoad) {
                            EndingPopupDialog.this.dismiss();
                            SpManager.setString(mContext, Key.ENDING_CACHE_DATA, obj.toString());
                            if(mIEndingAdCallback != null)
                                mIEndingAdCallback.onLoadedAdInfo(true, ""); //매체 API
                            return;
                        }else {
                            if(mIEndingAdCallback != null)
                                mIEndingAdCallback.onLoadedAdInfo(true, ""); //매체 API
                            // OkHttp delivers this response on a worker thread, so updateUI is
                            // posted to the main looper. Success is reported before the ad is
                            // drawn.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    updateUI(obj);
                                }
                            });
                        }
                    }else {

                        if(mIEndingAdCallback != null)
                            mIEndingAdCallback.onLoadedAdInfo(false, Key.NOFILL); //매체 API
                        // No fill dismisses the dialog but does not finish the Activity in either
                        // case.
                        EndingPopupDialog.this.dismiss();
                        return;
                    }

                } catch (IOException e) {
                    LogPrint.d("ERROR", "error => " + e.getMessage());

                    if(mIEndingAdCallback != null)
                    {
                        mIEndingAdCallback.onLoadedAdInfo(false, e.getMessage());
                        dismiss();
                        if(!isLoad)
                            ((Activity)mContext).finish();
                    }
                    else {
                        EndingPopupDialog.this.dismiss();
                        if(!isLoad)
                            ((Activity)mContext).finish();
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();

                    if(mIEndingAdCallback != null) {
                        mIEndingAdCallback.onLoadedAdInfo(false, e.getMessage());
                        dismiss();
                        if(!isLoad)
                            ((Activity)mContext).finish();
                    }else {
                        EndingPopupDialog.this.dismiss();
                        if(!isLoad)
                            ((Activity)mContext).finish();
                    }
                    return;
                }catch (Exception e){
                    System.out.println("!!!!!");

                    if(mIEndingAdCallback != null)
                        mIEndingAdCallback.onLoadedAdInfo(false, e.getMessage());
                    EndingPopupDialog.this.dismiss();
                    if(!isLoad)
                        ((Activity)mContext).finish();
                }

            }
        });

    }

    /**
     * This method reads client[0].data[0] from the response. It picks a plain banner when pcode is
     * empty and a product layout otherwise, fills it, and attaches the landing click. A
     * JSONException from the structure is only printed, which leaves the dialog shown but empty.
     */
    private void updateUI(JSONObject obj)
    {
        try {
            // The dialog is shown only while the Activity is not finishing. Parsing continues
            // either way.
            if(mContext != null && !((Activity)mContext).isFinishing()) {
                this.show();
            }

            // Only the first client entry and its first data item are used. Missing keys or an
            // empty array throw before any view is touched.
            JSONArray clientArray = obj.getJSONArray("client");
            JSONObject jObj = clientArray.getJSONObject(0);
            JSONArray jArray = jObj.getJSONArray("data");
            jObj.getInt("length");
            jObj.getString("target");
            JSONObject item = jArray.getJSONObject(0);

            final String pcode = item.optString("pcode");
            final String purl = item.optString("purl");

            // View work is posted to the main looper so that it runs on the UI thread regardless
            // of which thread called updateUI.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mTagetLayout.setVisibility(View.VISIBLE);
                    //일반 띠배너
                    if(TextUtils.isEmpty(pcode)) {
                        // View.inflate adds the banner layout as a child of the container, after
                        // any children that are already there.
                        View.inflate(mContext, R.layout.ending_ad_layout, mTagetLayout);

                        mContentIv = mTagetLayout.findViewById(R.id.t_img);
                        TextView mTitle = mTagetLayout.findViewById(R.id.t_title);
                        TextView descTv = mTagetLayout.findViewById(R.id.t_desc);

                        mTitle.setText(item.optString("pnm"));

                        //상품군 EndingData
                        String desc = item.optString("desc_web");
                        // When desc_web is empty, site_desc1 is used instead, and it may be empty
                        // as well.
                        if(TextUtils.isEmpty(desc)){
                            desc = item.optString("site_desc1");
                        }
                        descTv.setText(desc);

                        String[] imgArray = new String[]{item.optString("mimg_300_250"), item.optString("mimg_250_250"), item.optString("mimg_640_350"), item.optString("img")};

                        for(int i=0 ; i< imgArray.length ; i++) {
                            // Candidates are tried in the order 300x250, 250x250, 640x350, then
                            // img. The extension is the text after the last dot, so "a/b.png"
                            // gives "png". Names without a dot yield the whole string, and empty
                            // ones yield "", so neither of those matches.
                            String ext = imgArray[i].substring(imgArray[i].lastIndexOf(".") + 1);

                            if (ext.equals("jpg") || ext.equals("png") || ext.equals("gif")) {
                                Picasso.with(mContext)
                                        .load(CommonUtils.urlProtocolCheck(imgArray[i]))
                                        .fit().into(mContentIv);
                                // Only the first candidate with an accepted extension is loaded.
                                // If none matches, the image stays empty.
                                break;
                            }
                        }
                    }
                    else{// 상품광고

                        // A non-empty pcode selects the product layout, which has a logo, a title
                        // and a price.
                        View.inflate(mContext, R.layout.ending_sr_layout, mTagetLayout);
                        ImageView mLogoIv = mTagetLayout.findViewById(R.id.t_logo);
                        mContentIv = mTagetLayout.findViewById(R.id.t_img);
                        TextView mTitle = mTagetLayout.findViewById(R.id.t_title);
                        TextView mPrice = mTagetLayout.findViewById(R.id.t_price);

                        String logoUrl = item.optString("logo2");
                        // The logo is loaded only when logo2 is present. Its value is appended to
                        // a fixed image path.
                        if (!TextUtils.isEmpty(logoUrl)) {
                            Picasso.with(mContext).load("http://img.adserver.example/ad/imgfile/" + logoUrl)
                                    .fit().centerInside().into(mLogoIv);
                        }

                        String title = item.optString("pnm");
                        String price = item.optString("price");

                        //상품군 sr_ending에서 pnm이 없다면
                        if(TextUtils.isEmpty(title)){
                            // Product items without a pnm fall back to site_desc1 as the title.
                            title = item.optString("site_desc1");
                        }

                        mTitle.setText(title);

                        // The price view is left unset when the price is empty. Otherwise it shows
                        // the price with comma grouping, followed by the won suffix string.
                        if(!TextUtils.isEmpty(price))
                        {
                            String wildCardWon = mContext.getResources().getString(R.string.fennera_won);
                            mPrice.setText(CommonUtils.getCommaNumeric(price) + wildCardWon);
                        }

                        String imgUrl = item.optString("img");

                        if(!TextUtils.isEmpty(imgUrl)) {
                            Picasso.with(mContext)
                                    .load(CommonUtils.urlProtocolCheck(imgUrl))
                                    .fit().centerInside().into(mContentIv);
                        }

                    }

                    // The click handler is attached to whichever layout was just inflated, because
                    // both layouts provide t_img.
                    mContentIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            Uri u  = null;

                            LogPrint.d("landing url : http://www.adserver.example" + purl + "&au_id=" + SpManager.getString(mContext, Key.AUID));

                            // The landing URI joins the fixed base, the purl value as given, and
                            // the stored au_id appended with an ampersand.
                            u = Uri.parse("http://www.adserver.example" + purl + "&au_id=" + SpManager.getString(mContext, Key.AUID));
                            i.setData(u);
                            mContext.startActivity(i);

                            // The click is reported to the host after the browser intent has been
                            // started.
                            if(mIEndingAdCallback != null)
                                mIEndingAdCallback.onClickEvent(Key.ENDING_KEYCODE.ADCLICK); //매체 API

                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * OK dismisses the dialog and either reports CLOSE or, when there is no callback, finishes the
     * Activity. The close button only dismisses and reports CANCLE.
     */
    @Override
    public void onClick(View v) {
        int v_id = v.getId();

        if(v_id == R.id.okBtn) {
            EndingPopupDialog.this.dismiss();
            if(mIEndingAdCallback != null){
                mIEndingAdCallback.onClickEvent(Key.ENDING_KEYCODE.CLOSE);
            }else {
                ((Activity) mContext).finish();
            }
        }else if(v_id == R.id.closeBtn) {
            EndingPopupDialog.this.dismiss();
            if(mIEndingAdCallback != null){
                mIEndingAdCallback.onClickEvent(Key.ENDING_KEYCODE.CANCLE);
                // Removing the inflated ad lets the next updateUI start from an empty container.
                mTagetLayout.removeAllViews();
            }
        }
    }

    /**
     * Returns true only when the device has neither a permanent menu key nor a hardware back key,
     * and it takes that to mean an on-screen navigation bar is present.
     */
    private boolean hasSoftMenu() {

        boolean hasMenuKey = ViewConfiguration.get(mContext).hasPermanentMenuKey();
        // devices without hardware Back key
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (!hasMenuKey && !hasBackKey) {
            return true;
        }
        else {

            return false;
        }
    }

    private int getSoftMenuHeight() {
        int resId;
        int deviceHeight = 0;
        Resources resources = mContext.getResources();

        // The system dimension navigation_bar_height is looked up by name. If it is not found, the
        // id is 0 and the method returns 0, adding no height.
        resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resId > 0) {
            deviceHeight = resources.getDimensionPixelSize(resId);
        }

        return deviceHeight;
    }

}
