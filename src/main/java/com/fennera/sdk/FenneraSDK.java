package com.fennera.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennera.manager.DateManager;
import com.fennera.manager.LogPrint;
import com.fennera.manager.RetrofitService;
import com.fennera.manager.SpManager;
import com.fennera.manager.Utils;
import com.fennera.sdk.api.SdkUrlInfoJson;
import com.fennera.sdk.callback.iFenneraAdCallback;
import com.fennera.sdk.callback.iFenneraBannerCallback;
import com.fennera.sdk.callback.iFenneraEndingPopupCallback;
import com.fennera.sdk.callback.iFenneraInterstitialAdCallback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fennera(몹온) SDK를 제어 및 접근하기 위한 클래스
 */
public class FenneraSDK
{
	private Context												mContext;

	private static FenneraSDK										mInstance						= null;
	private WebView												mContentsWebView;

	// 광고 데이터, 엔딩팝업, 전면팝업 콜백
	private iFenneraAdCallback									mIFenneraAdCallback				= null;
	private iFenneraEndingPopupCallback							mIEndingAdCallback				= null;
	private iFenneraInterstitialAdCallback						mInterstitialAdCallback			= null;

	// Banner 콜백
	public static iFenneraBannerCallback							mIBannerAdCallback				= null;

	private Dialog												mIntroPopupDialog;

	private EndingPopupDialog									mEndingPopupDialog;
	private FullEndingPopupDialog								mFullEndingPopupDialog;
	private EndingVideoPopupDialog								mEndingVideoPopupDialog;
	private InterstitialDialog									mInterstitial;

	// Life Cycle Call
	public FenneraSDK(Context context)
	{
		mContext = context;

		// set up childContext...
		setChildContext(mContext);

		// create...
		onCreate();
	}

	// 기존 인스턴스의 액티비티가 종료되었으면 새로 생성
	public static FenneraSDK get(Context context)
	{
		synchronized (context)
		{
			if (mInstance != null)
			{
				if (mInstance.mContext instanceof Activity)
				{
					if (((Activity) mInstance.mContext).isDestroyed() || ((Activity) mInstance.mContext).isFinishing())
					{
						mInstance.mContext = null;
						mInstance = null;
					}
				}
			}

			if (mInstance == null)
			{
				mInstance = new FenneraSDK(context);
			}
		}
		return mInstance;
	}

	// 초기화 후 auid와 SDK url 정보를 받아옴.
	@SuppressLint("JavascriptInterface")
	@SuppressWarnings("deprecation")
	private void onCreate()
	{
		try
		{
			if (mInstance != null)
				return;

			mInstance = this;

			if (mContext == null)
				return;
			
			mIsInit = false;

			mContentsWebView = new WebView(mContext);
			WebSettings settings = mContentsWebView.getSettings();
			settings.setJavaScriptEnabled(true);

			mContentsWebView.setWebViewClient(new MyClient());
			mContentsWebView.addJavascriptInterface(new JIFace(), "droid");

			// 유저 에이전트를 얻어내서 저장해둠
			if (TextUtils.isEmpty(SpManager.getString(mContext, Key.USER_AGENT)))
			{
				SpManager.setString(mContext, Key.USER_AGENT, settings.getUserAgentString());
			}

			// 앱을 최초로 설치하였는지 체크를 해서
			// 최초 설치시 팝업들을 닫을 수 있는 상태로 초기화
			if (!SpManager.getBoolean(mContext, Key.FIRST_APP_INSTALL))
			{
				LogPrint.d("앱 최초 설치시 초기화 작업");

				// 최초 설치시 뒤로가기 버튼을 이용해서 끌수있게 해주는것
				// true 이면 일반적으로 끌수 있다. 는 뜻

				SpManager.setBoolean(mContext, Key.INTERSTITIAL_CANCELABLE, true);
				SpManager.setBoolean(mContext, Key.ENDING_POPUP_CANCELABLE, true);
				SpManager.setBoolean(mContext, Key.FIRST_APP_INSTALL, true);
			}
			
			// 앱설치데이터 보내기
			sendPackageCollent();
			
			// 디바이스 광고 아이디값 얻기
			String adid	= SpManager.getString(mContext, Key.ADID);
			
			// 비어있지 않으면 바로 호출, 아니면 광고 아이디를 받은 뒤 호출
			if(!TextUtils.isEmpty(adid)) {
				onConnectGetAUID_API();
				
				onConnectSDKUrlAPI();
			}
			else {
				CommonUtils.getAdId(mContext, new CommonUtils.OnCallbackAdidListener() {
					
					@Override
					public void onCallbackADID(String adid) {
						onConnectGetAUID_API();
						
						onConnectSDKUrlAPI();
					}
				});
			}
		}
		catch (Exception e)
		{
			LogPrint.e("onCreate() Exception!", e);
		}
	}

