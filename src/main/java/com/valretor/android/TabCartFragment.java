/*
 * Shows the user's shopping cart as a list and lets them change quantities, delete entries and
 * check out against a JSON HTTP API reached through the application object Common. buildAppData
 * fetches the cart on worker threads, turns each JSON entry into a map and adds up the total
 * quantity. Results reach the UI through messages to mHandler, which swaps the adapter's list and
 * updates the count, the total and the empty-cart panels. The fragment's state, isFist and
 * isEditFist flags, together with the adapter's own state and its list of checked positions, drive
 * the normal and edit modes. Views the handler uses are bound in onCreateView, initView and
 * initSum, so the initial DATE_LOAD_FINSH message must be handled before the other refresh
 * messages can use them.
 */
package com.valretor.android;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ta.utdid2.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TabCartFragment extends Fragment {

    private static final String TAG = "SingleLayoutActivity";

    /**
     * Message codes for mHandler. REFRESH_DATA_FINISH carries a reloaded list.
     * REFRESH_DATA_FINISH_TWO carries a DeleteBean after a delete. DATE_LOAD_FINSH signals that
     * the initial fetch into mList has finished. LOAD_DATA_FINISH is what loadData sends for type
     * 1.
     */
    private static final int LOAD_DATA_FINISH = 10;
    private static final int REFRESH_DATA_FINISH = 11;
    private static final int REFRESH_DATA_FINISH_TWO = 13;
    private static final int DATE_LOAD_FINSH = 16;

    /**
     * The two display modes shared by the fragment and the adapter. In EDIT_STATIC, check marks
     * show and row taps toggle selection. EDIT_STATIC_ED is the normal mode, where taps open the
     * item and quantities can be edited.
     */
    private static final int EDIT_STATIC = 99;
    private static final int EDIT_STATIC_ED = 100;

    /**
     * When a loaded cart is empty, item_show_relativeLayout9 and tab_cart_relativeLayout1 are
     * hidden and item_show_relativeLayout8 is shown; initSum reverses this for a non-empty cart.
     */
    private RelativeLayout item_show_relativeLayout9;
    private RelativeLayout item_show_relativeLayout8;
    /**
     * cart_compute_textView is also the checkout button, and its tag holds the current total
     * quantity as a string.
     */
    private TextView cart_compute_textView;
    private TextView cart_select_textView;
    private ImageButton tab_cart_title_back_imageButton;

    private RelativeLayout tab_cart_relativeLayout1;
    private MyListAdapter mAdapter;
    private ProgressBar mProsProgressBar;
    /**
     * The edit button shows one of these bottom bars and hides the other: the pay bar in normal
     * mode, the delete bar in edit mode.
     */
    private View layPayView;
    private View layEditView;
    private View view;
    /**
     * Toggled as a pair while a delete is in flight: progress shown and content hidden, then
     * restored when the response arrives.
     */
    private View progressView;
    private View allView;
    private TextView btnEdit;
    private TextView btnDelete;
    private TextView btnAllchecked;
    private TextView tvTitle;
    /**
     * Application object cast from the context; it supplies the token, the API URL, the image
     * options and the cart badge update setCartNumber.
     */
    private Common common;
    /**
     * Filled by the initial background fetch or by setDateChange, then handed to the adapter by
     * initView. REFRESH_DATA_FINISH and the delete path replace only mAdapter.mList, so the two
     * lists can differ after a reload.
     */
    private List<HashMap<String, Object>> mList;
    private Toast toast;
    private SingleLayoutListView mListView;
    /**
     * Created with no Looper argument, so it handles messages on the thread that constructs the
     * fragment. Background fetches post their results here so that all view changes happen on that
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_DATA_FINISH:
                    if (mAdapter != null) {
                        mAdapter.mList = (List<HashMap<String, Object>>) msg.obj;
                        mAdapter.notifyDataSetChanged();
                    }
                    // The count is the number of entries, and the total comes from
                    // sum_number_read, which buildAppData set during the fetch that produced this
                    // list. For example, quantities 2 and 3 show a count of 2 and a total of 5.00.
                    if (mAdapter.mList.size() > 0) {
                        cart_sum_number_textView.setText("" + mAdapter.mList.size());
                        cart_sum_money_textView.setText(sum_number_read + ".00");
                    } else {
                        // On an empty cart, the totals bar and the list panel give way to the
                        // empty-cart layout; only initSum shows them again.
                        tab_cart_relativeLayout1.setVisibility(View.GONE);
                        item_show_relativeLayout9.setVisibility(View.GONE);
                        item_show_relativeLayout8.setVisibility(View.VISIBLE);
                    }
                    // Reports the reload as finished to the list view, whether or not the cart is
                    // empty.
                    mListView.onRefreshComplete();
                    break;
                case REFRESH_DATA_FINISH_TWO:
                    // The DeleteBean comes from mJsonHttpResponseHandler and carries the reloaded
                    // list together with the views to update.
                    DeleteBean deleteBean = (DeleteBean) msg.obj;
                    if (mAdapter != null) {
                        mAdapter.mList = deleteBean.get_List();
                        mAdapter.notifyDataSetChanged();
                    }
                    // Refreshes the edit button's visibility and the select-all label for the new
                    // list.
                    checkChangeListener.onCheckChangeListener(deleteBean.get_List());
                    if (mAdapter.mList.size() > 0) {
                        // Several deletes reload at once, so the total comes from this list.
                        int sum_number = 0;
                        // With quantities 1, 4 and 2 the loop yields 7, so the count shows 3, the
                        // total shows 7.00 and the compute view's tag becomes "7". Every map must
                        // hold cart_quantity as an integer string.
                        for (HashMap<String, Object> map : deleteBean.get_List()) {
                            sum_number += Integer.parseInt(map.get("cart_quantity").toString());
                        }
                        deleteBean.getCart_sum_number_textView().setText("" + mAdapter.mList.size());
                        deleteBean.getCart_sum_money_textView().setText(sum_number + ".00");
                        deleteBean.getCart_compute_textView().setTag("" + sum_number);
                    } else {
                        deleteBean.getTab_cart_relativeLayout1().setVisibility(View.GONE);
                        deleteBean.getItem_show_relativeLayout9().setVisibility(View.GONE);
                        deleteBean.getItem_show_relativeLayout8().setVisibility(View.VISIBLE);
                    }
                    // Updates the cart badge held by Common after the server-side removal.
                    deleteBean.getCommon().setCartNumber();
                    mListView.onRefreshComplete();
                    // windowIsExist is false again once the delete loop has queued its last
                    // request, and the long-press path never sets it. So a successful delete
                    // normally reaches this branch, restores the content view and shows the
                    // success toast.
                    if (!windowIsExist) {
                        toast.setText("删除成功");
                        allView.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.GONE);
                        windowIsExist = false;
                        toast.show();
                    }
                    break;
                case DATE_LOAD_FINSH:
                    // initView builds a fresh adapter from mList and wires all listeners, then
                    // initSum binds the total views. Both must run after mList is filled and
                    // before any other message touches mAdapter or the total views.
                    initView();
                    initSum();
                    allView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.VISIBLE);
                    mAdapter.notifyDataSetChanged();
                    mProsProgressBar.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Passed to buildAppData on every fetch; nothing in this class changes it.
     */
    private int page = 1;
    private int last_page = 0;
    private TextView cart_sum_number_textView;
    private TextView cart_sum_money_textView;
    private DisplayImageOptions options;
    private TextView temp_item_selled;
    /**
     * Sum of every cart_quantity from the most recent buildAppData call. Each call resets it to
     * zero first, and the handler, initSum and the quantity dialog read it to show the total.
     */
    private int sum_number_read = 0;
    /**
     * Latest list from a reload; the fetching code assigns it, and the same list travels to the
     * handler in the message.
     */
    List<HashMap<String, Object>> _List;
    /**
     * Fragment-side mode. The edit button sets it together with the adapter's own state through
     * setState, so the two stay in step.
     */
    private int state = EDIT_STATIC_ED; //默认是不可编辑
    /**
     * True means the next select-all press checks every row; false means it clears them.
     * onCheckChangeListener(List) recomputes it whenever the checks change.
     */
    private boolean isFist = true; //第一次打开是变为反选
    /**
     * True means the next edit-button press enters edit mode; false means it leaves.
     */
    private boolean isEditFist = true;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onClick(View v) {
            // Entering edit mode sets both states to EDIT_STATIC and swaps the pay bar for the
            // delete bar. Leaving first clears the checks, so no stale selection carries into the
            // next edit session.
            if (v == btnEdit) {
                if (isEditFist) {
                    state = EDIT_STATIC;
                    mAdapter.setState(EDIT_STATIC);
                    layPayView.setVisibility(View.GONE);
                    layEditView.setVisibility(View.VISIBLE);
                    isEditFist = false;
                    tvTitle.setText("温馨提示：选中商品可删除");
                    btnEdit.setText("取消");

                } else {
                    mAdapter.setCleanAllCheck();
                    state = EDIT_STATIC_ED;
                    mAdapter.setState(EDIT_STATIC_ED);
                    layPayView.setVisibility(View.VISIBLE);
                    layEditView.setVisibility(View.GONE);
                    tvTitle.setText("温馨提示:长按商品可删除");
                    btnEdit.setText("编辑");
                    isEditFist = true;
                }
                // Passes the fragment's mList, whose size is compared with the number of checked
                // rows to pick the select-all label.
                checkChangeListener.onCheckChangeListener(mList);
            } else if (v == btnAllchecked) {
                // Alternates between checking every row and clearing all checks; the label names
                // the action the next press will take.
                if (isFist) {
                    btnAllchecked.setText("反选");
                    mAdapter.setAddAllChacked();
                    isFist = false;
                } else {
                    btnAllchecked.setText("全选");
                    mAdapter.setCleanChacked();
                    isFist = true;
                }
            } else if (v == btnDelete) {
                // With nothing checked, only a toast appears. Otherwise one DELETE request is sent
                // per checked position, and all of them share mJsonHttpResponseHandler, so each
                // success triggers its own reload.
                if (mAdapter.checkeds.size() == 0) {
                    Toast.makeText(getActivity(), "请先选择删除选项", Toast.LENGTH_LONG).show();
                } else {

                    progressView.setVisibility(View.VISIBLE);
                    allView.setVisibility(View.GONE);
                    windowIsExist = true;
                    RequestParams params = new RequestParams();
                    params.put("app_token", common.getAppToken());
                    AsyncHttpClient client;
                    for (int i = 0; i < mAdapter.checkeds.size(); i++) {
                        client = new AsyncHttpClient();
                        // Checked entries are positions stored as strings; for example "2"
                        // resolves to mAdapter.mList.get(2) and its cart_id. They are read against
                        // the current list before the checks are cleared below.
                        String fin_cart_id = mAdapter.mList.get(Integer.valueOf(mAdapter.checkeds.get(i))).get("cart_id").toString();
                        client.delete(getActivity(), Common.getApiUrl() + "cart/" + fin_cart_id, null, params, mJsonHttpResponseHandler);
                        // The flag is true while the loop queues requests and false once the last
                        // one is queued; the handler's toast branch tests it.
                        if (i == mAdapter.checkeds.size() - 1) {
                            windowIsExist = false;
                        }
                    }
                    // The checks are cleared right after queuing, so these positions are never
                    // applied to the reloaded list.
                    mAdapter.setCleanChacked();
                }
            }
        }
    };
    private boolean windowIsExist = false;
    /**
     * Keeps the select-all label and the edit button in step with the list and the checks.
     */
    private CheckChangeListener checkChangeListener = new CheckChangeListener() {
        @Override
        public void onCheckChangeListener(boolean b) {
            // The boolean picks the label directly; the long-press path passes isFist.
            if (b) {
                btnAllchecked.setText("反选");
            } else {
                btnAllchecked.setText("全选");
            }
        }

        @Override
        public void onCheckChangeListener(List<HashMap<String, Object>> mList) {
            // The edit button is hidden for an empty cart, so edit mode cannot be entered with
            // nothing to select.
            if (mList.size() == 0) {
                btnEdit.setVisibility(View.GONE);
            } else {
                btnEdit.setVisibility(View.VISIBLE);
            }


            // When every row is checked (sizes equal, for example 3 of 3), isFist becomes false so
            // the next select-all press clears. Any other count resets it to true. An empty list
            // with no checks also counts as all checked, because 0 equals 0.
            if (mList.size() == mAdapter.getCheckList().size()) {
                btnAllchecked.setText("反选");
                isFist = false;
            } else {
                btnAllchecked.setText("全选");
                isFist = true;
            }
        }
    };
    /**
     * Shared by every delete request, from both the delete button and the long-press dialog.
     */
    private JsonHttpResponseHandler mJsonHttpResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              JSONObject response) {
            try {
                // On code 0, the cart is reloaded on a worker thread and handed to mHandler
                // together with the views it must update. Any other code restores the content and
                // shows the server's result text.
                if (response.getInt("code") == 0) {
                    new Thread() {
                        @Override
                        public void run() {
                            _List = buildAppData(page);
                            Message msg = mHandler.obtainMessage();
                            msg.what = REFRESH_DATA_FINISH_TWO;
                            msg.obj = new DeleteBean(cart_sum_number_textView, cart_sum_money_textView, cart_compute_textView, tab_cart_relativeLayout1, item_show_relativeLayout9, item_show_relativeLayout8, common, toast, _List);
                            mHandler.sendMessage(msg);
                        }
                    }.start();
                } else {
                    allView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                    toast.setText(response.getString("result"));
                    toast.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Restores allView and hides progressView so the screen is usable again, then logs the
            // status code.
            super.onFailure(statusCode, headers, responseString, throwable);
            allView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            System.out.println("删除错误:" + statusCode);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // JSON error bodies are routed to the string overload, so both kinds of failure share
            // one cleanup.
            onFailure(statusCode, headers, (String) null, throwable);
        }
    };

    /**
     * Inflates the cart layout and, when online, binds the views needed before loading and starts
     * the first fetch.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_tab_cart, container, false);

        // One Toast is reused throughout; setting new text and calling show again replaces the
        // message on screen instead of stacking toasts.
        toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_LONG);

        common = (Common) view.getContext().getApplicationContext();

        // The offline branch inflates a different layout and binds nothing else, so every other
        // method assumes the online branch ran.
        if (common.isNetworkAvailable()) {
            mProsProgressBar = (ProgressBar) view.findViewById(R.id.cart_fragment_progressBar_);

            mList = new ArrayList<HashMap<String, Object>>();
            layPayView = view.findViewById(R.id.lay_tab_cart_pay);
            layEditView = view.findViewById(R.id.lay_tab_cart_edit);
            progressView = view.findViewById(R.id.tab_cart_progress);
            // progressView starts hidden and is shown only while a delete or checkout is pending.
            progressView.setVisibility(View.GONE);
            allView = view.findViewById(R.id.tab_cart_all_view);
            btnAllchecked = (TextView) view.findViewById(R.id.btn_check_all);
            btnDelete = (TextView) view.findViewById(R.id.btn_cannel);
            btnDelete.setOnClickListener(onClickListener);
            btnAllchecked.setOnClickListener(onClickListener);
            tvTitle = (TextView) view.findViewById(R.id.tab_cart_hint_textView_show);
            cart_compute_textView = (TextView) view.findViewById(R.id.tab_cart_compute_textView);

            tab_cart_relativeLayout1 = (RelativeLayout) view.findViewById(R.id.tab_cart_relativeLayout1);
            item_show_relativeLayout9 = (RelativeLayout) view.findViewById(R.id.item_show_relativeLayout9);
            item_show_relativeLayout8 = (RelativeLayout) view.findViewById(R.id.item_show_relativeLayout8);
            item_show_relativeLayout9.setVisibility(View.VISIBLE);
            tab_cart_relativeLayout1.setVisibility(View.VISIBLE);
            cart_select_textView = (TextView) view.findViewById(R.id.tab_cart_select_textView);
            // Refreshes the cart badge at once, before the list is fetched.
            common.setCartNumber();
            // The fetch runs on a worker thread. DATE_LOAD_FINSH then finishes setup through
            // mHandler, because initView and initSum change views.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mList = buildAppData(page);
                    mHandler.sendEmptyMessage(DATE_LOAD_FINSH);
                }
            }).start();
        } else {
            view = inflater.inflate(R.layout.activity_no_network, null);
            toast.setText("网络连接失败,请检查一下网络");
            toast.show();
        }

        return view;
    }

    //读取数据
    public void setDateChange() {
        // Fetches and rebuilds on the calling thread. initView creates a new adapter, so the old
        // adapter's checks and edit mode are dropped, while the fragment's state field keeps its
        // value.
        mList = buildAppData(page);
        initView();
        initSum();
    }

    private void initSum() {
        // The three total views are looked up again on every call, since initSum runs on each
        // DATE_LOAD_FINSH and on setDateChange.
        cart_sum_number_textView = (TextView) view.findViewById(R.id.tab_cart_sum_number_textView);
        cart_sum_money_textView = (TextView) view.findViewById(R.id.tab_cart_sum_money_textView);
        cart_compute_textView = (TextView) view.findViewById(R.id.tab_cart_compute_textView);
        // A non-empty cart shows its count and total, stores the total as the compute view's tag,
        // and brings back the totals bar and list panel. For example, 4 entries with quantities
        // summing to 9 show a count of 4 and a total of 9.00.
        if (mList.size() > 0) {
            cart_sum_number_textView.setText("" + mList.size());
            cart_sum_money_textView.setText(sum_number_read + ".00");
            cart_compute_textView.setTag("" + sum_number_read);
            tab_cart_relativeLayout1.setVisibility(View.VISIBLE);
            item_show_relativeLayout9.setVisibility(View.VISIBLE);
            item_show_relativeLayout8.setVisibility(View.GONE);
        } else {
            tab_cart_relativeLayout1.setVisibility(View.GONE);
            item_show_relativeLayout9.setVisibility(View.GONE);
            item_show_relativeLayout8.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {

        btnEdit = (TextView) view.findViewById(R.id.tab_cart_edit);
        btnEdit.setOnClickListener(onClickListener);
        tab_cart_title_back_imageButton = (ImageButton) view.findViewById(R.id.tab_cart_title_back_imageButton);
        tab_cart_title_back_imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg1) {
                // The drawer comes from a static field on MainActivity; the button toggles it
                // between open and closed.
                DrawerLayout mDrawerLayout = MainActivity.mDrawerLayout_public;
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawers();
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });


        // A fresh adapter on each call. It holds mList by reference at first, but later
        // assignments to mAdapter.mList leave mList untouched.
        mAdapter = new MyListAdapter(view.getContext(), mList);
        mListView = (SingleLayoutListView) view.findViewById(R.id.fragment_tab_cart_mListView);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode, a tap toggles the check of position - 1; for example, a tap at
                // position 3 toggles "2". Outside edit mode, the item at the tapped position opens
                // its detail screen using its period_id.
                if (state == EDIT_STATIC) {
                    mAdapter.setCheckId(position - 1);
                } else {
                    Log.e(TAG, "click position:" + position);
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> data = (HashMap<String, Object>) parent.getItemAtPosition(position);
                    Intent intent = new Intent(view.getContext(), ItemShowActivity.class);
                    intent.putExtra("period_id", data.get("period_id").toString());
                    startActivity(intent);
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                // Long presses are ignored in edit mode. Returning true in both cases consumes the
                // long press.
                if (state != EDIT_STATIC) {

                    HashMap<String, Object> data = (HashMap<String, Object>) parent.getItemAtPosition(position);
                    final Context fin_viewActivity = view.getContext();
                    final String fin_cart_id = data.get("cart_id").toString();
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage("确定要删除该商品吗？");
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The visibility change is queued on progressView's thread
                                    // through post. The DELETE request then goes out with the
                                    // shared handler.
                                    progressView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressView.setVisibility(View.VISIBLE);
                                            allView.setVisibility(View.GONE);
                                        }
                                    });

                                    RequestParams params = new RequestParams();
                                    params.put("app_token", common.getAppToken());
                                    AsyncHttpClient client = new AsyncHttpClient();
                                    client.delete(fin_viewActivity, Common.getApiUrl() + "cart/" + fin_cart_id, null, params, mJsonHttpResponseHandler);
                                }
                            });
                    // Clears any checks and relabels select-all from isFist before the dialog
                    // appears; cancelling leaves the cart unchanged.
                    mAdapter.setCleanChacked();
                    checkChangeListener.onCheckChangeListener(isFist);
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }
                return true;
            }
        });

        cart_select_textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg1) {
                // Jumps the main pager back to its first page.
                MainActivity.pub_vPager.setCurrentItem(0);
            }
        });

        // Checkout: sends a GET to cart-checkout with the token, and the response code picks the
        // branch.
        cart_compute_textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg1) {
                // The content stays hidden until the answer arrives.
                allView.setVisibility(View.GONE);
                mProsProgressBar.setVisibility(View.VISIBLE);
                RequestParams params = new RequestParams();
                params.put("app_token", common.getAppToken());
                AsyncHttpClient client = new AsyncHttpClient();
                client.get(Common.getApiUrl() + "cart-checkout", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        allView.setVisibility(View.VISIBLE);
                        mProsProgressBar.setVisibility(View.GONE);
                        try {
                            // On code 0 this branch queues DATE_LOAD_FINSH to rebuild the views
                            // and starts a reload that posts REFRESH_DATA_FINISH. It also shows
                            // the empty-cart layout at once, opens the orders screen, updates the
                            // badge, and deducts the total from the cached user money.
                            if (response.getInt("code") == 0) {
                                mHandler.sendEmptyMessage(DATE_LOAD_FINSH);
                                toast.setText(response.getString("result"));

                                toast.show();
                                new Thread() {
                                    @Override
                                    public void run() {
                                        _List = buildAppData(page);
                                        Message _Msg = mHandler.obtainMessage(REFRESH_DATA_FINISH, _List);
                                        mHandler.sendMessage(_Msg);
                                    }
                                }.start();
                                tab_cart_relativeLayout1.setVisibility(View.GONE);
                                item_show_relativeLayout9.setVisibility(View.GONE);
                                item_show_relativeLayout8.setVisibility(View.VISIBLE);
                                common.gotoOrderActivity(new Intent(getActivity(), MyOrderActivity.class));
                                common.setCartNumber();
                                JSONObject userData = common.getUserData();

                                // Only the integer part of the shown total is subtracted. For
                                // example, "12.00" gives 12, and a stored money of 50 becomes
                                // "38", written back as a string and read again later with
                                // getLong. Every total this class writes ends in ".00", which
                                // supplies the dot that substring needs.
                                String str_sum_money = cart_sum_money_textView.getText().toString();
                                int sum_money_index = str_sum_money.indexOf(".");
                                String sum_money_tem = str_sum_money.substring(0, sum_money_index);
                                long sum_money = Long.parseLong(sum_money_tem);
                                userData.put("money", String.valueOf(userData.getLong("money") - sum_money));
                            } else if (response.getInt("code") == -3) {
                                final String strMoney = response.getString("result");

                                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                builder.setTitle("账户充值");
                                builder.setMessage("余额不足，还差：¥" + strMoney + "元");
                                builder.setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog, int which) {

                                                Intent intent = new Intent(view.getContext(), MoneyActivity.class);
                                                intent.putExtra("money", Integer.parseInt(strMoney));
                                                startActivity(intent);
                                            }
                                        });

                                builder.setNegativeButton("取消", null);
                                builder.show();
                                // 这部分对话框用来完善资料
                            } else if (response.getInt("code") == -4) {
                                // The server's result text becomes the dialog message, and
                                // confirming opens the address screen.
                                final String strResult = response.getString("result");

                                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                builder.setTitle("资料完善");
                                builder.setMessage(strResult);
                                builder.setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                Intent intent = new Intent(view.getContext(), MyAddressActivity.class);
                                                startActivity(intent);
                                            }
                                        });

                                builder.setNegativeButton("取消", null);
                                builder.show();
                            } else {
                                toast.setText(response.getString("result"));
                                toast.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Restores the content and hides the progress bar, then logs the status
                        // code; the cart is left as it was.
                        super.onFailure(statusCode, headers, responseString, throwable);
                        allView.setVisibility(View.VISIBLE);
                        mProsProgressBar.setVisibility(View.GONE);
                        System.out.println("结算错误:" + statusCode);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
            }
        });

        // Sets the edit button's visibility and the select-all label for the freshly loaded list.
        checkChangeListener.onCheckChangeListener(mList);
        //初始化图像
        options = common.getDisplayImageOptions();

    }

    /**
     * Type 0 posts REFRESH_DATA_FINISH and type 1 posts LOAD_DATA_FINISH, each carrying the new
     * list. Any other type still fetches and updates _List and sum_number_read but posts nothing.
     */
    public void loadData(final int type) {
        new Thread() {
            @Override
            public void run() {
                _List = buildAppData(page);
                if (type == 0) {
                    Message _Msg = mHandler.obtainMessage(REFRESH_DATA_FINISH, _List);
                    mHandler.sendMessage(_Msg);
                } else if (type == 1) {
                    Message _Msg = mHandler.obtainMessage(LOAD_DATA_FINISH, _List);
                    mHandler.sendMessage(_Msg);
                }
            }
        }.start();
    }

    /**
     * 将需要展示在ListView里的图片路径,文字描述等信息整理成一个List供Adapter使用
     *
     * @return 一个封装了需要在ListView里展示信息的List
     */
    private List<HashMap<String, Object>> buildAppData(int page) {
        // Reset first so the total counts only this fetch. Callers read sum_number_read after the
        // call to get the total of the returned list.
        sum_number_read = 0;

        List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
        // The token goes in the query string of the relative path handed to
        // Common.getStringHttpByAction.
        String s = "cart?app_token=" + common.getAppToken();
        try {
            String jsonData = Common.getStringHttpByAction(s);
            JSONObject jsonObject = new JSONObject(jsonData);
            if (jsonObject.getInt("code") == 0) {
                JSONArray data_array = jsonObject.getJSONArray("result");
                // Each element is read as a string and parsed again into its own JSONObject.
                for (int i = 0; i < data_array.length(); ++i) {
                    String json_c = data_array.getString(i);
                    JSONObject datajsonObject = new JSONObject(json_c);
                    HashMap<String, Object> map = new HashMap<String, Object>();

                    // Only the keys tested below are copied; all others are dropped. getView and
                    // the handlers expect cart_quantity, cart_id, period_season, item_name,
                    // item_cover and period_unsold in every map.
                    Iterator<String> iter = datajsonObject.keys(); //获得keys的指针
                    while (iter.hasNext()) {//遍历keys
                        String key = iter.next();
                        if (key.equals("period_id")) {
                            map.put("period_id", datajsonObject.getString(key));
                        }
                        if (key.equals("period_season")) {
                            map.put("period_season", datajsonObject.getString(key));
                        }
                        if (key.equals("period_selled")) {
                            map.put("period_selled", datajsonObject.getString(key));
                        }
                        if (key.equals("cart_id")) {
                            map.put("cart_id", datajsonObject.getString(key));
                        }
                        if (key.equals("cart_quantity")) {
                            map.put("cart_quantity", datajsonObject.getString(key));
                            // Stored as its string and also added to the running total; for
                            // example, "2" and then "3" give 5.
                            sum_number_read += Integer.parseInt(datajsonObject.getString(key));
                        }
                        if (key.equals("item_cover")) {
                            map.put("item_cover", datajsonObject.getString(key));
                        }
                        if (key.equals("item_name")) {
                            map.put("item_name", datajsonObject.getString(key));
                        }
                        if (key.equals("item_price")) {
                            // Only the integer part of the price is kept: "15.00" becomes 15,
                            // stored as an Integer. The value must contain a dot, because indexOf
                            // returns -1 otherwise and substring(0, -1) throws.
                            String item_price_string = datajsonObject.getString(key);
                            int item_price_index = item_price_string.indexOf(".");
                            String item_price_tem = item_price_string.substring(0, item_price_index);
                            map.put("item_price", Integer.parseInt(item_price_tem));
                        }
                        // Same rule for the unsold count: "8.00" becomes 8. getView shows it, and
                        // the quantity dialog uses it as the upper bound.
                        if (key.equals("period_unsold")) {
                            String period_unsold_string = datajsonObject.getString(key);
                            int period_unsold_index = period_unsold_string.indexOf(".");
                            String period_unsold_tem = period_unsold_string.substring(0, period_unsold_index);
                            map.put("period_unsold", Integer.parseInt(period_unsold_tem));
                        }
                    }

                    // One map per element, in the order the server sent them.
                    tempList.add(map);
                }


            } else if (jsonObject.getInt("code") == -2) {
                // Code -2 opens the login screen, and the call returns an empty list.
                startActivity(new Intent(view.getContext(), LoginActivity.class));
            } else {
                // Other codes show the server's result through the shared toast and return an
                // empty list. A JSONException returns whatever entries were collected before it.
                Common.showToast(toast, jsonObject.getString("result"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tempList;
    }


    /**
     * Fades an image in over 500 ms the first time its URI finishes loading. The static
     * synchronized list records shown URIs across all adapter instances, so later loads of the
     * same URI appear without animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List displayedImages = Collections.synchronizedList(new LinkedList());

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
     * Binds cart maps to rows and keeps edit-mode selection. The handler replaces mList directly,
     * checkeds holds the selection, and state follows the fragment through setState.
     */
    private class MyListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        public List<HashMap<String, Object>> mList;
        /**
         * Checked positions as decimal strings, such as "0" and "2". They index mList, so the
         * delete and long-press paths clear them before the list can change.
         */
        private List<String> checkeds;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        /**
         * The adapter's copy of the mode, changed only through setState, which also redraws every
         * row.
         */
        private int state = EDIT_STATIC_ED;

        public MyListAdapter(Context pContext, List<HashMap<String, Object>> pList) {
            mInflater = LayoutInflater.from(pContext);
            checkeds = new ArrayList<String>();

            // A null list is replaced by an empty one, so getCount never dereferences null.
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
            // The row id is just the position.
            return position;
        }

        /*
         * 设置状态
         * */
        public void setState(int state) {
            this.state = state;
            this.notifyDataSetChanged();
        }

        public List<String> getCheckList() {
            return checkeds;
        }

        /*
         * 设置选中项
         * */
        public void setCheckId(int position) {
            // Toggles the position: "3" is added if absent and removed if present. remove takes
            // the String, so it removes by value, not by index.
            if (!checkeds.contains("" + position)) {
                checkeds.add("" + position);
            } else {
                System.out.println("--------reslut------" + position);
                checkeds.remove("" + position);
            }

            System.out.println("--------reslut------" + position + " size=" + checkeds.size());
            // The listener relabels select-all from the new check count, then the redraw shows the
            // changed check mark.
            checkChangeListener.onCheckChangeListener(mList);
            notifyDataSetChanged();
        }

        /*
         * 取消全选
         * */
        public void setCleanAllCheck() {
            checkeds.clear();
            this.notifyDataSetChanged();
        }

        /*
         * 得到View 初始化view
         * */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (getCount() == 0) {
                return null;
            }
            // A ViewHolder keeps references to children views to avoid unneccessary
            // calls
            // to findViewById() on each row.
            final ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no
            // need
            // to reinflate it. We only inflate a new View when the
            // convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.fragment_tab_cart_list_item, null);

                // Creates a ViewHolder and stores references to the children
                // views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.item_check = (ImageView) convertView.findViewById(R.id.tab_cart_list_item_cover_checked);
                holder.item_cover = (ImageView) convertView.findViewById(R.id.tab_cart_list_item_cover_imageView);
                holder.item_name = (TextView) convertView.findViewById(R.id.tab_cart_list_item_name_textView);
                holder.item_unsold = (TextView) convertView.findViewById(R.id.tab_cart_list_item_unsold_textView);
                final TextView item_unsold_textView = (TextView) convertView.findViewById(R.id.tab_cart_list_item_unsold_textView);
                holder.item_selled = (TextView) convertView.findViewById(R.id.tab_cart_list_item_selled_editText);
                final TextView item_selled_textView = (TextView) convertView.findViewById(R.id.tab_cart_list_item_selled_editText);
                holder.item_layout = convertView.findViewById(R.id.tab_cart_list_item_relativeLayout1);
                // This listener is attached only when a row is first inflated. It reads that row's
                // unsold and quantity views, which the binding below refreshes for whatever
                // position the row currently shows, and the quantity view's tag supplies cart_id.
                holder.item_selled.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View cartDialogView = LayoutInflater.from(view.getContext()).inflate(
                                R.layout.fragment_tab_cart_dialog_view, null);
                        final TextView dialog_view_unsold_textView = (TextView) cartDialogView.findViewById(R.id.tab_cart_dialog_view_unsold_textView);
                        // The dialog copies the row's unsold count as the upper bound and its
                        // current quantity as the starting value, with the cursor at the end.
                        dialog_view_unsold_textView.setText(item_unsold_textView.getText().toString());
                        TextView dialog_view_down_number_textView = (TextView) cartDialogView.findViewById(R.id.tab_cart_dialog_view_down_number_textView);
                        final EditText dialog_view_number_editText = (EditText) cartDialogView.findViewById(R.id.tab_cart_dialog_view_number_editText);
                        dialog_view_number_editText.setText(item_selled_textView.getText().toString());
                        dialog_view_number_editText.setSelection(item_selled_textView.length());
                        Integer.parseInt(dialog_view_number_editText.getText().toString());
                        TextView dialog_view_up_number_textView = (TextView) cartDialogView.findViewById(R.id.tab_cart_dialog_view_up_number_textView);
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        builder.setView(cartDialogView);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Empty input is refused with a toast. Otherwise the row shows the
                                // new number at once, before the server answers.
                                if (StringUtils.isEmpty(dialog_view_number_editText.getText().toString())) {
                                    toast.setText("请输入正确的正整数");
                                    toast.show();
                                } else {
                                    item_selled_textView.setText(dialog_view_number_editText.getText().toString());
                                    //修改数量
                                    RequestParams params = new RequestParams();
                                    params.put("app_token", common.getAppToken());
                                    // cart_id comes from the tag set during binding, not from
                                    // mList.
                                    params.put("cart_id", item_selled_textView.getTag());
                                    params.put("quantity", dialog_view_number_editText.getText().toString());
                                    AsyncHttpClient client = new AsyncHttpClient();
                                    client.put(Common.getApiUrl() + "cart", params, new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                            try {
                                                if (response.getInt("code") == 0) {
                                                    // On code 0, the cart is fetched again, which
                                                    // updates _List and sum_number_read, and
                                                    // REFRESH_DATA_FINISH is posted from a worker
                                                    // thread. The totals are also written here right
                                                    // away, with the count taken from the adapter's
                                                    // current mList.
                                                    _List = buildAppData(page);
                                                    new Thread(){
                                                        @Override
                                                        public void run() {
                                                            Message _Msg = mHandler.obtainMessage(REFRESH_DATA_FINISH, _List);
                                                            mHandler.sendMessage(_Msg);
                                                        }
                                                    }.start();
                                                    if (_List.size() > 0) {
                                                        cart_sum_number_textView.setText("" + mList.size());
                                                        cart_sum_money_textView.setText(sum_number_read + ".00");
                                                        cart_compute_textView.setTag("" + sum_number_read);
                                                    }
                                                } else {
                                                    toast.setText(response.getString("result"));
                                                    toast.show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });


                                }
                            }
                        });
                        builder.setNegativeButton("取消", null);
                        builder.show();
                        dialog_view_number_editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // A number above the unsold count is replaced by that count; for
                                // example, unsold 8 and a typed 12 become 8. setText re-enters
                                // this watcher, but 8 is not above 8, so it stops there.
                                if (!StringUtils.isEmpty(s.toString())) {
                                    if (Long.parseLong(s.toString().trim()) > Long.parseLong(item_unsold_textView.getText().toString().trim())) //如何数字过大，就只等于最大值
                                    {
                                        long max_unsold = Long.parseLong(dialog_view_unsold_textView.getText().toString());
                                        dialog_view_number_editText.setText("" + max_unsold);
                                        dialog_view_number_editText.setSelection(dialog_view_number_editText.length());
                                    }
                                }
                            }
                        });

                        // Minus: empty input counts as 0, and anything below 1 is clamped to 1.
                        // For example, "1" becomes 0 and then "1".
                        dialog_view_down_number_textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String number = dialog_view_number_editText.getText().toString();
                                int view_number_editText = StringUtils.isEmpty(number) ? 0 : Integer.parseInt(number);
                                int tem_view_number_editText = view_number_editText - 1;
                                dialog_view_number_editText.setText("" + tem_view_number_editText);
                                if (tem_view_number_editText < 1) {
                                    dialog_view_number_editText.setText("1");
                                }
                                dialog_view_number_editText.setSelection(dialog_view_number_editText.length());
                            }
                        });
                        // Plus has no cap of its own, but setText fires the watcher's clamp; for
                        // example, with unsold 5, "5" becomes "6" and then "5".
                        dialog_view_up_number_textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String number = dialog_view_number_editText.getText().toString();
                                int view_number_editText = StringUtils.isEmpty(number) ? 0 : Integer.parseInt(number);
                                int tem_view_number_editText = view_number_editText + 1;
                                dialog_view_number_editText.setText("" + tem_view_number_editText);
                                dialog_view_number_editText.setSelection(dialog_view_number_editText.length());
                            }
                        });

                    }
                });
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.

            HashMap<String, Object> map = mList.get(position);
            // The image URL is Common.getUrl() followed by the stored item_cover path.
            ImageLoader.getInstance().displayImage(Common.getUrl() + map.get("item_cover").toString(),
                    holder.item_cover, common.getDisplayImageOptions(), animateFirstListener);
            // Builds "第<season>期 <name>" and colours the span from the first 第 through the first 期
            // red. For season "12", indices 0 to 4 cover the four characters "第12期".
            String str_season_name = "第" + map.get("period_season").toString() + "期 " + map.get("item_name").toString();
            SpannableStringBuilder builder = new SpannableStringBuilder(str_season_name);
            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
            int f_start = str_season_name.indexOf("第");
            int f_end = str_season_name.indexOf("期") + 1;
            builder.setSpan(redSpan, f_start, f_end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.item_name.setText(builder);
            // The quantity view's tag holds cart_id for the quantity update request.
            holder.item_unsold.setText(map.get("period_unsold").toString());
            holder.item_selled.setText(map.get("cart_quantity").toString());
            holder.item_selled.setTag(map.get("cart_id").toString());


            // Normal mode makes the quantity tappable and hides the check. Edit mode disables the
            // quantity, so taps select the row instead, and shows the check as on or off according
            // to checkeds.
            switch (state) {
                case EDIT_STATIC_ED:
                    holder.item_selled.setEnabled(true);
                    holder.item_check.setImageResource(R.drawable.selector_btn_check_off);
                    holder.item_check.setVisibility(View.GONE);
                    break;

                case EDIT_STATIC:
                    holder.item_selled.setEnabled(false);
                    holder.item_check.setVisibility(View.VISIBLE);
                    if (checkeds.contains("" + position)) {
                        holder.item_check.setImageResource(R.drawable.selector_btn_check_on);
                    } else {
                        holder.item_check.setImageResource(R.drawable.selector_btn_check_off);

                    }

                    break;
                default:
                    break;
            }

            return convertView;
        }

        /*
         * 全部选中
         * */
        public void setAddAllChacked() {
            // Rebuilds the checks from scratch, so indices 0 to size-1 appear once each; 3 rows
            // give "0", "1", "2".
            if (checkeds.size() != 0 || checkeds != null) {
                checkeds.clear();
            }

            for (int i = 0; i < mList.size(); i++) {
                checkeds.add("" + i);
            }
            notifyDataSetChanged();
        }

        /*
         * 清空选中项
         * */
        public void setCleanChacked() {
            // Drops every check and redraws, so all rows show the off image in edit mode.
            if (checkeds.size() != 0) {
                checkeds.clear();
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Child views are cached on the row's tag, so a recycled row is rebound without findViewById.
     */
    private static class ViewHolder {
        private ImageView item_cover;
        private TextView item_name;
        private TextView item_unsold;
        private TextView item_selled;
        private ImageView item_check;
        View item_layout;
    }

    /**
     * The boolean overload sets the select-all label directly. The list overload also sets the
     * edit button's visibility and recomputes isFist from the check count.
     */
    interface CheckChangeListener {
        void onCheckChangeListener(boolean isFalse);

        void onCheckChangeListener(List<HashMap<String, Object>> mList);
    }
}
