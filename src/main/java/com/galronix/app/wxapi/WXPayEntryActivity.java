/* WeChat starts this activity (a name by WeChat's convention) to hand ZMMPayPlugin its result. */
package com.galronix.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galronix.app.ZMMPayPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Each intent that reaches this activity is passed to the api, which calls onResp with the result
 * it carries.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

  private IWXAPI api;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Builds the api with the app id that ZMMPayPlugin reads for this context; onNewIntent reuses
    // this same instance.
    api = WXAPIFactory.createWXAPI(this, ZMMPayPlugin.getWxAppId(this), false);
    api.handleIntent(getIntent(), this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent in step with the newest delivery when this activity is reused
    // rather than recreated.
    setIntent(intent);
    api.handleIntent(intent, this);
  }

  @Override
  public void onResp(BaseResp resp) {
    // Passes errCode and errStr as received; in AppTest, -2 resolves the page's call with
    // CANCELLED and 0 with OK.
    ZMMPayPlugin.deliverWxResult(resp.errCode, resp.errStr);
    // Finishes after each response, so this activity does not stay open once the result is
    // delivered.
    finish();
  }
}
