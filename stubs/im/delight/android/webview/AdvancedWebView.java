// Stand-in for the AdvancedWebView library, which no registry these machines reach serves:
// a plain WebView that layouts can inflate. App calls only WebView's own methods on it.
package im.delight.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
