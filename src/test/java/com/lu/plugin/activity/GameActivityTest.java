/*
 * Robolectric tests that start GameActivity and check what it leaves behind: the application in
 * GameApplication.mApp, WxHelper's mApi, and the login button as the content view's first child. A
 * second test saves int, boolean, String, float and long values and reads each one back through
 * getData, using a default of the same type.
 */
package com.lu.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;

import com.lu.plugin.wechat.WxHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void startShowsLoginButton() {
        GameActivity activity = Robolectric.setupActivity(GameActivity.class);
        assertSame(activity.getApplication(), GameApplication.mApp);
        assertNotNull(WxHelper.mApi);
        Button login = (Button) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("微信登录", login.getText().toString());
        assertTrue(login.isShown());
    }

    @Test
    public void persistentDataReadsBackEachKind() {
        GameApplication app = GameApplication.mApp;
        app.saveData("i", 7);
        app.saveData("b", true);
        app.saveData("s", "text");
        app.saveData("f", 1.5f);
        // 1L << 40 is outside int range, so reading it back shows that the long value survives
        // intact.
        app.saveData("l", 1L << 40);
        assertEquals(7, app.getData("i", 0));
        assertTrue(app.getData("b", false));
        assertEquals("text", app.getData("s", ""));
        assertEquals(1.5f, app.getData("f", 0f), 0);
        assertEquals(1L << 40, app.getData("l", 0L));
    }
}
