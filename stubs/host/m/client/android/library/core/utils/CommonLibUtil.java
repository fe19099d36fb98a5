/*
 * Stand-in of the host runtime that loads the plug-in (the real one can't be had here):
 * the host's variable store, kept in memory, one for the whole app and one for the page.
 */
package m.client.android.library.core.utils;

import java.util.HashMap;
import java.util.Map;

public class CommonLibUtil {
    private static final Map<String, String> appVariables = new HashMap<String, String>();
    private static final Map<String, String> pageVariables = new HashMap<String, String>();

    public static synchronized String getVariable(String name, boolean isApp) {
        return (isApp ? appVariables : pageVariables).get(name);
    }

    public static synchronized void setVariable(String name, String value, boolean isApp) {
        (isApp ? appVariables : pageVariables).put(name, value);
    }
}
