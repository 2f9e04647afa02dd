/*
 * Returns the given Context's Resources through one static call.
 */
package com.lu.common.utils;

import android.content.Context;
import android.content.res.Resources;

public class AppUtil {

    public static Resources getRes(Context context){
        return context.getResources();
    }
}
