// Stand-in for the Android support library (android.support.v4.app.Fragment): lifecycle driven by FragmentManager.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0, CREATED = 1, VIEW_CREATED = 2, ACTIVITY_CREATED = 3, STARTED = 4, RESUMED = 5;

    int mState = INITIALIZING;
    int mFragmentId;
    boolean mFromLayout;
    FragmentActivity mActivity;
    FragmentManager mFragmentManager;
    FragmentManager mChildFragmentManager;
    View mView;
    private Bundle mArguments;

    public Fragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onDestroyView() {
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mActivity;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(null, this);
        }
        return mChildFragmentManager;
    }

    public View getView() {
        return mView;
    }

    /**
     * With no activity attached this throws NullPointerException, where the support library throws
     * IllegalStateException.
     */
    public final Resources getResources() {
        return mActivity.getResources();
    }

    public void startActivity(Intent intent) {
        mActivity.startActivity(intent);
    }

    /**
     * The flag is ignored here. In the support library, a retained fragment outlives its
     * activity's recreation.
     */
    public void setRetainInstance(boolean retain) {
    }

    // The activity's inflater, with <fragment> tags going to this fragment's child manager.
    LayoutInflater layoutInflater() {
        LayoutInflater inflater = mActivity.getLayoutInflater().cloneInContext(mActivity);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                return "fragment".equals(name) ? getChildFragmentManager().inflateFragment(parent, attrs) : null;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return null;
            }
        });
        return inflater;
    }
}
