/*
 * Base for the app's fragments: onCreateView inflates the subclass layout, then calls findViews,
 * initializeViews and refreshViews in that order, so views are looked up before they are set up
 * and filled. The host activity is kept from onAttach, and the getters that go through it need
 * that call to have happened.
 */
package dk.pelmetix.buddyfinder;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BFFragment extends Fragment {
    private BFActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(getLayoutRes(), container, false);

        findViews(view);
        initializeViews();

        refreshViews();

        return view;
    }

    public final void refreshViews() {
        // Skips the refresh while the fragment is not added, so a call from outside onCreateView
        // does not touch views of a detached fragment.
        if (isAdded()) {
            onRefreshViews();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host is not a BFActivity.
        mActivity = (BFActivity) activity;
    }

    public BFActivity getBFActivity() {
        return mActivity;
    }

    public BFApplication getBFApplication() {
        return mActivity.getBFApplication();
    }

    public LoaderManager getSupportLoaderManager() {
        return mActivity.getSupportLoaderManager();
    }

    public void onLocationUpdate(Location location) {}

    public abstract int getLayoutRes();

    public abstract void findViews(View view);

    public abstract void initializeViews();
    public abstract void onRefreshViews();
}
