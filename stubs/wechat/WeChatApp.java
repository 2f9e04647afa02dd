/*
 * Stand-in for WeChat's app under Robolectric (a sign-in service, not rebuilt): installed as
 * package com.tencent.mm, it answers an auth request through the real SDK, as WeChat does.
 */
package wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.RuntimeEnvironment;

public class WeChatApp {

    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Sends the user's answer to the app's WXEntryActivity; returns the intent that starts it. */
    public static Intent answer(Intent request, int errCode, String code) {
        // No user is asked here: errCode and code come from the caller, whereas WeChat's app has
        // the user make the choice on its authorization screen.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = new SendAuth.Req(request.getExtras()).state;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        Application app = RuntimeEnvironment.getApplication();
        args.targetPkgName = app.getPackageName();
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity();
    }
}
