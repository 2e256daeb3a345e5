/* Stand-in for the Alipay SDK's PayTask: payV2 answers unpaid (6001, cancelled) unless a test
 * sets another resultStatus. */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
  public static String resultStatus = "6001";

  public PayTask(Activity activity) {}

  public Map<String, String> payV2(String orderInfo, boolean showLoading) {
    Map<String, String> result = new HashMap<>();
    result.put("resultStatus", resultStatus);
    result.put("memo", "");
    result.put("result", "");
    return result;
  }
}
