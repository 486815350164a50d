/*
 * Keeps global switches for the fragment framework in one lazily created instance. getDefault
 * builds the instance on its first call and returns the same one afterwards. Each setter returns
 * that instance, so several settings can be chained in one expression, and the is-getters read
 * them back.
 */
package hk.renronor.gws.android.afragment.helper;

/**
 * @功能描述 AnotherFragment全局框架设置
 */
public final class AnotherFragment {

    private static AnotherFragment sInstance;

    /**
     * The defaults are: logging off, topmost callbacks on, and exceptions on state loss on.
     */
    private boolean mPrintLog = false;

    private boolean mNotifyTopmost = true;

    /**
     * 是否在fragmentManager.isStateSaved()的时候抛出异常
     */
    private boolean mThrowStateLost = true;

    public static AnotherFragment getDefault() {
        return sInstance == null ? (sInstance = new AnotherFragment()) : sInstance;
    }

    /**
     * The constructor is private, so getDefault is the only way to get an instance.
     */
    private AnotherFragment() {
    }

    /**
     * 是否打印AnotherFragment的日志
     */
    public boolean isPrintLog() {
        return mPrintLog;
    }

    public AnotherFragment printLog(boolean printLog) {
        mPrintLog = printLog;
        return this;
    }

    /**
     * 是否进行 TopMost改变函数的回调
     */
    public boolean isNotifyTopmost() {
        return mNotifyTopmost;
    }

    public AnotherFragment notifyTopmost(boolean notifyTopmost) {
        mNotifyTopmost = notifyTopmost;
        return this;
    }

    /**
     * 是否在 FragmentManager.isStateSaved的的时候抛出异常
     */
    public boolean isThrowStateLost() {
        return mThrowStateLost;
    }

    public AnotherFragment throwStateLost(boolean throwStateLost) {
        this.mThrowStateLost = throwStateLost;
        return this;
    }

}
