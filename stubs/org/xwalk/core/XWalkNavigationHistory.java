// Stand-in for Crosswalk's XWalkNavigationHistory: the pages that the stand-in XWalkView loaded.
package org.xwalk.core;

import java.util.ArrayList;

/**
 * Holds loaded URLs; navigate clamps the index and tells the view the page.
 */
public class XWalkNavigationHistory {
	public enum Direction { BACKWARD, FORWARD }

	final ArrayList<String> urls = new ArrayList<String>();
	int index = -1;
	private final XWalkView view;

	XWalkNavigationHistory(XWalkView view) {
		this.view = view;
	}

	void add(String url) {
		urls.subList(index + 1, urls.size()).clear();
		urls.add(url);
		navigate(Direction.FORWARD, 1);
	}

	String current() {
		return index < 0 ? null : urls.get(index);
	}

	public boolean canGoBack() {
		return index > 0;
	}

	public void navigate(Direction direction, int steps) {
		index = Math.max(0, Math.min(urls.size() - 1, index + (direction == Direction.BACKWARD ? -steps : steps)));
		view.loaded(current());
	}
}
