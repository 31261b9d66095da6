// Stand-in for Crosswalk's XWalkPreferences: the stand-in renderer has no preferences to set.
package org.xwalk.core;

public class XWalkPreferences {
	public static void setValue(String key, boolean enabled) {
	}
}
