/*
 * Adds no members, so all of its callback behavior comes from the inherited AbsWXCallbackActivity.
 */
package cn.gov.renrerio.jz.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
