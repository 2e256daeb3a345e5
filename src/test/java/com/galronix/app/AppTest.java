/*
 * Starts MainActivity under Robolectric from the app's launch intent and calls the ZMMPay plugin
 * the way the page's JavaScript does. send posts a bridge message with a new callback id. reply
 * runs the loopers and parses the last JavaScript the WebView evaluated, and call polls reply
 * until the answer for that id appears. The Alipay and WeChat outcomes come from the static
 * resultStatus and errCode fields, which unpaid resets after each test. A WeChat answer arrives
 * only when the test builds WXPayEntryActivity from the intent that the request started.
 */
package com.galronix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alipay.sdk.app.PayTask;
import com.galronix.app.wxapi.WXPayEntryActivity;
import com.getcapacitor.MessageHandler;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as Android does and calls ZMMPay as the page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowServiceWorkerController.class)
public class AppTest {

  /** The host's part, which Robolectric's WebView lacks. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Each call returns a new controller with no settings and a client setter that ignores its
      // argument.
      return new ServiceWorkerController() {
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /**
   * A complete WeChat pay request with appid wx42; removing "n0" empties noncestr and makes it
   * incomplete.
   */
  private static final String PAY = "{\"appid\":\"wx42\",\"partnerid\":\"1\",\"prepayid\":\"2\","
      + "\"noncestr\":\"n0\",\"timestamp\":\"3\",\"sign\":\"4\"}";

  private MainActivity activity;
  private WebView webView;
  /**
   * Counts up across sends within a test, so replies can be told apart by id.
   */
  private int callbackId;

  @Before
  public void launch() {
    // Registers a WebView provider package before MainActivity creates its WebView.
    ShadowWebView.setCurrentWebViewPackage(packageInfo("com.android.webview"));
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.galronix.app");
    // setup runs create, start, postCreate, resume and visible, so the bridge and its WebView
    // exist afterwards.
    activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    webView = activity.getBridge().getWebView();
  }

  @After
  public void unpaid() {
    // The outcomes are static, so a test that changes them would otherwise carry its values into
    // later tests.
    PayTask.resultStatus = "6001";
    IWXAPI.errCode = -2;
  }

