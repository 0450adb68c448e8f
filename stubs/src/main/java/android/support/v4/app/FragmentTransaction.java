// Stand-in for the Android support library (android.support.v4.app.FragmentTransaction): executed at once on commit.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private static final int ADD = 1, REPLACE = 2;

    private static class Op {
        int cmd;
        int containerId;
        Fragment fragment;
        final ArrayList<Fragment> removed = new ArrayList<Fragment>();
    }

    private final FragmentManager mManager;
    private final ArrayList<Op> mOps = new ArrayList<Op>();
    boolean mAddToBackStack;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    private FragmentTransaction op(int cmd, int containerId, Fragment fragment) {
        Op op = new Op();
        op.cmd = cmd;
        op.containerId = containerId;
        op.fragment = fragment;
        mOps.add(op);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return op(ADD, containerViewId, fragment);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return op(REPLACE, containerViewId, fragment);
    }

    /**
     * The name is ignored here; the support library stores it with the back stack entry.
     */
    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        return this;
    }

    /**
     * A second commit of the same transaction is not refused here; the support library throws
     * IllegalStateException.
     */
    public int commit() {
        return mManager.commit(this);
    }

    void execute() {
        for (Op op : mOps) {
            if (op.cmd == REPLACE) {
                for (Fragment f : new ArrayList<Fragment>(mManager.mAdded)) {
                    if (f.mFragmentId == op.containerId) {
                        op.removed.add(f);
                        mManager.remove(f, mAddToBackStack);
                    }
                }
            }
            mManager.add(op.fragment, op.containerId);
        }
    }

    void reverse() {
        for (int i = mOps.size() - 1; i >= 0; i--) {
            Op op = mOps.get(i);
            mManager.remove(op.fragment, false);
            for (Fragment f : op.removed) {
                mManager.add(f, op.containerId);
            }
        }
    }
}
