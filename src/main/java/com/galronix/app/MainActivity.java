/*
 * Hosts the Capacitor bridge, registering the payment plugin before the bridge starts, then pads
 * the WebView's container so page content stays clear of system bars and display cutouts, with the
 * exposed strips painted in the page background colour.
 */
package com.galronix.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  private static final int PAGE_BG = Color.rgb(247, 245, 241);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // 必须在 super.onCreate 之前注册插件
    registerPlugin(ZMMPayPlugin.class);
    super.onCreate(savedInstanceState);
    applySystemBarInsets();
  }

  private void applySystemBarInsets() {
    if (getBridge() == null || getBridge().getWebView() == null) return;
    // 把系统栏内边距放到 WebView 的父容器上，WebView 只负责内容。
    ViewGroup parent = (ViewGroup) getBridge().getWebView().getParent();
    if (parent == null) return;
    parent.setBackgroundColor(PAGE_BG);
    ViewCompat.setOnApplyWindowInsetsListener(parent, (v, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      // 只在 padding 值真正变化时才写入。
      if (v.getPaddingTop() != bars.top || v.getPaddingBottom() != bars.bottom
          || v.getPaddingLeft() != bars.left || v.getPaddingRight() != bars.right) {
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      }
      // Returning CONSUMED stops child views, including the WebView, from applying the same insets
      // a second time.
      return WindowInsetsCompat.CONSUMED;
    });
    // Requests a dispatch now, so the padding is set without waiting for the next inset change.
    ViewCompat.requestApplyInsets(parent);
  }
}
