/*
 * Defines the contract a fragment in this framework implements. It keeps the enter and exit
 * animator resources to replay while the back stack is popped, decides whether back navigation is
 * allowed or handled, and reports and receives its topmost state.
 */
package hk.renronor.gws.android.afragment.ui.fragment;

import android.support.annotation.AnimatorRes;

/**
 * @功能描述 Fragment应该实现的接口
 */
public interface IRootFragment {

    /**
     * fragmentManager.POP_BACK_STACK_INCLUSIVE执行的过程中,
     * 栈中的Fragment的动画要和用户希望的一致
     */
    void setAnimations(@AnimatorRes int enter, @AnimatorRes int exit);

    @AnimatorRes
    int getEnterAnimation();

    @AnimatorRes
    int getExitAnimation();

    /**
     * 是否可以返回
     */
    boolean canBack();

    /**
     * 如果处理了返回键,请返回true，否则,false
     */
    boolean onBackPressed();

    /**
     * 栈中不是栈顶的Fragment可见性改变的回调
     */
    void onTopmostChanged(boolean visible);

    /**
     * 栈中的某一个Fragment是否是栈顶
     */
    boolean isTopMost();

}
