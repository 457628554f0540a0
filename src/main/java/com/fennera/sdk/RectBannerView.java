/*
 * Fetches one banner ad over HTTP and draws it inside this RelativeLayout. Each constructor calls
 * onInit, which waits for the stored "s" value, retrying with growing delays. It then builds a
 * child container on the next animation frame, sized for the banner type, and hands it to
 * getBannerData. The response is parsed on the network thread. Views are inflated and images
 * loaded on the main thread, as either an image-only ad (empty pcode) or a product ad with title,
 * price and logo. Every outcome is reported to FenneraSDK.mIBannerAdCallback.
 */
package com.fennera.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.manager.LogPrint;
import com.fennera.manager.RetrofitService;
import com.fennera.manager.SpManager;
import com.fennera.manager.Utils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RectBannerView extends RelativeLayout {

    /**
     * Kept for inflating layouts, reading resources and dimensions, Picasso loads and starting the
     * landing activity.
     */
    private final Context mContext;
    /**
     * Looked up again after each inflate, so the posted image loads below always target the most
     * recently inflated layout.
     */
    private ImageView mContentIv;
    private ImageView mMarkIv;
    private TextView mTitle,mPrice;
    private final ArrayList<AdItem> arrayList = new ArrayList<>();
    /**
     * Candidate layouts for product ads of any type except 300x250; one is picked at random on
     * each load.
     */
    private final int[] Banner_Layout_ids = {R.layout.banner_sr_layout, R.layout.banner_sr_layout2};
    /**
     * Counts consecutive waits for the "s" value. It is touched from Timer threads and the
     * caller's thread, hence atomic. Each wait lasts 500 ms times the count.
     */
    private final AtomicInteger RetryCount = new AtomicInteger(0);
    /**
     * Explicit height for the child container; it is applied only when positive and this view's
     * own layout height is MATCH_PARENT or WRAP_CONTENT.
     */
    private int mParentHeight = 0;
    /**
     * The XML constructors replace this with the adType attribute, or with "BANNER_CUSTOM" when
     * the attribute is empty. Any value other than 320x100 or 300x250 uses the 320x50 image list
     * in getBannerData.
     */
    private String mBannerType = "BANNER_320x50"; //320x100,320x50,300x250 지원
    // 광고 응답 콜백은 작업 스레드에서 오므로 뷰 정리는 메인 스레드로 넘김
    private final Runnable mRemoveAllViews = new Runnable() {
        @Override
        public void run() {
            removeAllViews();
        }
    };

    /**
     * Banners created in code without a type render as 320x50 and start loading at once.
     */
    public RectBannerView(Context context) {
        super(context);
        mContext = context;
        mBannerType = "BANNER_320x50";
        onInit();
    }

    /**
     * Reads adType before onInit, so the container build already knows the banner type.
     */
    public RectBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initAdAttrs(context, attrs);
        onInit();
    }

    public RectBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initAdAttrs(context, attrs);
        onInit();
    }


    /**
     * Sets the type before onInit, so the first load uses it.
     */
    public RectBannerView(Context context, String _adType) {
        super(context);
        mContext = context;
        mBannerType = _adType;
        onInit();
    }

    /**
     * Starts no reload. It only affects steps that read the field later: the pending container
     * build and response handling.
     */
    public void setAdType(String _adType) {
        mBannerType = _adType;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    public void onResume(){}
    public void onPause(){}

    /**
     * Reads adType from the FenneraAdView styleable. An empty value becomes "BANNER_CUSTOM", which
     * gets no fixed size in onInit. On an exception the error is logged and the previous type is
     * kept. The TypedArray is recycled in every case.
     */
    private void initAdAttrs(Context context, AttributeSet attrs) {
        TypedArray fenneraAdCustomAttrs = null;
        try {
            fenneraAdCustomAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FenneraAdView, 0, 0);
            mBannerType = fenneraAdCustomAttrs.getString(R.styleable.FenneraAdView_adType);

            if(TextUtils.isEmpty(mBannerType)) mBannerType = "BANNER_CUSTOM";

        } catch(Exception e) {
            LogPrint.e("RectBannerView occurred Exception!", e);
        } finally {
            if (fenneraAdCustomAttrs != null) fenneraAdCustomAttrs.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        LogPrint.d("hasWindowFocus = " + hasWindowFocus);
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    private void onScreen() {

    }

    private void offScreen() {

    }

    private void unLock() {

    }

    /**
     * Loads only once the "s" value exists, retrying up to six times. The count rises before each
     * schedule, giving delays of 500, 1000, 1500, 2000, 2500 and 3000 ms. The seventh call sees 6
     * > 5, resets the count and gives up without a callback.
     */
    private void onInit() {
        LogPrint.d("rectBanner onInit !!!!");

        if(RetryCount.get() > 5) {
            RetryCount.set(0);
            return;
        }

        String banner_s_value = SpManager.getString(getContext(), Key.FENNERA_MEDIA_BANNER_S_VALUE);
        if(TextUtils.isEmpty(banner_s_value)) {
            LogPrint.d("fennera banner 설정값을 아직 받지못하여 재시도!!!");
            // A new Timer is used per retry and cancelled inside its own task, so its thread ends.
            // The retried onInit runs on that thread, and its view work is deferred through
            // postOnAnimation.
            final Timer retryTimer = new Timer();
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    retryTimer.cancel();
                    onInit();
                }
            }, 500 * RetryCount.incrementAndGet());
            return;
        }
        // Resetting here gives a later load the full retry budget again.
        RetryCount.set(0);

        // Without a connection nothing is built and no callback fires.
        if (Utils.isConnectNetwork(mContext)) {
            // Deferred to the next frame, so getLayoutParams() reflects what the parent assigned.
            postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    // Clears any container from an earlier load before a new one is added.
                    removeAllViews();
                    setGravity(Gravity.CENTER_HORIZONTAL);
                    LayoutParams subLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    RelativeLayout layout = new RelativeLayout(mContext);
                    // A negative height means MATCH_PARENT (-1) or WRAP_CONTENT (-2); only then
                    // are banner dimensions imposed. With a fixed height, or no layout params, the
                    // child stays MATCH_PARENT wide and WRAP_CONTENT high.
                    if (getLayoutParams() != null && getLayoutParams().height < 0) {
                        if (mParentHeight > 0) {
                            subLayoutParam.height = mParentHeight;
                        } else {
                            // An empty type is sized as 320x50. "BANNER_CUSTOM" and other unknown
                            // types match no branch and keep the default params.
                            if (TextUtils.isEmpty(mBannerType) || mBannerType.equals("BANNER_320x50")) {
                                subLayoutParam.width = (int) getResources().getDimension(R.dimen.rect_banner_width);
                                subLayoutParam.height = (int) getResources().getDimension(R.dimen.rect_banner_height_50);
                            }else if (mBannerType.equals("BANNER_320x100")) {
                                subLayoutParam.width = (int) getResources().getDimension(R.dimen.rect_banner_width);
                                subLayoutParam.height = (int) getResources().getDimension(R.dimen.rect_banner_height_100);
                            }else if (mBannerType.equals("BANNER_300x250")) {
                                subLayoutParam.width = (int) getResources().getDimension(R.dimen.rect_banner_width_300);
                                subLayoutParam.height = (int) getResources().getDimension(R.dimen.rect_banner_height_250);
                            }
                        }
                    }

                    layout.setLayoutParams(subLayoutParam);
                    layout.setGravity(Gravity.CENTER_HORIZONTAL);

                    // Only the request is queued here. Its main-thread work is posted later, so it
                    // runs after this runnable has added the container.
                    getBannerData(layout);
                    addView(layout);
                }
            });
        }
    }

    /**
     * Adds the "s" value to the default request parameters and sends a GET to the mobile banner
     * endpoint. OkHttp delivers the response on a worker thread, and view changes are passed to
     * the main looper. Empty, no-fill, HTTP and JSON failures report false with a reason and clear
     * the views.
     */
    private void getBannerData(final RelativeLayout mainLayout) {
        Map<String, String> params = CommonUtils.getDefaultParams(mContext);
        params.put("s", SpManager.getString(mContext, Key.FENNERA_MEDIA_BANNER_S_VALUE));

        // INVISIBLE rather than GONE keeps the container in layout, so its height can be read
        // later while nothing shows. Each render path sets it VISIBLE once an image is chosen.
        mainLayout.setVisibility(INVISIBLE);

        RetrofitService.get(Url.API_MOBILE_BANNER, params).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response fenneraResponse) throws IOException {

                if (fenneraResponse != null && fenneraResponse.isSuccessful() && fenneraResponse.body() != null) {
                    try {
                        // The body can be read only once, so it is kept as a string for both
                        // checks below.
                        final String body = fenneraResponse.body().string();
                        // A no-fill marker is detected by substring before any JSON parsing. It
                        // reports NOFILL and removes the views.
                        if(body.contains(Key.EMPTY_AD_KEYWORD)) {
                            if(FenneraSDK.mIBannerAdCallback != null){
                                FenneraSDK.mIBannerAdCallback.onLoadedAdInfo(false,Key.NOFILL);
                            }
                            post(mRemoveAllViews);
                            return;
                        }

                        // A null type can arrive only through setAdType or the two-argument
                        // constructor. Defaulting it keeps the equals calls below from throwing.
                        if(mBannerType == null) {
                            mBannerType = "BANNER_320x50";
                        }

                        JSONObject obj = new JSONObject(body);
                        // Expects {"client":[{"data":[...],"length":..,"target":..}]}. Only the
                        // first client and its first data item are used.
                        JSONObject jObj = obj.getJSONArray("client").getJSONObject(0);

                        JSONArray jArray = jObj.getJSONArray("data");
                        // Results are discarded, but both calls throw JSONException when the key
                        // is missing, so such a response is reported as a failure.
                        jObj.getInt("length");
                        jObj.getString("target");

                        final JSONObject item = jArray.getJSONObject(0);
                        // optString yields "" for a missing key. An empty pcode selects the
                        // image-only path, and any other value selects the product path.
                        final String pcode = item.optString("pcode");

                        final String purl = item.optString("purl");

                        // The item fields are final locals captured by this runnable, so the main
                        // thread reads them without sharing mutable state.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (TextUtils.isEmpty(pcode)) {
                                    if (mBannerType != null && mBannerType.equals("BANNER_300x250")) {
                                        // Image keys in order of preference. The first one whose
                                        // text after its last dot is exactly jpg, png or gif is
                                        // shown. For example "b.jpg?v=2" yields "jpg?v=2" and is
                                        // skipped, and ".JPG" fails the case-sensitive check. If
                                        // none match, the container stays invisible.
                                        final String[] imgArray = {item.optString("mimg_300_250"), item.optString("mimg_640_350"), item.optString("mimg_850_800"),item.optString("mimg_250_250"),item.optString("img")};
                                        for(int i = 0 ; i< imgArray.length ; i++){
                                            String ext = imgArray[i].substring(imgArray[i].lastIndexOf(".")+1);
                                            if(ext.equals("jpg") || ext.equals("png") || ext.equals("gif")){
                                                View.inflate(mContext, R.layout.banner_ad_300_250_layout, mainLayout);
                                                mContentIv = mainLayout.findViewById(R.id.t_img);

                                                final int finalI = i;
                                                // Posting puts the load after the inflated layout in
                                                // the container's queue, and the container is shown
                                                // only after the load has been started.
                                                mainLayout.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Picasso.with(mContext)
                                                                .load(CommonUtils.urlProtocolCheck(imgArray[finalI]))
                                                                .fit()
                                                                .centerCrop()
                                                                .into(mContentIv);
                                                        mainLayout.setVisibility(VISIBLE);
                                                    }
                                                });
                                                break;
                                            }
                                        }

                                    }else {
                                        // Candidate keys for 320x100; any other type, including
                                        // 320x50 and "BANNER_CUSTOM", uses the second list. Index
                                        // 4 in both lists is the generic "img".
                                        final ArrayList<String> imgArray = new ArrayList<>();
                                        if(mBannerType.equals("BANNER_320x100")) {
                                            imgArray.add(item.optString("mimg_320_100"));
                                            imgArray.add(item.optString("mimg_300_180"));
                                            imgArray.add(item.optString("mimg_640_350"));
                                            imgArray.add(item.optString("mimg_300_65"));
                                            imgArray.add(item.optString("img"));

                                        }else {
                                            imgArray.add(item.optString("mimg_720_120"));
                                            imgArray.add(item.optString("mimg_300_65"));
                                            imgArray.add(item.optString("mimg_728_90"));
                                            imgArray.add(item.optString("mimg_960_100"));
                                            imgArray.add(item.optString("img"));

                                        }
                                        for(int i = 0 ; i< imgArray.size() ; i++){
                                            String ext = imgArray.get(i).substring(imgArray.get(i).lastIndexOf(".")+1);
                                            if(ext.equals("jpg") || ext.equals("png") || ext.equals("gif")) {
                                                // Only the generic "img" fallback lands here. It
                                                // gets a layout with description text and an image
                                                // as wide as the container is high; a 50 px tall
                                                // container gives a 50 px wide image.
                                                if(i == 4) {
                                                    View.inflate(mContext, R.layout.banner_ad_layout2, mainLayout);
                                                    mContentIv = mainLayout.findViewById(R.id.t_img);
                                                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)mContentIv.getLayoutParams();
                                                    p.width = mainLayout.getHeight();
                                                    mContentIv.setLayoutParams(p);
                                                    TextView text = mainLayout.findViewById(R.id.c_text);
                                                    text.setText(item.optString("desc_web"));

                                                    final int finalI = i;
                                                    // A 320x100 banner scales the whole image to fit
                                                    // inside the view; the other types crop it to fill
                                                    // the view.
                                                    if(mBannerType.equals("BANNER_320x100")) {
                                                        Picasso.with(mContext)
                                                                .load(CommonUtils.urlProtocolCheck(imgArray.get(finalI)))
                                                                .fit()
                                                                .centerInside()
                                                                .into(mContentIv);
                                                    }else {
                                                        Picasso.with(mContext)
                                                                .load(CommonUtils.urlProtocolCheck(imgArray.get(finalI)))
                                                                .fit()
                                                                .centerCrop()
                                                                .into(mContentIv);
                                                    }
                                                    mainLayout.setVisibility(VISIBLE);

                                                    break;
                                                }

                                                // Images made for a size (indices 0 to 3) use an
                                                // orientation-specific layout.
                                                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                                    View.inflate(mContext, R.layout.banner_ad_layout, mainLayout);
                                                }else {
                                                    View.inflate(mContext, R.layout.banner_ad_land_layout, mainLayout);
                                                }
                                                mContentIv = mainLayout.findViewById(R.id.t_img);

                                                final int finalI = i;
                                                if(mBannerType.equals("BANNER_320x100")) {
                                                    // Lets the ImageView resize to the image's aspect
                                                    // ratio within the taller 320x100 slot.
                                                    mContentIv.setAdjustViewBounds(true);
                                                    Picasso.with(mContext)
                                                            .load(CommonUtils.urlProtocolCheck(imgArray.get(finalI)))
                                                            .fit()
                                                            .centerInside()
                                                            .into(mContentIv);
                                                }else {
                                                    Picasso.with(mContext)
                                                            .load(CommonUtils.urlProtocolCheck(imgArray.get(finalI)))
                                                            .fit()
                                                            .centerCrop()
                                                            .into(mContentIv);
                                                }
                                                mainLayout.setVisibility(VISIBLE);
                                                break;
                                            }
                                        }
                                    }
                                }else {
                                    // Product ads: 300x250 has a dedicated layout, and every other
                                    // type draws one of the two Banner_Layout_ids at random.
                                    if (mBannerType != null && mBannerType.equals("BANNER_300x250")) {
                                        View.inflate(mContext, R.layout.banner_sr_300_250_layout, mainLayout);
                                    }else {
                                        View.inflate(mContext, Banner_Layout_ids[new Random().nextInt(Banner_Layout_ids.length)], mainLayout);
                                    }

                                    mContentIv = mainLayout.findViewById(R.id.t_img);
                                    mMarkIv = mainLayout.findViewById(R.id.mark_img);
                                    mTitle = mainLayout.findViewById(R.id.t_title);
                                    mPrice = mainLayout.findViewById(R.id.t_price);
                                    String title = item.optString("pnm");
                                    final String price = item.optString("price");
                                    // The title is limited to one line for 320x50, or whenever
                                    // this view is 50 dp high or less, whatever its type.
                                    if (mBannerType.equals("BANNER_320x50") || Utils.convertpxTodp(mContext,getHeight()) <= 50) {
                                        mTitle.setMaxLines(1);
                                    }
                                    mTitle.setText(title);
                                    // The price is shown with comma grouping and the currency
                                    // string appended. The check is on mPrice, since it is null
                                    // when the chosen layout has no t_price view.
                                    if (!TextUtils.isEmpty(price) && mPrice != null) {
                                        mPrice.setText(CommonUtils.getCommaNumeric(price) + mContext.getResources().getString(R.string.fennera_won));
                                    }

                                    // Posted so that the heights read below come from the inflated
                                    // layout after it has been measured.
                                    mainLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            //* Logo Image Setting *//*
                                            Picasso.with(mContext)
                                                    .load(CommonUtils.urlProtocolCheck(Url.FENNERA_IMAGE_URL + item.optString("logo2")))
                                                    .fit()
                                                    .into(mMarkIv);

                                            // The 50-high banner dimension in whole pixels,
                                            // compared with the container's real height to pick a
                                            // compact or square-image layout.
                                            int default_banner_height = getResources().getDimensionPixelOffset(R.dimen.rect_banner_height_50);
                                            int layout_height = mainLayout.getHeight();

                                            //* Main Image Setting *//*

                                            if (mBannerType != null && mBannerType.equals("BANNER_300x250")) {
                                                Picasso.with(mContext)
                                                        .load(CommonUtils.urlProtocolCheck(item.optString("img")))
                                                        .fit()
                                                        .centerCrop()
                                                        .into(mContentIv);
                                                mainLayout.setVisibility(VISIBLE);
                                            }else {
                                                // A container shorter than the 50-high banner
                                                // shrinks the title to weight 0.8 and one line. This
                                                // relies on the title's parent being a LinearLayout.
                                                if(layout_height < default_banner_height){
                                                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mTitle.getLayoutParams();
                                                    p.weight = 0.8f;
                                                    mTitle.setLayoutParams(p);

                                                    mTitle.setMaxLines(1);
                                                    Picasso.with(mContext)
                                                            .load(CommonUtils.urlProtocolCheck(item.optString("img")))
                                                            .fit()
                                                            .centerCrop()
                                                            .into(mContentIv);
                                                    mainLayout.setVisibility(VISIBLE);
                                                }else {
                                                    // Otherwise the image column is made square, with
                                                    // its width set to the image view's height; a 100 px
                                                    // tall image gives a 100 px wide column.
                                                    LinearLayout image_layout = mainLayout.findViewById(R.id.image_layout);

                                                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) image_layout.getLayoutParams();

                                                    p.width = mContentIv.getHeight();
                                                    image_layout.setLayoutParams(p);

                                                    // The load waits one more pass so that fit()
                                                    // measures the image after the new column width is
                                                    // applied.
                                                    image_layout.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Picasso.with(mContext)
                                                                    .load(CommonUtils.urlProtocolCheck(item.optString("img")))
                                                                    .fit()
                                                                    .centerCrop()
                                                                    .into(mContentIv);
                                                            mainLayout.setVisibility(VISIBLE);

                                                        }
                                                    });
                                                    }
                                            }
                                        }
                                    });
                                }
                                // Set for both ad paths. Taps open DOMAIN_ROOT + purl + "&au_id="
                                // + the stored AUID in whatever handles ACTION_VIEW. The "&"
                                // expects purl to carry a query already.
                                mainLayout.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        LogPrint.d("landing url : " + Url.DOMAIN_ROOT + purl + "&au_id=" + SpManager.getString(mContext, Key.AUID));
                                        Uri u = Uri.parse(Url.DOMAIN_ROOT + purl + "&au_id=" + SpManager.getString(mContext, Key.AUID));
                                        i.setData(u);
                                        mContext.startActivity(i);
                                    }
                                });

                                // Success is reported once rendering is dispatched, including the
                                // case where no image candidate matched and the container stays
                                // invisible.
                                if(FenneraSDK.mIBannerAdCallback != null){
                                    FenneraSDK.mIBannerAdCallback.onLoadedAdInfo(true,"");
                                }
                            }
                        });
                    } catch(IOException e) {
                        // Reached when reading the response body fails. The failure is reported,
                        // and the views are removed on the view's thread.
                        LogPrint.d("ERROR", "error => " + e.getMessage());
                        if(FenneraSDK.mIBannerAdCallback != null){
                            FenneraSDK.mIBannerAdCallback.onLoadedAdInfo(false,e.getMessage());
                        }
                        post(mRemoveAllViews);
                    } catch (JSONException e) {
                        // Malformed JSON, or any missing client, data, length or target key, ends
                        // here.
                        if(FenneraSDK.mIBannerAdCallback != null){
                            FenneraSDK.mIBannerAdCallback.onLoadedAdInfo(false,e.getMessage());
                        }
                        e.printStackTrace();
                        post(mRemoveAllViews);
                    }
                } else {
                    // Non-2xx responses and responses without a body share this branch and report
                    // the HTTP status message.
                    LogPrint.d("ERROR", "error => " + fenneraResponse.message());
                    if(FenneraSDK.mIBannerAdCallback != null){
                        FenneraSDK.mIBannerAdCallback.onLoadedAdInfo(false,fenneraResponse.message());
                    }
                    post(mRemoveAllViews);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                LogPrint.d("ERROR", "error => " + e.getMessage());
                if(FenneraSDK.mIBannerAdCallback != null){
                    FenneraSDK.mIBannerAdCallback.onLoadedAdInfo(false,e.getMessage());
                }
            }
        });
    }
}
