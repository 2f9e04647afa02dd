/*
 * Robolectric tests of the WeChat login flow, with WeChatApp answering as WeChat's app and
 * WeChatWebApi serving the web API on 127.0.0.1. Each test clicks the game's button and lets
 * WeChatApp deliver an answer to WXEntryActivity. It then polls the main looper until the
 * background HTTP replies are handled and their results are saved in GameApplication's data.
 * answer and restart must come before awaitNickname, which only waits and reads.
 */
package com.lu.plugin.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.braravia.fkkxx.vivo.wxapi.WXEntryActivity;
import com.lu.plugin.activity.GameActivity;
import com.lu.plugin.activity.GameApplication;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import wechat.WeChatApp;
import wechat.WeChatWebApi;

@RunWith(RobolectricTestRunner.class)
public class WxLoginTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server on its own port,
     * and stopWebApi shuts that server afterwards.
     */
    private final WeChatWebApi webApi;

    public WxLoginTest() throws Exception {
        webApi = new WeChatWebApi();
    }

    @After
    public void stopWebApi() {
        webApi.stop();
    }

    /** Starts the game, clicks 微信登录 and returns what it started. */
    static Intent startAndClickLogin() {
        GameActivity game = Robolectric.setupActivity(GameActivity.class);
        ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // This is null when the click started nothing, which the first test expects while WeChat
        // is not installed.
        return shadowOf(game.getApplication()).getNextStartedActivity();
    }

    static WXEntryActivity answer(int errCode, String code) {
        // The reset matters for awaitNickname: an older "not installed" toast would otherwise end
        // its wait at once.
        ShadowToast.reset();
        // install must come before the click; otherwise the click starts nothing,
        // startAndClickLogin returns null, and answer would dereference that null.
        WeChatApp.install();
        Intent answer = WeChatApp.answer(startAndClickLogin(), errCode, code);
        return Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
    }

    /** Runs the main looper until the web API's replies have saved kNickname, login() ran or the login failed. */
    static String awaitNickname() throws InterruptedException {
        // Polls at most 500 times, 10 ms apart (about 5 s), idling the main looper each time so
        // that Handler messages from NetworkUtil's threads are delivered. It stops early on the
        // not-installed toast, on kUserId being "" (the failed-code test expects that value), or
        // on a non-empty kNickname.
        for (int i = 0; i < 500 && !ShadowToast.showedToast("您还未安装微信客户端")
                && !"".equals(GameApplication.mApp.getData("kUserId", null))
                && GameApplication.mApp.getData("kNickname", "").isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return GameApplication.mApp.getData("kNickname", "");
    }

    static String restart(JSONObject session) throws InterruptedException {
        // kNickname is blanked so that awaitNickname waits for a value produced by this start
        // instead of returning an old one. The game is then started again, which the last test
        // relies on to check the saved session.
        GameApplication.mApp.saveData("kWxUserInfo", session.toString());
        GameApplication.mApp.saveData("kNickname", "");
        ShadowToast.reset();
        Robolectric.setupActivity(GameActivity.class);
        return awaitNickname();
    }

    @Test
    public void loginAsksWeChatOnlyWhenInstalled() {
        // Before install, the click starts no activity and only shows the toast.
        assertNull(startAndClickLogin());
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        WeChatApp.install();
        Intent request = startAndClickLogin();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        // Rebuilds the SendAuth request from the extras of the intent that was sent to WeChat.
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("wechat_sdk_bind", req.state);
    }

    @Test
    public void cancelledDeniedOrFailedLoginEnds() throws Exception {
        // isFinishing shows that WXEntryActivity closes itself after a cancel or a denial.
        assertTrue(answer(BaseResp.ErrCode.ERR_USER_CANCEL, null).isFinishing());
        assertEquals("授权取消", ShadowToast.getTextOfLatestToast());
        assertTrue(answer(BaseResp.ErrCode.ERR_AUTH_DENIED, null).isFinishing());
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        // "used code" was never issued, so /sns/oauth2/access_token finds no openid and answers
        // errcode 40001, and the login ends with kUserId "" and no nickname.
        answer(BaseResp.ErrCode.ERR_OK, "used code");
        assertEquals("", awaitNickname());
        assertEquals("", GameApplication.mApp.getData("kUserId", null));
    }

    @Test
    public void allowedAnswerSavesTokensAndProfile() throws Exception {
        // The issued code maps to a new openid with this nickname; exchanging it gives tokens and
        // the profile, and the assertions below check where they are saved.
        assertTrue(answer(BaseResp.ErrCode.ERR_OK, webApi.issueCode("微信玩家")).isFinishing());
        assertEquals("绑定微信成功", ShadowToast.getTextOfLatestToast());
        assertEquals("微信玩家", awaitNickname());
        GameApplication app = GameApplication.mApp;
        JSONObject info = new JSONObject(app.getData("kWxUserInfo", ""));
        assertTrue(info.has("access_token") && info.has("refresh_token"));
        assertEquals("微信玩家", info.getString("nickname"));
        assertEquals(info.getString("headimgurl"), app.getData("kAvatarUrl", ""));
        assertEquals(1, app.getData("kLoginType", 0));
        assertEquals(info.getString("openid"), app.getData("kUserId", ""));
    }

    @Test
    public void savedSessionIsCheckedAtStart() throws Exception {
        // These tokens were never issued by the web API, so the start-time check fails and no
        // nickname appears; since install has not run yet in this test, the latest toast is the
        // not-installed one.
        JSONObject unknown = new JSONObject().put("openid", "o1").put("access_token", "a").put("refresh_token", "r");
        assertEquals("", restart(unknown));
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());

        GameApplication.mApp.saveData("kWxUserInfo", "");
        answer(BaseResp.ErrCode.ERR_OK, webApi.issueCode("老玩家"));
        assertEquals("老玩家", awaitNickname());
        JSONObject saved = new JSONObject(GameApplication.mApp.getData("kWxUserInfo", ""));
        assertEquals("老玩家", restart(saved));
        // The access_token "a" is unknown to the web API, so the start has to use the
        // refresh_token, and the saved session then holds a new refresh_token.
        assertEquals("老玩家", restart(saved.put("access_token", "a")));
        JSONObject refreshed = new JSONObject(GameApplication.mApp.getData("kWxUserInfo", ""));
        assertTrue(!refreshed.getString("refresh_token").equals(saved.getString("refresh_token")));
    }
}
