/*
 * Receives payment results from the IWXAPI. onCreate and onNewIntent both pass the current intent
 * to api.handleIntent, which calls onReq or onResp on this activity. onResp acts only on responses
 * of type 5. errCode -2 opens MyMoneyActivity with a failure toast, and errCode 0 adds Common's
 * money amount to the shared user data's "money" field and asks for a refresh. The activity
 * finishes after any response.
 */
package com.valretor.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.valretor.android.Common;
import com.valretor.android.MyMoneyActivity;
import com.valretor.android.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI api;	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	private Common commom;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        // Shared user data and the amount come from the Application object, which the cast
        // requires to be a Common.
        commom = (Common) getApplication();
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	/**
	 * Incoming requests are ignored.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		// 5: 微信支付的回调类型
		if(resp.getType() == 5){
			System.out.println("----payWeiXin----" + resp.errStr);
			if(resp.errCode==-2){
				Intent intent = new Intent(this,MyMoneyActivity.class);
				startActivity(intent);
				Toast.makeText(this, "支付失败", Toast.LENGTH_LONG).show();
			} else if(resp.errCode==0){
				JSONObject userData = commom.getUserData();
				try {
					// For example, a stored money of 100 and getMoney of 50 give 150. If getInt
					// throws JSONException, setRefreshUserData is skipped.
					userData.put("money", userData.getInt("money") + commom.getMoney());
					commom.setRefreshUserData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
		// This runs for every response, including types other than 5 and error codes other than -2
		// and 0.
		WXPayEntryActivity.this.finish();
	}
	

}
