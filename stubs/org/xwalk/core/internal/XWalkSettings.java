// Stand-in for Crosswalk's internal XWalkSettings: the user agent that the renderer would send.
package org.xwalk.core.internal;

public class XWalkSettings {
	private String userAgent = "Mozilla/5.0 (Linux; Android) Crosswalk";

	public String getUserAgentString() {
		return userAgent;
	}

	public void setUserAgentString(String userAgent) {
		this.userAgent = userAgent;
	}
}
