/*
 * Drives WeChat login for the plugin: init registers the app and tries to resume a saved session,
 * login starts a fresh authorization, and requestToken is called from WXEntryActivity with the
 * resulting code. Each HTTP request is sent with a numeric tag and its reply is handled by the
 * matching case in WxHandler, which chains the next request: a code becomes tokens (1), a saved
 * token is checked (2) and refreshed if invalid (3), and any valid token leads to the profile
 * fetch (4). Session fields are static and shared, and each change is saved as JSON under
 * kWxUserInfo in GameApplication's preferences.
 */
package com.lu.plugin.wechat;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lu.common.utils.AppUtil;
import com.lu.common.utils.LogUtil;
import com.lu.common.utils.NetworkUtil;
import com.lu.plugin.LUPlugin;
import com.lu.plugin.R;
import com.lu.plugin.activity.GameApplication;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WxHelper {
    private static String TAG = "WxHelper";

    /**
     * Null until init runs; WXEntryActivity uses it to route SDK callbacks to this class.
     */
    public static IWXAPI mApi;
    private static Activity mActivity;
    private static WxHandler mHandler;

    private static String mAccessToken;
    private static String mRefreshToken;
    public static String mOpenId;
    public static String mIconAddress;
    public static String mNickname;

    /**
     * Must be called before login or any request, since they read mApi, mActivity and mHandler.
     * mHandler is created before requestAuth because that request's reply is handled by it.
     */
    public static void init(Activity activity){
        mActivity = activity;
        mApi = WXAPIFactory.createWXAPI(activity,AppUtil.getRes(activity).getString(R.string.wx_app_id),false);
        mApi.registerApp(AppUtil.getRes(activity).getString(R.string.wx_app_id));
        mHandler = new WxHandler();
        requestAuth();
    }

    public static void login(){
        if (!mApi.isWXAppInstalled()) {
            LogUtil.showToast(mActivity,"您还未安装微信客户端");
            return;
        }
        final SendAuth.Req req = new SendAuth.Req();
        // state is echoed back in the response, and WXEntryActivity only exchanges the code when
        // it equals this value.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_bind";
        Log.e(TAG,req.toString());
        mApi.sendReq(req);
    }

    /**
     * Exchanges the one-time authorization code for access and refresh tokens; the reply is
     * handled by case 1.
     */
    public static void requestToken(String code){
        NetworkUtil.sendRequest(mHandler,
                String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                        AppUtil.getRes(mActivity).getString(R.string.wx_app_id),
                        AppUtil.getRes(mActivity).getString(R.string.wx_app_secret),
                        code),
                1,false);
    }

    private static void requestUserInfo(){
        NetworkUtil.sendRequest(mHandler,
                String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                        mAccessToken,
                        mOpenId),
                4,false);
    }

    private static void requestAuth(){
        try {
            // With nothing saved, the empty default is not valid JSON and the method returns
            // without a request; a saved object missing any of the three keys also returns here,
            // though fields read before the missing key keep their new values.
            JSONObject info = new JSONObject(GameApplication.mApp.getData("kWxUserInfo",""));
            mOpenId = info.getString("openid");
            mAccessToken = info.getString("access_token");
            mRefreshToken = info.getString("refresh_token");
        } catch (JSONException e) {
            return;//没有保存的微信会话
        }
        NetworkUtil.sendRequest(mHandler,
                String.format("https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s",
                        mAccessToken,
                        mOpenId),
                2,false);
    }

    private static void requestRefreshToken() {
        NetworkUtil.sendRequest(mHandler,
                String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s",
                        AppUtil.getRes(mActivity).getString(R.string.wx_app_id),
                        mRefreshToken),
                3,false);
    }

    /**
     * Only non-null fields are written, and the whole object replaces what was stored, so a field
     * that is null now disappears from the saved session.
     */
    private static void saveUserInfo() throws JSONException {
        JSONObject info = new JSONObject();
        if(mOpenId != null) {
            info.put("openid", mOpenId);
        }
        if(mAccessToken != null) {
            info.put("access_token", mAccessToken);
        }
        if(mRefreshToken  != null) {
            info.put("refresh_token", mRefreshToken);
        }
        if(mNickname != null) {
            info.put("nickname", mNickname);
        }
        if(mIconAddress != null) {
            info.put("headimgurl", mIconAddress);
        }
        GameApplication.mApp.saveData("kWxUserInfo",info.toString());
    }

    private static class WxHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    try {
                        // A reply without openid, access_token or refresh_token, such as an error
                        // reply, throws here and reports failure with onLogin(0, ""); on success
                        // the profile fetch is started before onLogin(1, ...) is reported.
                        JSONObject jsonObject = new JSONObject(msg.getData().getString("result"));
                        mOpenId = jsonObject.getString("openid");
                        mAccessToken = jsonObject.getString("access_token");
                        mRefreshToken = jsonObject.getString("refresh_token");
                        saveUserInfo();
                        requestUserInfo();
                        LUPlugin.onLogin(1,mOpenId);
                    } catch (JSONException e) {
                        Log.e(TAG,e.getMessage());
                        LUPlugin.onLogin(0,"");
                    }
                    break;
                case 2:
                    try {
                        // errcode 0 means the saved access token is still valid; any other value,
                        // e.g. for an expired token, falls to a refresh. A reply without errcode
                        // is only logged and nothing further happens.
                        int errorCode = new JSONObject(msg.getData().getString("result")).getInt("errcode");
                        if(errorCode == 0){
                            requestUserInfo();
                        }else{
                            requestRefreshToken();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG,e.getMessage());
                    }
                    break;
                case 3:
                    try {
                        JSONObject jsonObject = new JSONObject(msg.getData().getString("result"));
                        // A reply without openid means the refresh token was also rejected, so a
                        // new interactive login is started.
                        String openId = jsonObject.optString("openid",null);
                        if(openId == null)
                            login();
                        else {
                            String accessToken = jsonObject.getString("access_token");
                            String refreshToken = jsonObject.getString("refresh_token");
                            mOpenId = openId;
                            mAccessToken = accessToken;
                            mRefreshToken = refreshToken;
                            saveUserInfo();
                            requestUserInfo();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG,e.getMessage());
                    }
                    break;
                case 4:
                    try {
                        JSONObject jsonObject = new JSONObject(msg.getData().getString("result"));
                        mOpenId =jsonObject.getString("openid");
                        mIconAddress =jsonObject.getString("headimgurl");
                        String userName = String.valueOf(jsonObject.get("nickname"));
                        try {
                            // Re-reads the nickname's characters as ISO-8859-1 bytes and decodes
                            // them as UTF-8, e.g. the two characters Ã© become é; if this throws,
                            // mNickname keeps its earlier value.
                            mNickname = new String(userName.getBytes( "ISO-8859-1"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        LUPlugin.setUserData("kNickname",mNickname);
                        LUPlugin.setUserData("kAvatarUrl",mIconAddress);
                        // Saved after the profile fields are set, so the stored session also
                        // carries nickname and headimgurl.
                        saveUserInfo();
                        Log.e(TAG,"------------------OpenID-----------------:::::"+mOpenId);
                        Log.e(TAG,"------------------UserName-----------------:::::"+mNickname);
                        Log.e(TAG,"------------------IconAddress-----------------:::::"+mIconAddress);
                    } catch (JSONException e) {
                        Log.e(TAG,e.getMessage());
                    }
            }
        }
    }
}
