/*
 * Robolectric tests for FragmentStore, driven through a real Activity lifecycle. HostActivity lays
 * out two FrameLayout containers with ids C and OTHER. It creates the store from its saved state
 * in onCreate and merges the store's state back in onSaveInstanceState, counting change and empty
 * callbacks. PageFragment records its animations, back answers and topmost notifications so tests
 * can read them directly. Most tests call the store, drain the main looper with idle() so queued
 * transactions run, then check stack counts, order and added or hidden flags.
 */
package hk.renronor.gws.android.afragment.ui.fragmentmanage;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import hk.renronor.gws.android.afragment.helper.AnotherFragment;
import hk.renronor.gws.android.afragment.ui.activity.IRootActivity;
import hk.renronor.gws.android.afragment.ui.fragment.IRootFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FragmentStoreTest {

    /**
     * These are the view ids given to the two containers in onCreate; every store call in these
     * tests targets one of them.
     */
    private static final int C = 1;
    private static final int OTHER = 2;
    /**
     * The store's log lines are expected under this tag; the logging tests read ShadowLog entries
     * for it.
     */
    private static final String LOG_TAG = "AnotherFragment:FragmentStore";

    public static class HostActivity extends Activity implements IRootActivity {
        FragmentStore store;
        int changes;
        int empties;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            for (int id : new int[]{C, OTHER}) {
                FrameLayout container = new FrameLayout(this);
                container.setId(id);
                root.addView(container);
            }
            setContentView(root);
            // The store is built after the containers are in the layout; savedInstanceState is
            // null on first launch and, after recreate, holds the bundle written in
            // onSaveInstanceState.
            store = new FragmentStore(this, savedInstanceState);
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The restore test depends on this bundle reaching the next store's constructor.
            outState.putAll(store.getInstanceState());
        }

        @Override
        public void onContainerEmpty(int containerId) {
            // Tests compare this counter and changes against the number of emptying or changing
            // calls they make.
            empties++;
        }

        @Override
        public void onContainerChange(int containerId) {
            changes++;
        }
    }

    public static class PageFragment extends Fragment implements IRootFragment {
        /**
         * A value of -1 marks animations that were never set.
         */
        int enter = -1;
        int exit = -1;
        boolean canBack = true;
        boolean consumeBack;
        /**
         * Boxed so that null means no topmost notification has arrived; the last test relies on
         * that to detect suppressed calls.
         */
        Boolean topmost;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getActivity());
        }

        @Override
        public void setAnimations(int enter, int exit) {
            this.enter = enter;
            this.exit = exit;
        }

        @Override
        public int getEnterAnimation() {
            return enter;
        }

        @Override
        public int getExitAnimation() {
            return exit;
        }

        @Override
        public boolean canBack() {
            return canBack;
        }

        @Override
        public boolean onBackPressed() {
            return consumeBack;
        }

        @Override
        public void onTopmostChanged(boolean visible) {
            topmost = visible;
        }

        @Override
        public boolean isTopMost() {
            // A missing notification counts as not topmost.
            return topmost != null && topmost;
        }
    }

    private ActivityController<HostActivity> controller;
    private HostActivity activity;
    private FragmentStore store;
    /**
     * JUnit builds a new test instance for each test, so every test starts with fresh, unattached
     * fragments.
     */
    private final PageFragment a = new PageFragment();
    private final PageFragment b = new PageFragment();
    private final PageFragment c = new PageFragment();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so commits are allowed
        // until a test pauses it.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        store = activity.store;
    }

    @After
    public void restoreOptions() {
        // The options live on a shared default object, so they are reset after every test to keep
        // the tests independent.
        AnotherFragment.getDefault().printLog(false).notifyTopmost(true).throwStateLost(true);
    }

    private static void idle() {
        // Runs queued main-looper tasks so pending fragment transactions take effect before
        // asserts on isAdded or isHidden.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addStacksShownAndHiddenFragments() {
        store.add(C, a);
        // The true argument adds b hidden, yet b is still expected on top of the stack while a
        // stays visible below it.
        store.add(C, b, true, "b");
        idle();

        assertEquals(2, store.getCount(C));
        assertTrue(store.isExist(C, a));
        assertTrue(store.isExist(C, b));
        assertFalse(store.isExist(OTHER, a));
        assertSame(b, store.getTopFragment(C));
        assertSame(a, store.getTopNFragment(C, 1));
        assertSame(b, store.findFragmentByTag("b"));
        assertTrue(a.isAdded() && b.isAdded());
        assertFalse(a.isHidden());
        assertTrue(b.isHidden());
        // One change callback is expected per add, two in all.
        assertEquals(2, activity.changes);
    }

    @Test
    public void backPopsTopKeepsRootUnlessAllowEmpty() {
        store.add(C, a);
        store.add(C, b);
        idle();

        // The first back pops b; the second returns false because a is the last fragment and
        // allowEmpty was not passed.
        assertTrue(store.back(C));
        idle();
        assertFalse(b.isAdded());
        assertSame(a, store.getTopFragment(C));
        assertFalse(store.back(C));

        // With allowEmpty, a fragment that refuses back blocks the pop, and one that consumes back
        // returns true but stays in place, so no empty callback fires.
        a.canBack = false;
        assertFalse(store.back(C, true));
        a.canBack = true;
        a.consumeBack = true;
        assertTrue(store.back(C, true));
        assertEquals(1, store.getCount(C));
        assertEquals(0, activity.empties);

        // Only when a neither refuses nor consumes is it popped, leaving C empty and firing
        // onContainerEmpty once.
        a.consumeBack = false;
        assertTrue(store.back(C, true));
        idle();
        assertTrue(store.isEmpty(C));
        assertFalse(a.isAdded());
        assertEquals(1, activity.empties);
    }

    @Test
    public void removeOnlyFromItsOwnContainer() {
        store.add(C, a);
        store.add(OTHER, b);
        idle();

        // Removing b via C fails because b lives in OTHER, and b is left attached.
        assertFalse(store.remove(C, b));
        assertEquals(1, store.getCount(OTHER));
        assertTrue(b.isAdded());

        assertTrue(store.remove(C, a));
        idle();
        assertTrue(store.isEmpty(C));
        assertFalse(a.isAdded());
    }

    @Test
    public void replaceLeavesOnlyTheNewFragment() {
        store.add(C, a);
        store.add(C, b);
        // Both adds are still queued when replace is called; after idle only c remains.
        store.replace(C, c, "c");
        idle();

        assertEquals(1, store.getCount(C));
        assertSame(c, store.getTopFragment(C));
        assertSame(c, store.findFragmentByTag("c"));
        assertFalse(a.isAdded() || b.isAdded());
        assertTrue(c.isAdded());
    }

    @Test
    public void flushEmptiesContainerThroughNoAnimator() {
        for (PageFragment fragment : new PageFragment[]{a, b, c}) {
            // Fade animators are set on every fragment, and flush is still expected to remove all
            // three by the time the looper idles.
            fragment.setAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            store.add(C, fragment);
        }
        idle();

        store.flush(C);
        idle();

        assertTrue(store.isEmpty(C));
        assertFalse(a.isAdded() || b.isAdded() || c.isAdded());
    }

    @Test
    public void showAndHideFollowHiddenState() {
        store.add(C, a);
        idle();

        store.hide(a);
        idle();
        assertTrue(a.isHidden());
        store.show(a);
        idle();
        assertFalse(a.isHidden());
    }

    @Test
    public void restoredStoreFindsSameStacks() {
        store.add(C, a, "a");
        store.add(C, b, true, "b");
        store.add(OTHER, c);
        idle();

        // Recreation destroys and rebuilds the activity; the fragments come back as new instances,
        // hence assertNotSame.
        controller.recreate();
        idle();
        FragmentStore restored = controller.get().store;

        assertEquals(2, restored.getCount(C));
        assertEquals(1, restored.getCount(OTHER));
        PageFragment ra = restored.findFragmentByTag("a");
        PageFragment rb = restored.findFragmentByTag("b");
        assertNotNull(ra);
        assertNotSame(a, ra);
        // Stack order and hidden state survive: ra is second from top, and rb is on top and still
        // hidden.
        assertSame(ra, restored.getTopNFragment(C, 1));
        assertSame(rb, restored.getTopFragment(C));
        assertNotNull(restored.getTopFragment(OTHER));
        assertFalse(ra.isHidden());
        assertTrue(rb.isHidden());
    }

    @Test
    public void addAfterStateSavedThrowsOrIsLogged() {
        // After saveInstanceState, a commit would lose state; with the default
        // throwStateLost(true), add is expected to throw IllegalStateException.
        controller.pause().stop().saveInstanceState(new Bundle());

        try {
            store.add(C, a);
            fail();
        } catch (IllegalStateException expected) {
        }

        // With throwing off and logging on, the add is dropped: C stays empty, no change callback
        // fires, and the last line under the tag is an error.
        AnotherFragment.getDefault().throwStateLost(false).printLog(true);
        store.add(C, b);
        assertTrue(store.isEmpty(C));
        assertEquals(0, activity.changes);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag(LOG_TAG).get(ShadowLog.getLogsForTag(LOG_TAG).size() - 1).type);
    }

    @Test
    public void logsOnlyWhenPrintLog() {
        // The same add is expected to log with printing on and to log nothing with it off.
        AnotherFragment.getDefault().printLog(true);
        store.add(C, a);
        assertFalse(ShadowLog.getLogsForTag(LOG_TAG).isEmpty());

        ShadowLog.clear();
        AnotherFragment.getDefault().printLog(false);
        store.add(C, b);
        assertTrue(ShadowLog.getLogsForTag(LOG_TAG).isEmpty());
    }

    @Test
    public void topmostFollowsTopVisibleFragment() {
        store.add(C, a);
        store.add(C, b);
        // No idle is needed here, because topmost flags are expected to change during the add call
        // itself.
        assertTrue(b.topmost && !a.topmost);

        // Hiding b hands topmost to a once the hide runs, and show(b) gives it back at once.
        store.hide(b);
        idle();
        assertTrue(a.topmost && !b.topmost);

        store.show(b);
        assertTrue(b.topmost && !a.topmost);

        // With notifyTopmost(false), neither the hide nor the add may call onTopmostChanged, so
        // all three flags stay null.
        AnotherFragment.getDefault().notifyTopmost(false);
        a.topmost = null;
        b.topmost = null;
        store.hide(b);
        store.add(C, c);
        assertTrue(a.topmost == null && b.topmost == null && c.topmost == null);
    }
}
