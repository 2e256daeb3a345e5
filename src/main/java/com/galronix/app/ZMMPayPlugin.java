/*
 * Exposes payment methods to the web layer: a fixed capability report, an Alipay payment run on a
 * worker thread, and a WeChat payment that is resolved later through the static deliverWxResult.
 * WeChat state is static and shared: one pending call guarded by the class lock, plus a
 * main-thread timeout job. Each WeChat call ends once, by delivery, timeout, being superseded or a
 * send failure, and every path clears pendingWxCall before resolving.
 */
package com.galronix.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ZMMPay · 支付宝 + 微信原生收款插件
 *
 * - alipay(orderString) → 调支付宝 SDK，返回 {ok, code, msg, pending?}
 * - wechat(params)      → 调微信 SDK，结果通过 deliverWxResult() 推回这里，
 *                         再 resolve 给 JS。
 */
@CapacitorPlugin(name = "ZMMPay")
public class ZMMPayPlugin extends Plugin {

  private static final String PREF = "zmm_pay";
  private static final String KEY_WX_APP_ID = "wx_app_id";

  // 一笔微信支付 5 分钟内没有结果即判 TIMEOUT
  private static final long WX_TIMEOUT_MS = 5 * 60 * 1000L;

  // 当前等待微信结果的 call（同一时刻只允许一笔在途微信支付）
  private static PluginCall pendingWxCall;

  // 微信结果回调超时保护
  private static Handler mainHandler;
  /**
   * Both are replaced on every startWxTimeout, and cancelWxTimeout removes the job through the
   * handler it was posted to.
   */
  private static Runnable wxTimeoutJob;

  @PluginMethod
  public void available(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("ok", true);
    ret.put("platform", "android");
    ret.put("apple", false); // Android 无 Apple Pay
    ret.put("alipay", true);
    ret.put("wechat", true);
    call.resolve(ret);
  }

  @PluginMethod
  public void alipay(PluginCall call) {
    String orderString = call.getString("orderString");
    if (TextUtils.isEmpty(orderString)) {
      call.reject("NO_PARAM", "MISSING_ORDER_STRING");
      return;
    }
    final Activity activity = getBridge().getActivity();
    if (activity == null) {
      call.reject("NO_ACTIVITY", "NO_ACTIVITY");
      return;
    }

    // payV2 blocks until the Alipay flow returns, so it runs off the plugin thread; every outcome,
    // including an exception, resolves rather than rejects.
    new Thread(() -> {
      JSObject ret = new JSObject();
      try {
        PayTask task = new PayTask(activity);
        Map<String, String> map = task.payV2(orderString, true);
        String status = map == null ? "" : map.get("resultStatus");
        if (status == null) status = "";
        ret.put("code", alipayCode(status));
        ret.put("msg", map == null ? "" : map.get("memo"));
        ret.put("ok", "9000".equals(status));
        // Example: status 8000 gives code PENDING, ok false, pending true; 6001 gives CANCELLED
        // with ok and pending both false.
        ret.put("pending", "8000".equals(status) || "6004".equals(status));
      } catch (Throwable e) {
        ret.put("ok", false);
        ret.put("code", "FAIL");
        ret.put("msg", String.valueOf(e.getMessage()));
      }
      call.resolve(ret);
    }, "zmm-alipay").start();
  }

  /** 支付宝 resultStatus → 统一错误码; 9000=成功 8000/6004=处理中 6001=用户取消 其余=失败 */
  private static String alipayCode(String status) {
    switch (status) {
      case "9000": return "OK";
      case "8000":
      case "6004": return "PENDING";
      case "6001": return "CANCELLED";
      default:     return "FAIL";
    }
  }

