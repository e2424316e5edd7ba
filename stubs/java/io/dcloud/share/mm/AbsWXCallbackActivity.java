/*
 * Stand-in for the DCloud HTML5+ runtime's WeChat callback screen (not served by any registry):
 * a plain Activity; the WeChat hand-over it does in the runtime is out of reach here.
 */
package io.dcloud.share.mm;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
