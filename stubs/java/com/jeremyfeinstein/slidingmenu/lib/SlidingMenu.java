/*
 * Replacement for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which is not
 * served, written for this project with the members the app calls. A frame that holds the content
 * view and, above it, the behind (menu) view, and shows one of the two: while the menu shows it
 * covers the content except for a strip as wide as the behind offset on the right. A swipe to the
 * right that starts where the touch mode allows opens the menu; a touch on the content strip
 * closes it. Switching is immediate, also when an animation is asked for.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    /** Touch modes: a swipe opens the menu when it starts at the left margin, anywhere, or never. */
    public static final int TOUCHMODE_MARGIN = 0;
    /**
     * No TOUCHMODE_NONE (2 in the library) exists here; any value other than these two never
     * starts a swipe, as NONE would.
     */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    private static final int MARGIN_WIDTH_DP = 24;

    private final FrameLayout mBehind;
    private final int mMarginWidth;
    private final int mTouchSlop;
    private View mContent;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private boolean mSwipeStarted;
    private float mSwipeStartX;

    public SlidingMenu(Context context) {
        super(context);
        mMarginWidth = (int) (MARGIN_WIDTH_DP * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // The menu lies above the content, so it gets the window's background to hide what is below
        // it, and takes every touch that its own views leave.
        mBehind = new FrameLayout(context);
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
        mBehind.setBackgroundDrawable(a.getDrawable(0));
        a.recycle();
        mBehind.setClickable(true);
        mBehind.setVisibility(View.GONE);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View menu) {
        mBehind.removeAllViews();
        mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        // Index 0 keeps the content below the menu
        addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setBehindOffsetRes(int resID) {
        LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
        lp.rightMargin = getResources().getDimensionPixelSize(resID);
        mBehind.setLayoutParams(lp);
    }

    public boolean isMenuShowing() {
        return mBehind.getVisibility() == View.VISIBLE;
    }

    public void showMenu() {
        mBehind.setVisibility(View.VISIBLE);
    }

    public void showContent(boolean animate) {
        mBehind.setVisibility(View.GONE);
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent(true);
        } else {
            showMenu();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isMenuShowing() && ev.getX() >= mBehind.getRight()) {
                    showContent(true);
                    return true;
                }
                mSwipeStarted = !isMenuShowing() && (mTouchModeAbove == TOUCHMODE_FULLSCREEN
                        || mTouchModeAbove == TOUCHMODE_MARGIN && ev.getX() < mMarginWidth);
                mSwipeStartX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSwipeStarted && ev.getX() - mSwipeStartX > mTouchSlop) {
                    mSwipeStarted = false;
                    showMenu();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached when no child takes the touch: a swipe that has started is followed here
        return onInterceptTouchEvent(ev) || mSwipeStarted;
    }
}
