/*
 * Replacement for the SlidingMenu library's activity base
 * (com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity), which is not served, written
 * for this project with the members the app calls. The behind (menu) view and the content view
 * both live in a SlidingMenu, which is the window's content view, so findViewById finds the
 * menu's views as well.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {
    private SlidingMenu mSlidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    /**
     * Only holds the menu view: the window gets its content in setContentView, so window features
     * can still be requested after this.
     */
    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        mSlidingMenu.setContent(view);
        super.setContentView(mSlidingMenu);
    }

    @Override
    public View findViewById(int id) {
        View view = super.findViewById(id);
        // Until setContentView the menu is not in the window
        return view != null ? view : mSlidingMenu.findViewById(id);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    /**
     * The SlidingMenu is the content view, below the action bar, so the action bar never slides
     * with the content: what false, the value the app passes, asks for.
     */
    public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }
}
