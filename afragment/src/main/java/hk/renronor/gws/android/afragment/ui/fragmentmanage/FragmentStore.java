/*
 * Keeps a stack of fragments per container on top of the platform FragmentManager, and records
 * each stack as an ordered list of internal tags. Each fragment gets a random UUID tag stored in
 * its arguments. Caller-supplied tags map to these internal tags, and a separate map records each
 * tag's last shown or hidden state. Every public operation builds a FragmentTransaction and
 * commits it. Only after a commit succeeds does it update the bookkeeping through the complete*
 * methods, notify topmost changes and call the activity's container callbacks. getInstanceState
 * saves the maps and stacks, and the constructor restores them and finds the recreated fragments
 * by their internal tags.
 */
package hk.renronor.gws.android.afragment.ui.fragmentmanage;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.AnimatorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import hk.renronor.gws.android.afragment.R;
import hk.renronor.gws.android.afragment.helper.AnotherFragment;
import hk.renronor.gws.android.afragment.ui.activity.IRootActivity;
import hk.renronor.gws.android.afragment.ui.fragment.IRootFragment;
import hk.renronor.gws.android.afragment.utils.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class FragmentStore {

    /**
     * Log tag built from the runtime class, so a subclass logs under its own simple name.
     */
    protected final String INTERNALTAG = "AnotherFragment:" + getClass().getSimpleName();

    /**
     * Key in each fragment's own arguments Bundle under which its internal UUID tag is kept, so
     * the tag travels with the fragment across state restoration.
     */
    private static final String BUNDLE_TAG_FRAGMENT_TAG = "afragment:fragment.tag";
    private static final String BUNDLE_TAG_FRAGMENT_VISIBILITY = "afragment:fragment.visibility";

    //region savedInstanceState key
    private static final String BUNDLE_TAG_TAGMAP = "afragment:tagmap";
    /**
     * This key and the ones beside it name the top-level entries of the Bundle from
     * getInstanceState, which the constructor reads back from savedInstanceState.
     */
    private static final String BUNDLE_TAG_VISIBILITYMAP = "afragment:visibilitymap";
    private static final String BUNDLE_TAG_STACKS = "afragment:stacks";
    //endregion

    private final Object mLock = new Object();

    /**
     * Supplies the FragmentManager and receives onContainerChange and onContainerEmpty callbacks
     * after successful operations.
     */
    private IRootActivity mActivity;

    //region manage struct
    private HashMap<String, String> mTagMap = new HashMap<>();
    /**
     * Internal tag to its last recorded visibility, written by add, show and hide. A tag with no
     * entry is treated as visible.
     */
    private HashMap<String, Boolean> mVisibilityMap = new HashMap<>();
    /**
     * Container id to its ContainerInfo, whose fragmentTags list is ordered bottom to top: index 0
     * is the root and the last index is the topmost fragment.
     */
    private SparseArray<ContainerInfo> mStacks = new SparseArray<>();
    /**
     * Internal tag to live fragment instance. It is not part of the saved state, so the
     * constructor rebuilds it from the FragmentManager after a restore.
     */
    private HashMap<String, Object> mFragmentInstances = new HashMap<>();
    //endregion

    public <T extends Fragment & IRootFragment> FragmentStore(@NonNull IRootActivity activity,
                                                              @Nullable Bundle savedInstanceState) {
        // Without saved state, all structures start empty.
        mActivity = activity;

        if (savedInstanceState != null) {
            Serializable tagmap = savedInstanceState.getSerializable(BUNDLE_TAG_TAGMAP);
            Serializable visibilityMap = savedInstanceState.getSerializable(BUNDLE_TAG_VISIBILITYMAP);
            SparseArray<ContainerInfo> stacks = savedInstanceState.getSparseParcelableArray(BUNDLE_TAG_STACKS);

            // Each structure is restored on its own, so a missing entry keeps the empty default
            // made at field initialisation.
            if (tagmap != null) {
                mTagMap = (HashMap<String, String>) tagmap;
                LogUtil.i(INTERNALTAG, "FragmentStore create from saved state, mTagMap restored");
            }

            if (visibilityMap != null) {
                mVisibilityMap = (HashMap<String, Boolean>) visibilityMap;
                LogUtil.i(INTERNALTAG, "FragmentStore create from saved state, mVisibilityMap restored");
            }

            if (stacks != null) {
                mStacks = stacks;
                LogUtil.i(INTERNALTAG, "FragmentStore create from saved state, mStacks restored");
            }


            // Gathers the tags of every container before any lookup, so the instance map can be
            // refilled for all stacks.
            List<String> tags = new ArrayList<>();
            for (int i = 0; i < mStacks.size(); i++) {
                ContainerInfo containerInfo = mStacks.get(mStacks.keyAt(i));

                for (String tag : containerInfo.fragmentTags) {
                    tags.add(tag);
                }
            }

            for (String tag : tags) {
                // add and replace pass the internal tag as the FragmentManager tag, which is why
                // the recreated fragment can be found under the same string here.
                Fragment fragment = getFragmentManager().findFragmentByTag(tag);
                // A missing fragment or one that is not an IRootFragment gets no instance entry,
                // but its tag stays in mStacks. The put must come before hide so the hide call's
                // topmost pass can find at least this fragment.
                if (fragment instanceof IRootFragment) {
                    mFragmentInstances.put(tag,  fragment);
                    // re-apply the hidden state recorded before the state was saved
                    if (!getVisibility(fragment))
                        hide((T)fragment);
                    LogUtil.i(INTERNALTAG, String.format("FragmentStore restored an instance. Tag: %s, Fragment: %s", tag, fragment.getClass().getSimpleName()));
                }
            }
        }


    }

    /**
     * The returned Bundle holds the three structures as top-level entries, and the constructor
     * reads them straight from the Bundle it is given. So this Bundle itself, not one wrapping it,
     * must be passed back in. Instances are left out because the platform recreates the fragments.
     */
    public Bundle getInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_TAG_TAGMAP,  mTagMap);
        bundle.putSerializable(BUNDLE_TAG_VISIBILITYMAP,  mVisibilityMap);
        bundle.putSparseParcelableArray(BUNDLE_TAG_STACKS,  mStacks);
        return bundle;
    }





    private FragmentManager getFragmentManager() {
        return mActivity.getFragmentManager();
    }

    @Nullable
    private String getTopFragmentTag(int containerId) {
        return this.getTopNFragmentTag(containerId, 0);
    }

    /**
     * n counts down from the top. For tags [a, b, c], n = 0 gives index 2 (c) and n = 1 gives 3 -
     * 1 - 1 = 1 (b). Any n of 3 or more, or an unknown container, gives null.
     */
    @Nullable
    private String getTopNFragmentTag(int containerId, int n) {
        ContainerInfo containerInfo = mStacks.get(containerId);
        if (containerInfo != null && containerInfo.fragmentTags.size() > n)
            return containerInfo.fragmentTags.get(containerInfo.fragmentTags.size() - n - 1);
        return null;
    }


    /**
     * Unchecked cast of whatever the instance map holds, or null if the tag is not tracked or the
     * instance was dropped.
     */
    @Nullable
    private <T extends Fragment & IRootFragment> T getFragmentByTag(String internalTag) {
        return (T) mFragmentInstances.get(internalTag);
    }

    /**
     * Assign or get an internal tag for a fragment
     *
     * @param fragment
     * @param <T>
     * @return
     */
    @NonNull
    private <T extends Fragment & IRootFragment> String assignTag(T fragment) {

        // An existing tag in the arguments is reused, so a fragment that already went through add
        // or replace keeps the same internal tag.
        String uuid = getTag(fragment);

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // The tag is written into the fragment's existing arguments when there are any, so the
            // caller's own arguments are kept alongside it.
            Bundle bundle = fragment.getArguments();
            if (bundle == null) bundle = new Bundle();
            bundle.putString(BUNDLE_TAG_FRAGMENT_TAG, uuid);
            fragment.setArguments(bundle);
            LogUtil.i(INTERNALTAG, String.format(Locale.getDefault(), "Assigned new tag to fragment. Fragment: %s, Tag: %s",
                    fragment.getClass().getSimpleName(), uuid));
        }

        return uuid;
    }


    /**
     * Null when the fragment has no arguments or was never given a tag by assignTag.
     */
    @Nullable
    private String getTag(Fragment fragment) {
        Bundle bundle = fragment.getArguments();
        if (bundle != null)
            return bundle.getString(BUNDLE_TAG_FRAGMENT_TAG);
        return null;
    }

    private boolean getVisibility(Fragment fragment) {
        // visibility is read from the recorded map; unknown fragments count as visible
        String tag = getTag(fragment);
        if (tag == null) return true;
        // The null check avoids unboxing a missing Boolean in the next line.
        if (mVisibilityMap.get(tag) == null) return true;
        return mVisibilityMap.get(tag);
    }

    /**
     * Fragments without an internal tag are ignored, so their visibility stays at the visible
     * default.
     */
    private void setVisibility(Fragment fragment, boolean visibility) {
        String tag = getTag(fragment);
        if (tag == null) return;
        mVisibilityMap.put(tag, visibility);
    }


    /**
     * Build the transactions that empty a container. Instance references are removed separately
     * once the transactions have been committed.
     *
     * @param containerId
     * @return List of transaction to commit completely flush old {@linkplain Fragment}s, or null if the container is empty
     */
    @SuppressLint("CommitTransaction")
    private <T extends Fragment & IRootFragment> List<FragmentTransaction> getFlushTransactions(int containerId, int overrideAnimation) {

        // For tags [a, b, c] with all instances found, a and b go into the non-animated
        // transaction and only c, the topmost, gets the animated one. With one fragment, only the
        // animated transaction exists.
        ContainerInfo containerInfo = mStacks.get(containerId);
        if (containerInfo != null && containerInfo.fragmentTags.size() > 0) {

            List<T> pending = new ArrayList<>();
            for (int i = 0; i < containerInfo.fragmentTags.size(); i++) {
                T fragment = getFragmentByTag(containerInfo.fragmentTags.get(i));
                // Tags with no live instance are skipped, so the animated removal goes to the last
                // fragment that was found. If none are found, an empty list is returned rather
                // than null.
                if (fragment != null) pending.add(fragment);
            }

            FragmentTransaction aniTransaction = null;
            FragmentTransaction nonaniTransaction = null;

            for (int i = 0; i < pending.size(); i++) {
                T fragment = pending.get(i);
                if (i == pending.size() - 1) {
                    if (aniTransaction == null) {
                        aniTransaction = getFragmentManager().beginTransaction();
                        // Custom animations are set when the fragment defines both animations or
                        // an override is given. The override only replaces the exit animation. For
                        // example, override -1 with both set uses the fragment's own pair, while
                        // an override of Y gives (fragment enter, Y).
                        if ((fragment.getEnterAnimation() != -1 && fragment.getExitAnimation() != -1) || overrideAnimation != -1)
                            aniTransaction.setCustomAnimations(fragment.getEnterAnimation(), overrideAnimation == -1 ? fragment.getExitAnimation() : overrideAnimation);
                    }
                    aniTransaction.remove(fragment);
                } else {
                    if (nonaniTransaction == null) {
                        nonaniTransaction = getFragmentManager().beginTransaction();
                        nonaniTransaction.setCustomAnimations(R.animator.animator_fragment_no_ani, R.animator.animator_fragment_no_ani);
                    }
                    nonaniTransaction.remove(fragment);
                }
            }

            // The non-animated transaction comes first in the list, so callers that commit in list
            // order remove the lower fragments before the animated top one.
            List<FragmentTransaction> fragmentTransactions = new ArrayList<>();
            if (nonaniTransaction != null) fragmentTransactions.add(nonaniTransaction);
            if (aniTransaction != null) fragmentTransactions.add(aniTransaction);

            return fragmentTransactions;
        }

        return null;
    }


    /**
     * Does nothing unless enabled globally. Otherwise, the first fragment recorded as visible from
     * the top of the stack (last index downward) gets true and every other fragment gets false.
     */
    private <T extends Fragment & IRootFragment> void notifyTopmost(int containerId) {

        // The global setting is checked first, so no onTopmostChanged call happens at all when it
        // is off.
        if (!AnotherFragment.getDefault().isNotifyTopmost()) {
            return;
        }
        ContainerInfo containerInfo = mStacks.get(containerId);
        if (containerInfo == null) return;

        boolean foundVisible = false;
        // Walks from the top down. For [a, b, c] with c hidden: c gets false, b is the first
        // visible one and gets true, and a gets false.
        for (int i = containerInfo.fragmentTags.size() - 1; i >= 0; i--) {
            T fragment = getFragmentByTag(containerInfo.fragmentTags.get(i));

            if (fragment == null) {
                // A tracked tag with no instance is logged and skipped, and it does not count as
                // the visible topmost.
                LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(), "Unexpected behaviour: getFragmentByTag return null. Index: %d, Container: %d",
                        i, containerId));
                continue;
            }

            if (!foundVisible && getVisibility(fragment)) {
                foundVisible = true;
                fragment.onTopmostChanged(true);
            } else {
                fragment.onTopmostChanged(false);
            }
        }
    }




    //region complete transaction



    private void completeAppendTransaction(int containerId, IRootFragment fragment, String tag) {
        // Each complete* method runs only after a successful commit, and each holds mLock while it
        // changes mStacks and mFragmentInstances. The container entry is created on first append.
        synchronized (mLock) {
            ContainerInfo containerInfo = mStacks.get(containerId);
            if (containerInfo == null) {
                containerInfo = new ContainerInfo();
            }
            containerInfo.fragmentTags.add(tag);
            mStacks.put(containerId, containerInfo);
            mFragmentInstances.put(tag, fragment);
        }
    }

    /**
     * Instances of every previous tag are dropped and the stack becomes just the new tag. Their
     * entries in mTagMap and mVisibilityMap are left as they are, so findFragmentByTag on an old
     * caller tag then returns null.
     */
    private void completeReplaceTransaction(int containerId, IRootFragment fragment, String tag) {
        synchronized (mLock) {
            ContainerInfo containerInfo = mStacks.get(containerId);
            if (containerInfo != null) {
                for (String s : containerInfo.fragmentTags) {
                    mFragmentInstances.remove(s);
                }
            }

            containerInfo = new ContainerInfo();
            containerInfo.fragmentTags.add(tag);
            mStacks.put(containerId, containerInfo);
            mFragmentInstances.put(tag, fragment);
        }

    }

    /**
     * List.remove(Object) drops the first matching tag. An unknown tag leaves the list unchanged,
     * and an unknown container gets an empty entry.
     */
    private void completeRemoveTransaction(int containerId, String tag) {
        synchronized (mLock) {
            ContainerInfo containerInfo = mStacks.get(containerId);
            if (containerInfo == null) {
                containerInfo = new ContainerInfo();
            }
            containerInfo.fragmentTags.remove(tag);
            mStacks.put(containerId, containerInfo);
            mFragmentInstances.remove(tag);
        }
    }

    /**
     * An empty ContainerInfo is stored instead of deleting the key. getCount and isEmpty give 0
     * and true either way.
     */
    private void completeFlushTransaction(int containerId) {
        synchronized (mLock) {
            ContainerInfo containerInfo = mStacks.get(containerId);
            if (containerInfo != null) {
                for (String s : containerInfo.fragmentTags) {
                    mFragmentInstances.remove(s);
                }
            }

            containerInfo = new ContainerInfo();
            mStacks.put(containerId, containerInfo);
        }
    }


    //endregion

    //region public -- <Group utility>


    public int getCount(int containerId) {
        ContainerInfo containerInfo = mStacks.get(containerId);
        // An untracked container counts as 0 fragments.
        return containerInfo == null ? 0 : containerInfo.fragmentTags.size();
    }

    public boolean isEmpty(int containerId) {
        ContainerInfo containerInfo = mStacks.get(containerId);
        return containerInfo == null || containerInfo.fragmentTags.size() == 0;
    }

    /**
     * True only when the fragment's internal tag is in this container, so a fragment tracked in
     * another container, or one with no tag yet, gives false.
     */
    public <T extends Fragment & IRootFragment> boolean isExist(int containerId, T fragment) {
        String tag = getTag(fragment);
        if (tag != null) {
            ContainerInfo containerInfo = mStacks.get(containerId);
            if (containerInfo != null && containerInfo.fragmentTags.contains(tag)) return true;
        }

        return false;
    }

    /**
     * Return top fragment of a container
     *
     * @param containerId
     * @param <T>
     * @return null if empty
     */
    @Nullable
    public <T extends Fragment & IRootFragment> T getTopFragment(int containerId) {
        // Same as getTopNFragment with n = 0.
        return getTopNFragment(containerId, 0);
    }


    @Nullable
    public <T extends Fragment & IRootFragment> T getTopNFragment(int containerId, int n) {
        String internalTag = getTopNFragmentTag(containerId, n);
        if (internalTag == null) return null;
        // Null when the tag exists in the stack but its instance is missing, for example one
        // skipped during a restore.
        return (T) mFragmentInstances.get(internalTag);
    }

    @Nullable
    public <T extends Fragment & IRootFragment> T findFragmentByTag(String tag) {
        // Two lookups: caller tag to internal tag, then internal tag to instance. Either one
        // missing gives null.
        String internalTag = mTagMap.get(tag);
        if (internalTag == null) return null;
        return (T) mFragmentInstances.get(internalTag);
    }

    //endregion

    //region public -- <Group flush>


    public void flush(int containerId) {
        // -1 means no override animation, here and in the other overloads.
        flush(containerId, -1);
    }

    public void flush(int containerId, int overrideAnimation) {
        List<FragmentTransaction> fragmentTransactions = getFlushTransactions(containerId, overrideAnimation);
        // Nothing happens for an unknown or empty container, and no callback is made.
        if (fragmentTransactions != null && fragmentTransactions.size() > 0) {
            try {
                for (FragmentTransaction fragmentTransaction : fragmentTransactions) {
                    // All transactions are committed before any bookkeeping. If one commit throws,
                    // the commits before it stay applied while the stack and instance map are
                    // unchanged. Flush calls neither notifyTopmost nor onContainerEmpty.
                    fragmentTransaction.commit();
                }
                completeFlushTransaction(containerId);
                mActivity.onContainerChange(containerId);

            } catch (IllegalStateException e) {
                // On a commit failure, the global setting decides between rethrowing and only
                // logging. In both cases the bookkeeping below the failing commit is skipped.
                if (AnotherFragment.getDefault().isThrowStateLost()) throw e;
                LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(),
                        "IllegalStateException detected, it may due to state lost. Exception: %s", e.toString()));
            }
        }
    }


    //endregion

    //region public -- <Group back>

    /**
     * Back until root fragment
     *
     * @param containerId
     * @return
     */
    public boolean back(int containerId) {
        // Keeps the root fragment and uses the fragment's own animations.
        return back(containerId, false, -1);
    }

    /**
     * Back until root fragment
     *
     * @param containerId
     * @param allowEmpty  if true, the root fragment will also be removed and the container will be empty.
     * @return
     */
    public boolean back(int containerId, boolean allowEmpty) {
        return back(containerId, allowEmpty, -1);
    }

    /**
     * Back until root fragment
     *
     * @param containerId
     * @param allowEmpty  if true, the root fragment will also be removed and the container will be empty.
     * @return
     */
    public <T extends Fragment & IRootFragment> boolean back(int containerId, boolean allowEmpty, @AnimatorRes int overrideAnimation) {
        int count = getCount(containerId);
        // Without allowEmpty at least two fragments are needed, so the root is never popped. With
        // it, one is enough. For example, count 1 with allowEmpty false gives 1 > 1, which is
        // false, so the call logs and returns false.
        if (count > (allowEmpty ? 0 : 1)) {
            String tag = getTopFragmentTag(containerId);
            if (tag != null) {
                T fragment = getFragmentByTag(tag);
                // If the top fragment is missing or refuses with canBack false, nothing is removed
                // and false is returned.
                if (fragment != null && fragment.canBack()) {
                    // A fragment that handles back itself stops the pop, and true is still
                    // returned.
                    if (fragment.onBackPressed()) return true;
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    if ((fragment.getEnterAnimation() != -1 && fragment.getExitAnimation() != -1) || overrideAnimation != -1)
                        fragmentTransaction.setCustomAnimations(fragment.getEnterAnimation(), overrideAnimation == -1 ? fragment.getExitAnimation() : overrideAnimation);
                    fragmentTransaction.remove(fragment);
                    try {
                        fragmentTransaction.commit();
                        completeRemoveTransaction(containerId, tag);
                        notifyTopmost(containerId);

                        // count was read before the removal, so a value of 1 means the container
                        // is now empty. This can only happen with allowEmpty.
                        if (count == 1)
                            mActivity.onContainerEmpty(containerId);

                        mActivity.onContainerChange(containerId);

                        return true;
                    } catch (IllegalStateException e) {
                        if (AnotherFragment.getDefault().isThrowStateLost()) throw e;
                        LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(),
                                "IllegalStateException detected, it may due to state lost. Exception: %s", e.toString()));
                        return false;
                    }
                }
            } else {
                LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(), "Unexpected behaviour: getTopFragmentTag return null. Container: %d", containerId));
            }
        } else {
            LogUtil.i(INTERNALTAG, String.format(Locale.getDefault(), "Unable to back any more. Container: %d", containerId));
        }

        return false;
    }

    //endregion

    //region public -- <Group add>

    public <T extends Fragment & IRootFragment> void add(int containerId, T fragment) {
        this.add(containerId, fragment, null);
    }


    public <T extends Fragment & IRootFragment> void add(int containerId, T fragment, String tag) {
        this.add(containerId, fragment, false, tag);
    }

    /**
     * Append a fragment to container.
     *
     * @param containerId
     * @param fragment
     * @param hide         hide fragment when add
     * @param <T>
     */
    public <T extends Fragment & IRootFragment> void add(int containerId, T fragment, boolean hide) {
        this.add(containerId, fragment, hide, null);
    }


    public <T extends Fragment & IRootFragment> void add(int containerId, T fragment, boolean hide, String tag) {
        // The internal tag must exist before the transaction, because it becomes the
        // FragmentManager tag. The caller-tag mapping is stored before the commit, so it stays
        // even if the commit fails.
        String internalTag = assignTag(fragment);
        if (tag != null)
            mTagMap.put(tag, internalTag);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Unlike remove and back, add takes no override, and the fragment's animations are used
        // only when both are set.
        if (fragment.getEnterAnimation() != -1 && fragment.getExitAnimation() != -1) {
            fragmentTransaction.setCustomAnimations(fragment.getEnterAnimation(), fragment.getExitAnimation());
        }

        fragmentTransaction.add(containerId, fragment, internalTag);
        // Hiding in the same transaction means the fragment is added already hidden.
        if (hide)
            fragmentTransaction.hide(fragment);

        try {
            fragmentTransaction.commit();
            completeAppendTransaction(containerId, fragment, internalTag);
            // Visibility is recorded after the append and before notifyTopmost, so a fragment
            // added hidden is not reported as topmost.
            setVisibility(fragment, !hide);
            notifyTopmost(containerId);
            mActivity.onContainerChange(containerId);
        } catch (IllegalStateException e) {
            if (AnotherFragment.getDefault().isThrowStateLost()) throw e;
            LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(),
                    "IllegalStateException detected, it may due to state lost. Exception: %s", e.toString()));
        }
    }

    //endregion

    //region public -- <Group replace>


    public <T extends Fragment & IRootFragment> void replace(int containerId, T fragment) {
        this.replace(containerId, fragment, null);
    }

    /**
     * Clear the container then add a fresh fragment to the container.
     * <p/>
     * Item will be left in stack if an exception occured.
     *
     * @param containerId
     * @param fragment
     * @param <T>
     */
    public <T extends Fragment & IRootFragment> void replace(int containerId, T fragment, String tag) {

        String internalTag = assignTag(fragment);
        if (tag != null)
            mTagMap.put(tag, internalTag);

        // The removal transactions are built from the current stack before the new fragment is
        // tracked, so the new one is not among the removals.
        List<FragmentTransaction> fragmentTransactions = getFlushTransactions(containerId, -1);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        if (fragment.getEnterAnimation() != -1 && fragment.getExitAnimation() != -1) {
            fragmentTransaction.setCustomAnimations(fragment.getEnterAnimation(), fragment.getExitAnimation());
        }
        fragmentTransaction.add(containerId, fragment, internalTag);

        try {
            // The add is committed before the removals, so the new fragment is attached before the
            // old ones leave. If any commit throws, the stack is left as it was.
            fragmentTransaction.commit();
            if (fragmentTransactions != null) {
                for (FragmentTransaction removeTransaction : fragmentTransactions) {
                    removeTransaction.commit();
                }
            }

            // Visibility is not written here, so the new fragment reads as visible unless its tag
            // already has a recorded value.
            completeReplaceTransaction(containerId, fragment, internalTag);
            notifyTopmost(containerId);
            mActivity.onContainerChange(containerId);
        } catch (IllegalStateException e) {
            if (AnotherFragment.getDefault().isThrowStateLost()) throw e;
            LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(),
                    "IllegalStateException detected, it may due to state lost. Exception: %s", e.toString()));
        }
    }


    //endregion

    //region public -- <Group show>

    public <T extends Fragment & IRootFragment> void show(T fragment) {
        String tag = getTag(fragment);

        if (tag == null) return;

        // The container is found by scanning every stack for the tag, and the first match is
        // taken.
        Integer containerId = null;
        for (int i = 0; i < mStacks.size(); i++) {
            int key = mStacks.keyAt(i);
            ContainerInfo containerInfo = mStacks.get(key);
            if (containerInfo.fragmentTags.contains(tag)) {
                containerId = key;
                break;
            }
        }
        // Fragments not tracked in any container are ignored, with no transaction and no log.
        if (containerId == null) return;

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.show(fragment);

        try {
            fragmentTransaction.commit();
            // Show and hide update visibility and topmost state but do not call onContainerChange.
            setVisibility(fragment, true);
            notifyTopmost(containerId);
        } catch (IllegalStateException e) {
            if (AnotherFragment.getDefault().isThrowStateLost()) throw e;
            LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(),
                    "IllegalStateException detected, it may due to state lost. Exception: %s", e.toString()));
        }
    }


    public <T extends Fragment & IRootFragment> void hide(T fragment) {
        String tag = getTag(fragment);
        if (tag == null) return;

        // Same container scan as show. The container is needed only for the topmost pass after the
        // commit.
        Integer containerId = null;
        for (int i = 0; i < mStacks.size(); i++) {
            int key = mStacks.keyAt(i);
            ContainerInfo containerInfo = mStacks.get(key);
            if (containerInfo.fragmentTags.contains(tag)) {
                containerId = key;
                break;
            }
        }

        if (containerId == null) return;

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Here the hidden state is written to mVisibilityMap only after the commit succeeds, so a
        // failed commit leaves the recorded visibility unchanged.
        fragmentTransaction.hide(fragment);

        try {
            fragmentTransaction.commit();
            setVisibility(fragment, false);
            notifyTopmost(containerId);
        } catch (IllegalStateException e) {
            if (AnotherFragment.getDefault().isThrowStateLost()) throw e;
            LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(),
                    "IllegalStateException detected, it may due to state lost. Exception: %s", e.toString()));
        }

    }

    //endregion

    //region public -- <Group remove>

    public <T extends Fragment & IRootFragment> boolean remove(int containerId, T fragment) {
        return this.remove(containerId, fragment, -1);
    }

    /**
     * Remove a fragment from container.
     *
     * @param containerId
     * @param fragment
     * @param <T>
     * @return
     */
    public <T extends Fragment & IRootFragment> boolean remove(int containerId, T fragment, int overrideAnimation) {
        // The fragment's internal tag must be in this container, not just any container. Otherwise
        // the call logs and returns false.
        String internalTag = getTag(fragment);
        if (internalTag != null) {
            ContainerInfo containerInfo = mStacks.get(containerId);
            if (containerInfo != null && containerInfo.fragmentTags.contains(internalTag)) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // Same animation rule as back: custom animations are set when the fragment has
                // both or an override is given, and the override replaces only the exit.
                if ((fragment.getEnterAnimation() != -1 && fragment.getExitAnimation() != -1) || overrideAnimation != -1)
                    fragmentTransaction.setCustomAnimations(fragment.getEnterAnimation(), overrideAnimation == -1 ? fragment.getExitAnimation() : overrideAnimation);
                fragmentTransaction.remove(fragment);

                try {
                    fragmentTransaction.commit();
                    completeRemoveTransaction(containerId, internalTag);
                    notifyTopmost(containerId);
                    // Unlike back, removing the last fragment here does not call onContainerEmpty.
                    mActivity.onContainerChange(containerId);
                    return true;
                } catch (IllegalStateException e) {
                    if (AnotherFragment.getDefault().isThrowStateLost()) throw e;
                    LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(),
                            "IllegalStateException detected, it may due to state lost. Exception: %s", e.toString()));
                    return false;
                }
            } else {
                LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(), "Remove fragment container not match. Fragment: %s, Container: %d",
                        fragment.getClass().getSimpleName(), containerId));
            }
        } else {
            LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(), "Remove fragment getTag return null. Fragment: %s",
                    fragment.getClass().getSimpleName()));
        }

        return false;
    }

    //endregion

}
