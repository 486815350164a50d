/*
 * Logs info and error messages through android.util.Log only when the shared AnotherFragment
 * default has printing enabled; otherwise each call is dropped.
 */
package hk.renronor.gws.android.afragment.utils;

import android.util.Log;

import hk.renronor.gws.android.afragment.helper.AnotherFragment;

/**
 * @功能描述 AnotherFragment的日志, 只在AnotherFragment.getDefault().isPrintLog()时打印
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void i(String tag, String msg) {
        if (AnotherFragment.getDefault().isPrintLog()) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (AnotherFragment.getDefault().isPrintLog()) Log.e(tag, msg);
    }

}
