/*
 * Hosts a four-page ViewPager (pages 0 to 3 from the home, win, comment and cart layouts) with a
 * row of tab labels, a sliding indicator bar under them and a left navigation drawer. Tab clicks
 * move the pager, and the page-change listener keeps the labels, the indicator and the fragments
 * in step. When a swipe settles, the fragment for the selected page is put into that page's
 * container under a tag. The home fragment is first added by a one-time global-layout callback,
 * and results from started activities can rebuild the cart fragment or jump to the cart or home
 * page.
 */
package com.valretor.android;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.viewbadger.BadgeView;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MainActivity extends ActionBarActivity {

	private ViewPager vPager;
	private MyViewPagerAdapter adapter;
	/**
	 * Same pager as vPager, kept in a static field so other classes can switch pages.
	 */
	public static ViewPager pub_vPager;
	public static RadioGroup tabs_public;
	/**
	 * Inflated page roots in tab order; the adapter is built from this list, so its order fixes
	 * the page indices.
	 */
	private List<View> views;

	private View indicator;

	public static DrawerLayout mDrawerLayout_public;

	/**
	 * Current fragment for each page, or null once dropped; the idle-scroll handler, the network
	 * receiver and the activity-result code all reset these.
	 */
	private TabHomeFragment tabHomeFragment;
	private TabWinFragment tabWinFragment;
	private TabCommentFragment tabCommentFragment;
	private TabCartFragment tabCartFragment;
	private Common common;

	private TextView tabHome;
	private TextView tabWin;
	private TextView tabComment;
	private TextView tabCart;

	/**
	 * Tab labels in page order, so index i matches imageCheck[i], imageChecked[i] and pager page
	 * i.
	 */
	private List<TextView> texts;

	private static FragmentManager fragmentManager;

	/**
	 * tabWidth is a quarter of the screen width; leftLayout and rightLayout are the indicator's
	 * current horizontal bounds in pixels.
	 */
	private int tabWidth;
	private int leftLayout, rightLayout;
	private int screenWidth;
	private RelativeLayout.LayoutParams params;

	/**
	 * Last page reported by onPageSelected; openActivity and onActivityResult compare it with 3,
	 * the cart page.
	 */
	public int curPosi;
	/**
	 * True during the two-second window after a first back press; it is static, so every instance
	 * shares it.
	 */
	private static Boolean isExit = false;
	private Toast toast;

	/**
	 * Request code for every activity started from here; 120 and 100 are the result codes
	 * onActivityResult acts on.
	 */
	public static final int COMMENT_SHOW_REQUESCODE = 1;
	public static final int GOTO_CART_FRAMGENT = 120;
	public static final int GOTO_HOME_FRAMGENT = 100;

	/**
	 * Maps each tab label to its page index and updates the label highlight at once, without
	 * waiting for onPageSelected.
	 */
	private OnClickListener ontabClickListener = new OnClickListener() {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		public void onClick(View v) {
			if (v == tabHome) {
				vPager.setCurrentItem(0);
				handChacked(0);
			} else if (v == tabWin) {
				vPager.setCurrentItem(1);
				handChacked(1);
			} else if (v == tabComment) {
				vPager.setCurrentItem(2);
				handChacked(2);
			} else if (v == tabCart) {
				vPager.setCurrentItem(3);
				handChacked(3);
			}
		}

	};
	/**
	 * Unselected icons here and selected icons below, both indexed by page.
	 */
	private int[] imageCheck = { R.drawable.ic_tab_item, R.drawable.ic_tab_win,
			R.drawable.ic_tab_share, R.drawable.ic_tab_cart, };
	private int[] imageChecked = { R.drawable.ic_tab_item_checked,
			R.drawable.ic_tab_win_checked, R.drawable.ic_tab_share_checked,
			R.drawable.ic_tab_cart_checked, };

	/**
	 * Count badge on the cart tab, created hidden with text 0 in onCreate; it is static so other
	 * classes can update it.
	 */
	public static BadgeView badge;

	/**
	 * Limits the home-fragment add in onGlobalLayout to the first layout pass.
	 */
	public boolean isFist = true;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);
		
		UUID.randomUUID();
		// Passing true turns on debug output only, so the exception-capture and launch-report
		// settings in initMTAConfig are not applied.
		initMTAConfig(true);
		initNetReceiver();
		// The application object is cast to Common, so the app's declared Application class must
		// be Common.
		common = (Common) getApplicationContext();
		common.setActivity(this);
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);

		ActionBar mActionBar = getSupportActionBar();
		mActionBar.hide();

		UmengUpdateAgent.update(this);
		fragmentManager = getFragmentManager();

		// The order matters: initView needs common and sizes the indicator, and initViews must
		// fill views before initViewPager builds the adapter from it.
		initView();

		initViews();

		initViewPager();

		// Assigned in onCreate, before any back key reaches dispatchKeyEvent, which reads it.
		mDrawerLayout_public = (DrawerLayout) findViewById(R.id.drawer_layout);
		// 实例化一个FragmentTransaction
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// 把侧边栏Fragment放入left_drawer
		fragmentTransaction.replace(R.id.left_drawer,
				new DrawerLeftFragment());
		// 提交事务
		fragmentTransaction.commit();

		// If the extra check_number is 3, the activity opens on the cart page. Any other value
		// keeps the page 0 that initViewPager already selected.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			int check_number = extras.getInt("check_number");
			if (check_number == 3) {
				vPager.setCurrentItem(3);
			}
		} else {
			vPager.setCurrentItem(0);
		}

		// 红色标识
		View target = findViewById(R.id.tab_cart);
		badge = new BadgeView(this, target);
		badge.setText("0");
		badge.setEnabled(true);
		badge.hide();

		target.setOnClickListener(ontabClickListener);

	}

	/**
	 * The receiver stays registered until onDestroy unregisters it.
	 */
	private void initNetReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(myBroadCast, myIntentFilter);
	}

	/**
	 * Sizes the indicator to one tab; on a screen 1080 pixels wide, integer division gives a
	 * tabWidth of 270 pixels.
	 */
	private void initIndicator() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		// 为了计算滑动距离
		tabWidth = screenWidth / 4;

		indicator = findViewById(R.id.indicator);
		params = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
		params.width = tabWidth;
		indicator.setLayoutParams(params);

	}

	/**
	 * Asks the cart fragment registered under the tag TabCartFragment to refresh; nothing happens
	 * while the cart reference is null.
	 */
	public void tabCartChange() {
		if (tabCartFragment != null) {
			TabCartFragment tabFm = (TabCartFragment) fragmentManager
					.findFragmentByTag("TabCartFragment");
			tabFm.setDateChange();
		}

	}

	private void initView() {
		texts = new ArrayList<TextView>();
		tabHome = (TextView) findViewById(R.id.tab_home);
		tabWin = (TextView) findViewById(R.id.tab_win);
		tabComment = (TextView) findViewById(R.id.tab_comment);
		tabCart = (TextView) findViewById(R.id.tab_cart);

		tabHome.setOnClickListener(ontabClickListener);
		tabWin.setOnClickListener(ontabClickListener);
		tabComment.setOnClickListener(ontabClickListener);
		tabCart.setOnClickListener(ontabClickListener);

		texts.add(tabHome);
		texts.add(tabWin);
		texts.add(tabComment);
		texts.add(tabCart);
		common.setActivity(this);
		initIndicator();

	}

	/**
	 * Gives the label at position its selected icon and colour, and gives every other label the
	 * plain icon and the dark colour. Only a position from 0 to 3 selects a label.
	 */
	private void handChacked(int position) {
		for (int i = 0; i < texts.size(); i++) {
			if (i == position) {
				texts.get(i).setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(imageChecked[i]), null, null);
				texts.get(i).setTextColor(getResources().getColor(R.color.color5));
			} else {
				texts.get(i).setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(imageCheck[i]), null, null);
				texts.get(i).setTextColor(
						getResources().getColor(R.color.background_floating_material_dark));
			}
		}

	}

	/**
	 * Inflates the four page layouts with no parent; the pager adapter attaches them.
	 */
	private void initViews() {
		views = new ArrayList<View>();
		views.add(LayoutInflater.from(this).inflate(R.layout.container_home,
				null));
		views.add(LayoutInflater.from(this).inflate(R.layout.container_win,
				null));
		views.add(LayoutInflater.from(this).inflate(
				R.layout.contain_commenter, null));
		views.add(LayoutInflater.from(this).inflate(R.layout.container_cart,
				null));
	}

	/**
	 * The global-layout listener is registered before page 0 is selected, so the home fragment is
	 * added once layout first runs; the page-change listener is set last.
	 */
	private void initViewPager() {
		adapter = new MyViewPagerAdapter(views, this);
		vPager = (ViewPager) findViewById(R.id.main_vpager);
		pub_vPager = (ViewPager) findViewById(R.id.main_vpager);
		vPager.setAdapter(adapter);
		vPager.getViewTreeObserver().addOnGlobalLayoutListener(
				onGlobalLayoutListener);
		vPager.setCurrentItem(0);
		handChacked(0);

		vPager.setOnPageChangeListener(onPageChangeListener);
	}

	private OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {
		// Page last reported by onPageSelected, starting at 0; the scroll math and the idle
		// handler read it.
		private int position;

		// Moves the indicator with the swipe. The offset in pixels is divided by 4 because the
		// indicator crosses one tab while the page crosses a full screen. With a screen 1080 wide,
		// on page 1 dragged halfway toward page 2 (offset 540), left is 270 + 135 = 405. Dragging
		// back to page 0 with offset 810 gives 270 - (1080 - 810) / 4 = 203.
		@Override
		public void onPageScrolled(int position, float arg1, int arg2) {
			if (this.position == position) {
				leftLayout = this.position * tabWidth + arg2 / 4;
				rightLayout = leftLayout + tabWidth;
			} else {
				leftLayout = this.position * tabWidth - (screenWidth - arg2) / 4;
				rightLayout = leftLayout + tabWidth;
			}
			indicator.layout(leftLayout, indicator.getTop(), rightLayout,
					indicator.getBottom());

		}

		@Override
		public void onPageSelected(int arg0) {
			this.position = arg0;
			curPosi = arg0;

			handChacked(arg0);

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			System.out.println("abc_state=" + state);
			FragmentTransaction tf = fragmentManager.beginTransaction();
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				switch (position) {
				case 0:
					// 0=undraged
					handChacked(0);
					// Home is created only while its reference is null, so settling on home again
					// keeps the existing fragment; the empty transaction is still committed.
					if (tabCartFragment != null) {
						// 卸载购物车
						tabCartFragment = null;
					}
					if (tabHomeFragment == null) {

						tabHomeFragment = new TabHomeFragment();

						tf.replace(R.id.contain_home, tabHomeFragment,
								"TabHomeFragment");

					}
					tf.commit();

					break;
				case 1: // win界面

					if (tabHomeFragment != null) {
						// 卸载home
						tabHomeFragment = null;
					}
					if (tabWinFragment != null) {
						tabWinFragment.onDestroyView();
					}

					// The win page always gets a new fragment, which replaces whatever its
					// container holds.
					tabWinFragment = new TabWinFragment();
					tf.replace(R.id.contain_win, tabWinFragment,
							"TabWinFragment");
					handChacked(1);
					tf.commit();
					break;
				case 2: // comment界面

					if (tabHomeFragment != null) {
						// 卸载home
						tabHomeFragment = null;
					}
					if (tabCartFragment != null) {
						// 卸载购物车
						tabCartFragment = null;
					}
					if (tabCommentFragment != null) {
						tabCommentFragment.onDestroyView();
					}
					// The comment page is also rebuilt on every settle.
					tabCommentFragment = new TabCommentFragment();
					tf.replace(R.id.contain_comment, tabCommentFragment,
							"TabCommentFragment");

					handChacked(2);
					tf.commit();
					break;
				case 3: // 购物车界面
					if (tabHomeFragment != null) {
						// 卸载home
						tabHomeFragment = null;
					}
					if (tabCartFragment != null) {
						// 卸载购物车
						tabCartFragment = null;
					}
					// The cart reference was just cleared, so this branch always runs and the cart
					// is rebuilt on every settle.
					if (tabCartFragment == null) {
						tabCartFragment = new TabCartFragment();
						tf.replace(R.id.contain_cart, tabCartFragment,
								"TabCartFragment");
					}
					handChacked(3);
					tf.commit();
					break;
				}
				// Writes the bounds from the last scroll callback into the indicator's layout
				// params and applies them again.
				params.setMargins(leftLayout, indicator.getTop(), rightLayout,
						indicator.getBottom());
				indicator.setLayoutParams(params);
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
				break;
			default:

				break;
			}

		}
	};
	/**
	 * Global layout callbacks can fire many times. The listener stays registered, so after the
	 * first add each later call only begins an empty transaction.
	 */
	private OnGlobalLayoutListener onGlobalLayoutListener = new OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			FragmentTransaction tf = fragmentManager.beginTransaction();
			if (isFist == true) {
				tf.add(R.id.contain_home, new TabHomeFragment(),
						"TabHomeFragment");
				tf.commit();
				isFist = false;
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myBroadCast);
		common.deleteTimerTask();
	}

	/**
	 * On any connectivity change, both branches clear all four fragment references, so each page
	 * is treated as having no fragment the next time its handling runs.
	 */
	private class MyBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				if (common.isNetworkAvailable() == true) {
					tabHomeFragment = null;
					tabCommentFragment = null;
					tabCartFragment = null;
					tabWinFragment = null;
					// 网络正常
				} else {

					tabHomeFragment = null;
					tabCommentFragment = null;
					tabCartFragment = null;
					tabWinFragment = null;

				}
			}

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Search starts SearchActivity and then still returns the superclass result; the home
		// button opens or closes the drawer.
		switch (item.getItemId()) {
		case R.id.action_search:
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			break;
		case android.R.id.home:
			DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			if (mDrawerLayout.isDrawerOpen(Gravity.START))
				mDrawerLayout.closeDrawers();
			else
				mDrawerLayout.openDrawer(Gravity.LEFT);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		super.onCreateOptionsMenu(menu);
		return true;

	}

	// 捕捉返回事件按钮

	private static final int EXIT = 1;
	/**
	 * Created when the field is initialised, before onCreate registers it.
	 */
	private MyBroadCast myBroadCast = new MyBroadCast();

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key events never reach super.dispatchKeyEvent, so the default back handling never
		// runs and the method returns false for them.
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
			return super.dispatchKeyEvent(event);
		}
		// Only the first key-down of the back key counts, so a held key does not act twice. It
		// closes an open drawer; otherwise a second press within 2000 ms finishes the activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			if (mDrawerLayout_public.isDrawerOpen(Gravity.START)) {
				mDrawerLayout_public.closeDrawers();
			} else if (isExit == false) {
				isExit = true; // 准备退出
				toast.setText("再按一次返回退出示例商店");
				toast.show();
				// The delayed EXIT message clears isExit after 2000 ms, which closes the
				// double-press window.
				mHandler.sendEmptyMessageDelayed(EXIT, 2000);
			} else {
				isExit = false;
				finish();
			}

		}
		return false;
	}

	/**
	 * Created while the activity is built, so it runs on that thread's looper; it acts only on
	 * EXIT.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case EXIT:
				isExit = false; // 取消退出
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Both starters use the same request code, so onActivityResult handles their results the same
	 * way.
	 */
	public void goToCommentShow(Intent intent) {
		startActivityForResult(intent, COMMENT_SHOW_REQUESCODE);

	}

	public void goToOrderActivity(Intent intent) {
		startActivityForResult(intent, COMMENT_SHOW_REQUESCODE);
	}

	/**
	 * className is a class name relative to the app package. Nothing starts if common reports that
	 * activity is already open. On the cart page the cart reference is dropped so the result
	 * handling rebuilds it.
	 */
	public void openActivity(String className) {
		if (common.isContainActy(className) != true) {
			Intent i = new Intent().setClassName(this, getPackageName() + "."
					+ className);
			if (curPosi == 3) {
				tabCartFragment = null;
				startActivityForResult(i, COMMENT_SHOW_REQUESCODE);
			} else {
				startActivityForResult(i, COMMENT_SHOW_REQUESCODE);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FragmentTransaction tf = fragmentManager.beginTransaction();
		if (requestCode == COMMENT_SHOW_REQUESCODE) {
			// 卸载购物车
			if (resultCode == GOTO_CART_FRAMGENT) {
				if (tabCartFragment != null) {

					tabCartFragment = null;

				}
				if (curPosi == 3) {
					tabCartFragment = new TabCartFragment();
					tf.replace(R.id.contain_cart, tabCartFragment,
							"TabCartFragment");
					tf.commit();
				} else {
					vPager.setCurrentItem(3);
				}
			} else if (resultCode == GOTO_HOME_FRAMGENT) {
				vPager.setCurrentItem(0);
			}

		}
	}

	// 根据是否是调试环境而设置MTA配置值
	private void initMTAConfig(boolean isDebugMode) {

		// 设置调试模式
		if (isDebugMode) {
			StatConfig.setDebugEnable(true);
		} else {
			StatConfig.setDebugEnable(false);
			// 异常捕获
			StatConfig.setAutoExceptionCaught(true);
			// 发送给服务器的模式：启动时发送——APP_LAUNCH
			StatConfig.setStatSendStrategy(StatReportStrategy.APP_LAUNCH);

		}
	}
}
