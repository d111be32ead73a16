/*
 * Shows a paged list of finished rounds fetched from the server action "win?page=N", with header
 * rows above it that each run a countdown for one "period" entry. On creation, a worker thread
 * loads page 1, fetches the server clock and starts a 2-second clock task. It then posts
 * DATE_LOAD_FINSH, so the main thread can build the list in initView. Pull-to-refresh and
 * load-more go through loadData, which parses on a new thread and hands the result to mHandler.
 * Each header row owns a CountTimerTask on its own 10 ms Timer, which posts countdown text to
 * mHandler and, once its countdown runs out, reloads page 1 and has the headers rebuilt. mList,
 * countList, page, load_status and the cur* clock fields are written from worker and timer threads
 * and read on the main thread.
 */
package com.valretor.android;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment from the framework package rather than the support library; the annotation ties it to
 * the Honeycomb API level.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TabWinFragment extends Fragment {
    /**
     * Custom list view with refresh and load-more callbacks; its header holds countViews and its
     * adapter is mAdapter, both set in initView.
     */
    private SingleLayoutListView mListView;
    private MyListAdapter mAdapter;
    /**
     * Message codes dispatched by mHandler; each worker or timer thread posts one of these instead
     * of touching views directly.
     */
    private static final int COUNT_TIMEERTASK = 18;
    private static final int LOAD_DATA_FINISH = 10;
    private static final int REFRESH_DATA_FINISH = 11;
    private static final int CHANG_LIST_VIEW = 100;
    private static final int CHANG_LIST_VIEW_TEXT = 5464;
    private static final String TAG = "SingleLayoutActivity";
    private LayoutInflater mInflater;
    /**
     * Latest page returned by loadData's thread, passed to the handler as msg.obj.
     */
    List<HashMap<String, Object>> _List;
    /**
     * Server time of day in milliseconds since midnight, set by handleTime and advanced 2000 per
     * clock tick; wraps back to 0 after a full day.
     */
    private long result;
    /**
     * Hour, minute and second derived from result; CountTimerTask reads them to pick its schedule
     * and its waiting window.
     */
    private int curHour;
    private int curMin;
    private int curSec;
    private ProgressBar mProsProgressBar;
    private Timer timer;
    private TimerTask timerTask;
    private static final int DATE_LOAD_FINSH = 16;

    private DisplayImageOptions options;

    private Toast toast;
    private Common common;
    private District district;
    private ImageButton tab_win_title_back_imageButton;
    private View view;
    private LinearLayout countViews;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;

    private List<Integer> id;
    /**
     * Header row views created by setCountViews; cleared before every rebuild.
     */
    private List<View> views;
    private List<HashMap<String, Object>> mList;//adapter里面的list

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup container, @Nullable android.os.Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tab_win, container, false);
        mProsProgressBar = (ProgressBar) view.findViewById(R.id.win_fragment_progressBar_);
        // Gives countViews a value before the first setCountViews replaces it with a freshly
        // inflated container.
        countViews = (LinearLayout) inflater.inflate(R.layout.listview_addview, null);

        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        views = new ArrayList<View>();
        toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_LONG);
        // Assumes the application object is a Common; the cast fails otherwise.
        common = ((Common) view.getContext().getApplicationContext());

        tab_win_title_back_imageButton = (ImageButton) view.findViewById(R.id.tab_win_title_back_imageButton);
        tab_win_title_back_imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The drawer comes from a static field of MainActivity, so that activity must have
                // set it before this button is pressed; the click toggles between closed and open.
                DrawerLayout mDrawerLayout = MainActivity.mDrawerLayout_public;
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawers();
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        if (common.isNetworkAvailable()) {
            district = new District(view.getContext());
            mList = new ArrayList<HashMap<String, Object>>();
            // Order matters: loading page 1 also fills countList because load_status starts at 0,
            // the server time must be known before the clock task starts, and only then is the
            // main thread told to build views.
            new Thread(new Runnable() {//耗时操作放到线程中
                @Override
                public void run() {
                    // Replaces the empty list created just above with the parsed page 1 rows.
                    mList = buildLoadAppData(page);
                    getNetTime();// 获取服务器时间
                    startTimeTask();
                    mHandler.sendEmptyMessage(DATE_LOAD_FINSH);
                }
            }).start();
        } else {
            // The view field itself is replaced, so the returned view and every later
            // view.getContext() use the no-network layout.
            view = inflater.inflate(R.layout.activity_no_network, null);
            toast.setText("网络连接失败,请检查一下网络");
            toast.show();
        }

        return view;
    }

    /**
     * Starts a repeating clock with no initial delay, so the first tick adds 2000 ms right away;
     * cancelled in onDestroyView.
     */
    private void startTimeTask() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                result = result + 2000;
                int ss = 1000;
                int mi = ss * 60;
                int hh = mi * 60;
                // One day is 86,400,000 ms, which still fits in an int.
                int dd = hh * 24;

                // A value past one day resets to midnight rather than wrapping by the excess.
                if (result > dd) {
                    result = 0;
                }

                // Example: result 3,725,000 gives 3725 s, so hour 1, minute 2, second 5.
                curHour = (int) ((result / ss) / 3600);
                curMin = (int) (((result / ss) % 3600) / 60);
                curSec = (int) (((result / ss) % 3600) % 60);
            }
        };
        timer.schedule(timerTask, 0, 2 * 1000);
    }

    /**
     * Fetches the server time and sets the clock from it only when the response code is 0; a JSON
     * parse failure is printed and result keeps its previous value.
     */
    private void getNetTime() {
        String jsonData = Common.getStringHttpByAction("server-now-time");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonData);
            if (jsonObject.getInt("code") == 0) {
                String strResult = jsonObject.getString("result");
                handleTime(strResult);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the time as HH:mm:ss starting at index 11 of the string; for "…… 14:05:30" this
     * yields hour 14, minute 5, second 30 and result 50,730,000.
     */
    private void handleTime(String srtResult) {
        String timeStr = srtResult.substring(11, srtResult.length());
        int hour = Integer.parseInt(timeStr.substring(0, 2));
        int min = Integer.parseInt(timeStr.substring(3, 5));
        int sec = Integer.parseInt(timeStr.substring(6, 8));
        // Plain int arithmetic; the largest value, 23:59:59, is 86,399,000 and does not overflow.
        result = hour * 60 * 60 * 1000 + min * 60 * 1000 + sec * 1000;
        curHour = (int) ((result / 1000) / 3600);
        curMin = (int) (((result / 1000) % 3600) / 60);
        curSec = (int) (((result / 1000) % 3600) % 60);
    }

    /**
     * Builds a new header container with one row per countList entry, shows each row's countdown
     * section and starts one CountTimerTask per row. mInflater and mListView must already be set
     * by initView, and callers remove the old header and cancel old tasks first.
     */
    private void setCountViews() {
        // One list throughout, as a reload on another thread may replace countList meanwhile.
        List<HashMap<String, Object>> countList = this.countList;
        // A new container on every call, so the header just removed by deleteListHeadView is not
        // reused.
        countViews = (LinearLayout) mInflater.inflate(R.layout.listview_addview, null);
        for (int i = 0; i < countList.size(); i++) {
            HashMap<String, Object> map = countList.get(i);
            View convertView = mInflater.inflate(R.layout.fragment_tab_win_list_item, null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);//设置宽高各自包裹内容
            convertView.setLayoutParams(params);

            ImageView item_cover_imageView = (ImageView) convertView.findViewById(R.id.tab_win_list_item_cover_imageView);

            RelativeLayout item_relativeLayout3 = (RelativeLayout) convertView.findViewById(R.id.tab_win_list_item_relativeLayout3);
            RelativeLayout item_relativeLayout4 = (RelativeLayout) convertView.findViewById(R.id.tab_win_list_item_relativeLayout4);
            TextView item_countdown_name_textView_show = (TextView) convertView.findViewById(R.id.tab_win_list_item_countdown_name_textView_show);
            TextView item_countdown_list_item_price_textView = (TextView) convertView.findViewById(R.id.tab_item_countdown_list_item_price_textView);
            TextView item_win_countdown_textView_show = (TextView) convertView.findViewById(R.id.tab_win_list_item_win_countdown_textView_show);
            /** 显示倒计时视图*/
            item_relativeLayout3.setVisibility(View.GONE);
            // Header rows show the countdown section and hide the result section, the opposite of
            // the adapter's rows.
            item_relativeLayout4.setVisibility(View.VISIBLE);

            // Both keys must be present in the period map; a missing one throws
            // NullPointerException on toString.
            String str_season_name = "第" + map.get("period_season").toString() + "期 " + map.get("item_name").toString();

            SpannableStringBuilder builder_name = new SpannableStringBuilder(str_season_name);
            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);

            //期数标红
            int f_start = str_season_name.indexOf("第");
            // The red span runs from 第 through the first 期; for "第12期 X" that is start 0, end 4.
            int f_end = str_season_name.indexOf("期") + 1;

            builder_name.setSpan(redSpan, f_start, f_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            item_countdown_name_textView_show.setText(builder_name);
            // Period rows keep item_price as the raw server string, so any decimals are shown as
            // sent.
            item_countdown_list_item_price_textView.setText("总需:" + map.get("item_price").toString());
            item_win_countdown_textView_show.setText("正在揭晓");
            //设置商品图片
            imageLoader.displayImage(common.getUrl() + map.get("item_cover").toString(), item_cover_imageView, common.getDisplayImageOptions(), animateFirstListener);
            // The tag is the row's index into countList, read back by convertViewOnClickListener.
            convertView.setTag(i);
            convertView.setOnClickListener(convertViewOnClickListener);

            // Each header row gets its own Timer firing every 10 ms. Registering the task with
            // common lets deleteTimerTask cancel all of them, and so their timers, before the
            // headers are rebuilt or the view is destroyed.
            Timer t = new Timer();
            // Passes the clock minute as it stands now; the task reads curSec and curHour itself.
            CountTimerTask mTimeTask = new CountTimerTask(convertView, curMin, i, map);
            mTimeTask.timer = t;
            t.schedule(mTimeTask, 0, 10);//延时0，每隔10毫秒执行
            common.addTimerTask(mTimeTask);

            countViews.addView(convertView);
            views.add(convertView);
        }
        // The single container holding every countdown row is added as one list header.
        mListView.addHeaderView(countViews);
    }

    /**
     * Removes the header that countViews currently points to, so it has to run before
     * setCountViews reassigns that field.
     */
    private void deleteListHeadView() {
        mListView.removeHeaderView(countViews);
    }

    /**
     * Holds the rows for the main list; the constructor keeps the given list reference rather than
     * copying it, so at first the adapter and the fragment's mList are the same list.
     */
    private class MyListAdapter extends BaseAdapter {
        public List<HashMap<String, Object>> mList;

        public MyListAdapter(Context pContext, List<HashMap<String, Object>> pList) {
            // Resets the outer fragment's id list, not a field of the adapter.
            id = new ArrayList<>();
            if (pList != null) {
                mList = pList;
            } else {
                mList = new ArrayList<HashMap<String, Object>>();
            }
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Copies the new rows into the adapter's own list; a null argument leaves the contents
         * unchanged but still triggers a redraw.
         */
        public void newDate(List<HashMap<String, Object>> mList) {
            if (mList != null) {
                this.mList.clear();
                this.mList.addAll(mList);
            }
            notifyDataSetChanged();
        }

        /**
         * View-holder pattern: a new row is inflated and its child views cached in the tag once,
         * then reused rows only have their content reset.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, Object> map = mList.get(position);
            View view = null;

            if (getCount() == 0) {
            } else {
                ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.fragment_tab_win_list_item, null);
                    viewHolder.item_cover_imageView = (ImageView) convertView.findViewById(R.id.tab_win_list_item_cover_imageView);
                    viewHolder.item_name_textView = (TextView) convertView.findViewById(R.id.tab_win_list_item_name_textView);
                    viewHolder.item_nickname_textView = (TextView) convertView.findViewById(R.id.tab_win_list_item_nickname_textView);
                    viewHolder.item_selled_textView = (TextView) convertView.findViewById(R.id.tab_win_list_item_selled_textView);
                    viewHolder.item_price_textView = (TextView) convertView.findViewById(R.id.tab_item_list_item_price_textView);
                    viewHolder.item_win_created_at_textView = (TextView) convertView.findViewById(R.id.tab_item_list_item_win_created_at_textView);
                    viewHolder.item_win_number_return_textView = (TextView) convertView.findViewById(R.id.tab_item_list_item_win_number_return_textView);
                    viewHolder.item_user_avatar_ImageView = (ImageView) convertView.findViewById(R.id.tab_win_list_item_user_avatar_ImageView);
                    viewHolder.item_relativeLayout3 = (RelativeLayout) convertView.findViewById(R.id.tab_win_list_item_relativeLayout3);
                    viewHolder.item_relativeLayout4 = (RelativeLayout) convertView.findViewById(R.id.tab_win_list_item_relativeLayout4);
                    viewHolder.item_countdown_name_textView_show = (TextView) convertView.findViewById(R.id.tab_win_list_item_countdown_name_textView_show);
                    viewHolder.item_countdown_list_item_price_textView = (TextView) convertView.findViewById(R.id.tab_item_countdown_list_item_price_textView);
                    viewHolder.item_win_countdown_textView_show = (TextView) convertView.findViewById(R.id.tab_win_list_item_win_countdown_textView_show);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                //给Item设置元素
                //设置商品图片
                imageLoader.displayImage(common.getUrl() + map.get("item_cover").toString(), viewHolder.item_cover_imageView, common.getDisplayImageOptions(), animateFirstListener);
                // Main rows show the result section and hide the countdown section.
                viewHolder.item_relativeLayout3.setVisibility(View.VISIBLE);
                viewHolder.item_relativeLayout4.setVisibility(View.GONE);
                //pList中取出的数据放到view中
                String str_season_name = "第" + map.get("period_season").toString() + "期 " + map.get("item_name").toString();

                SpannableStringBuilder builder_name = new SpannableStringBuilder(str_season_name);
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);

                //期数标红
                int f_start = str_season_name.indexOf("第");
                int f_end = str_season_name.indexOf("期") + 1;

                builder_name.setSpan(redSpan, f_start, f_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                viewHolder.item_name_textView.setText(builder_name);

                // The avatar is tagged with the row's user id.
                viewHolder.item_user_avatar_ImageView.setTag(map.get("user_id").toString());
                viewHolder.item_nickname_textView.setText(common.formatNickname(map.get("user_nickname").toString(), map.get("user_phone").toString()));
                viewHolder.item_selled_textView.setText(map.get("order_quantity").toString());

                String user_avatar = map.get("user_avatar").toString();

                // Resets the avatar to the placeholder first, so a reused row does not keep the
                // previous user's picture when this user has no avatar.
                viewHolder.item_user_avatar_ImageView.setImageResource(R.drawable.ic_action_person);
                if (user_avatar.length() > 0) {
                    imageLoader.displayImage(common.getUrl() + user_avatar, viewHolder.item_user_avatar_ImageView, common.getDisplayImageOptions(), animateFirstListener);
                }

                viewHolder.item_win_created_at_textView.setText("揭晓时间:" + map.get("period_win_created_at").toString());
                //回报率
                double quantity = Double.parseDouble(map.get("order_quantity").toString());
                double item_price = Double.parseDouble(map.get("item_price").toString());
                double result_number = item_price / quantity;
                DecimalFormat df = new DecimalFormat("0.00");
                String number_return = df.format(result_number);

                String str_number_return = "回报率:" + number_return;

                SpannableStringBuilder builder_number_return = new SpannableStringBuilder(str_number_return);
                ForegroundColorSpan redSpan_number_return = new ForegroundColorSpan(Color.RED);

                // Colours only the number after the colon.
                int f_start_number_return = str_number_return.indexOf(":") + 1;
                int f_end_number_return = str_number_return.length();

                builder_number_return.setSpan(redSpan_number_return, f_start_number_return, f_end_number_return, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                viewHolder.item_win_number_return_textView.setText(builder_number_return);


                viewHolder.item_price_textView.setText("总需:" + map.get("item_price").toString());
                // Copied into a final local so the click listener can capture it.
                final String user_id = map.get("user_id").toString();
                viewHolder.item_user_avatar_ImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TabWinFragment.this.view.getContext(), UserShowActivity.class);
                        intent.putExtra("user_id", user_id);
                        startActivity(intent);
                    }
                });

                // Any position the list asks for has a row, so the bound view is returned.
                view = convertView;
            }
            return view;
        }
    }

    /**
     * Opens the item page for a header row; the index comes from the row's tag and is looked up in
     * countList as it stands at click time.
     */
    private View.OnClickListener convertViewOnClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
            int i = (int) v.getTag();
            Intent intent = new Intent(view.getContext(), ItemShowActivity.class);
            intent.putExtra("period_id", countList.get(i).get("period_id").toString());
            startActivity(intent);
        }
    };

    /**
     * Caches the child views of one adapter row, including the countdown fields that adapter rows
     * keep hidden.
     */
    private class ViewHolder {
        ImageView item_cover_imageView;
        TextView item_name_textView;
        TextView item_nickname_textView;
        TextView item_selled_textView;
        TextView item_price_textView;
        TextView item_win_created_at_textView;
        TextView item_win_number_return_textView;
        ImageView item_user_avatar_ImageView;
        RelativeLayout item_relativeLayout3;
        RelativeLayout item_relativeLayout4;
        TextView item_countdown_name_textView_show;
        TextView item_countdown_list_item_price_textView;
        TextView item_win_countdown_textView_show;
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so every view change posted
     * by worker and timer threads runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Appends a load-more page to the adapter's list and redraws.
                case LOAD_DATA_FINISH:
                    if (mAdapter != null) {
                        mAdapter.mList.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                        mAdapter.notifyDataSetChanged();
                    }
                    mListView.onLoadMoreComplete();
                    break;
                // Refresh: cancels every header task, removes the old header and builds a new one
                // from countList, which the refresh fetch replaced because load_status was reset
                // to 0. The adapter is then pointed at the new page list.
                case REFRESH_DATA_FINISH:
                    id.clear();
                    views.clear();
                    common.deleteTimerTask();//清空定时任务
                    deleteListHeadView();
                    setCountViews();
                    if (mAdapter != null) {
                        mAdapter.mList = (ArrayList<HashMap<String, Object>>) msg.obj;
                        mAdapter.notifyDataSetChanged();
                    }
                    mListView.onRefreshComplete();
                    break;
                // Writes one header row's countdown: tvOne gets the hundredths counter, tvTwo the
                // seconds and tvThree the minutes.
                case CHANG_LIST_VIEW:
                    WinItemBean item = (WinItemBean) msg.obj;
                    item.getTvOne().setText(item.getMsecStr());
                    item.getTvTwo().setText(item.getSecStr() + ":");
                    item.getTvThree().setText(item.getMinStr() + ":");
                    break;
                case DATE_LOAD_FINSH:
                    // initView needs mList and countList from the background load, so it runs only
                    // after that thread posts this message, and only while the fragment is added.
                    if (!isAdded()) {
                        break;
                    }
                    initView();
                    mListView.setVisibility(View.VISIBLE);//显示列表
                    mAdapter.notifyDataSetChanged();//更新
                    mProsProgressBar.setVisibility(View.GONE);//隐藏progressBar
                    break;
                // Shows the waiting text posted by a task during its waiting window.
                case CHANG_LIST_VIEW_TEXT:
                    TextView tv = (TextView) msg.obj;
                    tv.setText("等待揭晓");
                    break;
                // Posted by a CountTimerTask after it reloaded page 1. It does the same header
                // rebuild as refresh, but copies mList into the adapter instead of swapping the
                // list.
                case COUNT_TIMEERTASK:
                    common.deleteTimerTask();
                    deleteListHeadView();
                    views.clear();
                    id.clear();
                    setCountViews();
                    mAdapter.newDate(mList);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Current page; reset to 1 on refresh and by CountTimerTask reloads.
     */
    private int page = 1; //加载的页数
    /**
     * Set from the response's last_page on each fetch.
     */
    private int last_page = 0; //最后一页
    /**
     * Set to 1 inside buildLoadAppData as soon as a fetch starts parsing.
     */
    private int load_status = 0; //0: 需要加载正在揭晓的列表

    /**
     * Must run on the handler thread after the first load, since it wraps mList in the adapter and
     * builds headers from countList.
     */
    private void initView() {
        mInflater = LayoutInflater.from(getActivity());
        toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_LONG);
        common = ((Common) view.getContext().getApplicationContext());
        // The adapter keeps this same list object, so later appends through the adapter also show
        // up in mList.
        mAdapter = new MyListAdapter(view.getContext(), mList);

        mListView = (SingleLayoutListView) view.findViewById(R.id.fragment_tab_win_mListView);
        mListView.setAdapter(mAdapter);
        setCountViews();
        mListView.setOnRefreshListener(new SingleLayoutListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "onRefresh");
                // Refresh restarts from page 1 and resets load_status so the fetch also replaces
                // countList.
                page = 1;
                load_status = 0;
                loadData(0);
            }
        });
        mListView.setOnLoadListener(new SingleLayoutListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Log.e(TAG, "onLoad");
                // The page number advances only when rows are already shown; with an empty list,
                // page 1 is requested again.
                if (mList.size() > 0) {
                    page = page + 1;
                }
                loadData(1);//加载更多数据
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> data = (HashMap<String, Object>) parent.getItemAtPosition(position);
                // A period_status of 1 opens the item page, and any other number opens the win
                // page; a non-numeric status throws NumberFormatException.
                if (Integer.parseInt(data.get("period_status").toString()) == 1) {
                    Intent intent = new Intent(view.getContext(), ItemShowActivity.class);
                    intent.putExtra("period_id", data.get("period_id").toString());// period_id
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(view.getContext(), WinShowActivity.class);
                    intent.putExtra("period_id", data.get("period_id").toString());// period_id
                    startActivity(intent);
                }

            }
        });

        mListView.setCanLoadMore(true);
        mListView.setCanRefresh(true);
        mListView.setAutoLoadMore(true);
        mListView.setMoveToFirstItemAfterRefresh(true);

        // With fewer than 10 rows, the end footer is hidden and removed through the list view's
        // static fields.
        if (mList.size() >= 0 && mList.size() < 10) {
            SingleLayoutListView.mEndRootView_public.setVisibility(View.GONE);
            SingleLayoutListView.instance_public.removeFooterView(SingleLayoutListView.mEndRootView_public);
        }
        options = common.getDisplayImageOptions();
    }

    /**
     * Fetches the current page on a new thread. Type 0 posts REFRESH_DATA_FINISH and type 1 posts
     * LOAD_DATA_FINISH; any other type fetches but posts nothing.
     */
    public void loadData(final int type) {//网络请求
        new Thread() {
            public void run() {
                _List = buildLoadAppData(page);
                if (type == 0) {//刷新
                    Message _Msg = mHandler.obtainMessage(REFRESH_DATA_FINISH, _List);
                    mHandler.sendMessage(_Msg);
                } else if (type == 1) {//加载更多
                    Message _Msg = mHandler.obtainMessage(LOAD_DATA_FINISH, _List);
                    mHandler.sendMessage(_Msg);
                }
            }

            ;
        }.start();

    }

    /**
     * Written by worker and timer threads, read on the handler thread; volatile makes a new list
     * reference visible to the reader right away.
     */
    private volatile List<HashMap<String, Object>> countList = new ArrayList<HashMap<String, Object>>();

    /**
     * Returns the rows of the response's "end.data" array for the given page. A non-zero code
     * shows the result text as a toast and returns an empty list. A JSON error stops parsing and
     * returns the rows parsed so far.
     */
    private List<HashMap<String, Object>> buildLoadAppData(int page) {
        // countList is replaced by a new list of the "period" entries only while load_status is 0.
        // The flag is set to 1 before parsing, so only the first fetch after a reset carries the
        // entries used for the countdown headers. A later load-more call keeps countList as it is.
        List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
        String actionStr = "win?page=" + page;
        JSONObject jsonObject = null;
        try {
            String jsonData = Common.getStringHttpByAction(actionStr);
            jsonObject = new JSONObject(jsonData);
            if (jsonObject.getInt("code") == 0) {
                String strResult = jsonObject.getString("result");
                JSONObject resultJsonObject = new JSONObject(strResult);
                if (load_status == 0) {
                    load_status = 1;
                    List<HashMap<String, Object>> periods = new ArrayList<HashMap<String, Object>>();
                    JSONArray data_array_period = resultJsonObject.getJSONArray("period");
                    for (int i = 0; i < data_array_period.length(); i++) {
                        String json_c = data_array_period.getString(i);
                        JSONObject datajsonObject = new JSONObject(json_c);
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // Only the listed keys are copied; any other key is ignored, and a key
                        // absent from the JSON is simply absent from the map.
                        Iterator<String> iter = datajsonObject.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            if (key.equals("period_id")) {
                                map.put("period_id", datajsonObject.getString(key));
                            }
                            if (key.equals("period_season")) {
                                map.put("period_season", datajsonObject.getString(key));
                            }
                            if (key.equals("period_status")) {
                                map.put("period_status", datajsonObject.getString(key));
                            }
                            if (key.equals("item_name")) {
                                map.put("item_name", datajsonObject.getString(key));
                            }
                            if (key.equals("item_cover")) {
                                map.put("item_cover", datajsonObject.getString(key));
                            }
                            if (key.equals("item_price")) {
                                map.put("item_price", datajsonObject.getString(key));
                            }
                            if (key.equals("period_updated_at")) {
                                map.put("period_updated_at", datajsonObject.getString(key));
                            }
                        }
                        periods.add(map);
                    }
                    // The whole list is swapped in one assignment after it is filled, so readers
                    // never see a half-built countList.
                    countList = periods;
                }
                String strEnd = resultJsonObject.getString("end");
                JSONObject endJsonObject = new JSONObject(strEnd);
                JSONArray data_array = endJsonObject.getJSONArray("data");
                // Read from the same "end" object that holds the rows.
                last_page = endJsonObject.getInt("last_page");
                for (int i = 0; i < data_array.length(); i++) {
                    String json_c = data_array.getString(i);
                    JSONObject datajsonObject = new JSONObject(json_c);
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    Iterator<String> iter = datajsonObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        if (key.equals("period_id")) {
                            map.put("period_id", datajsonObject.getString(key));
                        }
                        if (key.equals("user_id")) {
                            map.put("user_id", datajsonObject.getString(key));
                        }
                        if (key.equals("period_win_order_id")) {
                            map.put("period_win_order_id", datajsonObject.getString(key));
                        }
                        if (key.equals("period_win_created_at")) {
                            map.put("period_win_created_at", datajsonObject.getString(key));
                        }
                        if (key.equals("period_season")) {
                            map.put("period_season", datajsonObject.getString(key));
                        }
                        if (key.equals("period_status")) {
                            map.put("period_status", datajsonObject.getString(key));
                        }
                        if (key.equals("item_name")) {
                            map.put("item_name", datajsonObject.getString(key));
                        }
                        if (key.equals("item_price")) {
                            String item_price_string = datajsonObject.getString(key);
                            // item_price in the "end" rows is stored as an Integer cut at the
                            // first ".", so "199.00" becomes 199; a value without a dot is taken
                            // whole. Period rows keep item_price as the raw string.
                            map.put("item_price", Integer.parseInt(item_price_string.split("\\.")[0]));
                        }
                        if (key.equals("item_cover")) {
                            map.put("item_cover", datajsonObject.getString(key));
                        }
                        if (key.equals("user_avatar")) {
                            map.put("user_avatar", datajsonObject.getString(key));
                        }
                        if (key.equals("user_nickname")) {
                            map.put("user_nickname", datajsonObject.getString(key));
                        }
                        if (key.equals("user_phone")) {
                            map.put("user_phone", datajsonObject.getString(key));
                        }
                        if (key.equals("order_quantity")) {
                            map.put("order_quantity", datajsonObject.getString(key));
                        }
                    }
                    tempList.add(map);
                }
            } else {
                // A non-zero code shows the result text, and no rows are added.
                Common.showToast(toast, jsonObject.getString("result"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tempList;
    }

    /**
     * Shared listener that fades images in on their first display.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * Static and process-wide, so a URI that has faded in once is shown without animation in every
     * later row or fragment instance.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Fades the image in over 100 ms and records the URI.
                    FadeInBitmapDisplayer.animate(imageView, 100);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Only delegates; timers are stopped in onDestroyView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancels the header countdown tasks and the clock task, with their timers, so that none
        // keep posting after the views are gone.
        common.deleteTimerTask();
        // The clock task exists only when the network check passed, so the null check covers the
        // no-network path; clearing the field afterwards makes a second call skip this block.
        if (timerTask != null) {
            timerTask.cancel();
            timer.cancel();
            timerTask = null;
        }
        // Clears the memory cache of the shared image loader singleton, which affects every screen
        // that uses it.
        imageLoader.clearMemoryCache();
        super.onDestroyView();

    }

    /**
     * Inner class, so each tick reads the fragment's clock fields and writes page, load_status and
     * mList directly from its timer thread.
     */
    public class CountTimerTask extends TimerTask {
        private View conView;
        private int hour;
        private int min;
        private int sec;
        /**
         * First digit of the clock minute at construction time.
         */
        private int singleMin;
        private TextView tvOne;
        private TextView tvTwo;
        private TextView tvThree;
        /**
         * Index of this task's row in countList.
         */
        private int id;
        private WinItemBean item;
        /**
         * Milliseconds left in this row's countdown, reduced by 10 per tick.
         */
        private int msec;
        /**
         * Cycles 99 down to 0, one step per 10 ms tick, so one full cycle takes about a second; it
         * is shown as the hundredths digits.
         */
        private int code = 100;
        /**
         * Set while the clock is in the waiting window; the first tick after leaving it triggers a
         * reload.
         */
        private boolean isRun = false;
        private HashMap<String, Object> map;
        private TextView item_win_countdown_textView_show;
        /**
         * The Timer that runs only this task; set by setCountViews right after construction.
         */
        private Timer timer;

        public int getId() {
            return id;
        }

        /**
         * Also cancels the task's own Timer, so its thread stops when deleteTimerTask cancels the
         * task.
         */
        @Override
        public boolean cancel() {
            timer.cancel();
            return super.cancel();
        }

        /**
         * Reads the hour and minute of the period's update time and picks a countdown length from
         * the hour band, using the clock's curMin and curSec. The constructor expects
         * period_updated_at to hold HH:mm:ss starting at index 11.
         */
        public CountTimerTask(View conView, int curMin, int id, HashMap<String, Object> map) {
            String timeStr = map.get("period_updated_at").toString().substring(11, map.get("period_updated_at").toString().length());
            hour = Integer.parseInt(timeStr.substring(0, 2));
            min = Integer.parseInt(timeStr.substring(3, 5));
            sec = Integer.parseInt(timeStr.substring(6, 8));

            // For curMin 45 this gives 4 and for curMin 7 it gives 7, since a minute never has
            // more than two digits.
            if (("" + curMin).length() > 2) {
                singleMin = Integer.valueOf(("" + curMin).substring(1, 2));
            } else {
                singleMin = Integer.valueOf(("" + curMin).substring(0, 1));
            }

            // Daytime band: counts to the next clock minute ending in 2. For curMin 34 and curSec
            // 20: (12 - 4) * 60000 - 20000 = 460000, which ends at 42:00.
            if (hour >= 9 && hour < 22) {//9:0 ~ 21:~~
                msec = (12 - curMin % 10) * 60 * 1000 - curSec * 1000;
                // At 9 o'clock with clock minute 50 or less, it counts to the period minute plus
                // ten, plus 10 s: for min 5, curMin 8 and curSec 0, the result is 7 * 60000 +
                // 10000 = 430000.
                if (hour == 9 && curMin <= 50) {
                    msec = (min + 10 - curMin) * 60 * 1000 - curSec * 1000 + 10000;
                    // For min 55 and curMin 3, the 50-minute adjustment gives (55 + 10 - 3 - 50) =
                    // 12 minutes.
                    if (curMin <= 10 && min > 10) {
                        msec = (min + 10 - curMin - 50) * 60 * 1000 - curSec * 1000 + 10000;
                    }
                }
            } else if (hour >= 22 || hour < 2) {//22:0 ~ 2:~~
                // Night schedule counts to the next minute ending in 7. A clock minute ending in 8
                // or 9 gives a negative value, which moves on ten minutes. For curMin 28 and curSec
                // 30: (7 - 8) * 60000 - 30000 = -90000, plus 600000 gives 510000.
                msec = (7 - curMin % 10) * 60 * 1000 - curSec * 1000;
                if (msec < 0) {
                    msec += 10 * 60 * 1000;
                }
            } else {//2:0 ~ 8:59
                // Early-morning band, with the same period-minute-plus-ten rule but no extra 10 s:
                // for min 20, curMin 25 and curSec 0, the result is 300000.
                msec = (min + 10 - curMin) * 60 * 1000 - curSec * 1000;
                if (curMin <= 10 && min > 10) {
                    msec = (min + 10 - curMin - 50) * 60 * 1000 - curSec * 1000;
                }
            }

            this.conView = conView;
            this.id = id;
            this.map = map;
            // The row's three countdown fields and its status text, looked up once and reused on
            // every tick.
            tvOne = (TextView) conView.findViewById(R.id.tv_time_msce);
            tvTwo = (TextView) conView.findViewById(R.id.tv_time_sec);
            tvThree = (TextView) conView.findViewById(R.id.tv_time_minute);
            item_win_countdown_textView_show = (TextView) conView.findViewById(R.id.tab_win_list_item_win_countdown_textView_show);
        }

        /**
         * Runs every 10 ms. While the clock hour is 3 to 9 and its minute is 50 or less, it only
         * posts the waiting text. The first tick after that window reloads page 1. Otherwise it
         * counts down and posts the new digits.
         */
        @Override
        public void run() {
            if (curHour > 2 && curHour <= 9 && curMin <= 50) {
                Message msg = Message.obtain();
                msg.what = CHANG_LIST_VIEW_TEXT;
                msg.obj = item_win_countdown_textView_show;
                mHandler.sendMessage(msg);
                isRun = true;
            } else if (isRun) {
                page = 1;
                load_status = 0;
                // The network fetch runs on this task's timer thread, so this timer stops ticking
                // until it returns; resetting load_status makes the fetch replace countList for
                // the rebuild.
                mList = buildLoadAppData(1);
                mHandler.sendEmptyMessage(COUNT_TIMEERTASK);
                isRun = false;
            } else {
                msec -= 10;
                // Once the countdown passes zero, page 1 is reloaded and a header rebuild is
                // requested, which cancels this task.
                if (msec < 0) {
                    page = 1;
                    load_status = 0;
                    mList = buildLoadAppData(1);
                    mHandler.sendEmptyMessage(COUNT_TIMEERTASK);
                }
                // Example: msec 460000 gives 7 minutes and 40 seconds, shown as "07" and "40".
                int min = msec / 1000 / 60;
                String minStr;
                if (min < 10) {
                    minStr = "0" + min;
                } else {
                    minStr = "" + min;
                }

                int sec = msec / 1000 % 60;
                String secStr;
                if (sec < 10) {
                    secStr = "0" + sec;
                } else {
                    secStr = "" + sec;
                }

                code -= 1;
                if (code < 0) {
                    code = 99;
                }
                String msecStr;
                if (code < 10) {
                    msecStr = "0" + code;
                } else {
                    msecStr = "" + code;
                }

                Message msg = Message.obtain();
                // One WinItemBean is reused for every tick, so a message handled late shows the
                // latest values written into it.
                if (item == null) {
                    item = new WinItemBean(tvOne, tvTwo, tvThree, minStr, secStr, msecStr);
                }
                item.setTvOne(tvOne);
                item.setTvTwo(tvTwo);
                item.setTvThree(tvThree);
                item.setMinStr(minStr);
                item.setSecStr(secStr);
                item.setMsecStr(msecStr);

                msg.what = CHANG_LIST_VIEW;
                msg.obj = item;
                mHandler.sendMessage(msg);
            }
        }
    }

}
