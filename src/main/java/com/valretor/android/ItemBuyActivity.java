/*
 * Shows a paged list of the orders for one period, fetched from a server on background threads and
 * passed back to the UI thread through a Handler. onCreate checks the network, reads period_id
 * from the intent and fetches page 1 off the main thread. Its DATE_LOAD_FINSH message runs
 * initView, which builds the adapter over mList and wires up the list. Reaching the end of the
 * list calls loadData(1), which posts LOAD_DATA_FINISH so the handler appends the next page;
 * loading stops once page reaches the last_page reported by the latest parse. Tapping a row opens
 * a user screen for that row's user_id.
 */
package com.valretor.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemBuyActivity extends ActionBarActivity {

    private static final String TAG = "SingleLayoutActivity";

    /**
     * Handler message codes: LOAD_DATA_FINISH appends a page, REFRESH_DATA_FINISH replaces the
     * list, DATE_LOAD_FINSH marks the end of the first load.
     */
    private static final int LOAD_DATA_FINISH = 10;
    private static final int REFRESH_DATA_FINISH = 11;
    private static final int DATE_LOAD_FINSH = 16;

    private SingleLayoutListView mListView;

    /**
     * Latest page fetched by loadData's worker thread; it is handed to the handler as msg.obj
     * rather than read back from here.
     */
    List<HashMap<String, Object>> _List;

    private View progressView;

    private MyListAdapter mAdapter;
    /**
     * First page, assigned on the worker thread started in onCreate. The adapter keeps this same
     * list object, so pages appended through mAdapter.mList also grow mList.
     */
    private List<HashMap<String, Object>> mList;

    private DisplayImageOptions options;

    private Common common;
    private District district;
    private Toast toast;

    /**
     * Replaced in onCreate by the "period_id" intent extra and used as the path segment of every
     * request.
     */
    private String period_id = "";
    private int page = 1; // 从第1页开始
    /**
     * Set from the server's "last_page" on each successful parse; it stays 0 until then.
     */
    private int last_page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        // The Application object cast to Common supplies the network check and the image display
        // options.
        common = (Common) getApplication();
        district = new District(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Without a network only the no-network layout is shown, so initView never runs and
        // mListView stays null.
        if (common.isNetworkAvailable()) {
            setContentView(R.layout.activity_item_buy);
            progressView = findViewById(R.id.acitivity_item_buy_progress);
            mList=new ArrayList<HashMap<String,Object>>();
            period_id = getIntent().getStringExtra("period_id");
            // The HTTP call blocks, so it runs on its own thread. mList is assigned before the
            // message is sent, so initView, run by the handler, builds the adapter on the fetched
            // rows.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mList = buildLoadAppData(period_id, page);
                    mHandler.sendEmptyMessage(DATE_LOAD_FINSH);
                }
            }).start();
        } else {
            setContentView(R.layout.activity_no_network);
            toast.setText("网络连接失败,请检查一下网络");
            toast.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are reported to the stats service in pairs.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    /**
     * Must run only after mList holds the first page; it is called only from the handler on
     * DATE_LOAD_FINSH.
     */
    private void initView(){
        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        common = (Common) getApplicationContext();

        mAdapter = new MyListAdapter(this,mList);

        mListView = (SingleLayoutListView) findViewById(R.id.item_buy_mListView);
        mListView.setAdapter(mAdapter);

        mListView.setOnLoadListener(new SingleLayoutListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Log.e(TAG, "onLoad");
                // page advances only when the first page had rows; with an empty first page, page
                // 1 is requested again. Example: after 10 rows from page 1, page becomes 2 and the
                // request is "period-order/<id>?page=2".
                if (mList.size() > 0) {
                    page = page + 1;
                }
                loadData(1);// 参数为1，表明加载更多的数据
            }
        });

        // Each row map needs "user_id"; buildLoadAppData copies only keys the server sent, so a
        // missing key makes toString throw here.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e(TAG, "click position:" + position);
                HashMap<String, Object> data = (HashMap<String, Object>) parent.getItemAtPosition(position);
                Intent intent = new Intent(ItemBuyActivity.this, UserShowActivity.class);
                intent.putExtra("user_id", data.get("user_id").toString());
                startActivity(intent);
            }
        });

        mListView.setCanLoadMore(true);
        mListView.setAutoLoadMore(true);

        // 刷新后，列表条目显示在第一个
        mListView.setMoveToFirstItemAfterRefresh(true);
        // The size check reduces to fewer than 10 rows. In that case the end footer, reached
        // through static fields of SingleLayoutListView, is hidden and removed from the list.
        if (mList.size() >= 0 && mList.size() < 10) {
            SingleLayoutListView.mEndRootView_public.setVisibility(View.GONE);
            SingleLayoutListView.instance_public
                    .removeFooterView(SingleLayoutListView.mEndRootView_public);
        }

        options = common.getDisplayImageOptions();// 显示图片的配置
    }

    // 清空已显示图片的记录
    @Override
    public void onBackPressed() {
        // The list is static and outlives the activity; without clearing it, avatars already shown
        // would not fade in on the next visit.
        AnimateFirstDisplayListener.displayedImages.clear();
        super.onBackPressed();
    }

    /**
     * Created on the main thread, so handleMessage runs on the UI thread; workers post here so
     * that the adapter and views are touched only on that thread.
     */
    private Handler mHandler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_DATA_FINISH:
                    if (mAdapter != null) {
                        // 把获得的list数据加入adapter的List中
                        mAdapter.mList.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                        mAdapter.notifyDataSetChanged();
                    }
                    mListView.onLoadMoreComplete();
                    // Example: with last_page 3, once page 3 is appended, further loading is
                    // disabled. If a fetch failed, last_page keeps its earlier value.
                    if (page >= last_page) mListView.setCanLoadMore(false);
                    break;
                case REFRESH_DATA_FINISH:
                    if (mAdapter != null) {
                        // 把获得的list数据赋值给adapter的List
                        mAdapter.mList = (ArrayList<HashMap<String, Object>>) msg.obj;
                        mAdapter.notifyDataSetChanged();
                    }
                    mListView.onRefreshComplete();
                    break;
                case DATE_LOAD_FINSH:
                    // initView must run before the visibility calls, because mListView is assigned
                    // there.
                    initView();
                    progressView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * type 0 posts a refresh that replaces the rows and type 1 posts a load-more that appends
     * them; any other value fetches the page but posts nothing.
     */
    public void loadData(final int type) {
        new Thread() {

            @Override
            public void run() {
                // Reads page when the thread runs; onLoadMore has already incremented it by then.
                _List = buildLoadAppData(period_id, page);

                if (type == 0) {
                    // 刷新结束
                    Message _Msg = mHandler.obtainMessage(REFRESH_DATA_FINISH, _List);
                    mHandler.sendMessage(_Msg);
                } else if (type == 1) {
                    // 加载结束
                    Message _Msg = mHandler.obtainMessage(LOAD_DATA_FINISH, _List);
                    mHandler.sendMessage(_Msg);
                }

            }
        }.start();
    }

    /**
     * Builds the request path, e.g. period_id "12" and page 2 give "period-order/12?page=2". A
     * code of 0 means "result" is parsed again as an object holding "data" and "last_page".
     * Returns a list that is never null, with one map per data element, and updates last_page as a
     * side effect.
     */
    private List<HashMap<String, Object>> buildLoadAppData(String period_id, int page) {
        List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
        String actionStr = "period-order/" + period_id;
        String pagedAction = actionStr + "?page=" + page;
        try {
            String jsonData = Common.getStringHttpByAction(pagedAction);
            JSONObject jsonObject = new JSONObject(jsonData);
            if (jsonObject.getInt("code") == 0) {
                String strResult = jsonObject.getString("result");
                JSONObject resultJsonObject = new JSONObject(strResult);

                JSONArray data_array = resultJsonObject.getJSONArray("data");
                // Written from the worker thread and read by the handler once the message arrives.
                last_page = resultJsonObject.getInt("last_page");

                for (int i = 0; i < data_array.length(); i++) {
                    String json_c = data_array.getString(i);
                    JSONObject datajsonObject = new JSONObject(json_c);
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // Only the nine listed keys are copied, all as strings. Keys missing from an
                    // element are also missing from its map, and getView calls toString on them.
                    Iterator<String> iter = datajsonObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // 要显示的字段
                        if (key.equals("order_id"))
                            map.put("order_id", datajsonObject.getString(key));
                        if (key.equals("order_quantity"))
                            map.put("order_quantity", datajsonObject.getString(key));
                        if (key.equals("order_created_at"))
                            map.put("order_created_at", datajsonObject.getString(key));

                        if (key.equals("user_id"))
                            map.put("user_id", datajsonObject.getString(key));
                        if (key.equals("user_avatar"))
                            map.put("user_avatar", datajsonObject.getString(key));
                        if (key.equals("user_nickname"))
                            map.put("user_nickname", datajsonObject.getString(key));
                        if (key.equals("user_phone"))
                            map.put("user_phone", datajsonObject.getString(key));
                        if (key.equals("user_province_id"))
                            map.put("user_province_id", datajsonObject.getString(key));
                        if (key.equals("user_city_id"))
                            map.put("user_city_id", datajsonObject.getString(key));
                    }
                    tempList.add(map);
                }
            } else {
                // On a nonzero code the server's result text is shown through the shared toast and
                // an empty list is returned.
                Common.showToast(toast, jsonObject.getString("result"));
            }

        } catch (JSONException e) {
            // On a JSON error, the rows parsed before the error are still returned.
            e.printStackTrace();
        }
        return tempList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The home arrow, enabled in onCreate, closes the activity.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // district is created in onCreate on both branches, so it exists here even when the
        // no-network layout was shown.
        district.close();
    }

    /**
     * Fades a loaded avatar in over 500 ms only the first time its URI completes loading. The set
     * of seen URIs is a static synchronized list shared by every adapter instance.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Holds a row's subviews in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private ImageView item_avatar_imageview;
        private TextView item_nickname_textView;
        private TextView item_district_textView;
        private TextView item_buy_selled_textView;
        private TextView item_buy_created_at_textView;
    }

    /**
     * Keeps the list reference it is given and replaces a null list with an empty one; the handler
     * appends to or replaces mList directly.
     */
    private class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public List<HashMap<String, Object>> mList;

        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        public MyListAdapter(Context pContext, List<HashMap<String, Object>> pList) {
            mInflater = LayoutInflater.from(pContext);
            if (pList != null)
                mList = pList;
            else
                mList = new ArrayList<HashMap<String, Object>>();
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Builds a row only when there are items; with a count of 0 it returns null.
            if (getCount() != 0) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.activity_item_buy_list_item, null);
                    holder = new ViewHolder();
                    holder.item_avatar_imageview = (ImageView) convertView
                            .findViewById(R.id.image_buy_list_item_avatar_imageview);
                    holder.item_nickname_textView = (TextView) convertView
                            .findViewById(R.id.image_buy_list_item_nickname_textView);
                    holder.item_district_textView = (TextView) convertView
                            .findViewById(R.id.image_buy_list_item_district_textView);
                    holder.item_buy_selled_textView = (TextView) convertView
                            .findViewById(R.id.item_buy_selled_textView);
                    holder.item_buy_created_at_textView = (TextView) convertView
                            .findViewById(R.id.item_buy_created_at_textView);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                HashMap<String, Object> map = mList.get(position);
                // An empty avatar path shows the default drawable; resetting it on recycled rows
                // keeps a previous row's image from showing. A non-empty path is loaded from
                // Common.getUrl() plus the path.
                String user_avatar = map.get("user_avatar").toString();
                if (user_avatar.length() > 0) {
                    ImageLoader.getInstance().displayImage(Common.getUrl() + user_avatar,
                            holder.item_avatar_imageview, common.getDisplayImageOptions(),
                            animateFirstListener);
                } else {
                    holder.item_avatar_imageview.setImageResource(R.drawable.avatar);
                }

                holder.item_nickname_textView.setText(Common.formatNickname(map.get("user_nickname")
                        .toString(), map.get("user_phone").toString()));

                String user_province_id = map.get("user_province_id").toString();
                // An empty or non-numeric value, or one of 0 or less, leaves the district blank.
                // Otherwise the text is "(" plus the province name and city name looked up
                // through district, plus ")".
                if (user_province_id.matches("\\d+") && Integer.parseInt(user_province_id) > 0) {
                    holder.item_district_textView.setText("("
                            + district.getNameById(map.get("user_province_id").toString())
                            + district.getNameById(map.get("user_city_id").toString()) + ")");
                } else {
                    holder.item_district_textView.setText("");
                }

                // Quantity and creation time are shown as the raw strings from the server.
                holder.item_buy_selled_textView.setText(map.get("order_quantity").toString());
                holder.item_buy_created_at_textView
                        .setText(map.get("order_created_at").toString());

                view = convertView;
            }

            return view;
        }
    }

}
