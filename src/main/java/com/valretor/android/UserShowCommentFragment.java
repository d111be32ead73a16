/*
 * Fetches one user's comments from the server a page at a time and shows them in a list that
 * supports pull-to-refresh and automatic load-more. onCreateView reads user_id from the host
 * activity's intent and fetches page 1 on a background thread. It then posts DATELOADFINSH to
 * mHandler, which calls initView to build the adapter and wire the list listeners on the main
 * thread. Refresh resets page to 1 and replaces the adapter's rows. Load-more advances page and
 * appends the new rows. buildAppData does the HTTP request and turns the JSON into one string map
 * per comment, and the fetch threads and the handler share page, mList and _List.
 */
package com.valretor.android;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
public class UserShowCommentFragment extends Fragment {

    /**
     * Root of the inflated layout. It is replaced by the no-network layout when offline, and
     * initView looks up the list and empty views in it.
     */
    private View view;
    private Toast toast;
    private Common common;
    /**
     * Message codes for mHandler: 10 appends a fetched page, 11 replaces the rows after a refresh,
     * and 16 finishes the first load.
     */
    private static final int LOAD_DATA_FINISH = 10;
    private static final int REFRESH_DATA_FINISH = 11;
    private static final int DATELOADFINSH = 16;
    /**
     * Most recent page fetched by loadData, passed to the handler as msg.obj.
     */
    List<HashMap<String, Object>> _List;
    /**
     * First page fetched in onCreateView and handed to the adapter. Appends go into this same list
     * until a refresh gives the adapter a new one; onLoadMore checks its size.
     */
    private List<HashMap<String, Object>> mList;
    private SingleLayoutListView mListView;
    private MyListAdapter mAdapter;
    private DisplayImageOptions options;
    private ProgressBar mProgressBar;
    private View rootView;

    /**
     * Created with the fragment on the main thread, so handleMessage runs there and may touch
     * views while fetch threads only post messages.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //这个方法是加载跟多
                case LOAD_DATA_FINISH:
                    if (mAdapter != null) {
                        // Appends to the adapter's list. Before any refresh this is the same
                        // object as mList, so mList grows as well.
                        mAdapter.mList.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                        mAdapter.notifyDataSetChanged();
                    }
                    // Tells the list the load-more finished so it can start another; this runs
                    // even when mAdapter is null.
                    mListView.onLoadMoreComplete();
                    break;

                //这个方法是刷新数据
                case REFRESH_DATA_FINISH:
                    if (mAdapter != null) {
                        // Replaces rather than appends, because a refresh has reset page to 1.
                        mAdapter.mList = (ArrayList<HashMap<String, Object>>) msg
                                .obj;
                        mAdapter.notifyDataSetChanged();
                    }
                    mListView.onRefreshComplete();
                    break;

                //这个是初始化执行方法
                case DATELOADFINSH:
                    // Must come first: mAdapter and mListView exist only after initView. The
                    // content appears only once page 1 has arrived.
                    initView();
                    mProgressBar.setVisibility(View.GONE);
                    rootView.setVisibility(View.VISIBLE);
                    mAdapter.notifyDataSetChanged();
                    break;

            }

        }
    };
    private static final String TAG = "SingleLayoutActivity";
    /**
     * 1-based page number sent as the page query parameter; a refresh sets it to 1 and load-more
     * increments it.
     */
    private int page = 1;
    /**
     * Set from the last_page field of each successful response.
     */
    private int last_page = 0;
    /**
     * Read from the host activity's "user_id" intent extra and placed in the request path.
     */
    private String user_id="";

