/*
 * Shows a paged list of the purchase records for the user whose id arrives as the hosting
 * activity's "user_id" intent extra. onCreateView starts a worker thread that fetches page 1
 * through buildAppData, and the main-thread handler then reveals the content and calls initView,
 * which attaches MyListAdapter and the load-more and click listeners. Each load-more request
 * raises page, fetches on a new thread and posts the rows back to the handler, which appends them
 * to the adapter's list until page reaches last_page. The fragment's mList and the adapter's mList
 * start as the same list object, so appends show through both.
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UserShowBuyFragment extends Fragment {

    private static final String TAG = "SingleLayoutActivity";
    /**
     * Message codes that the worker threads post to mHandler; the handler's switch picks the list
     * update for each one.
     */
    private static final int LOAD_DATA_FINISH = 10;
    private static final int REFRESH_DATA_FINISH = 11;
    private static final int DATE_LOAD_FINSH = 16;
    private MyListAdapter mAdapter;
    private SingleLayoutListView mListView;
    /**
     * One map per purchase record, with string values under the keys copied in buildAppData; the
     * first fetch replaces this list, and the result is then handed to the adapter.
     */
    private List<HashMap<String, Object>> mList;
    private View rootView;
    private View progressView;
    private View view;
    //错误提示
    private Toast toast;
    private Common common;
    //图片的异步加载
    private DisplayImageOptions options;

    /**
     * Page most recently fetched by loadData's worker thread, held only until the message carrying
     * it is posted.
     */
    List<HashMap<String, Object>> dataList;

    /**
     * Next page to request; starts at 1 and is raised by the load-more listener. last_page stays 0
     * until a response sets it from the server's last_page field.
     */
    private int page = 1;
    private int last_page = 0;
    private String user_id = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_user_show_buy, container, false);
        rootView = view.findViewById(R.id.fragment_user_show_buy_rootview);
        toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_LONG);
        // The application object is cast to Common, which supplies the network check, the HTTP
        // call and the image options.
        common = (Common) view.getContext().getApplicationContext();
        // Without a connection the list is never set up, and the no-network layout is returned
        // instead.
        if (common.isNetworkAvailable()) {

            mList = new ArrayList<HashMap<String, Object>>();

            // Read from the hosting activity's intent; buildAppData puts it into the request path.
            user_id = getActivity().getIntent().getStringExtra("user_id");

            mListView = (SingleLayoutListView) view.findViewById(R.id.user_show_buy_mListView);
            //空列表视图
            View emptyView = view.findViewById(R.id.fragment_user_show_buy_emptylist);
            mListView.setEmptyView(emptyView);
            /** 设置数据加载中进度条 */
            progressView = view.findViewById(R.id.fragment_user_show_buy_progress);

            // The HTTP fetch runs off the main thread and only the handler message touches views,
            // so initView waits until mList holds page 1.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mList = buildAppData(user_id, page);
                    mHandler.sendEmptyMessage(DATE_LOAD_FINSH);
                }
            }).start();
        } else {
            // Replaces the inflated fragment layout, so this view is the one returned to the
            // framework.
            view = inflater.inflate(R.layout.activity_no_network, null);
            toast.setText("网络连接失败,请检查一下网络");
            toast.show();
        }
        return view;
    }

    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that
     * constructs the fragment; handleMessage runs there and is the only place where worker results
     * reach the views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_DATA_FINISH:

                    if (mAdapter != null) {
                        // Appends the next page. Because the adapter's list starts as the
                        // fragment's mList, the size check in onLoadMore also sees the growth.
                        mAdapter.mList.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                        mAdapter.notifyDataSetChanged();
                    }
                    mListView.onLoadMoreComplete();
                    // Load-more stops once the page just shown is the last one: page 3 with
                    // last_page 3 disables it, while page 2 keeps it enabled.
                    if (page >= last_page) mListView.setCanLoadMore(false);
                    break;
                case REFRESH_DATA_FINISH:

                    if (mAdapter != null) {
                        // Replaces the adapter's list outright, so afterwards the fragment's mList
                        // no longer refers to the same list.
                        mAdapter.mList = (ArrayList<HashMap<String, Object>>) msg.obj;
                        mAdapter.notifyDataSetChanged();
                    }
                    mListView.onRefreshComplete();
                    break;
                // First load: shows the content, hides the spinner and builds the list, so the
                // list appears already populated.
                case DATE_LOAD_FINSH://加载后台获取的数据
                    rootView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                    initView();
                    break;
            }
        }
    };

    /**
     * Must run after the first fetch has filled mList, since the adapter is built on that list.
     */
    private void initView() {
        toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_LONG);
        common = (Common) view.getContext().getApplicationContext();
        mAdapter = new MyListAdapter(view.getContext(), mList);
        mListView.setAdapter(mAdapter);
        mListView.setOnLoadListener(new SingleLayoutListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Log.e(TAG, "onLoad");
                // Page stays at 1 while the list is empty, so an empty first page is requested
                // again rather than skipped.
                if (mList.size() > 0) page++;
                // Type 1 routes the result to LOAD_DATA_FINISH, the append path.
                loadData(1);

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e(TAG, "click position:" + position);
                // The item is the row map; its period entry is the raw JSON string that
                // buildAppData stored.
                HashMap<String, Object> data = (HashMap<String, Object>) parent.getItemAtPosition(position);
                try {
                    String strPeriod = data.get("period").toString();
                    JSONObject periodJsonObject = new JSONObject(strPeriod);
                    // Status 2 opens the win screen and any other status opens the item screen,
                    // both with the same period_id extra.
                    if (Integer.parseInt(periodJsonObject.get("status").toString()) == 2) {
                        Intent intent = new Intent(view.getContext(), WinShowActivity.class);
                        intent.putExtra("period_id", data.get("period_id").toString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(view.getContext(), ItemShowActivity.class);
                        intent.putExtra("period_id", data.get("period_id").toString());
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        mListView.setCanLoadMore(true);
        mListView.setAutoLoadMore(true);
        mListView.setMoveToFirstItemAfterRefresh(true);

        // With fewer than ten rows on the first page, the end footer is hidden and removed through
        // the list view class's static members; 4 rows hides it, while 10 keeps it.
        if (mList.size() >= 0 && mList.size() < 10) {
            SingleLayoutListView.mEndRootView_public.setVisibility(View.GONE);
            SingleLayoutListView.instance_public.removeFooterView(SingleLayoutListView.mEndRootView_public);
        }
        //图片初始化
        options = common.getDisplayImageOptions();
    }

    /**
     * Fetches the current page on a new thread. Type 0 posts a refresh that replaces the rows,
     * type 1 posts an append, and any other value fetches without posting anything.
     */
    public void loadData(final int type) {
        new Thread() {
            public void run() {
                dataList = buildAppData(user_id, page);
                if (type == 0) {
                    Message msg = mHandler.obtainMessage(REFRESH_DATA_FINISH, dataList);
                    mHandler.sendMessage(msg);
                } else if (type == 1) {
                    Message msg = mHandler.obtainMessage(LOAD_DATA_FINISH, dataList);
                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Requests "other-buy-list/<user_id>?page=<page>" through Common and turns the response into
     * row maps. It runs on worker threads and also sets last_page as a side effect.
     */
    private List<HashMap<String, Object>> buildAppData(String user_id, int page) {

        List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
        String actionStr = "other-buy-list/" + user_id;
        String requestUrl = actionStr + "?page=" + page;
        try {
            String jsonData = Common.getStringHttpByAction(requestUrl);
            JSONObject jsonObject = new JSONObject(jsonData);
            // Code 0 marks success; the result field is itself a JSON string that holds data and
            // last_page.
            if (jsonObject.getInt("code") == 0) {//数据正常
                {
                    String strResult = jsonObject.getString("result");
                    JSONObject resultJsonObject = new JSONObject(strResult);

                    JSONArray data_array = resultJsonObject.getJSONArray("data");
                    last_page = resultJsonObject.getInt("last_page");
                    // Each array element becomes one map that keeps only the seven keys checked
                    // below, each stored as a string. Nested objects such as item and period
                    // therefore stay as JSON text, which getView and the click listener parse
                    // later.
                    for (int i = 0; i < data_array.length(); i++) {
                        String json_c = data_array.getString(i);
                        JSONObject datajsonObject = new JSONObject(json_c);
                        HashMap<String, Object> map = new HashMap<String, Object>();

                        Iterator iter = datajsonObject.keys();
                        while (iter.hasNext()) {

                            String key = (String) iter.next();
                            if (key.equals("id")) {
                                map.put("id", datajsonObject.getString(key));
                            }
                            if (key.equals("item_id")) {
                                map.put("item_id", datajsonObject.getString(key));
                            }
                            if (key.equals("period_id")) {
                                map.put("period_id", datajsonObject.getString(key));
                            }
                            if (key.equals("quantity")) {
                                map.put("quantity", datajsonObject.getString(key));
                            }
                            if (key.equals("created_at")) {
                                map.put("created_at", datajsonObject.getString(key));
                            }
                            if (key.equals("item")) {
                                map.put("item", datajsonObject.getString(key));
                            }
                            if (key.equals("period")) {
                                map.put("period", datajsonObject.getString(key));
                            }
                        }
                        tempList.add(map);
                    }
                }
            } else {
                {
                    // On a non-zero code, the result text is shown as a toast and an empty list is
                    // returned.
                    Common.showToast(toast, jsonObject.getString("result"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tempList;
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so a URI that has faded in once is remembered across all adapters for the life
         * of the process; only loads that finish with a bitmap are recorded.
         */
        static final List displayedImages = Collections.synchronizedList(new LinkedList());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Fades the bitmap in over 500 ms the first time a URI finishes loading; later
                // loads of the same URI, as when a row is recycled, show it without animation.
                boolean isFirstDisplay = !displayedImages.contains(imageUri);
                if (isFirstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    private class MyListAdapter extends BaseAdapter {
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        private LayoutInflater mInflater;
        /**
         * Public so that the fragment's handler can append to it or replace it directly.
         */
        public List<HashMap<String, Object>> mList;

        public MyListAdapter(Context pContext, List<HashMap<String, Object>> pList) {
            mInflater = LayoutInflater.from(pContext);
            // A null list falls back to an empty one, so getCount never dereferences null.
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getCount() == 0) {
                return null;
            } else {
                ViewHolder holder;
                // A new row is inflated only when there is nothing to recycle; its child views are
                // looked up once and kept in the tag.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.fragment_user_show_buy_item, null);
                    holder = new ViewHolder();
                    holder.item_cover = (ImageView) convertView.findViewById(R.id.user_show_buy_item_cover_imageView);
                    holder.item_name = (TextView) convertView.findViewById(R.id.user_show_buy_item_name_textView);
                    holder.item_selled = (TextView) convertView.findViewById(R.id.user_show_buy_item_selled_textView);
                    holder.item_pro_price = (TextView) convertView.findViewById(R.id.user_show_buy_item_pro_price_textView);
                    holder.item_last_price = (TextView) convertView.findViewById(R.id.user_show_buy_item_last_price_textView);
                    holder.item_progressBar = (ProgressBar) convertView.findViewById(R.id.user_show_buy_item_progressBar);

                    holder.user_show_buy_item_relativeLayout3 = (RelativeLayout) convertView.findViewById(R.id.user_show_buy_item_relativeLayout3);
                    holder.user_show_buy_item_relativeLayout5 = (RelativeLayout) convertView.findViewById(R.id.user_show_buy_item_relativeLayout5);
                    holder.item_name_two = (TextView) convertView.findViewById(R.id.user_show_buy_item_name_two_textView);
                    holder.item_nickname_two = (TextView) convertView.findViewById(R.id.user_show_buy_item_nickname_two_textView);
                    holder.item_number_two = (TextView) convertView.findViewById(R.id.user_show_buy_item_number_two_textView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                HashMap<String, Object> map = mList.get(position);
                try {
                    // item and period are the JSON strings that buildAppData kept as-is, and they
                    // are parsed again on each bind.
                    String strItem = map.get("item").toString();
                    JSONObject itemJsonObject = new JSONObject(strItem);

                    String strPeriod = map.get("period").toString();
                    JSONObject periodJsonObject = new JSONObject(strPeriod);

                    ImageLoader imageLoader = ImageLoader.getInstance();
                    // The cover path is appended to Common's base URL.
                    imageLoader.displayImage(Common.getUrl() + itemJsonObject.get("cover").toString(), holder.item_cover, common.getDisplayImageOptions(), animateFirstListener);
                    // Both layouts are set on every bind because a recycled row may still show the
                    // other status's layout; a status other than 0, 1 or 2 leaves whatever the
                    // recycled row showed.
                    int status = Integer.parseInt(periodJsonObject.get("status").toString());
                    // Status 0 and 1 (sold out, waiting for the draw) show the progress layout and
                    // status 2 shows the winner layout.
                    if (status == 0 || status == 1) {
                        holder.user_show_buy_item_relativeLayout5.setVisibility(View.GONE);
                        holder.user_show_buy_item_relativeLayout3.setVisibility(View.VISIBLE);


                        String str_season_name = "第" + periodJsonObject.get("season").toString() + "期 " + itemJsonObject.get("name").toString();
                        SpannableStringBuilder builder = new SpannableStringBuilder(str_season_name);
                        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                        // The red span covers the prefix up to and including 期: for season 12,
                        // "第12期 Name" gives start 0 and end 4.
                        int f_start = str_season_name.indexOf("第");
                        int f_end = str_season_name.indexOf("期") + 1;
                        builder.setSpan(redSpan, f_start, f_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.item_name.setText(builder);

                        String strSelled = periodJsonObject.get("selled").toString();
                        int item_selled = Integer.parseInt(strSelled);
                        holder.item_selled.setText(strSelled);
                        String strPrice = itemJsonObject.get("price").toString();
                        // Expects the price text to contain a dot and keeps the whole part:
                        // "12.00" gives 12, so with 5 sold the remaining count is 7 and the bar
                        // shows 5 of 12.
                        int item_price_index = strPrice.indexOf(".");
                        String item_price_tem = strPrice.substring(0, item_price_index);
                        int item_price = Integer.parseInt(item_price_tem);
                        holder.item_pro_price.setText("总需:" + item_price + "");
                        int item_unsold = item_price - item_selled;
                        holder.item_last_price.setText(item_unsold + "");

                        holder.item_progressBar.setMax(item_price);
                        holder.item_progressBar.setProgress(item_selled);
                    }
                    if (status == 2) {
                        // For a drawn period, the winner is read from the nested win_user JSON
                        // string.
                        String strUser = periodJsonObject.get("win_user").toString();
                        JSONObject userJsonObject = new JSONObject(strUser);
                        holder.user_show_buy_item_relativeLayout3.setVisibility(View.GONE);
                        holder.user_show_buy_item_relativeLayout5.setVisibility(View.VISIBLE);

                        String str_season_name = "第" + periodJsonObject.get("season").toString() + "期 " + itemJsonObject.get("name").toString();
                        SpannableStringBuilder builder = new SpannableStringBuilder(str_season_name);
                        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                        int f_start = str_season_name.indexOf("第");
                        int f_end = str_season_name.indexOf("期") + 1;
                        builder.setSpan(redSpan, f_start, f_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.item_name_two.setText(builder);
                        // Nickname and phone pass through Common's formatter, as the winning
                        // number does on the next line.
                        holder.item_nickname_two.setText(Common.formatNickname(userJsonObject.getString("nickname"), userJsonObject.getString("phone")));
                        holder.item_number_two.setText(Common.formatNumber(periodJsonObject.getString("win_number")));

                    }
                } catch (JSONException e) {
                    // A parse failure logs the trace and leaves the row as it was recycled or
                    // freshly inflated.
                    e.printStackTrace();
                }

            }
            return convertView;
        }


    }

    //每个列表元素的元素内容
    private static class ViewHolder {
        private ImageView item_cover;
        private TextView item_name;
        private TextView item_selled;
        private TextView item_pro_price;
        private TextView item_last_price;
        private ProgressBar item_progressBar;

        /**
         * Per row only one of these containers is made visible: relativeLayout3 for statuses 0 and
         * 1, relativeLayout5 for status 2.
         */
        private RelativeLayout user_show_buy_item_relativeLayout3;
        private RelativeLayout user_show_buy_item_relativeLayout5;

        private TextView item_name_two;
        private TextView item_nickname_two;
        private TextView item_number_two;
    }
}
