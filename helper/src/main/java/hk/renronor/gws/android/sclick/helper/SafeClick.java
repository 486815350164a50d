/*
 * Keeps one lazily created shared instance holding an interval, 750 by default, which callers read
 * through interval() and change with a chainable setter.
 */
package hk.renronor.gws.android.sclick.helper;

public class SafeClick {

    private static SafeClick sInstance;
    private int mInterval = 750;

    public static SafeClick getDefault() {
        if (sInstance == null) {
            sInstance = new SafeClick();
        }
        return sInstance;
    }

    private SafeClick() {

    }

    public int interval() {
        return mInterval;
    }

    public SafeClick setInterval(int interval) {
        // Any int is stored as given, including zero or negatives; returning this lets calls chain
        // after getDefault().
        mInterval = interval;
        return this;
    }

}
