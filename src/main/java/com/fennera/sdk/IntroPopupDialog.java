package com.fennera.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.fennera.manager.SpManager;
import com.fennera.manager.Utils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows itself from the constructor, so creating an instance is enough to display it. Back key and
 * outside touches never dismiss it.
 */
class IntroPopupDialog extends Dialog implements View.OnClickListener {
    private final Context mContext;
    private final ArrayList<AdItem> arrayList = new ArrayList<>();

    public IntroPopupDialog(Context context) {
        super(context, R.style.ThemeDim);

        mContext = context;
        arrayList.clear();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fennera_intro_popup);
        setCancelable(false);
        mContext.getResources().getDisplayMetrics();
        show();

        if (getWindow() != null) {
            WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
            float _alpha = SpManager.getFloat(mContext);
            // Only a negative stored value falls back to 0.6. Zero and positive values are used as
            // stored, with no upper clamp here.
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
        // Without a network connection the dialog is dismissed right after it was shown.
        if (!Utils.isConnectNetwork(mContext)) {
            dismiss();
            return;
        }

        Map<String, String> params = CommonUtils.getDefaultParams(mContext);
        params.put("s", SpManager.getString(mContext, Key.FENNERA_MEDIA_INTRO_S_VALUE));
    }

    @Override
    public void onClick(View v) {
        // The cast requires the dialog's context to be an Activity. Any other context throws
        // ClassCastException here.
        if (v.getId() == R.id.okBtn) {
            ((Activity) mContext).finish();
            return;
        }

        if (v.getId() == R.id.closeBtn) {
            dismiss();
        }
    }


    //하단 소프트바가 있는지 체크
    private boolean hasSoftMenu() {
        boolean hasMenuKey = ViewConfiguration.get(mContext).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // A soft bar is assumed only when the device has neither a permanent menu key nor a
        // hardware back key.
        return !hasMenuKey && !hasBackKey;
    }

    //하단 소프트메뉴가 있으면 높이 가져옴
    @SuppressLint("DiscouragedApi")
    private int getSoftMenuHeight() {
        Resources resources = mContext.getResources();
        int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int h = 0;

        // getIdentifier returns 0 when no such resource exists, so the height then stays 0.
        if (resId > 0) {
            h = resources.getDimensionPixelSize(resId);
        }

        return h;
    }
}
