// Stand-in for Crosswalk's internal XWalkViewBridge, which XWalkView's private getBridge() returns.
package org.xwalk.core.internal;

public class XWalkViewBridge {
	private final XWalkSettings settings = new XWalkSettings();

	public XWalkSettings getSettings() {
		return settings;
	}
}
