/*
 * Stand-in of the host runtime that loads the plug-in (the real one can't be had here): the host's screen.
 */
package m.client.android.library.core.view;

import android.app.Activity;

public class AbstractActivity extends Activity {
}
