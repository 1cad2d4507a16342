/*
 * Implementations apply their own settings to the WebView passed to them.
 */
package org.ralrevia.webview;

import android.webkit.WebView;

/**对webview进行设置
 *
 */
public interface WebViewConfig {
    void configWebView(WebView webView);
}
