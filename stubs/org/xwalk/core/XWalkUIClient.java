// Stand-in for Crosswalk's XWalkUIClient: the renderer calls openFileChooser for a page's file input.
package org.xwalk.core;

import android.net.Uri;
import android.webkit.ValueCallback;

public class XWalkUIClient {
	public XWalkUIClient(XWalkView view) {
	}

	public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
	}
}