	/**
	 * 전면 팝업배너를 오늘 그만보기를 누른적이 있는지를 설정하하게 되면 <br>
	 * 조건에 따라서 팝업배너 생성시 보여줄지 말지를 판단하게됨
	 * 
	 * @param _b
	 */
	public void setIntroPopupTodayClosedVisibility(boolean _b) {
		if (mContext == null)
			return;

		SpManager.setBoolean(mContext, Key.INTRO_POPUP_TODAY_CLOSED_VISIBILITY, _b);
	}

	public void setFullEndingPopupVisibility(boolean _b) {
		if (mContext == null)
			return;

		setEndingType(_b ? Key.ENDING_TYPE.FULL : Key.ENDING_TYPE.NORMAL);
	}

	/**
	 * 전면 팝업배너를 사용할지 말지를 설정 가능
	 * 
	 * @param _b
	 */
	public void setIntroPopupVisibility(boolean _b) {
		if (mContext == null)
			return;
		
		SpManager.setBoolean(mContext, Key.BANNER_ON_OFF_INTRO, _b);
	}

	/**
	 * 엔딩팝업을 사용할지 말지를 설정 가능
	 * 
	 * @param _b
	 */
	public void setEndingPopupVisibility(boolean _b) {
		if (mContext == null)
			return;

		boolean type_b = SpManager.getBoolean(mContext, Key.BANNER_ON_OFF_CLOSE);
		
		SpManager.setBoolean(mContext, Key.BANNER_ON_OFF_CLOSE, _b);
	}
	
	/**
	 * 엔딩팝업 타입을 설정한다.
	 * 
	 * @param _type
	 */
	public void setEndingType(Key.ENDING_TYPE _type) {
		SpManager.setString(mContext, Key.ENDING_POPUP_TYPE, _type.toString());
	}

	/**
	 * 엔딩팝업의 배경색을 설정 가능
	 * 
	 * @param _color 16진수 색상값(예)#80FFFFFF)
	 */
	public void setEndingBgColor(String _color)
	{
		if (mContext == null)
			return;

		SpManager.setString(mContext, Key.ENDING_BG_COLOR, _color);
	}

	/**
	 * 엔딩팝업의 텍스트 색상을 설정 가능
	 * 
	 * @param _color 16진수 색상값(예)#80FFFFFF)
	 */
	public void setEndingTextColor(String _color)
	{
		if (mContext == null)
			return;

		SpManager.setString(mContext, Key.ENDING_TEXT_COLOR, _color);
	}
	