  @PluginMethod
  public void wechat(PluginCall call) {
    String paramsJson = call.getString("appParams");
    if (TextUtils.isEmpty(paramsJson)) {
      call.reject("NO_PARAM", "MISSING_APP_PARAMS");
      return;
    }

    JSONObject p;
    try {
      p = new JSONObject(paramsJson);
    } catch (JSONException e) {
      call.reject("BAD_PARAM", "BAD_APP_PARAMS");
      return;
    }

    final String appId = p.optString("appid");
    if (TextUtils.isEmpty(appId)) {
      call.reject("BAD_PARAM", "MISSING_APPID");
      return;
    }

    // Saved before the install and argument checks, so a later rejection still leaves this appId
    // stored.
    final Context ctx = getContext();
    // 持久化 appId，供 getWxAppId 取回
    ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        .edit().putString(KEY_WX_APP_ID, appId).apply();

    IWXAPI api = WXAPIFactory.createWXAPI(ctx, appId, false);
    api.registerApp(appId);

    if (!api.isWXAppInstalled()) {
      call.reject("WX_NOT_INSTALLED", "WX_NOT_INSTALLED");
      return;
    }

    PayReq req = new PayReq();
    req.appId = appId;
    req.partnerId = p.optString("partnerid");
    req.prepayId = p.optString("prepayid");
    // package defaults to Sign=WXPay when absent; other missing fields become empty strings and
    // are left to checkArgs.
    req.packageValue = p.optString("package", "Sign=WXPay");
    req.nonceStr = p.optString("noncestr");
    req.timeStamp = p.optString("timestamp");
    req.sign = p.optString("sign");

    if (!req.checkArgs()) {
      call.reject("BAD_PARAM", "BAD_PAY_REQ");
      return;
    }

    // Claims the single pending slot; an older unresolved call is first resolved with code
    // SUPERSEDED, reusing the same reentrant class lock.
    synchronized (ZMMPayPlugin.class) {
      if (pendingWxCall != null) failPendingWx("SUPERSEDED");
      pendingWxCall = call;
    }
    // The timer starts before sendReq, so a call that is sent but never answered still ends after
    // five minutes.
    startWxTimeout();

    // On send failure the slot and timer are cleared before rejecting, so the timeout cannot later
    // resolve this call a second time.
    if (!api.sendReq(req)) {
      synchronized (ZMMPayPlugin.class) {
        pendingWxCall = null;
      }
      cancelWxTimeout();
      call.reject("WX_SEND_FAIL", "WX_SEND_FAIL");
    }
    // 真正结果通过 deliverWxResult 回传。
  }

  /** 把微信结果回传给 JS。幂等：只决议一次。 */
  public static void deliverWxResult(int errCode, String errStr) {
    cancelWxTimeout();
    PluginCall call;
    synchronized (ZMMPayPlugin.class) {
      call = pendingWxCall;
      pendingWxCall = null;
    }
    // Null when the call has already ended by timeout, supersession or an earlier delivery, which
    // makes repeated deliveries a no-op.
    if (call == null) return;

    JSObject ret = new JSObject();
    // errCode 0 maps to OK, -2 to CANCELLED, and anything else, such as -1, to FAIL with ok false.
    String code = (errCode == 0) ? "OK" : (errCode == -2 ? "CANCELLED" : "FAIL");
    ret.put("code", code);
    ret.put("err_code", errCode);
    ret.put("msg", errStr == null ? "" : errStr);
    ret.put("ok", errCode == 0);
    call.resolve(ret);
  }

  public static String getWxAppId(Context ctx) {
    return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        .getString(KEY_WX_APP_ID, "");
  }

  private static void startWxTimeout() {
    cancelWxTimeout();
    // Bound to the main looper, so the timeout runs on the main thread whatever thread wechat was
    // called on.
    mainHandler = new Handler(Looper.getMainLooper());
    wxTimeoutJob = () -> failPendingWx("TIMEOUT");
    mainHandler.postDelayed(wxTimeoutJob, WX_TIMEOUT_MS);
  }

  private static void cancelWxTimeout() {
    if (mainHandler != null && wxTimeoutJob != null) {
      mainHandler.removeCallbacks(wxTimeoutJob);
    }
    wxTimeoutJob = null;
  }

  /**
   * Resolves rather than rejects, with only ok and code, so JS sees TIMEOUT or SUPERSEDED in the
   * same shape as other results.
   */
  private static void failPendingWx(String code) {
    PluginCall call;
    synchronized (ZMMPayPlugin.class) {
      call = pendingWxCall;
      pendingWxCall = null;
    }
    if (call != null) {
      JSObject err = new JSObject();
      err.put("ok", false);
      err.put("code", code);
      call.resolve(err);
    }
  }
}
