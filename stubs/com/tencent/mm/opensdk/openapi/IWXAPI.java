/*
 * Stand-in for the WeChat SDK's IWXAPI and the WeChat app, which is not rebuilt: sendReq answers
 * unpaid (errCode -2, unless a test sets another) by starting <package>.wxapi.WXPayEntryActivity
 * with the result, as WeChat does, and handleIntent reads it back.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class IWXAPI {
  public static int errCode = -2;

  private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";

  private final Context context;

  IWXAPI(Context context) {
    this.context = context;
  }

  public boolean registerApp(String appId) {
    return true;
  }

  public boolean isWXAppInstalled() {
    try {
      context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public boolean sendReq(BaseReq req) {
    String pkg = context.getPackageName();
    try {
      context.startActivity(new Intent().setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(EXTRA_ERR_CODE, errCode));
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }

  public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
    if (!intent.hasExtra(EXTRA_ERR_CODE)) return false;
    BaseResp resp = new BaseResp();
    resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
    handler.onResp(resp);
    return true;
  }
}
