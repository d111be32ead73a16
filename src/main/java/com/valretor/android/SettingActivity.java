/*
 * Runs the settings screen, where one shared click listener handles every option by comparing the
 * clicked view with the stored fields. The options clear the image cache, check for updates, open
 * help pages by category id, log out, or offer a support call. Cache clearing shows a spinner that
 * can't be cancelled, empties the disk and memory caches on a worker thread, then posts a message
 * to a main-thread handler. That handler shows a toast, hides the spinner and sets the views up
 * again.
 */
package com.valretor.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/**
 * 设置页面
 *
 */
public class SettingActivity extends ActionBarActivity {
	private TextView btnCleanCache;
	private TextView btnPhone;
	private TextView btnSend;
	private TextView btnUpdate;
	private TextView btnDeal;
	private TextView btnGuide;
	private TextView btnService;
	private TextView btnAbout;
	private TextView btnExist;
	private Common common;
	
	/**
	 * The shared singleton whose disk and memory caches the clear option empties.
	 */
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	private ProgressDialog mProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settint);
		common=(Common)getApplication(); //获取全局对象
		imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

		initActionBar();
		initView();
	}
	private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
  	}

	private void initView(){
		btnCleanCache = (TextView) findViewById(R.id.btn_clean_date);//清除缓存

		// Set again every time initView runs, including after a cache clear finishes.
		btnCleanCache.setText("清除缓存");//设置清除缓存提示
		
		btnPhone = (TextView) findViewById(R.id.btn_service_phone);//客服电话
		btnUpdate = (TextView) findViewById(R.id.btn_version_change);//检查更新
		btnSend = (TextView) findViewById(R.id.btn_send_item);//产品建议
		btnService = (TextView) findViewById(R.id.btn_service_safe);//客服与安全
		btnGuide = (TextView) findViewById(R.id.btn_people_help);//会员指南
		btnDeal = (TextView) findViewById(R.id.btn_commercal);//服务条款
		btnAbout = (TextView) findViewById(R.id.btn_about_app);//关于我们
		btnExist = (TextView) findViewById(R.id.btn_ese_login);//退出登录
		
		btnCleanCache.setOnClickListener(onClickListener);
		btnPhone.setOnClickListener(onClickListener);
		btnAbout.setOnClickListener(onClickListener);
		btnExist.setOnClickListener(onClickListener);
		btnDeal.setOnClickListener(onClickListener);
		btnGuide.setOnClickListener(onClickListener);
		btnService.setOnClickListener(onClickListener);
		btnUpdate.setOnClickListener(onClickListener);
		btnSend.setOnClickListener(onClickListener);
		
	}
	
	//检查更新调用
	public void update(){
		UmengUpdateAgent.setUpdateAutoPopup(false);//设置为非自动弹出更新对话框，这样就能够再设置新版本的特性
        // Lets the check run on any network type, not only Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                // Status 0 opens the update dialog, 1 and 3 show toasts, and any other status is
                // ignored without a message.
                switch (updateStatus){
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(getApplicationContext(), updateInfo);
                        break;
                    case 1: // has no update
                        Toast.makeText(getApplicationContext(), "已经是最新版本了", Toast.LENGTH_SHORT).show();
                        break;
                    case 3: // time out
                        Toast.makeText(getApplicationContext(), "网络超时", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        });

        // Starts the check after the listener is registered, so the result goes to that listener.
        UmengUpdateAgent.update(this);       
	}
		
	public void call(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);//我们的对话框以窗口形式出现在当前的Activity窗口的最前方
		 
		builder.setIcon(R.drawable.ic_action_call);
		 
		builder.setTitle("客服热线");//设置 标题
		 
		builder.setMessage("拨打 400-000-0000 联系客服吗？");//设置 对话框 显示的正文内容
		 
		builder.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
		 
		public void onClick(DialogInterface dialog, int which) {
		//点击拨打电话以后，直接显示拨出和静音的界面
			Intent intent = new Intent();
			// CALL places the call right away instead of opening the dialer with the number filled
			// in.
			intent.setAction("android.intent.action.CALL");//应该指定一个普通动作
			intent.setData(Uri.parse("tel:400-000-0000"));
			startActivity(intent);
					
					    }
				 
			 });
		 
		// A null listener still lets the button dismiss the dialog.
		builder.setNegativeButton("取消", null);
		 
		builder.show();
	}
	
	//分类通用页面展示
	public void openHelp(int category_id){
		// The category id travels as an int extra; the click listener uses ids 9 through 13.
		Intent intent = new Intent(SettingActivity.this,HelpActivity.class);
		intent.putExtra("category_id",category_id );
		startActivity(intent);;
	}
	
	//退出登录
	private void logout(){
		// Clears user data through the shared application object before the screen closes.
		common.cleanUserData();
		finish();
		Toast.makeText(SettingActivity.this, "已退出", Toast.LENGTH_SHORT).show();
	}
	
	private void cleanCache(){
		// The dialog is built once and reused. It is not cancelable, so it stays until the handler
		// or onDestroy dismisses it.
		if(mProgressBar == null){
			mProgressBar = new ProgressDialog(SettingActivity.this);
			mProgressBar.setProgressStyle( ProgressDialog.STYLE_SPINNER);
			mProgressBar.setCancelable( false );
			mProgressBar.setMessage("正在清除..");
		}
		mProgressBar.show();
		// Clearing runs off the main thread so the spinner keeps turning. The worker touches no
		// views and only signals completion through mHandle.
		new Thread( new Runnable() {
			
			@Override
			public void run() {
				imageLoader.clearDiskCache();
				imageLoader.clearMemoryCache();
				mHandle.sendEmptyMessage(0);
			}
		}).start();
	}
	
	/**
	 * Created while the activity is constructed, so it is bound to the main thread and
	 * handleMessage may update views. The message's content is ignored: any message means the
	 * clear has ended.
	 */
	private Handler mHandle = new Handler( ){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(SettingActivity.this, "删除成功", Toast.LENGTH_LONG).show();;
			mProgressBar.dismiss();
			// Running initView again finds the same views and attaches the shared listener again,
			// which also resets the cache option's text.
			initView( );
		}
	};
	
	
	//通过点击事件
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Views are matched by identity against the fields set in initView; a click on any
			// other view does nothing.
			if (v == btnCleanCache) {//清除缓存
				cleanCache();
			} else if (v == btnUpdate) {//检查更新
				update();
			} else if (v == btnSend) {//产品建议
				openHelp(9);
			} else if (v == btnService) {//客服与安全
				openHelp(10);
			} else if (v == btnGuide) {//会员指南
				openHelp(11);
			} else if (v == btnDeal) {//服务条款
				// Terms maps to 13 and About to 12, so the ids don't follow the order of the
				// options.
				openHelp(13);
			} else if (v == btnAbout) {//关于我们
				openHelp(12);
			}else if (v == btnExist) {//退出登录
				logout();
			} else if (v == btnPhone) {//客服热线电话
				call();
			} 
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// The up arrow enabled by initActionBar closes this screen.
	        	finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog goes with this screen, so a clear that ends later finds it already dismissed.
		if(mProgressBar != null) mProgressBar.dismiss();
	}
	/**
	 * Completion callback for cache clearing; the instance below sends the same message the worker
	 * thread sends, so it ends in the same toast, dismissal and view refresh.
	 */
	public interface CleanCacheInterFace{
		public void cleanCacheFinish();
	}
	
	//清除缓存完成的回调接口
	private CleanCacheInterFace cleanCacheInterFace = new CleanCacheInterFace() {
		
		@Override
		public void cleanCacheFinish() {
			mHandle.sendEmptyMessage(0);
		}
	};
	
}
