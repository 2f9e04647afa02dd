/*
 * Application class that keeps a static reference to itself and a private preferences store named
 * PersistentData, which other code reads and writes through saveData and the typed getData
 * overloads. The store is opened in onCreate before LUPlugin.init, so plugin setup can already use
 * it.
 */
package com.lu.plugin.activity;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.lu.plugin.LUPlugin;

public class GameApplication extends MultiDexApplication {

    public static GameApplication mApp = null;
    private SharedPreferences mPersistentData;

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = this;
        mPersistentData = getSharedPreferences("PersistentData",Context.MODE_PRIVATE);
        LUPlugin.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Writes only Integer, Boolean, String, Float and Long values; any other type, or null, writes
     * nothing but still commits. commit blocks until the write is done, so a following getData
     * sees the value.
     */
    public void saveData(String key, Object val){
        SharedPreferences.Editor editor = mPersistentData.edit();
        if(val instanceof Integer){
            editor.putInt(key,(int)val);
        }
        if(val instanceof Boolean){
            editor.putBoolean(key,(Boolean)val);
        }
        if(val instanceof String){
            editor.putString(key,(String)val);
        }
        if(val instanceof Float){
            editor.putFloat(key,(Float)val);
        }
        if(val instanceof Long){
            editor.putLong(key,(Long)val);
        }
        editor.commit();
    }

    /**
     * The overload is picked by the default's type, e.g. getData("k", 0) reads an int; reading a
     * key that was stored under another type throws ClassCastException.
     */
    public boolean getData(String key,boolean defValue){
        return mPersistentData.getBoolean(key,defValue);
    }
    public int getData(String key,int defValue){
        return mPersistentData.getInt(key,defValue);
    }
    public String getData(String key,String defValue){
        return mPersistentData.getString(key,defValue);
    }
    public float getData(String key,float defValue){
        return mPersistentData.getFloat(key,defValue);
    }
    public long getData(String key,long defValue){
        return mPersistentData.getLong(key,defValue);
    }
}
