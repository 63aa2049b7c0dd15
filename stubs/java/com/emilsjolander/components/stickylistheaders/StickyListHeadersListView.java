/*
 * Replacement for the old StickyListHeaders package (com.emilsjolander.components.stickylistheaders),
 * which is not served, written for this project: the list view under its old name, so layouts can
 * name it. All of its work (setAdapter, item click listeners, empty view, sticky headers) is done
 * by the served library's view (se.emilsjolander.stickylistheaders 2.7.0) that it extends.
 */
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.util.AttributeSet;

public class StickyListHeadersListView extends se.emilsjolander.stickylistheaders.StickyListHeadersListView {
    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
