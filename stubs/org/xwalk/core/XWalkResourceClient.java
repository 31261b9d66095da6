// Stand-in for Crosswalk's XWalkResourceClient: the stand-in XWalkView calls it when a page loads.
package org.xwalk.core;

public class XWalkResourceClient {
	public XWalkResourceClient(XWalkView view) {
	}

	public void onLoadFinished(XWalkView view, String url) {
	}
}
