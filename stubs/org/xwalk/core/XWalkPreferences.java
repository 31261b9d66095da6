// Stand-in for Crosswalk's XWalkPreferences: keeps the values it is given.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
	static final Map<String, Boolean> values = new HashMap<String, Boolean>();

	public static void setValue(String key, boolean enabled) {
		values.put(key, enabled);
	}
}
