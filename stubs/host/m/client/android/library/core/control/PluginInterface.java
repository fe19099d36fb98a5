/*
 * Stand-in of the host runtime that loads the plug-in (the real one can't be had here):
 * the base of a plug-in, created by the host with its activity and the page's WebView.
 */
package m.client.android.library.core.control;

import android.app.Activity;
import android.webkit.WebView;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.view.AbstractActivity;

public abstract class PluginInterface {
    protected AbstractActivity callerObject;
    protected WebView webView;
    protected CommonLibHandler commHandle = CommonLibHandler.getInstance();

    public PluginInterface(AbstractActivity callerObject, WebView webView) {
        this.callerObject = callerObject;
        this.webView = webView;
    }

    public abstract void onPluginCreate(Activity activity);

    public abstract void onPluginActivityResult(int requestCode, int resultCode, String intentJsonString);
}
