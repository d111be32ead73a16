/*
 * Shows the details of one comment. onCreate reads the comment id from the intent and sets up the
 * WeChat API, the action bar, the view references and a dropdown popup menu. It then starts a
 * worker thread that fetches the details over HTTP. The worker parses the JSON, keeps the image
 * names in data_array and passes a CommentBean to mHandler, which fills the text views, adds one
 * ImageView per image and swaps the progress bar for the content; failures go through alert
 * instead. The popup either returns a result code to the caller or shares a webpage to WeChat,
 * whose outcome arrives in onResp.
 */
package com.valretor.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentShowActivity extends ActionBarActivity implements IWXAPIEventHandler
{
	private PopupWindow mPopWindow;
	private View mPopView;
	private ListView mPopLv;
	private Toast toast;
	private TextView comment_show_name;
	/**
	 * Holds every ImageView that initImage creates, in the order they were added to
	 * imageContainer.
	 */
	private List<ImageView> imageViews = new ArrayList<ImageView>();

	private ImageLoadingListener animateFirstListener;

	private TextView comment_show_time;
	private TextView comment_show_award;
	private TextView comment_show_comment;
	private TextView comment_show_number;
	private TextView period_win_created_at;
	private TextView comment_show_count;
	private LinearLayout imageContainer;
	private Common common;
	private String id;

	/**
	 * Written by the worker thread in getDate and read on the UI thread by initImage; the handler
	 * message sent after the assignment orders the two.
	 */
	private JSONArray data_array;

	/**
	 * Message code that mHandler checks before treating msg.obj as a CommentBean.
	 */
	private static final int DATE_FINISH_LOAD = 12;

	private CommentBean bean;

	private IWXAPI api;

	private FragmentTransaction fragmentTransaction;
	private View mMainView;
	private View mProgressBar;

	/**
	 * Consumes every navigation selection without doing anything.
	 */
	private ActionBar.OnNavigationListener onNavigationListener = new ActionBar.OnNavigationListener()
	{
		@Override
		public boolean onNavigationItemSelected(int position, long itemId)
		{
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_comment_item_view);
		// A single Toast is reused so each new message replaces the text of the one on screen
		// instead of queueing another.
		toast=Toast.makeText(CommentShowActivity.this, "", Toast.LENGTH_LONG);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		// Passes the launch intent to the SDK so a WeChat callback that starts this activity
		// reaches onReq or onResp.
		api.handleIntent(getIntent(), this);
		api.registerApp("YOUR_WECHAT_APP_ID");
		FragmentManager fragmentManager = getFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		common = (Common) getApplication();
		id = getIntent().getStringExtra("comment_id");
		animateFirstListener = new AnimateFirstDisplayListener();
		initAcitonBar();
		initid();
		initPopWindow();
				
		// The network call must stay off the UI thread; results return through mHandler or alert,
		// both of which run on the UI thread.
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				getDate();
			}
		}).start();
	
	}


	/**
	 * Checks in order whether WeChat is installed and then whether it supports the API, showing a
	 * message and sending nothing if either check fails. Otherwise it sends a webpage message to
	 * the timeline scene. The thumbnail is always decoded from the bundled share drawable.
	 */
	public void shareToGroup(String title,String picUrl,String contentUrl){
		if(!api.isWXAppInstalled()){
			toast.setText("未安装微信");
			toast.show();
		}else if(!api.isWXAppSupportAPI()){
			toast.setText("不支持此版本微信");
			toast.show();
		}else{

			WXWebpageObject localWXWebpageObject = new WXWebpageObject();
			localWXWebpageObject.webpageUrl =contentUrl;
			WXMediaMessage localWXMediaMessage = new WXMediaMessage(localWXWebpageObject);
			localWXMediaMessage.title = title;
			localWXMediaMessage.description = "微信测试";
			Bitmap localBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.glh_share_launcher);
			localWXMediaMessage.setThumbImage(localBitmap);
			SendMessageToWX.Req localReq = new SendMessageToWX.Req();
			localReq.message = localWXMediaMessage;
			localReq.scene = SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(localReq);
		}
	}

	/**
	 * Same checks and message as shareToGroup, but sent to the session (chat) scene instead of the
	 * timeline.
	 */
	public void shareToFriend(String title,String picUrl,String contentUrl){
		if(!api.isWXAppInstalled()){
			toast.setText("未安装微信");
			toast.show();
		}else if(!api.isWXAppSupportAPI()){
			toast.setText("不支持此版本微信");
			toast.show();
		}else{

			WXWebpageObject localWXWebpageObject = new WXWebpageObject();
			localWXWebpageObject.webpageUrl =contentUrl;
			WXMediaMessage localWXMediaMessage = new WXMediaMessage(localWXWebpageObject);
			localWXMediaMessage.title = title;
			localWXMediaMessage.description = "微信测试";
			Bitmap localBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.glh_share_launcher);
			localWXMediaMessage.setThumbImage(localBitmap);
			SendMessageToWX.Req localReq = new SendMessageToWX.Req();
			localReq.message = localWXMediaMessage;
			localReq.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(localReq);
		}
	}



	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls, such as the STATE check in
		// onCreateOptionsMenu, see the new one.
		setIntent(intent);
		api.handleIntent(intent, this);
	}



	@Override
	public void onReq(BaseReq req)
	{
		// Requests coming from WeChat are ignored.
	}


	@Override
	public void onResp(BaseResp resp)
	{
		// Only ERR_OK and ERR_USER_CANCEL have their own messages; ERR_AUTH_DENIED and every other
		// code show the same failure text.
		switch (resp.errCode)
		{
		case BaseResp.ErrCode.ERR_OK:
			Toast.makeText(CommentShowActivity.this, "分享成功", Toast.LENGTH_LONG).show();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Toast.makeText(CommentShowActivity.this, "分享被取消", Toast.LENGTH_LONG).show();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Toast.makeText(CommentShowActivity.this, "分享失败", Toast.LENGTH_LONG).show();
			break;
		default:
			Toast.makeText(CommentShowActivity.this, "分享失败", Toast.LENGTH_LONG).show();
			break;
		}
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		StatService.onPause(CommentShowActivity.this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		StatService.onResume(CommentShowActivity.this);
	}
	private void initAcitonBar()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();

		// The menu is inflated only when the STATE extra is not 1; a missing extra defaults to 0,
		// so the menu is shown.
		if(getIntent().getIntExtra("STATE", 0) != 1)
		{
			inflater.inflate(R.menu.menu_tab_comment_item, menu);
		}
		return true;
	}

	private void initPopWindow()
	{
		// The null check makes repeated calls reuse the existing popup instead of building a
		// second one.
		if (mPopWindow == null)
		{
			mPopView = LayoutInflater.from(this).inflate(R.layout.pop_window_list_view, null);
			mPopWindow = new PopupWindow(mPopView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopLv = (ListView) mPopView.findViewById(R.id.pop_window_list_view);
			mPopLv.setAdapter(new ListAdapter(this));
			mPopWindow.setFocusable(true);
			// An empty background drawable, together with setFocusable, lets touches outside the
			// popup dismiss it.
			mPopWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
			mPopLv.setOnItemClickListener(onItemclickListener);
		}
	}

	private class ListAdapter extends BaseAdapter
	{
		private Context mContext;
		/**
		 * getCount uses the length of this array, but getView sets its labels and icons by
		 * position on its own, so both must change together; positions 0 to 2 also map to the
		 * actions in onItemclickListener.
		 */
		private String[] strs = { "清单", "首页", "分享" };

		public ListAdapter(Context mContext)
		{
			this.mContext = mContext;
		}

		@Override
		public int getCount()
		{
			return strs.length;
		}

		@Override
		public Object getItem(int position)
		{
			return strs[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call and convertView is not reused; with only three
			// rows this costs little.
			View view = LayoutInflater.from(mContext).inflate(R.layout.comment_show_list_item, null);
			ViewHolder mHolder = new ViewHolder();
			mHolder.tv = (TextView) view.findViewById(R.id.comment_show_list_up);
			mHolder.iv = (ImageView) view.findViewById(R.id.comment_show_pop_iv);
			if (position == 0)
			{
				mHolder.tv.setText("清单");
				mHolder.iv.setImageResource(R.drawable.ic_tab_cart_pop);
			}
			else if (position == 1)
			{
				mHolder.tv.setText("首页");
				mHolder.iv.setImageResource(R.drawable.ic_tab_item_pop);
			}
			else if (position == 2)
			{
				mHolder.tv.setText("分享");
				mHolder.iv.setImageResource(R.drawable.ic_tab_share_pop);
			}

			return view;
		}

		class ViewHolder
		{
			private TextView tv;

			private ImageView iv;

		}
	}

	/**
	 * With a null or empty imgPath it shares plain text. Otherwise it captures the current window
	 * with myShot, writes it to share.png in the external storage root and attaches that file as
	 * the stream; if saving throws, the intent goes out with no type or stream set. The chooser is
	 * started from the given context with FLAG_ACTIVITY_NEW_TASK.
	 */
	public void shareMsg(Context context, String activityTitle, String msgTitle, String msgText, String imgPath)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (imgPath == null || imgPath.equals(""))
		{
			intent.setType("text/plain"); // 纯文本
		}
		else
		{
			try {
				saveToSD(myShot(this),Environment.getExternalStorageDirectory() + "/", "share.png");
				intent.setType("image/png");
				File f = new File(Environment.getExternalStorageDirectory() + "/", "share.png");
				Uri u = Uri.fromFile(f);
				intent.putExtra(Intent.EXTRA_STREAM, u);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
		intent.putExtra(Intent.EXTRA_TEXT, msgText);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(intent, activityTitle));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{

		case android.R.id.home:
			finish();
			return true;

		case R.id.menu_comment_more:

			// The popup is anchored below the menu item's own view, which exists only when the
			// menu was inflated.
			mPopWindow.showAsDropDown(findViewById(R.id.menu_comment_more));

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private AdapterView.OnItemClickListener onItemclickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Positions 0 and 1 set a result code for the calling activity before finishing, so
			// the caller can switch to the cart or home tab; position 2 shares and leaves this
			// screen open.
			if (position == 0)
			{
				//清单

				setResult(MainActivity.GOTO_CART_FRAMGENT);
				mPopWindow.dismiss();
				common.finishAddActivity();
				finish();

			}
			else if (position == 1)
			{
				//首页
				setResult(MainActivity.GOTO_HOME_FRAMGENT);
				mPopWindow.dismiss();
				common.finishAddActivity();
				finish();
			}
			else if (position == 2)
			{
				//分享
				shareToGroup("老虎夺宝！！！ www.shop.example","","http://a.app.qq.com/o/simple.jsp?pkgname=com.valretor.android"); 
				mPopWindow.dismiss();
			}

		}

	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{

			// Opens the image screen for the same comment id this screen was launched with.
			Intent intent = new Intent(CommentShowActivity.this, CommentShowImagesActivity.class);
			intent.putExtra("comment_id", id);
			startActivity(intent);
		}
	};


	private void initid()
	{
		imageContainer = (LinearLayout) findViewById(R.id.comment_image_container);
		comment_show_award = (TextView) findViewById(R.id.comment_show_award);
		period_win_created_at = (TextView) findViewById(R.id.comment_show_award_time);
		comment_show_time = (TextView) findViewById(R.id.comment_show_time);
		comment_show_comment = (TextView) findViewById(R.id.comment_show_comment);
		comment_show_number = (TextView) findViewById(R.id.comment_show_number);
		comment_show_count = (TextView) findViewById(R.id.comment_show_count);
		comment_show_name = (TextView) findViewById(R.id.comment_show_name);
		mMainView = findViewById(R.id.comment_scroll_view);
		mProgressBar = findViewById(R.id.comment_item_progress_);
		
		comment_show_award.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				Intent intent=new Intent(CommentShowActivity.this,WinShowActivity.class);

				// The tag holds the period id that initView sets once the details have loaded.
				intent.putExtra("period_id", v.getTag().toString());
				startActivity(intent);

			}
		});
		comment_show_name.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				Intent intent=new Intent(CommentShowActivity.this,UserShowActivity.class);

				// The tag holds the user id that initView sets once the details have loaded.
				intent.putExtra("user_id", v.getTag().toString());
				startActivity(intent);
				
			}
		});
	}

	private void initView(CommentBean bean)
	{
		// The whole order quantity string is colored orange; the span runs from 0 to its length.
		SpannableStringBuilder countBulder=new SpannableStringBuilder(bean.getOrder_quantity());
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.orange));

		countBulder.setSpan(colorSpan, 0, bean.getOrder_quantity().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		comment_show_award.setTag(bean.getPeriod_id());
		comment_show_award.setText(bean.getItem_name());
		period_win_created_at.setText(bean.getPeriod_win_created_at());
		comment_show_time.setText(bean.getComment_created_at());
		comment_show_comment.setText(bean.getComment_content());
		// The raw win number is shown shifted by a fixed offset through formatNumber.
		comment_show_number.setText(formatNumber(bean.getPeriod_win_number()));
		comment_show_count.setText(countBulder);
		comment_show_name.setTag(bean.getUser_id());
		comment_show_name.setText(bean.getUser_nickname());
		imageContainer.setOnClickListener(onClickListener);

	}

	/**
	 * Parses the number as an int and adds 80000000, so "1234" becomes "80001234"; input that is
	 * not a decimal integer throws NumberFormatException.
	 */
	public static String formatNumber(String num)
	{

		return String.valueOf(Integer.parseInt(num) + 80000000);
	}

	/**
	 * Loads the comment details and posts them to the UI thread.
	 */
	public void getDate()
	{
		// Runs on the worker thread started in onCreate. On a non-zero code or any exception
		// the content stays hidden; the message is shown and the progress bar hidden instead.
		String jsonData = Common.getStringHttpByAction("comment-details/" + id);

		try
		{
			JSONObject json = new JSONObject(jsonData);
			int code = json.getInt("code");
			if (code == 0)
			{
				// The result field holds a JSON string, which is parsed a second time into an
				// object.
				String strResult = json.getString("result");
				JSONObject resultJsonObject = new JSONObject(strResult);
				JSONObject strDetails = resultJsonObject.getJSONObject("details");
				String period_id = strDetails.getString("period_id");
				String item_name = strDetails.getString("item_name");
				String period_win_created_at = strDetails.getString("period_win_created_at");
				String comment_created_at = strDetails.getString("comment_created_at");
				String comment_content = strDetails.getString("comment_content");
				String period_win_number = strDetails.getString("period_win_number");
				// order_quantity is read from the result object itself, not from details like the
				// other fields.
				String order_quantity = resultJsonObject.getString("order_quantity");
				String user_id = strDetails.getString("user_id");
				String user_nickname = strDetails.getString("user_nickname");
				// comment_images is stored as a string containing a JSON array of image paths, so
				// it is parsed separately.
				String images = strDetails.getString("comment_images");
				data_array = new JSONArray(images);
				Message msg = mHandler.obtainMessage();
				msg.what = DATE_FINISH_LOAD;

				msg.obj = new CommentBean(period_id, item_name, period_win_created_at, comment_created_at,
						comment_content, period_win_number, order_quantity,user_id,user_nickname);
				mHandler.sendMessage(msg);
			}
			else
			{
				// When the code is not zero, the server's result text is shown to the user as the
				// message.
				alert(json.getString("result"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			alert("网络连接失败,请检查一下网络");
		}

	}

	/**
	 * Runs on the UI thread, shows the text and hides the progress bar; the main content view is
	 * left as it was.
	 */
	private void alert(final String text)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				toast.setText(text);
				toast.show();
				mProgressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs on
	 * the UI thread and may touch views.
	 */
	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{

			if (msg.what == DATE_FINISH_LOAD)
			{
				System.out.println("------comment_id-----接收到消息");
				
				CommentBean bean=(CommentBean)msg.obj;
				
				// initView runs before initImage, and the content becomes visible only after both,
				// so the user never sees an empty, half-filled layout.
				initView(bean);
				
				initImage();
				
				mMainView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				
			}

		}

	};

	private void initImage()
	{

		// Adds one view per entry each time it runs, so calling it twice would duplicate the
		// images.
		for (int i = 0; i < data_array.length(); i++)
		{

			ImageView imageView = new ImageView(this);

			// Each image is full width and 300 px tall with a 10 px top margin. For example, three
			// images stack to 930 px in imageContainer.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300);
			params.setMargins(0, 10, 0, 0);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			imageView.setLayoutParams(params);
			try
			{
				// The URL is the base from common.getUrl() followed by the array element. If
				// reading the element throws, the view is still added, empty.
				ImageLoader.getInstance().displayImage(common.getUrl() + data_array.get(i).toString(), imageView,common.getDisplayImageOptions(), animateFirstListener);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			imageContainer.addView(imageView);
			imageViews.add(imageView);
		}
	}

	/**
	 * Fades an image in only the first time its URI is loaded. The list is static, so once a URI
	 * is recorded, later loads in any instance show it without the animation.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener
	{

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)

		{
			if (loadedImage != null)
			{
				ImageView imageView = (ImageView) view;

				boolean firstDisplay = !displayedImages.contains(imageUri);
				// CENTER_INSIDE keeps the whole image inside the fixed 300 px height without
				// cropping.
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				if (firstDisplay) 
				{
					FadeInBitmapDisplayer.animate(imageView, 500);

					displayedImages.add(imageUri);
				}
			}
		}
	}



	/*
	 * 
	 * Share event Start
	 */


	public Bitmap myShot(Activity activity)
	{
		// Reads the decor view's drawing cache and drops the status bar from the top. For example,
		// on a 1080x1920 display with frame.top at 50, the bitmap is 1080x1870 taken from y = 50.
		View view = activity.getWindow().getDecorView();
		view.buildDrawingCache();
		Rect frame = new Rect();
		view.getWindowVisibleDisplayFrame(frame);
		int statusBarHeights = frame.top;
		Display display = activity.getWindowManager().getDefaultDisplay();
		int widths = display.getWidth();
		int heights = display.getHeight();
		view.setDrawingCacheEnabled(true);
		Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache(), 0, statusBarHeights, widths, heights - statusBarHeights);
		view.destroyDrawingCache();
		return bmp;
	}

	/**
	 * dirName must end with a separator because the file path is built by concatenation; mkdir
	 * creates only the last directory level. Nothing is written when external storage is not
	 * mounted. An existing file is overwritten with PNG data at quality 100.
	 */
	private void saveToSD(Bitmap bmp, String dirName, String fileName) throws IOException
	{

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{

			File dir = new File(dirName);
			if (!dir.exists())
			{
				dir.mkdir();
			}

			File file = new File(dirName + fileName);
			if (!file.exists())
			{
				file.createNewFile();
			}

			try
			{

				FileOutputStream fos = new FileOutputStream(file);

				if (fos != null)
				{
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}
	}
	/*
	 * 
	 * Share event Finish
	 */

}
