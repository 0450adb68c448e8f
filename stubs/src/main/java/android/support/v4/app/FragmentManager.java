// Stand-in for the Android support library (android.support.v4.app.FragmentManager): the activity's manager or a
// fragment's child manager; moves its fragments through the lifecycle as far as its host allows.
package android.support.v4.app;

import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final FragmentActivity mActivity;
    private final Fragment mParent;
    final ArrayList<Fragment> mAdded = new ArrayList<Fragment>();
    private final ArrayList<Fragment> mActive = new ArrayList<Fragment>();
    private final ArrayList<FragmentTransaction> mBackStack = new ArrayList<FragmentTransaction>();
    private final ArrayList<Runnable> mPending = new ArrayList<Runnable>();
    private int mState;
    private int mDepth;

    FragmentManager(FragmentActivity activity, Fragment parent) {
        mActivity = activity;
        mParent = parent;
        mState = parent != null ? parent.mState : Fragment.INITIALIZING;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /**
     * Only added fragments are searched, so a fragment removed but kept for the back stack gives
     * null here. The support library also searches active fragments and would return it.
     */
    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (mAdded.get(i).mFragmentId == id) {
                return mAdded.get(i);
            }
        }
        return null;
    }

    public boolean popBackStackImmediate() {
        if (mBackStack.isEmpty()) {
            return false;
        }
        final FragmentTransaction t = mBackStack.remove(mBackStack.size() - 1);
        run(new Runnable() {
            @Override
            public void run() {
                t.reverse();
            }
        });
        return true;
    }

    public int getBackStackEntryCount() {
        return mBackStack.size();
    }

    int commit(final FragmentTransaction t) {
        run(new Runnable() {
            @Override
            public void run() {
                t.execute();
                if (t.mAddToBackStack) {
                    mBackStack.add(t);
                }
            }
        });
        return t.mAddToBackStack ? mBackStack.size() - 1 : -1;
    }

    // A commit made from a lifecycle call of this manager's own work waits until that work is done (the real
    // library runs it later too), so a fragment may place others into containers of its own new view.
    private void run(Runnable r) {
        if (mDepth > 0) {
            mPending.add(r);
            return;
        }
        mDepth++;
        try {
            r.run();
        } finally {
            mDepth--;
        }
        if (!mPending.isEmpty()) {
            run(mPending.remove(0));
        }
    }

    void dispatch(final int state) {
        run(new Runnable() {
            @Override
            public void run() {
                mState = state;
                for (Fragment f : new ArrayList<Fragment>(state == Fragment.INITIALIZING ? mActive : mAdded)) {
                    if (f.mFromLayout && state < Fragment.VIEW_CREATED) {
                        remove(f, false);
                    } else {
                        moveTo(f, state);
                    }
                }
            }
        });
    }

    void add(Fragment f, int containerId) {
        if (!f.mFromLayout) {
            f.mFragmentId = containerId;
        }
        mAdded.add(f);
        moveTo(f, mState);
    }

    void remove(Fragment f, boolean keep) {
        mAdded.remove(f);
        moveTo(f, Math.min(f.mState, keep ? Fragment.CREATED : Fragment.INITIALIZING));
    }

    // A <fragment class="..." android:id="..."/> tag: the fragment is created and its view returned to the inflater.
    View inflateFragment(View parent, AttributeSet attrs) {
        String cls = attrs.getAttributeValue(null, "class");
        if (cls == null) {
            cls = attrs.getAttributeValue(ANDROID_NS, "name");
        }
        Fragment f;
        try {
            f = (Fragment) Class.forName(cls).newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable to instantiate fragment " + cls, e);
        }
        f.mFromLayout = true;
        f.mFragmentId = attrs.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID);
        mAdded.add(f);
        moveTo(f, Fragment.CREATED);
        f.mView = f.onCreateView(f.layoutInflater(), (ViewGroup) parent, null);
        if (f.mFragmentId != View.NO_ID) {
            f.mView.setId(f.mFragmentId);
        }
        f.mState = Fragment.VIEW_CREATED;
        if (f.mChildFragmentManager != null) {
            f.mChildFragmentManager.dispatch(f.mState);
        }
        if (mState > f.mState) {
            moveTo(f, mState);
        }
        return f.mView;
    }

    private void moveTo(Fragment f, int target) {
        while (f.mState < target) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.mFragmentManager = this;
                    f.mActivity = mParent != null ? mParent.mActivity : mActivity;
                    mActive.add(f);
                    f.onCreate(null);
                    break;
                case Fragment.CREATED:
                    createView(f);
                    break;
                case Fragment.VIEW_CREATED:
                    f.onActivityCreated(null);
                    break;
                // Above ACTIVITY_CREATED no fragment method is called; the support library calls
                // onStart and onResume on these steps.
                default:
                    break;
            }
            f.mState++;
            if (f.mChildFragmentManager != null) {
                f.mChildFragmentManager.dispatch(f.mState);
            }
        }
        // Going down, only onDestroyView is called. The support library also calls onPause,
        // onStop, onDestroy and onDetach.
        while (f.mState > target) {
            if (f.mChildFragmentManager != null) {
                f.mChildFragmentManager.dispatch(f.mState - 1);
            }
            switch (f.mState) {
                case Fragment.VIEW_CREATED:
                    f.onDestroyView();
                    if (f.mView != null && f.mView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) f.mView.getParent()).removeView(f.mView);
                    }
                    f.mView = null;
                    break;
                case Fragment.CREATED:
                    f.mActivity = null;
                    mActive.remove(f);
                    break;
                default:
                    break;
            }
            f.mState--;
        }
    }

    private void createView(Fragment f) {
        ViewGroup container = null;
        if (f.mFragmentId != 0) {
            View root = mParent != null ? mParent.mView : mActivity.getWindow().getDecorView();
            container = root != null ? (ViewGroup) root.findViewById(f.mFragmentId) : null;
            if (container == null) {
                throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.mFragmentId)
                        + " for fragment " + f);
            }
        }
        f.mView = f.onCreateView(f.layoutInflater(), container, null);
        if (f.mView != null && container != null) {
            container.addView(f.mView);
        }
    }
}