    public UserShowCommentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_user_show_comment, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.comment_fragment_progressBar_user_show_comment);
        rootView = view.findViewById(R.id.comment_fragment_progressBar_user_show_rootview);
        toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_LONG);
        common = (Common) view.getContext().getApplicationContext();
        /*网络连接判断*/
        if (common.isNetworkAvailable()) {
            mList = new ArrayList<HashMap<String, Object>>();
            user_id= getActivity().getIntent().getStringExtra("user_id");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread because buildAppData blocks on network I/O. mList
                    // is assigned before the message is sent, so the handler sees the fetched
                    // rows.
                    mList = buildAppData(user_id, page);
                    mHandler.sendEmptyMessage(DATELOADFINSH);
                }
            }).start();
        } else {
            view = inflater.inflate(R.layout.activity_no_network, null);
            toast.setText("网络连接失败,请检查一下网络");
            toast.show();
        }
        return view;
    }

    /**
     * Builds the adapter over mList and wires refresh and load-more to loadData. The end footer is
     * dropped when the first page is short.
     */
    private void initView() {
        toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_LONG);
        common = (Common) view.getContext().getApplicationContext();
        mAdapter = new MyListAdapter(view.getContext(), mList);
        mListView = (SingleLayoutListView) view.findViewById(R.id.user_show_comment_mListView);
        View mEmptyView = view.findViewById(R.id.comment_fragment_progressBar_user_show_empty_list);
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(new SingleLayoutListView.OnRefreshListener() {

            public void onRefresh() {
                //这里去刷新数据(数据放在线程中)
                Log.e(TAG, "onRefresh");
                // Restarting at page 1 lets the result replace every row through
                // REFRESH_DATA_FINISH.
                page = 1;
                loadData(0);
            }
        });
        mListView.setOnLoadListener(new SingleLayoutListView.OnLoadMoreListener() {

            public void onLoadMore() {
                //这里去加载更多数据(数据放在线程中)
                Log.e(TAG, "onLoad");
                // page advances only when rows exist, so an empty first load asks for the same
                // page again. For example, after 10 rows on page 1 the next load asks for page 2.
                if (mList.size() > 0) {
                    page++;
                }
                loadData(1);
            }
        });
        mListView.setCanLoadMore(true);
        mListView.setCanRefresh(true);
        mListView.setAutoLoadMore(true);
        mListView.setMoveToFirstItemAfterRefresh(true);
        // When the first page has fewer than 10 rows, the end footer is hidden and removed. With 7
        // rows it goes; with 10 it stays.
        if (mList.size() >= 0 && mList.size() < 10) {
            mListView.mEndRootView_public.setVisibility(View.GONE);
            mListView.instance_public.removeFooterView(mListView.mEndRootView_public);
        }
        options = common.getDisplayImageOptions();
    }

    /**
     * type 0 posts REFRESH_DATA_FINISH and type 1 posts LOAD_DATA_FINISH; any other value fetches
     * but posts nothing.
     */
    public void loadData(final int type){
        new Thread() {
            @Override
            public void run() {
                // Uses the page field as it stands when the thread runs, after the listener has
                // already changed it.
                _List =buildAppData(user_id,page);
                if(type==0) {
                    Message _Msg = mHandler.obtainMessage(REFRESH_DATA_FINISH, _List);
                    mHandler.sendMessage(_Msg);
                }else if(type==1){
                    Message _Msg = mHandler.obtainMessage(LOAD_DATA_FINISH, _List);
                    mHandler.sendMessage(_Msg);
                }
            }
        }.start();
    }

    /*网络请求*/
    private List<HashMap<String, Object>> buildAppData(String user_id, int page) {

        List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
        // The request becomes "other-comment-list/<user_id>?page=<page>"; for user 42 and page 3
        // that is "other-comment-list/42?page=3".
        String actionStr = "other-comment-list/"+user_id;

        String requestUrl =actionStr+"?"+ "page="+page;
        try {
            String jsonData = Common.getStringHttpByAction(requestUrl);
            final JSONObject jsonObject = new JSONObject(jsonData);
            // Code 0 means success, and result then holds JSON text with a data array and
            // last_page. That text is read as a string and parsed again.
            if(jsonObject.getInt("code")==0){
                final String strResult = jsonObject.getString("result");
                System.out.println("-----------logDate----------"+ strResult.toString());
                final JSONObject resultJsonObject = new JSONObject(strResult);
                final JSONArray data_array = resultJsonObject.getJSONArray("data");
                last_page= resultJsonObject.getInt("last_page");
                // Each data element becomes a map that keeps only the thirteen listed keys, all as
                // strings. Other keys are dropped, and keys absent from the element are absent
                // from the map.
                for(int i=0;i<data_array.length();i++){
                    String json_c = data_array.getString(i);
                    JSONObject datajsonObject = new JSONObject(json_c);
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    Iterator<String> iter = datajsonObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        if ( key.equals("comment_id")){
                            map.put("comment_id", datajsonObject.getString(key));
                            System.out.println("------logDate-------"+  datajsonObject.getString(key));
                        }
                        if ( key.equals("comment_images")){
                            map.put("comment_images", datajsonObject.getString(key));
                        }
                        if ( key.equals("comment_content")){
                            map.put("comment_content", datajsonObject.getString(key));
                        }
                        if ( key.equals("comment_created_at")){
                            map.put("comment_created_at", datajsonObject.getString(key));
                        }
                        if ( key.equals("user_id")){
                            map.put("user_id", datajsonObject.getString(key));
                        }
                        if ( key.equals("user_avatar")){
                            map.put("user_avatar", datajsonObject.getString(key));
                        }
                        if ( key.equals("user_phone")){
                            map.put("user_phone", datajsonObject.getString(key));
                        }
                        if ( key.equals("user_nickname")){
                            map.put("user_nickname", datajsonObject.getString(key));
                        }
                        if ( key.equals("period_season")){
                            map.put("period_season", datajsonObject.getString(key));
                        }
                        if ( key.equals("item_name")){
                            map.put("item_name", datajsonObject.getString(key));
                            System.out.println("------logDate-------"+  datajsonObject.getString(key));
                        }
                        if ( key.equals("order_quantity")){
                            map.put("order_quantity", datajsonObject.getString(key));
                        }
                        if ( key.equals("period_win_number")){
                            map.put("period_win_number", datajsonObject.getString(key));
                        }
                        if ( key.equals("period_win_created_at")){
                            map.put("period_win_created_at", datajsonObject.getString(key));
                        }
                    }
                    tempList.add(map);
                }
            }else{
                // On a nonzero code the result text is shown in the toast and the empty list is
                // returned.
                Common.showToast(toast, jsonObject.getString("result"));
            }
        } catch (JSONException e) {
            // On a parse error, rows already parsed before the failure are kept and returned.
            e.printStackTrace();
        }
        return tempList;
    }

    //数据适配器
    private class MyListAdapter extends BaseAdapter {

        /**
         * Public so the handler can append to it or replace it directly.
         */
        public List<HashMap<String, Object>> mList;
        private LayoutInflater mInflater;

        public MyListAdapter(Context pContext,
                             List<HashMap<String, Object>> pList) {
            mInflater = LayoutInflater.from(pContext);
            // A null list becomes an empty one, so getCount never sees null.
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
            // The row position doubles as its ID.
            return position;
        }

        /**
         * One listener per adapter; the record of images already shown lives in the listener
         * class's static list.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (getCount() == 0) {
                return null;
            }

            ViewHolder holder;
            // Each row view is inflated once and its child views are cached in a ViewHolder stored
            // as the tag; recycled rows reuse that holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.fragment_tab_commen_list_new, null);
                holder = new ViewHolder();

                holder.tab_item_name = (TextView) convertView.findViewById(R.id.tab_comment_title);
                holder.comment_created_at = (TextView) convertView.findViewById(R.id.tab_comment_time);
                holder.imageview = (ImageView) convertView.findViewById(R.id.tab_comment_image);
                holder.comment_content = (TextView) convertView.findViewById(R.id.tab_comment_comment);
                holder.btnItem = convertView.findViewById(R.id.tab_comment_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // Final so the click listener can read comment_id when tapped.
            final HashMap<String, Object> map = mList.get(position);
            System.out.println("------logDate-------"+  map.get("item_name").toString());
            // The row needs item_name, comment_created_at, user_nickname and comment_content; a
            // map without one of them makes toString throw NullPointerException.
            holder.tab_item_name.setText(map.get("item_name").toString());
            holder.comment_created_at.setText(map.get("comment_created_at").toString());
            try {
                // comment_images holds a JSON array of paths, and only the first is shown. Its URL
                // is Common.getUrl() followed by that path. An empty array throws and is caught,
                // and the row's image is cleared.
                JSONArray jsonArray=new JSONArray(map.get("comment_images").toString());
                String commenImageUrl =jsonArray.get(0).toString();
                ImageLoader.getInstance().displayImage(Common.getUrl()+commenImageUrl,holder.imageview, common.getDisplayImageOptions(), animateFirstListener);
            } catch (JSONException e) {
                e.printStackTrace();
                ImageLoader.getInstance().displayImage(null, holder.imageview, common.getDisplayImageOptions(), animateFirstListener);
            }
            // Only the nickname gets the fenhong colour. The span covers its full length, and
            // EXCLUSIVE_EXCLUSIVE keeps the appended text uncoloured: "Ann" then " Nice" colours
            // characters 0 to 3.
            SpannableStringBuilder builder = new SpannableStringBuilder(map.get("user_nickname").toString());
            ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.fenhong));
            builder.setSpan(redSpan, 0, map.get("user_nickname").toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" "+map.get("comment_content").toString());
            holder.comment_content.setText(builder);
            // Tapping the row opens CommentShowActivity with this row's comment_id through
            // common.gotoCommentShow.
            holder.btnItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //晒单内容
                    Intent intent = new Intent(getActivity(), CommentShowActivity.class);
                    intent.putExtra("comment_id", map.get("comment_id").toString());
                    common.gotoCommentShow(intent);
                }
            });

            return convertView;
        }
    }

    /**
     * Fades an image in over 500 ms only the first time its URI loads successfully. Later displays
     * of the same URI, in any adapter, appear without animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and shared by every instance; it gains one entry per distinct URI that loads. The
         * synchronized wrapper makes each single call atomic.
         */
        static final List displayedImages = Collections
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
     * Caches one row's child views so getView does not call findViewById again for recycled rows.
     */
    private static class ViewHolder {

        private ImageView imageview;
        private TextView tab_item_name;
        private TextView comment_created_at;
        private TextView comment_content;
        private View btnItem;
    }

}
