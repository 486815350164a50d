package hk.renronor.gws.android.afragment.ui.activity;

import android.app.FragmentManager;

/**
 * @功能描述 Activity应该实现的接口
 */
public interface IRootActivity {

    /**
     * 获取FragmentManager.
     */
    @Deprecated
    FragmentManager getFragmentManager();

    /**
     * 容器为空回调.
     */
    @Deprecated
    void onContainerEmpty(int containerId);

    /**
     * 容器改变回调.
     */
    void onContainerChange(int containerId);

}
