/*
 * Receives the WeChat SDK's callback after an authorization request: onCreate hands the launching
 * intent to the shared WxHelper.mApi, which calls back onReq or onResp on this activity. A
 * successful response whose state matches the one WxHelper.login sends passes its code on to
 * WxHelper.requestToken, and the activity closes itself once the response is handled.
 */
package com.braravia.fkkxx.vivo.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.lu.common.utils.LogUtil;
import com.lu.plugin.wechat.WxHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信登录回调类
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static String TAG = "WXEntryActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Throws a NullPointerException if WxHelper.init has not yet run, because mApi is
            // still null; the catch then just closes the activity.
            WxHelper.mApi.handleIntent(getIntent(), this);
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        String result ;
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "授权取消";
                LogUtil.showToast(this,result);
                Log.e(TAG,result);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "授权失败";
                LogUtil.showToast(this,result);
                Log.e(TAG,result);
                break;
            case BaseResp.ErrCode.ERR_OK:
                SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
                String code = authResp.code;//code用于获取access_token
                String action = authResp.state;//请求时传入的状态标识
                // Only the state that WxHelper.login sets leads to the token exchange; any other
                // successful authorization is ignored.
                if(action.equals("wechat_sdk_bind")){
                    //绑定微信
                    LogUtil.showToast(this,"绑定微信成功");
                    WxHelper.requestToken(code);
                    Log.e(TAG,"绑定微信成功");
                }
                break;
        }
        // Runs for every error code, including ones not listed above, so the activity never stays
        // open after a response.
        finish();
    }

}
