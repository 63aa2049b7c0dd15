/*
 * Replacement for the old StickyListHeaders package (com.emilsjolander.components.stickylistheaders),
 * which is not served, written for this project: the adapter interface under its old name. It is
 * the served library's interface (se.emilsjolander.stickylistheaders 2.7.0), getHeaderView and
 * getHeaderId included, so such an adapter goes to that library's list view as it is.
 */
package com.emilsjolander.components.stickylistheaders;

public interface StickyListHeadersAdapter extends se.emilsjolander.stickylistheaders.StickyListHeadersAdapter {
}