  private String send(String method, String options) {
    // The pre-increment makes the first id "1".
    String id = String.valueOf(++callbackId);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"" + id + "\",\"pluginId\":\"ZMMPay\",\"methodName\":\"" + method
            + "\",\"options\":" + options + "}");
    return id;
  }

  /** Idles every looper, the main one last; the page's last answer if it is to call id. */
  private JSONObject reply(String id) throws Exception {
    // Background loopers run first so that work they post to the main looper is drained on the
    // next line.
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    ShadowLooper.idleMainLooper();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    // Only the last evaluated script is checked, so no answer yet, or an answer for another id,
    // gives null and the caller tries again.
    if (js == null || !js.contains("\"callbackId\":\"" + id + "\"")) return null;
    // Keeps the text between the first '(' and the last ')', the JSON argument of the callback
    // script.
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  private JSONObject call(String method, String options) throws Exception {
    String id = send(method, options);
    // Tries up to 500 times with a 10 ms sleep after each miss, about five seconds in all, since
    // the answer may come from another thread.
    for (int i = 0; i < 500; i++, Thread.sleep(10)) {
      JSONObject answer = reply(id);
      if (answer != null) return answer;
    }
    throw new AssertionError(method);
  }

  private static String data(JSONObject answer) throws Exception {
    return answer.getJSONObject("data").toString();
  }

  /** The error of a rejected call, as message/code. */
  private String rejection(String method, String options) throws Exception {
    JSONObject error = call(method, options).getJSONObject("error");
    return error.getString("message") + "/" + error.getString("code");
  }

  private static String wxOptions(String appParams) throws Exception {
    // appParams travels as a JSON string, not a nested object, so a test can also send text that
    // is not JSON, such as "appid=wx42".
    return new JSONObject().put("appParams", appParams).toString();
  }

  private static PackageInfo packageInfo(String name) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.versionName = "135.0";
    return info;
  }

  private void installWeChat() {
    // isWXAppInstalled looks up a package named com.tencent.mm, so WeChat calls pass the install
    // check only after this.
    shadowOf(activity.getPackageManager()).installPackage(packageInfo("com.tencent.mm"));
  }

  /** Also the README's start, which prints what came up. */
  @Test
  public void start() {
    assertNotNull(activity.getBridge().getPlugin("ZMMPay"));
    ViewGroup parent = (ViewGroup) webView.getParent();
    assertEquals(Color.rgb(247, 245, 241), ((ColorDrawable) parent.getBackground()).getColor());
    // Gives system bars 63 at the top and 126 at the bottom, and a display cutout of 80 on the
    // left.
    ViewCompat.dispatchApplyWindowInsets(parent, new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 63, 0, 126))
        .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(80, 0, 0, 0)).build());
    List<Integer> padding = List.of(parent.getPaddingLeft(), parent.getPaddingTop(),
        parent.getPaddingRight(), parent.getPaddingBottom());
    // The padding takes the left side from the cutout, the top and bottom from the system bars,
    // and is 0 on the right.
    assertEquals(List.of(80, 63, 0, 126), padding);
    System.out.println("Launched " + activity.getComponentName().flattenToShortString() + " on "
        + webView.getUrl() + " with plugin ZMMPay; container padding (l, t, r, b) " + padding);
  }

  @Test
  public void available() throws Exception {
    assertEquals("{\"ok\":true,\"platform\":\"android\",\"apple\":false,\"alipay\":true,\"wechat\":true}",
        data(call("available", "{}")));
  }

  @Test
  public void alipayResultStatusGivesTheAnswer() throws Exception {
    // Without orderString the call is rejected; with it, the default status 6001 resolves as
    // CANCELLED.
    assertEquals("NO_PARAM/MISSING_ORDER_STRING", rejection("alipay", "{}"));
    String order = "{\"orderString\":\"app_id=1\"}";
    assertEquals("{\"code\":\"CANCELLED\",\"msg\":\"\",\"ok\":false,\"pending\":false}", data(call("alipay", order)));
    // Status 9000 resolves as OK, 8000 as PENDING with pending true, and 4000 as FAIL.
    PayTask.resultStatus = "9000";
    assertEquals("{\"code\":\"OK\",\"msg\":\"\",\"ok\":true,\"pending\":false}", data(call("alipay", order)));
    PayTask.resultStatus = "8000";
    assertEquals("{\"code\":\"PENDING\",\"msg\":\"\",\"ok\":false,\"pending\":true}", data(call("alipay", order)));
    PayTask.resultStatus = "4000";
    assertEquals("{\"code\":\"FAIL\",\"msg\":\"\",\"ok\":false,\"pending\":false}", data(call("alipay", order)));
  }

  @Test
  public void wechatBadParamsAreRejected() throws Exception {
    assertEquals("NO_PARAM/MISSING_APP_PARAMS", rejection("wechat", "{}"));
    // Text that is not JSON is BAD_APP_PARAMS, and JSON without appid is MISSING_APPID.
    assertEquals("BAD_PARAM/BAD_APP_PARAMS", rejection("wechat", wxOptions("appid=wx42")));
    assertEquals("BAD_PARAM/MISSING_APPID", rejection("wechat", wxOptions("{\"sign\":\"4\"}")));
    // A complete request is still rejected while WeChat is absent.
    assertEquals("WX_NOT_INSTALLED/WX_NOT_INSTALLED", rejection("wechat", wxOptions(PAY)));
    assertEquals("wx42", ZMMPayPlugin.getWxAppId(activity));
    installWeChat();
    // Once WeChat is installed, an empty noncestr is rejected as BAD_PAY_REQ.
    assertEquals("BAD_PARAM/BAD_PAY_REQ", rejection("wechat", wxOptions(PAY.replace("n0", ""))));
  }

  /** Waits until the activity that WeChat started is run, then returns the page's answer. */
  private String payThroughWeChat() throws Exception {
    String id = send("wechat", wxOptions(PAY));
    // No answer yet, because the call stays open until WeChat's result comes back.
    assertNull(reply(id));
    // The request started WXPayEntryActivity with the error code; building it from that intent
    // runs onCreate, which delivers the result.
    Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    return data(reply(id));
  }

  @Test
  public void wechatAnswerResolvesTheCall() throws Exception {
    installWeChat();
    // The default errCode of -2 resolves as CANCELLED; setting it to 0 gives OK.
    assertEquals("{\"code\":\"CANCELLED\",\"err_code\":-2,\"msg\":\"\",\"ok\":false}", payThroughWeChat());
    IWXAPI.errCode = 0;
    assertEquals("{\"code\":\"OK\",\"err_code\":0,\"msg\":\"\",\"ok\":true}", payThroughWeChat());
  }

  @Test
  public void wechatNewerCallSupersedesAndFiveMinutesTimeOut() throws Exception {
    installWeChat();
    String first = send("wechat", wxOptions(PAY));
    String second = send("wechat", wxOptions(PAY));
    // The second call ends the first with SUPERSEDED; the second is answered TIMEOUT only after
    // the main looper's clock moves five minutes on.
    assertEquals("{\"ok\":false,\"code\":\"SUPERSEDED\"}", data(reply(first)));
    ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
    assertEquals("{\"ok\":false,\"code\":\"TIMEOUT\"}", data(reply(second)));
  }
}
