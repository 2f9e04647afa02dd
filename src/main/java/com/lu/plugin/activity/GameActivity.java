/*
 * Screen that prepares WxHelper with this Activity and shows a single centered button that starts
 * the WeChat login when tapped.
 */
package com.lu.plugin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lu.plugin.wechat.WxHelper;

public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs before the button exists, so a tap can never reach login() ahead of init.
        WxHelper.init(this);
        Button login = new Button(this);
        login.setText("微信登录");
        login.setOnClickListener(v -> WxHelper.login());
        setContentView(login, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
