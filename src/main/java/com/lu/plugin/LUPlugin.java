/*
 * Static entry points that store game values in the GameApplication given to init. init must run
 * first, because the other calls dereference that saved app.
 */
package com.lu.plugin;

import com.lu.plugin.activity.GameApplication;

/**
 * 插件面向游戏的一侧，数据存入GameApplication的持久数据
 */
public class LUPlugin {
    private static GameApplication mApp;

    public static void init(GameApplication app){
        mApp = app;
    }

    public static void setUserData(String key, String value){
        mApp.saveData(key,value);
    }

    public static void onLogin(int type, String userId){
        mApp.saveData("kLoginType",type);
        mApp.saveData("kUserId",userId);
    }
}
