/*
 * Form for changing the signed-in user's password. onCreate shows the form only when a network is
 * available, otherwise the no-network layout. The submit button posts the current password, the
 * new one and its repeat, with app_token, to "user-update-password". Code 0 shows a success toast,
 * calls common.cleanUserData() and closes the screen. Any other code shows the server's "result",
 * and a transport failure shows the network error toast.
 */
package com.valretor.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.stat.StatService;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserEditPasswordActivity extends ActionBarActivity {
    private Toast toast;
    private Common common;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        common = (Common) getApplication();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The network is checked only here; submitting later still sends the request and relies on
        // onFailure.
        if (common.isNetworkAvailable()){
            setContentView(R.layout.activity_user_edit_password);
        }else{
            setContentView(R.layout.activity_no_network);
            toast.setText("网络连接失败,请检查一下网络");
            toast.show();
        }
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
     * Reads the three fields at click time. The two new entries are not compared or checked for
     * emptiness here; all three are sent as typed.
     */
    public void submit_update_password(View view){
        EditText editText_password = (EditText) findViewById(R.id.editText_password);
        EditText editText_new_password = (EditText) findViewById(R.id.editText_new_password);
        EditText editText_repeat_new_password = (EditText) findViewById(R.id.editText_repeat_new_password);
        RequestParams params = new RequestParams();
        params.put("app_token", common.getAppToken());
        params.put("password", editText_password.getText());
        params.put("new_password", editText_new_password.getText());
        params.put("repeat_new_password", editText_repeat_new_password.getText());

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(Common.getApiUrl() + "user-update-password", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 0){
                        toast.setText("修改成功");
                        toast.show();
                        // cleanUserData runs before finish, so UserEditActivity, resumed next,
                        // closes itself if common.getAppToken() then returns null.
                        common.cleanUserData();
                        finish();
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
                System.out.println("修改密码接口错误:" + statusCode);
                toast.setText("网络连接失败,请检查一下网络");
                toast.show();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse){
                // A failure that carries a JSON body is passed to the String overload, so both
                // failure kinds log the status and show the same network toast.
                onFailure(statusCode, headers, (String) null, t);
            }
        });

    }
}