	// SDK url 정보 api 호출
	// s값 등을 가져와서 하루에 한번씩 데이터를 갱신하게됨.
	private boolean mIsInit	= false;
	private void onConnectSDKUrlAPI()
	{
		if (mContext == null)
			return;

		String today		= DateManager.getDate();
		String saveDate = SpManager.getString(mContext, Key.URL_LIST_DOWNLOAD_SAVE_DATE);

		// 하루에 한번씩만 요청함.
		LogPrint.d("onStartCommand()", "saveDate: " + saveDate);
		if (!"".equals(saveDate) && today.equals(saveDate))
		{
			LogPrint.d("금일 url 업데이트는 완료됨.");
			mIsInit	= true;		// 초기화 완료 flag 값 설정
			onConnectCheckOpenType();
		}
		else
		{
			LogPrint.d("onConnectSDKUrlAPI 호출");
			if (!Utils.isConnectNetwork(mContext))
				return;

			Map<String, String> params	= CommonUtils.getDefaultParams(mContext);
			params.put("id", SpManager.getString(mContext, Key.META_DATA_MEDIA_CODE));
			
			RetrofitService.get("http://www.sdk-vendor.example/api/sdkUrls.php", params).enqueue(new Callback() {
				@Override
				public void onResponse(Call call, Response fenneraResponse) throws IOException {
					if (fenneraResponse == null || !fenneraResponse.isSuccessful() || fenneraResponse.body() == null)
					{
						LogPrint.d("ERROR", "error => " + fenneraResponse.message());
					}
					else
					{
						try
						{
							mIsInit	= true;		// 초기화 완료 flag 값 설정
							
							SdkUrlInfoJson type = new SdkUrlInfoJson(fenneraResponse.body().string());

							SpManager.setString(mContext.getApplicationContext(), Key.VIEW_TYPE_RF, type.rfUrl);
							SpManager.setString(mContext.getApplicationContext(), Key.FENNERA_MEDIA_ENDING_S_VALUE, type.ending_s);
							SpManager.setString(mContext.getApplicationContext(), Key.FENNERA_MEDIA_INTRO_S_VALUE, type.intro_s);
							SpManager.setString(mContext.getApplicationContext(), Key.FENNERA_MEDIA_BANNER_S_VALUE, type.banner_s);
							SpManager.setString(mContext.getApplicationContext(), Key.FENNERA_MEDIA_JSONDATA_S_VALUE, type.json1_s);
							SpManager.setString(mContext.getApplicationContext(), Key.FENNERA_MEDIA_JSONDATA_S2_VALUE, type.json2_s);
							SpManager.setString(mContext.getApplicationContext(), Key.FENNERA_MEDIA_JSONDATA_S3_VALUE, type.json3_s);
							SpManager.setString(mContext.getApplicationContext(), Key.FENNERA_MEDIA_JSONDATA_S4_VALUE, type.json4_s);
							SpManager.setString(mContext.getApplicationContext(), Key.FENNERA_MEDIA_BNTYPE_VALUE, type.bntype);
							SpManager.setString(mContext.getApplicationContext(), Key.FENNERA_API_DOMAIN, type.domain);
							
							SpManager.setString(mContext.getApplicationContext(), Key.URL_LIST_DOWNLOAD_SAVE_DATE, DateManager.getDate());
							onConnectCheckOpenType();
							
							//ADID TEST
							if(TextUtils.equals(type.logView, "y") || SpManager.getString(mContext, Key.ADID).equals("TEST_DEVICE_ADID"))
							{
								System.out.println("fenneraSDK test phone.. log enable!");
								LogPrint.setLogPrint(true);
							}

						}
						catch (Exception e)
						{
							LogPrint.d("ERROR", "error => " + fenneraResponse.message());
						}
					}
				}
				
				@Override
				public void onFailure(Call call, IOException e) {
					LogPrint.d("ERROR", "error => " + e);
				}
			});
		}
	}

	
	// 배너 데이터 호출
	// 재시도 횟수 카운터
	private final AtomicInteger RetryCount	= new AtomicInteger(0);
	private void onConnectFenneraAdData(final Context pContext, final int _adCount, final int _srCount, final String _type)
	{
		if (RetryCount.get() > 5)
		{
			RetryCount.set(0);
			return;
		}

		// 변수설정
		String DOMAIN	= SpManager.getString(pContext.getApplicationContext(), Key.FENNERA_API_DOMAIN);
		String M_U		= SpManager.getString(pContext.getApplicationContext(), Key.FENNERA_MEDIA_U_VALUE);
		String M_US		= SpManager.getString(pContext.getApplicationContext(), Key.FENNERA_MEDIA_US_VALUE);
		String M_S		= "";
		String BTN_TYPE	= SpManager.getString(pContext.getApplicationContext(), Key.FENNERA_MEDIA_BNTYPE_VALUE);

		// 타입에 맞게 S값을 가져오게됨
		if (_type.equals(Key.FENNERA_JSON_DATA))
		{
			M_S = SpManager.getString(pContext.getApplicationContext(), Key.FENNERA_MEDIA_JSONDATA_S_VALUE);
		}
		else if (_type.equals(Key.FENNERA_JSON_DATA2))
		{
			M_S = SpManager.getString(pContext.getApplicationContext(), Key.FENNERA_MEDIA_JSONDATA_S2_VALUE);
		}
		else if (_type.equals(Key.FENNERA_JSON_DATA3))
		{
			M_S = SpManager.getString(pContext.getApplicationContext(), Key.FENNERA_MEDIA_JSONDATA_S3_VALUE);
		}
		else if (_type.equals(Key.FENNERA_JSON_DATA4))
		{
			M_S = SpManager.getString(pContext.getApplicationContext(), Key.FENNERA_MEDIA_JSONDATA_S4_VALUE);
		}
		else if (_type.equals(Key.FENNERA_INTRO_DATA))
		{
			M_S = SpManager.getString(pContext.getApplicationContext(), Key.FENNERA_MEDIA_INTRO_S_VALUE);
		}
		else if (_type.equals(Key.FENNERA_BANNER_DATA))
		{
			M_S = SpManager.getString(pContext.getApplicationContext(), Key.FENNERA_MEDIA_BANNER_S_VALUE);
		}
		else
		{
			M_S = SpManager.getString(pContext.getApplicationContext(), Key.FENNERA_MEDIA_ENDING_S_VALUE);
		}

		// 배너 데이터를 호출하기 위한 최소 변수값인 S값이 아직 없으면 잠시 후 다시 시도한다.
		if (TextUtils.isEmpty(M_S))
		{
			LogPrint.d("fennera 설정값을 아직 받지못하여 재시도!!!");

			final Timer retryTimer = new Timer();
			retryTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					retryTimer.cancel();
					onConnectFenneraAdData(pContext, _adCount, _srCount, _type);
				}
			}, 500 * (RetryCount.incrementAndGet()));

			return;
		}

		Map<String, String> params	= CommonUtils.getDefaultParams(mContext);
		params.put("au_id", SpManager.getString(mContext, Key.AUID));
		params.put("u",			M_U); 
		params.put("us",		M_US);
		params.put("s",			M_S );
		params.put("bntype",	BTN_TYPE );
		params.put("cntsr",		"" + _srCount);
		params.put("cntad",		"" + _adCount);
		params.put("deviceInfo", "android");

		LogPrint.d("type :: " + _type + " s value :: " + M_S);
		
		if (TextUtils.isEmpty(DOMAIN))
		{
			final Timer retryTimer = new Timer();
			retryTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					retryTimer.cancel();
					onConnectFenneraAdData(pContext, _adCount, _srCount, _type);
				}
			}, 500 * (RetryCount.incrementAndGet()));
		}
		else
		{
			RetryCount.set(0);
			getFenneraAdList("http://www.ad-gateway.example/servlet/adbnMobileBanner?from=", params);
		}
	}

	/**
	 * 몹온 광고데이터(JSON)를 갯수 지정하여 호출하거나 수신성공 실패시 핸들링하기 위한 메서드<br>
	 * 
	 * @param pContext 사용할 액티비티의 context<br>
	 * <br>
	 *            타입은 아래와 같다.
	 *            <li>Key.FENNERA_JSON_DATA</li>
	 *            <li>Key.FENNERA_JSON_DATA2</li>
	 *            <li>Key.FENNERA_JSON_DATA3</li>
	 *            <li>Key.FENNERA_JSON_DATA4</li>
	 * 
	 * @param _adCount 광고 갯수
	 * @param _type 타입값(JSON과 배너중에 선택해서 얻어 올 수 있음)
	 */
	public void onConnectFenneraAdData(Context pContext, int _adCount, String _type) {
		onConnectFenneraAdData(pContext, _adCount, _adCount, _type);
	}

	// 잠시 뒤 인트로 팝업을 열도록 예약
	private void onConnectCheckOpenType()
	{
		if (mContext == null)
			return;

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				openIntroPopup();
			}
		}, 500);
	}

	// 전면 팝업광고를 여는 과정
	private void openIntroPopup()
	{
		String date = DateManager.getDate();

		if (mContext == null)
			return;

		// set
		if (SpManager.getBoolean(mContext, Key.BANNER_ON_OFF_INTRO))
		{
			// 오늘 닫기를 누른 날이 아닐때
			if (!date.equals(SpManager.getString(mContext, Key.CHECK_CLOSE_POPUP_DATE)))
			{
				if (!Utils.isConnectNetwork(mContext))
					return;

				// 유효한 s값인지 체크
				if (!TextUtils.isEmpty(SpManager.getString(mContext, Key.FENNERA_MEDIA_INTRO_S_VALUE)))
				{
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							try {
								if (SpManager.getBoolean(mContext, Key.BANNER_ON_OFF_INTRO)) {
									// => 팝업 출력!
									ShowIntroPopup();
								} else {
									LogPrint.d("인트로 팝업 설정 => 사용안함 상태임.");
								}
							} catch (Exception e) {
								LogPrint.e("openIntroPopup() Exception!", e);
							}
						}
					});
				}
			}
		} else {
			LogPrint.d("인트로 팝업 설정 => 사용안함 상태임.");
		}
	}

	// 라이브러리를 사용하는 자식앱의 context를 받아와서 패키지명을 실어두기 위함
	private void setChildContext(Context context)
	{
		// metadata mediacode name is com.fennera.sdk.MediaCode
		String mediaCode = CommonUtils.getMetaData(context, Key.META_DATA_MEDIA_CODE);

		LogPrint.d("Child Meta data code", mediaCode);

		// 미디어코드가 없으면 안됨
		if (!TextUtils.isEmpty(mediaCode))
		{
			SpManager.setString(context.getApplicationContext(), Key.META_DATA_MEDIA_CODE, String.valueOf(mediaCode));

			// 최초 설치시에만 저장
			if ("".equals(SpManager.getString(context.getApplicationContext(), Key.CHILD_PACKAGE_NAME)))
			{
				SpManager.setString(context.getApplicationContext(), Key.CHILD_PACKAGE_NAME, context.getPackageName());
			}
		}
		else
		{
			throw new IllegalArgumentException("FenneraSDK No media Code");
		}
	}

	/**
	 * 메모리 회수를 위한 릴리즈 메서드<br>
	 * Memory Leak주의
	 */
	public void onDestroy()
	{
		try
		{
			mIBannerAdCallback = null;
			mIFenneraAdCallback = null;
			mInterstitialAdCallback = null;
			mIEndingAdCallback = null;

			mInstance = null;
			mContext = null;
		}
		catch (Exception e)
		{
			LogPrint.e("onDestroy() 예외 발생!", e);
		}
	}

	// auid 조회용 웹뷰 클라이언트
	private class MyClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			String ht = "javascript:window.droid.print(document.getElementsByTagName('html')[0].innerHTML);";
			mContentsWebView.loadUrl(ht);

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		}
	}

	// 페이지 내용에서 auid를 꺼내기 위한 javascript 인터페이스
	private class JIFace {
		@JavascriptInterface
		public void print(String data) {
			try {
				if (mContext == null)
					return;

				data = data.substring(data.indexOf("<body>"), data.lastIndexOf("</body>"));
				data = data.substring(data.indexOf("{"), data.lastIndexOf("}") + 1);

				JSONObject str = new JSONObject(data);
				String auid = str.getJSONObject("data").getString("au_id");
				if (!TextUtils.isEmpty(auid))
					SpManager.setString(mContext, Key.AUID, auid);
				
				LogPrint.d("get auid :::" + auid);
				
				// 사용후 바로 삭제
				mContentsWebView = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 엔딩팝업의 알파값을 셋팅하는 메서드
	 * 
	 * @param _a 0~1(float) 형식으로 투명도 조절
	 */
	public void setEndingPopupAlpha(float _a)
	{
		String packageName = SpManager.getString(mContext, Key.CHILD_PACKAGE_NAME);
		SpManager.setFloat(mContext, packageName, _a);
	}

	/**
	 * 엔딩팝업의 cancelable 여부를 설정하는 함수
	 * false이면 백버튼이나 터치로 닫기막음
	 */
	public void setEndingCancelable(boolean _is)
	{
		if(mContext == null)
			return;
		
		String packageName = SpManager.getString(mContext, Key.CHILD_PACKAGE_NAME);
		SpManager.setBoolean(mContext, packageName, Key.ENDING_POPUP_CANCELABLE, _is);
	}

	/**
	 * 전면 팝업의 cancelable 여부를 설정하는 함수
	 * false이면 백버튼이나 터치로 닫기막음
	 */
	public void setInterstitialCancelable(boolean _is)
	{
		if(mContext == null)
			return;
		
		String packageName = SpManager.getString(mContext, Key.CHILD_PACKAGE_NAME);
		SpManager.setBoolean(mContext, packageName, Key.INTERSTITIAL_CANCELABLE, _is);
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Following is Callback Method

	/**
	 * 몹온 광고(이미지, JSON 받는...데이터)를 받아오기 위해 onConnectFenneraAdData 를 호출한 후 받게되는 이벤트 처리기
	 *
	 * @param pFenneraAdCallback the fennera ad data receiver
	 */
	public void setIFenneraAdCallback(iFenneraAdCallback pFenneraAdCallback) {
		mIFenneraAdCallback = pFenneraAdCallback;
	}

	/**
	 * SDK를 이용하여 몹온 엔딩팝업(Ending Popup)을 호출 하기 위한 수신처리기 (이벤트 받는곳)
	 * @param pFenneraAdCallback
	 */
	public void setIFenneraEndingAdCallback(iFenneraEndingPopupCallback pFenneraAdCallback) {
		mIEndingAdCallback = pFenneraAdCallback;
	}

	/**
	 * SDK를 이용하여 몹온 전면 팝업(Interstital ad Popup)을 호출 하기 위한 수신처리기(이벤트 받는곳)
	 * @param pFenneraAdCallback
	 */
	public void setInterstitialAdCallback(iFenneraInterstitialAdCallback pFenneraAdCallback) {
		mInterstitialAdCallback = pFenneraAdCallback;
	}

	/**
	 * Assign a listener to be notified upon completion of banner ad
	 * 
	 */
	public void setIFenneraBannerAdCallback(iFenneraBannerCallback pFenneraAdCallback) {
		mIBannerAdCallback = pFenneraAdCallback;
	}

	// 엔딩/전면 광고 로드 재시도 횟수
	private final AtomicInteger EndingRetryCount = new AtomicInteger(0);

	// SDK를 통해서 엔딩팝업을 불러오기 위한 데이터를 받아오는 메서드
	private void LoadEndingPopupData() {
		if (mContext == null)
			return;

		if (!Utils.isConnectNetwork(mContext)) {
			if (mIEndingAdCallback == null)
				return;

			// 노네트워크 콜백을 호출
			mIEndingAdCallback.onLoadedAdInfo(false, "NoConnectNetwork");
		}

		// 재시도 횟수를 넘으면 중단
		if (EndingRetryCount.get() > 10) {
			EndingRetryCount.set(0);
			if (mIEndingAdCallback != null)
				mIEndingAdCallback.onLoadedAdInfo(false, "NoFenneraInitService");
			return;
		}

		if (mIEndingAdCallback != null) {
			// 변수설정
			final String ending_S = SpManager.getString(mContext, Key.FENNERA_MEDIA_ENDING_S_VALUE);

			// 엔딩광고를 위한 최소 변수값인 S값이 아직 없으면 잠시 후 다시 시도한다.
			if (TextUtils.isEmpty(ending_S)) {
				LogPrint.d("fennera ending 설정값을 아직 받지못하여 재시도!!!");

				final Timer retryTimer = new Timer();
				retryTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						retryTimer.cancel();
						LoadEndingPopupData();
					}
				}, 500 * (EndingRetryCount.incrementAndGet()));

				return;
			}

			// 카운트 초기화
			EndingRetryCount.set(0);

			Map<String, String> params = CommonUtils.getDefaultParams(mContext);
			params.put("s", ending_S);

			RetrofitService.get("http://www.ad-gateway.example/servlet/adbnMobileBanner", params).enqueue(new Callback() {
				@Override
				public void onResponse(Call call, Response fenneraResponse) throws IOException {
					if (fenneraResponse == null || !fenneraResponse.isSuccessful() || fenneraResponse.body() == null) {
						LogPrint.d("ERROR", "error => " + fenneraResponse.message());
						mIEndingAdCallback.onLoadedAdInfo(false, fenneraResponse.message());
					} else {
						try {
							String data = fenneraResponse.body().string();

							// 광고가 없거나 데이터를 제대로 받아오지 못했을때 처리
							if (data.contains(Key.EMPTY_AD_KEYWORD)) {
								mIEndingAdCallback.onLoadedAdInfo(false, Key.NOFILL);
								return;
							} else {
								SpManager.setString(mContext, Key.ENDING_CACHE_DATA, data);
							}

							// 여기선 바로 엔딩팝업을 띄워주지 않고 로드 완료만 알림
							mIEndingAdCallback.onLoadedAdInfo(true, "");
						} catch (Exception e) {
							LogPrint.d("ERROR", "error => " + e.getMessage());
							mIEndingAdCallback.onLoadedAdInfo(false, e.getMessage());
						}
					}
				}

				@Override
				public void onFailure(Call call, IOException e) {
					LogPrint.d("ERROR", "error => " + e.getMessage());
					mIEndingAdCallback.onLoadedAdInfo(false, e.getMessage());
				}
			});

		}
	}

	// 몹온 광고데이터를 받아오는 곳은 여기서이다.
	private void getFenneraAdList(String url, Map<String, String> params) {

		if (mContext == null)
			return;

		if (!Utils.isConnectNetwork(mContext)) {
			return;
		}

		RetrofitService.get(url, params).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response fenneraResponse) throws IOException {
				if (fenneraResponse == null || !fenneraResponse.isSuccessful() || fenneraResponse.body() == null) {
					LogPrint.d("ERROR", "error => " + fenneraResponse.message());
					if (mIFenneraAdCallback != null) {
						mIFenneraAdCallback.onLoadedFenneraAdData(false, null, fenneraResponse.message());
					}
				} else {
					try {
						String data = fenneraResponse.body().string();

						// 광고가 없거나 데이터를 제대로 받아오지 못했을때 처리
						if (data.contains(Key.EMPTY_AD_KEYWORD)) {
							if (mIFenneraAdCallback != null) {
								mIFenneraAdCallback.onLoadedFenneraAdData(false, null, Key.NOFILL);
							}
							return;
						}

						// 프로토콜이 빠진 "//img.sdk-vendor.example" => "http://img.sdk-vendor.example" 으로 바꾼다.
						data = data.replaceAll(":\"//img.sdk-vendor.example", ":\"http://img.sdk-vendor.example");

						// 구조체형태로 맵핑시작
						JSONObject obj = new JSONObject(data);
						if (mContext != null) {
							// add auid value
							String auid = SpManager.getString(mContext, Key.AUID);

							if (TextUtils.isEmpty(auid)) {
								auid = "";
							}

							JSONObject jObj = obj.getJSONArray("client").getJSONObject(0);
							JSONArray jArray = jObj.getJSONArray("data");
							int length = jObj.getInt("length");

							for (int i = 0; i < length; i++) {
								jArray.getJSONObject(i).put("purl", SpManager.getString(mContext, Key.FENNERA_API_DOMAIN) + jArray.getJSONObject(i).get("purl") + "&au_id=" + auid);
							}

							LogPrint.d("FenneraAdListAPI : " + obj.toString());
							
							if (mIFenneraAdCallback != null)
								mIFenneraAdCallback.onLoadedFenneraAdData(true, obj, "");
						}
					} catch (Exception e) {
						LogPrint.d("ERROR", "error => " + e.getMessage());
						if (mIFenneraAdCallback != null)
							mIFenneraAdCallback.onLoadedFenneraAdData(false, null, e.getMessage());
					}
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				if (mIFenneraAdCallback != null) {
					mIFenneraAdCallback.onLoadedFenneraAdData(false, null, e.getMessage());
				}
				LogPrint.d("ERROR", "error => " + e.getMessage());
			}
		});
		
		//광고데이터 호출후 설치패키지데이터 정보도 같이 들어가도록 처리
		sendPackageCollent();
	}

	// 인트로 팝업을 보여주는 메서드
	private void ShowIntroPopup()
    {
		try
		{
			if(mContext == null)
				return;
			
			// rf가 없으면 광고데이터가 없으니까 실패
			String viewtyprf = SpManager.getString(mContext, Key.VIEW_TYPE_RF);

			if (TextUtils.isEmpty(viewtyprf))
				return;

			if (mIntroPopupDialog != null)
			{
				mIntroPopupDialog.dismiss();
				mIntroPopupDialog = null;
			}

			mIntroPopupDialog = new IntroPopupDialog(mContext);
			
			//광고데이터 호출후 설치패키지데이터 정보도 같이 들어가도록 처리
			sendPackageCollent();
		}
		catch (Exception e)
		{
			Log.e("ShowIntroPopup", e.toString());
		}
    }

	//엔딩팝업을 열어주는 메서드(이것도 인트로 팝업을 열어주는 프로세스와 비슷하다.)
	private void ShowEndingPopup(boolean isLoad)
	{
		try
		{
			if(mContext == null)
				return;
			
			String type	= SpManager.getString(mContext, Key.ENDING_POPUP_TYPE);
			
			// 타입이 없거나 NORMAL이면 일반 엔딩팝업
			if(TextUtils.isEmpty(type) || type.equals(Key.ENDING_TYPE.NORMAL.toString()))
			{
				if (mEndingPopupDialog == null)
				{
					mEndingPopupDialog	= new EndingPopupDialog(mContext, mIEndingAdCallback);
					mEndingPopupDialog.setCancelable(SpManager.getBoolean(mContext, Key.ENDING_POPUP_CANCELABLE));
					mEndingPopupDialog.getEndingData(isLoad);
				}
				else
				{
					if (!mEndingPopupDialog.isShowing())
					{
						mEndingPopupDialog.getEndingData(isLoad);
					}
				}
			}
			else if(type.equals(Key.ENDING_TYPE.FULL.toString()))
			{
				if (mFullEndingPopupDialog == null)
				{
					mFullEndingPopupDialog	= new FullEndingPopupDialog(mContext, mIEndingAdCallback);
					mFullEndingPopupDialog.setCancelable(SpManager.getBoolean(mContext, Key.ENDING_POPUP_CANCELABLE));
					mFullEndingPopupDialog.getEndingData(isLoad);
				}
				else
				{
					if (!mFullEndingPopupDialog.isShowing())
					{
						mFullEndingPopupDialog	= null;
						mFullEndingPopupDialog	= new FullEndingPopupDialog(mContext, mIEndingAdCallback);
						mFullEndingPopupDialog.setCancelable(SpManager.getBoolean(mContext, Key.ENDING_POPUP_CANCELABLE));
						mFullEndingPopupDialog.getEndingData(isLoad);
					}
				}
			}
			
			//광고데이터 호출후 설치패키지데이터 정보도 같이 들어가도록 처리
			sendPackageCollent();
		}
		catch (Exception e)
		{
			Log.e("ShowEndingPopup", e.toString());
		}
	}
	
	//전면 팝업(Interstitial)을 열어주는 메서드
	private void ShowInterstitial(boolean isLoad)
	{
		try
		{
			if(mContext == null)
				return;
			
			if (mInterstitial == null)
			{
				mInterstitial	= new InterstitialDialog(mContext, mInterstitialAdCallback);
				mInterstitial.getInterstitialData(isLoad);
			}
			else
			{
				if (!mInterstitial.isShowing())
				{
					mInterstitial.getInterstitialData(isLoad);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("ShowEndingPopup", e.toString());
		}
		mInterstitial.setCancelable(SpManager.getBoolean(mContext, Key.INTERSTITIAL_CANCELABLE));
		
		//광고데이터 호출후 설치패키지데이터 정보도 같이 들어가도록 처리
		sendPackageCollent();
	}

	// 전면 팝업(Interstitial Ad)을 close해주기 위한 Public 메서드
	public void closeInterstitial()
	{
		if (mInterstitial != null)
			mInterstitial.dismiss();
	}

	/**
	 * 전면 팝업이 노출되고 있는 상태라면 그것을 강제로 닫도록 하는 메서드(Back키 지원 안되는 상황시 강제닫기로의 목적)
	 */
	public void closeAdPopup()
	{
		if(mInterstitial != null)
		{
			if(mInterstitial.isShowing())
			{
				mInterstitial.dismiss();
			}
		}
	}
	
	// 로그 출력 여부 설정
	public void setLog(boolean _is)
	{
		LogPrint.setLogPrint(_is);
	}
	
	
	///////////////////////////////////////////////////////////////////////// AUID 관련
	// This method is get auid value
	private void onConnectGetAUID_API()
	{
		LogPrint.d("onConnectGetAUID_API 호출");

		// 콘텐츠웹뷰를 이용하여 auid값을 얻어옴.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// guard exception
				if (mContentsWebView != null && mContext != null && !mContext.isRestricted())
				{
					mContentsWebView.loadUrl("http://www.ad-gateway.example/servlet/auid?adid=" + SpManager.getString(mContext, Key.ADID) + "&mcid=" + CommonUtils.getMetaData(mContext, Key.META_DATA_MEDIA_CODE));
				}
			}
		});
	}
	
	
	/////////////////////////////////////////////////////////////////////////////
	/// 설치된 앱 패키지명과 설치날짜를 하루에 한번 수집하여 전송
	public synchronized void sendPackageCollent() {
		String today = DateManager.getDate();
		String saveDate = SpManager.getString(mContext, Key.APP_INFO_SEND_SAVE_DATE);

		LogPrint.d("sendPackageCollent()", "saveDate: " + saveDate);

		if ("".equals(saveDate) || !today.equals(saveDate)) {
			// 보내는 날짜를 일단 갱신..
			SpManager.setString(mContext.getApplicationContext(), Key.APP_INFO_SEND_SAVE_DATE, DateManager.getDate());

			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					PackageCollectAsyncTask task = new PackageCollectAsyncTask();
					task.execute();
				}
			}, 10000);
		}
	}

	/**
	 * 기기에 설치된 런처 앱 목록을 얻어내서 서버로 전송
	 */
	private final class PackageCollectAsyncTask extends AsyncTask<Void, Void, JSONArray> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			JSONArray array = new JSONArray();

			// 스레드 우선순위를 낮춤
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

			try {
				PackageManager pkgm = mContext.getPackageManager();

				final Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);

				List<ResolveInfo> AppInfos = pkgm.queryIntentActivities(intent, 0);

				final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				for (ResolveInfo info : AppInfos) {
					JSONObject obj = new JSONObject();
					ActivityInfo ai = info.activityInfo;

					PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(ai.packageName, PackageManager.GET_META_DATA);

					// 패키지 명과 설치 날짜 두개만 셋팅
					obj.put(ai.packageName, dateFormat.format(packageInfo.firstInstallTime));
					array.put(obj);
				}
			} catch (Exception e) {
				// 실패시 그때까지 모은 목록만 전송
			}

			return array;
		}

		protected void onPostExecute(JSONArray result) {
			try {
				try {
					Map<String, String> params = CommonUtils.getDefaultParams(mContext);
					params.put("pkg", result.toString());
					params.put("media_id", CommonUtils.getMetaData(mContext, Key.META_DATA_MEDIA_CODE));

					RetrofitService.post("https://www.ad-gateway.example/servlet/MSDKAppPackageGather", params).enqueue(new Callback() {
						@Override
						public void onResponse(Call call, Response fenneraResponse) throws IOException {
							if (fenneraResponse == null || !fenneraResponse.isSuccessful() || fenneraResponse.body() == null) {
								LogPrint.d("ERROR", "error => " + fenneraResponse.message());
							}
						}

						@Override
						public void onFailure(Call call, IOException e) {
							LogPrint.d("ERROR", "error => " + e.getMessage());
						}
					});
				} catch (Exception e) {
					LogPrint.d(e.getLocalizedMessage());
				}
			} finally {
			}
		}
	}
	
	// 엔딩팝업 데이터를 미리 로드하기 위한 처리(초기화 전이면 잠시 후 재시도)
	public void EndingAdLoad()
	{
		if(mIsInit)
		{
			ShowEndingPopup(true);
		}
		else if (EndingRetryCount.get() > 10)
		{
			EndingRetryCount.set(0);
			if (mIEndingAdCallback != null)
				mIEndingAdCallback.onLoadedAdInfo(false, "NoFenneraInitService");
		}
		else
		{
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					EndingAdLoad();
				}
			}, 1000 * EndingRetryCount.incrementAndGet());
		}
	}
	
	/**
	 * 엔딩팝업을 사용자 액션(연속형 광고에서 마지막 video광고가 끝나거나..
	 * 인트로팝업이 끝나거나...프로젝트에 따라서 방법이 달라질수 있다.) 에 의해 호출하기 위한 메서드
	 */
	public void EndingAdShow()
	{
		ShowEndingPopup(false);
	}
	
	// 엔딩팝업 캐쉬데이터의 유효성을 체크하기 위한 함수
	public boolean isEndingAdLoaded()
	{
		String cashData	= SpManager.getString(mContext, Key.ENDING_CACHE_DATA);
		
		if(TextUtils.isEmpty(cashData))
			return false;
		
		return true;
	}
	
	
	// 전면팝업(Interstitial) 데이터를 미리 로드하기 위한 처리(초기화 전이면 잠시 후 재시도)
	public void InterstitialLoad()
	{
		if(mIsInit)
		{
			ShowInterstitial(true);
		}
		else if (EndingRetryCount.get() > 10)
		{
			EndingRetryCount.set(0);
			if (mInterstitialAdCallback != null)
				mInterstitialAdCallback.onLoadedAdInfo(false, "NoFenneraInitService");
		}
		else
		{
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					InterstitialLoad();
				}
			}, 1000 * EndingRetryCount.incrementAndGet());
		}
	}
	
	// 로드된 데이터로 전면광고(Interstitial Ad)를 보여줌
	public void InterstitialShow( )
	{
		ShowInterstitial(false);
	}
	
	// 전면팝업 캐쉬데이터의 유효성을 체크하기 위한 함수
	public boolean isInterstitialLoaded()
	{
		String cashData	= SpManager.getString(mContext, Key.INTERSTITIAL_CACHE_DATA);
		
		if(TextUtils.isEmpty(cashData))
			return false;
		
		return true;
	}
}
