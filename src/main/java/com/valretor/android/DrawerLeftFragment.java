/*
 * Shows a local HTML user page in a WebView and lets that page call back into the app. The
 * fragment registers itself as the JavaScript object "android". Through it the page can show
 * toasts, read the app token, read, replace or clear the user data kept by Common, and ask the
 * host MainActivity to open a screen. After each page load and each resume the fragment calls the
 * page's updateUi function so it redraws from current data.
 */
package com.valretor.android;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DrawerLeftFragment extends Fragment {
    private View view;
    private MyWebView web;
    private Toast toast;
    private Common common;
    private ActionBar ab;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
        common = (Common) getActivity().getApplication();
        // Assumes the host is an ActionBarActivity with a support action bar; the up button shows
        // a person icon instead of an arrow.
        ab = ((ActionBarActivity)getActivity()).getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_action_person_dark);
        view = inflater.inflate(R.layout.load_web, null);
        view.setBackgroundColor(Color.WHITE);
        web = new MyWebView(view.getContext());
        // JavaScript must be on before loading, or neither the page's script nor the updateUi
        // calls would run.
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl("file:///android_asset/www/tpl/user.html");
        //注册回掉
        web.addJavascriptInterface(this, "android");
        // Calls updateUi only after the page has loaded, so the function exists when it is
        // invoked.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            	web.loadUrl("javascript:updateUi()");
            }
        });
        return web;
    }
    @Override
    public void onResume() {
        super.onResume();
        web.loadUrl("javascript:updateUi()");
    }
    /**
     * On each touch-down reports a scroll change whose old and new positions are equal, then lets
     * WebView handle the touch as usual.
     */
    private class MyWebView extends WebView {
        public MyWebView(Context context) {
            super(context);
        }
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
            return super.onTouchEvent(event);
        }
    }
    @JavascriptInterface
    public void alert(String message) {
        toast.setText(message);
        toast.show();
    }
    @JavascriptInterface
    public String getAppToken() {
        return common.getAppToken();
    }
    @JavascriptInterface
    public String getUserData() {
        // String.valueOf gives the JSON text, or "null" when there is no user data.
        return String.valueOf(common.getUserData());
    }
    @JavascriptInterface
    public void cleanUserData() {
        common.cleanUserData();
    }
    @JavascriptInterface
    public void setUserData(String userData) {
        // Malformed JSON from the page is only logged, and the stored user data stays as it was.
        try {
            JSONObject userJson = new JSONObject(userData);
            common.setUserData(userJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void open(String id) {
        // Works only when the host activity is MainActivity; any other host makes the cast throw.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.openActivity(id);
    }
}
