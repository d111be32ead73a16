/*
 * Shows a paged list of comments fetched from the server's "all-comment" action. Each row shows an
 * item name, a time, the first image and the comment text with the nickname colored. onCreateView
 * starts a worker thread that loads page 1 into mList, then posts DATELOADFINSH to mHandler, which
 * builds the list view and adapter in initView. Pull-to-refresh and load-more call loadData, which
 * fetches the current page off the UI thread and passes the rows back through mHandler to either
 * replace or extend the adapter's list. The page field is shared by these threads and decides
 * which page each fetch requests.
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
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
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

/***
 * 説明：コメント一覧
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TabCommentFragment extends Fragment {
    private Common common;
    private District district;
    private View view;
    /**
     * Holds the most recent page fetched by loadData. It is written on a worker thread and then
     * handed to the handler inside a Message, so the handler reads the rows from msg.obj, not from
     * this field.
     */
    List<HashMap<String, Object>> _List;
    private SingleLayoutListView mListView;
    private static final String TAG = "SingleLayoutActivity";
    /**
     * Message codes posted by worker threads to mHandler: 11 replaces the shown rows, 10 appends
     * to them, and 16 signals that the first load is done so the views can be built.
     */
    private static final int REFRESH_DATA_FINISH = 11;
    private static final int LOAD_DATA_FINISH = 10;
    private static final int DATELOADFINSH = 16;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;

    private ProgressBar mProgressBar;

    private ImageButton tab_comment_title_back_imageButton;

    /**
     * Rows of the first load; initView wraps this same list in the adapter, and load-more only
     * advances the page when it is non-empty.
     */
    private List<HashMap<String, Object>> mList;
    /**
     * Runs on the looper of the thread that constructs the fragment, so the worker threads never
     * touch views directly; every adapter change and visibility update happens here.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case LOAD_DATA_FINISH:
                    if (mAdapter!=null){
                        // Load-more appends the new page after the rows already shown; an empty
                        // page adds nothing but still ends the loading state below.
                        mAdapter.mList.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
                        mAdapter.notifyDataSetChanged();
                    }
                    // Called even when the adapter is missing, so the list view always leaves its
                    // loading state.
                    mListView.onLoadMoreComplete();
                    break;
                case REFRESH_DATA_FINISH:
                    if (mAdapter!=null){
                        // Refresh swaps the adapter's whole list for the freshly fetched page 1
                        // rows instead of appending.
                        mAdapter.mList = (ArrayList<HashMap<String, Object>>)msg.obj;
                        mAdapter.notifyDataSetChanged();
                    }
                    mListView.onRefreshComplete();
                    break;
                case DATELOADFINSH:
                    // initView is deferred until here because the adapter needs mList filled;
                    // until then the list stays hidden behind the progress bar.
                    initView();
                    mListView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    break;
            }
        }
    };
    private MyListAdapter mAdapter;
    private DisplayImageOptions options;

    private String period_id = "";
    /**
     * Current page number, starting at 1; refresh resets it to 1 and load-more increments it
     * before fetching.
     */
    private int page = 1;
    private int last_page = 0;

    private Toast toast;



    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tab_comment , container , false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.comment_fragment_progressBar_);
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // One toast object is kept and only its text is replaced before each show.
        toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_LONG);
        common = (Common) view.getContext().getApplicationContext();
        district = new District(view.getContext());

        // Without a connection the no-network layout is inflated instead and the load is never
        // started, so initView and the list listeners never run for this view.
        if(common.isNetworkAvailable()) {
            mList = new ArrayList<HashMap<String ,Object>>();
            // The HTTP request runs off the UI thread; mList is assigned before the message is
            // sent, so the handler sees the filled list.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mList = buildLoadAppData(page);
                    mHandler.sendEmptyMessage(DATELOADFINSH);
                }
            }).start();

        }else{
            view = inflater.inflate(R.layout.activity_no_network , null);
            toast.setText("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25,\u8bf7\u68c0\u67e5\u4e00\u4e0b\u7f51\u7edc");
            toast.show();
        }

        return view;
    }

    /**
     * Wires the back button, list view, adapter and listeners; it must run after the first load
     * because the adapter is built over mList.
     */
    private void initView(){

        tab_comment_title_back_imageButton = (ImageButton)view.findViewById(R.id.tab_comment_title_back_imageButton);
        tab_comment_title_back_imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /***
                 判断侧滑栏打开关闭状态
                 */
                DrawerLayout mDrawerLayout = MainActivity.mDrawerLayout_public;
                // Toggles the drawer held by MainActivity: closes it when open, otherwise opens it
                // from the left.
                if(mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawers();
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_LONG);
        common = (Common) view.getContext().getApplicationContext();
        // The adapter is given the mList object itself, so the rows of the first load appear at
        // once.
        mAdapter = new MyListAdapter(view.getContext() , mList);
        mListView = (SingleLayoutListView)view.findViewById(R.id.tab_comment_mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(new SingleLayoutListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "onRefresh");
                page = 1;
                loadData(0);
            }
        });


        mListView.setOnLoadListener(new SingleLayoutListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Log.e(TAG, "onLoad");
                // An empty first load keeps page at 1, so load-more asks for page 1 again instead
                // of skipping ahead; otherwise page 1 becomes 2, then 3, and so on.
                if (mList.size()>0){
                    page++;
                }
                // Type 1 makes loadData post LOAD_DATA_FINISH, so the new rows are appended.
                loadData(1);
            }
        });
        mListView.setCanLoadMore(true);
        mListView.setCanRefresh(true);
        mListView.setAutoLoadMore(true);
        mListView.setMoveToFirstItemAfterRefresh(true);
        // With fewer than five rows the end footer is hidden and removed through static members of
        // SingleLayoutListView; with five or more it stays.
        if (mList.size()>=0 && mList.size()<5){
            SingleLayoutListView.mEndRootView_public.setVisibility(View.GONE);
            SingleLayoutListView.instance_public.removeFooterView(SingleLayoutListView.mEndRootView_public);
        }

        options = common.getDisplayImageOptions();

        mListView.setOnItemClickListener(onItemClickListener);

    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list view's positions run one ahead of the adapter's indexes, so position 1 is
            // the first comment. Its comment_id goes into the intent that Common.gotoCommentShow
            // receives.
            HashMap<String, Object> map = mAdapter.getItem(position - 1);

            MainActivity mainActivity = (MainActivity) getActivity();
            Intent intent = new Intent(mainActivity , CommentShowActivity.class);
            intent.putExtra("comment_id" , map.get("comment_id").toString());

            common.gotoCommentShow(intent);

        }
    };

    /**
     * Fetches the current page on a new thread. Type 0 reports the rows as a refresh and type 1 as
     * a load-more; any other value fetches but posts nothing.
     */
    public void loadData(final int type){
        new Thread() {
            public void run() {
                _List = buildLoadAppData(page);
                if (type==0) {
                    Message message = mHandler.obtainMessage(REFRESH_DATA_FINISH, _List);
                    mHandler.sendMessage(message);
                }else if (type==1){
                    Message message = mHandler.obtainMessage(LOAD_DATA_FINISH, _List);
                    mHandler.sendMessage(message);
                }

            }
        }.start();
    }

    /**
     * Requests one page and turns each record into a map of string values; for page 3 the action
     * is "all-comment?page=3". A code of 0 means success: the result field holds another JSON text
     * whose data array lists the records. Any other code shows the server's result text in the
     * toast and yields an empty list.
     */
    private List<HashMap<String, Object>> buildLoadAppData(int page){
        List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();

        String actionStr = "all-comment";
        String requestUrl = actionStr + "?page=" + page;
        try {
            String jsonData = Common.getStringHttpByAction(requestUrl);
            JSONObject jsonObject = new org.json.JSONObject(jsonData );
            int codestatus = jsonObject.getInt("code");
            if (codestatus == 0){
                //成功
                String strResult = jsonObject.getString("result");
                System.out.println("------logDate-------"+strResult.toString());
                JSONObject resultJsonObject = new org.json.JSONObject(strResult);
                JSONArray data_array = resultJsonObject.getJSONArray("data");
                last_page = resultJsonObject.getInt("last_page");
                for (int i = 0; i < data_array.length(); i++) {
                    String json_c = data_array.getString(i);
                    JSONObject datajsonObject = new org.json.JSONObject(json_c);

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // Only the thirteen keys below are copied, each read as a string; other keys
                    // are ignored, and a key missing from the record is simply absent from the
                    // map.
                    for(Iterator iter = datajsonObject.keys(); iter.hasNext();) {
                        String key = (String) iter.next();
                        if (key.equals("comment_id")){
                            map.put("comment_id", datajsonObject.getString(key));
                        }
                        if (key.equals("comment_images")){
                            map.put("comment_images", datajsonObject.getString(key));
                        }
                        if (key.equals("comment_content")){
                            map.put("comment_content", datajsonObject.getString(key));
                        }
                        if (key.equals("comment_created_at")){
                            map.put("comment_created_at", datajsonObject.getString(key));
                        }
                        if (key.equals("user_id")){
                            map.put("user_id", datajsonObject.getString(key));
                        }
                        if (key.equals("user_avatar")){
                            map.put("user_avatar", datajsonObject.getString(key));
                        }
                        if (key.equals("user_phone")){
                            map.put("user_phone", datajsonObject.getString(key));
                        }
                        if (key.equals("user_nickname")){
                            map.put("user_nickname", datajsonObject.getString(key));
                        }
                        if (key.equals("period_season")){
                            map.put("period_season", datajsonObject.getString(key));
                        }
                        if (key.equals("item_name")){
                            map.put("item_name", datajsonObject.getString(key));
                        }
                        if (key.equals("order_quantity")){
                            map.put("order_quantity", datajsonObject.getString(key));
                        }
                        if (key.equals("period_win_number")){
                            map.put("period_win_number", datajsonObject.getString(key));
                        }
                        if (key.equals("period_win_created_at")){
                            map.put("period_win_created_at", datajsonObject.getString(key));
                        }

                    }

                    tempList.add(map);

                }

            }else{
                //失败，显示返回的信息
                Common.showToast(toast, jsonObject.getString("result"));
            }

        } catch (JSONException e) {
            // A parse failure midway returns the records collected before it, possibly none,
            // instead of throwing to the caller.
            e.printStackTrace();
        }

        return tempList;
    }


    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        private View btnItem;
        private TextView tab_item_name;
        private TextView comment_created_at;
        private TextView comment_content;
        private ImageView imageview;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is the library's process-wide instance, so this clears its whole memory
        // cache, not only this list's images.
        imageLoader.clearMemoryCache();

    }


    /**
     * Keeps its own list reference, which the handler appends to or replaces. getView needs
     * item_name, comment_created_at, comment_images, user_nickname and comment_content in every
     * map.
     */
    private class MyListAdapter extends BaseAdapter {
        public List<HashMap<String, Object>> mList;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        private LayoutInflater mInflater;


        public MyListAdapter(Context pContext, List<HashMap<String, Object>> pList) {
            mInflater = LayoutInflater.from(pContext);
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
        public HashMap<String, Object> getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (getCount() == 0)
                return null;
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered; its holder is stored in the
            // view's tag for later reuse.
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

            HashMap<String, Object> map = mList.get(position);
            holder.tab_item_name.setText(map.get("item_name").toString());
            holder.comment_created_at.setText(map.get("comment_created_at").toString());

            // comment_images holds JSON array text, and only its first entry is shown, appended to
            // Common.getUrl(). For ["a.jpg"] the image loads from getUrl() + "a.jpg"; an empty
            // array or non-array text throws and goes to the catch.
            try {
                // 将JSON的String 转成一个JsonArray对象
                JSONArray json = new JSONArray(map.get("comment_images").toString());
                // 从这个JSON对象中获取值
                String commenImageUrl = json.get(0).toString();
                imageLoader.displayImage(Common.getUrl()+commenImageUrl, holder.imageview, common.getDisplayImageOptions(), animateFirstListener);

            } catch (JSONException jsonE) {
                jsonE.printStackTrace();
                // No image: the recycled row's previous picture is cleared.
                imageLoader.displayImage(null, holder.imageview, common.getDisplayImageOptions(), animateFirstListener);
            }

            // Only the nickname gets the color span, over characters 0 to its length, and the
            // exclusive flags keep the text appended later outside the span. For nickname "Ann"
            // and content "hi" the row reads "Ann hi" with only "Ann" colored.
            SpannableStringBuilder builder = new SpannableStringBuilder(map.get("user_nickname").toString());

            ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.fenhong));

            builder.setSpan(redSpan, 0, map.get("user_nickname").toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder.append(" " + map.get("comment_content").toString());
            holder.comment_content.setText(builder);

            return convertView;
        }

    }

    /**
     * Fades an image in over 100 ms the first time its URI finishes loading; later loads of the
     * same URI only set the scale type.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the recorded URIs are shared by every instance for the life of the process
         * and are never removed; the synchronized wrapper guards concurrent add and contains
         * calls.
         */
        static final List displayedImages = Collections.synchronizedList(new LinkedList());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A load that yields no bitmap leaves the view and the recorded URIs unchanged.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 100);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

}
