/*
 * Walks the user through a four-step phone number change, each step shown by its own layout. Every
 * step's button calls nextStep with its number, which posts to "user-update-phone/<step>". On code
 * 0 the current layout is hidden and the next one shown; after step 4 the new number is written
 * into the user data, cleanUserData is called and the screen closes. On any other code the
 * server's message is shown and the step stays.
 */
package com.valretor.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.stat.StatService;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserEditPhoneActivity extends ActionBarActivity {
    private Toast toast;
    private Common common;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        common = (Common) getApplication();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The current phone, prefilled from the stored user data, is shown only when a network is
        // found.
        if (common.isNetworkAvailable()){
            setContentView(R.layout.activity_user_edit_phone);
            EditText input_phone = (EditText) findViewById(R.id.input_phone);
            try {
                input_phone.setText(common.getUserData().getString("phone"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            setContentView(R.layout.activity_no_network);
            toast.setText("网络连接失败,请检查一下网络");
            toast.show();
        }
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Click handlers for the four step buttons; each only fixes the step number passed to
     * nextStep.
     */
    public void submit_step1(View view){
        nextStep(1);
    }
    public void submit_step2(View view){
        nextStep(2);
    }
    public void submit_step3(View view){
        nextStep(3);
    }
    public void submit_step4(View view){
        nextStep(4);
    }
    /**
     * Every request carries the same full set of fields, whatever they hold at that moment: token,
     * stored phone, code, new phone and new code. At step 1 the later fields are usually still
     * empty.
     */
    private void nextStep(final int step){
        final LinearLayout layout_step1 = (LinearLayout) findViewById(R.id.layout_step1);
        final LinearLayout layout_step2 = (LinearLayout) findViewById(R.id.layout_step2);
        final LinearLayout layout_step3 = (LinearLayout) findViewById(R.id.layout_step3);
        final LinearLayout layout_step4 = (LinearLayout) findViewById(R.id.layout_step4);

        final EditText input_phone = (EditText) findViewById(R.id.input_phone);
        EditText input_code = (EditText) findViewById(R.id.input_code);
        final EditText input_new_phone = (EditText) findViewById(R.id.input_new_phone);
        final EditText input_new_code = (EditText) findViewById(R.id.input_new_code);

        RequestParams params = new RequestParams();
        params.put("app_token", common.getAppToken());
        try {
            // The phone sent is the one in the stored user data, not the text in the input_phone
            // field.
            params.put("phone", common.getUserData().getString("phone"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("code", input_code.getText());
        params.put("new_phone", input_new_phone.getText());
        params.put("new_code", input_new_code.getText());


        AsyncHttpClient client = new AsyncHttpClient();
        // The step becomes the last path segment, e.g. step 3 posts to Common.getApiUrl() +
        // "user-update-phone/3".
        client.post(Common.getApiUrl() + "user-update-phone" + "/" + step, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 0){
                        // flash layout
                        toast.setText(response.getString("result"));
                        toast.show();
                        // Each success hides only the current layout and shows the next, so the
                        // steps move in order from 1 to 4.
                        if(step == 1){
                            layout_step1.setVisibility(View.GONE);
                            layout_step2.setVisibility(View.VISIBLE);
                        }
                        if(step == 2){
                            layout_step2.setVisibility(View.GONE);
                            layout_step3.setVisibility(View.VISIBLE);
                        }
                        if(step == 3){
                            layout_step3.setVisibility(View.GONE);
                            layout_step4.setVisibility(View.VISIBLE);
                        }
                        if(step == 4){
                            // Stores the new phone field's Editable in the user data, then calls
                            // cleanUserData before closing.
                            common.getUserData().put("phone", input_new_phone.getText());
                            common.cleanUserData();
                            finish();
                        }
                    }else{
                        toast.setText(response.getString("result"));
                        toast.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t){
                super.onFailure(statusCode, headers, res, t);
                // A failure only logs the status code; the user sees no toast and stays on the
                // current step.
                System.out.println("修改密码接口错误:" + statusCode);
            }
        });
    }
    @Override
    protected void onPause(){
        super.onPause();
        StatService.onPause(this);
    }
    @Override
    protected void onResume(){
        super.onResume();
        StatService.onResume(this);
    }
}
