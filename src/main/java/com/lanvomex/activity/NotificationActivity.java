/*
 * Shows stored push notifications in a paged list with swipe-to-delete, and lets the user bind the
 * device's push account or send its push device id to a host. Rows come from NotificationService
 * ten at a time. A full reload resets to page 1 and builds a new adapter, while scrolling to the
 * footer and stopping appends the next page to the same adapter. Full reloads are started by
 * pull-to-refresh, a swipe delete, the clear-all button, and a broadcast whose receiver is
 * registered in onCreate and unregistered in onDestroy. Tapping a row either opens a stream player
 * or stores the link details, broadcasts a reload request and closes the screen.
 */
package com.lanvomex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.job.netsearch.R;
import com.lanvomex.datastore.NotificationService;
import com.lanvomex.datastore.SaveCurConfigure;
import com.lanvomex.datastore.XGNotification;
import com.lanvomex.utils.Density;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The activity is its own item-click and scroll listener. onScroll records firstItem, lastItem and
 * isLast, and onScrollStateChanged reads them to decide when to append a page.
 */
public class NotificationActivity extends BaseActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
    private SwipeMenuListView pushList;
    PtrClassicFrameLayout ptrFrame;
    /**
     * Set by the bind button before its confirm dialog opens: -1 makes OK unbind and 1 makes OK
     * bind. Any other value makes OK do nothing.
     */
    private int pushFlag;
    private NotificationService notificationService;
    private PushAdapter adapter;
    /**
     * Rows per page. It is used both to request a page and to compute pageCount.
     */
    private static final int lineSize = 10;
    /**
     * The 1-based number of the last page loaded into the adapter. Every full reload sets it to 1,
     * and each append raises it by one.
     */
    private int currentPage = 1;
    /**
     * Total rows in the store, as last read from getCount. appendNotifications compares it with
     * the adapter size to decide whether the footer stays visible.
     */
    private int allRecords = 0;
    /**
     * Total page count, recomputed from allRecords on every load.
     */
    private int pageCount = 1;
    private int firstItem;	//第一个可见item的位置
    private int lastItem;	//列表最后一个item的位置
    private boolean isLast = false;		//是否滚到最后一行
    private View textTopClean;
    /**
     * Passed as the filter to every page query. No code here reassigns it, so it stays an empty
     * string.
     */
    private String account = "";
    public MsgReceiver updateListViewReceiver;
    private TextView loadMoreInfo;
    private LinearLayout loadMoreLayout;
    TextView tvStatus;
    Button btnBanding;
    private boolean isUpdate=false;
    private ImageView img;
    private boolean isSliding = false;
    public void setPushFlag(int pushFlag) {
        this.pushFlag = pushFlag;
    }
    public int getPushFlag() {
        return pushFlag;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        initView();

        // The receiver registered here is unregistered in onDestroy. The two calls must stay
        // paired, because unregistering a receiver that was never registered throws.
        updateListViewReceiver = new MsgReceiver();
        // Any broadcast with this action string triggers a full reload through MsgReceiver.
        IntentFilter intentFilter = new IntentFilter("NotificationActivity");
        this.registerReceiver(updateListViewReceiver, intentFilter);

    }


    private void initView()
    {
        simpleInit();
        text_setting = findViewById(R.id.text_top_setting);
        text_setting.setVisibility(View.GONE);
        text_title.setText(getString(R.string.notification_list_txt));

        // The same NotificationService instance serves counts, deletes and page queries throughout
        // the activity.
        notificationService = NotificationService.getInstance(this);
        pushList = findViewById(R.id.push_list);

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                openItem.setWidth(Density.dp2px(NotificationActivity.this, 90));
                // set a icon
                openItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(openItem);
            }
        };
        // set creator
        pushList.setMenuCreator(creator);

        pushList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                XGNotification xgNotification;
                // The menu has a single item, so index 0 is the delete action. position indexes
                // the adapter's loaded rows, not the whole store.
                switch (index) {
                    case 0:
                        xgNotification = adapter.getData().get(position);
                        notificationService.delete(xgNotification.getId());
                        // Reloading from page 1 keeps the later pages in step with the store.
                        getNotifications(account);
                        break;
                }
            }
        });

        pushList.setOnItemClickListener(this);

        pushList.setOnScrollListener(this);

        // A "load more" footer is built in code, not inflated. Its height and visibility are
        // switched on each load depending on whether more rows remain.
        loadMoreLayout = new LinearLayout(this);
        loadMoreLayout.setMinimumHeight(100);
        loadMoreLayout.setGravity(Gravity.CENTER);

        loadMoreInfo = new TextView(this);

        //设置TextView的显示选项
        loadMoreInfo.setTextSize(16.0f);
        loadMoreInfo.setTextColor(Color.parseColor("#858585"));
        loadMoreInfo.setText("加载更多...");
        loadMoreInfo.setGravity(Gravity.CENTER);
        loadMoreLayout.addView(loadMoreInfo, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The footer is added before the first adapter is set in getNotificationswithouthint.
        // Later reloads set new adapters on the same list, and the footer stays attached.
        pushList.addFooterView(loadMoreLayout);
        loadMoreLayout.getBottom();

        ptrFrame = findViewById(R.id.ptrframe);
        ptrFrame.setLastUpdateTimeRelateObject(this);
        ptrFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The reload runs after 1500 ms on the frame's UI thread. refreshComplete follows
                // it so the pull-to-refresh header closes only after the list has been rebuilt.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 更新
                        updateNotifications(account);

                        // 更新完成调用该方法完成刷新
                        ptrFrame.refreshComplete();
                    }
                }, 1500);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh is refused while a row's swipe menu is open. isSliding is set when
                // a swipe starts and cleared only when the menu closes.
                if(isSliding) {
                    return false;
                }
                else {
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                }

            }
        });

        pushList.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                // The flag is set when a swipe begins so checkCanDoRefresh can refuse a pull while
                // the row menu is open.
                isSliding = true;
            }

            @Override
            public void onSwipeEnd(int position) {

            }

            @Override
            public void onSwipeMenuClose(){
                isSliding = false;
            }
        });


        TextView deviceToken = findViewById(R.id.deviceToken);
        tvStatus = findViewById(R.id.tvStatus);
        btnBanding = findViewById(R.id.btnBanding);
        // The labels start from the stored alias flag, so they reflect the last bind or unbind
        // that succeeded.
        if(SaveCurConfigure.getIsAlias(this)){
            tvStatus.setText("已绑定");
            btnBanding.setText("解除绑定");
        }
        else {
            tvStatus.setText("未绑定");
            btnBanding.setText("账号绑定");
        }
        // The click decides bind or unbind from the stored flag, records the choice in pushFlag,
        // and only then asks for confirmation. The OK handler reads pushFlag again when it runs.
        btnBanding.setOnClickListener(v -> {
            int textId = R.string.notification_confirm_bind;
            if (SaveCurConfigure.getIsAlias(this)){
                setPushFlag(-1);
                textId = R.string.notification_confirm_unbind;
            }
            else {
                // If no push alias is stored, the login account is saved as the alias. If that is
                // empty as well, a toast is shown and no dialog opens.
                String alias = SaveCurConfigure.getPushAlias(this);
                if(alias.isEmpty()) {
                    alias = SaveCurConfigure.getLoginAccount(this);
                    SaveCurConfigure.setPushAlias(this, alias);
                }
                if(alias.isEmpty()) {
                    Toast.makeText(this, getString(R.string.notification_no_pushuser), Toast.LENGTH_SHORT).show();
                    return;
                }
                setPushFlag(1);
            }
            CloudPushService pushService = PushServiceFactory.getCloudPushService();
            new AlertDialog.Builder(this)
                    .setMessage(getString(textId))
                    .setPositiveButton("OK", (dialog,which) ->{
                        // pushFlag is always -1 or 1 here, because the click handler either set
                        // one of them or returned before building the dialog.
                        switch (getPushFlag()) {
                            case -1:
                                pushService.unbindAccount(new CommonCallback() {
                                    @Override
                                    public void onSuccess(String s) {
                                        // The push SDK callback may arrive off the UI thread, so
                                        // the label and preference updates are posted to it.
                                        // Unbinding also clears the stored alias, so the next bind
                                        // falls back to the login account again.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                btnBanding.setText("账号绑定");
                                                tvStatus.setText("未绑定");
                                                SaveCurConfigure.setIsAlias(NotificationActivity.this, false);
                                                SaveCurConfigure.setPushAlias(NotificationActivity.this, "");
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailed(String s, String s1) {
                                    }
                                });
                                break;
                            case 1:
                                // The alias is read from preferences at OK time. This is the value
                                // the click handler ensured was non-empty.
                                pushService.bindAccount(SaveCurConfigure.getPushAlias(this), new CommonCallback() {
                                    @Override
                                    public void onSuccess(String s) {
                                        runOnUiThread(() -> {
                                            btnBanding.setText("解除绑定");
                                            tvStatus.setText("已绑定");
                                            SaveCurConfigure.setIsAlias(NotificationActivity.this, true);
                                            Toast.makeText(NotificationActivity.this, getString(R.string.notification_bind_success_msg), Toast.LENGTH_SHORT).show();
                                        });
                                    }

                                    @Override
                                    public void onFailed(String s, String s1) {
                                    }
                                });
                                break;
                        }
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> {
                        // mShowing is restored to true before dismiss, so the dialog closes even
                        // if something had set it false.
                        setShowing(dialog, true);
                        dialog.dismiss();
                    })
                    .show();
        });

        img = findViewById(R.id.img);

        // Tapping the image opens an editable host field prefilled with the last stored host, used
        // to send this device's push id to that host.
        img.setOnClickListener(v -> {
            final EditText text = new EditText(this);
            text.setHint("Url");
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            text.setText(SaveCurConfigure.getTokenHost(this));
            new AlertDialog.Builder(this).setTitle("Send Token") // 设置对话框标题
                    .setIcon(android.R.drawable.ic_dialog_info) // 设置对话框图标
                    .setView(text)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() { // 设置确定按钮
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setShowing(dialog, false);  //mShowing 为false，点击后对话框不自动关闭
                            String url = text.getText().toString().trim();
                            // For empty input, mShowing is restored so that cancel can actually
                            // close the dialog, which the line above had kept open.
                            if("".equals(url)) {
                                Toast.makeText(NotificationActivity.this, "Url is invalid.", Toast.LENGTH_SHORT).show();
                                setShowing(dialog, true);
                                dialog.cancel();
                                return;
                            }
                            SaveCurConfigure.setTokenHost(NotificationActivity.this, url);
                            url = String.format("http://%s/cgi-bin/eibcommand.cgi?tag=100&token=%s", url, PushServiceFactory.getCloudPushService().getDeviceId());
                            final String hrefUrl = url;

                            // The HTTP request runs on a background thread, and only onPostExecute
                            // touches the dialog and toasts.
                            AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    HttpGet httpGet = new HttpGet(hrefUrl);
                                    HttpResponse httpResponse;
                                    Boolean isSuccess = false;
                                    DefaultHttpClient client = new DefaultHttpClient();
                                    try {
                                        httpResponse = client.execute(httpGet);
                                        if (httpResponse.getStatusLine().getStatusCode() == 200) {
                                            String res = EntityUtils.toString(httpResponse
                                                    .getEntity());
                                            // The request succeeds only with status 200 and a
                                            // non-empty body. Any other status, an empty body or
                                            // an IOException leaves isSuccess false.
                                            isSuccess = !("".equals(res));
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        // The connection manager is shut down in finally, so it is
                                        // released on both success and failure.
                                        client.getConnectionManager().shutdown();
                                    }
                                    return isSuccess;
                                }

                                @Override
                                protected void onPostExecute(Object result) {
                                    // doInBackground returns a Boolean, so toString gives "true"
                                    // or "false" for parseBoolean.
                                    if (Boolean.parseBoolean(result.toString())) {
                                        Toast.makeText(NotificationActivity.this, "Successful operation.", Toast.LENGTH_SHORT).show();
                                        setShowing(dialog, true);
                                        dialog.dismiss();
                                    }
                                    else {
                                        Toast.makeText(NotificationActivity.this,
                                                "Operation failed, please check the url or the network is valid",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            task.execute();
                        }
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> {
                        setShowing(dialog, true);
                        dialog.dismiss();
                    }).show();
        });

        // The first load runs after the footer has been added, so the footer exists when the
        // adapter is set.
        getNotifications(account);

        textTopClean = findViewById(R.id.text_top_clean);
        textTopClean.setVisibility(View.VISIBLE);

        textTopClean.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(NotificationActivity.this);
                dialog.setMessage(NotificationActivity.this.getString(R.string.clean_all_notification))
                        .setPositiveButton(NotificationActivity.this.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // After deleting everything, getNotifications reloads and
                                        // reads a count of 0, which hides the footer and leaves an
                                        // empty list.
                                        if (notificationService != null){
                                            notificationService.deleteAll();
                                        }
                                        if (adapter != null)
                                            getNotifications(account);
                                    }
                                }).setNegativeButton(NotificationActivity.this.getString(R.string.cancel2), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                    }
                }).show();
            }
        });
    }

    /**
     * The total is read again before every reload so that pageCount and the footer visibility match
     * the current store.
     */
    private void getNotifications(String account) {
        allRecords = notificationService.getCount();
        getNotificationswithouthint(account);
    }
    /**
     * It does the same work as getNotifications. Pull-to-refresh and the update broadcast call it.
     */
    private void updateNotifications(String account) {
        allRecords = notificationService.getCount();
        getNotificationswithouthint(account);
    }

    private void getNotificationswithouthint(String account) {
        // This is ceiling division. For example, 25 rows give (25+9)/10 = 3 pages, 10 rows give 1
        // page and 0 rows give 0 pages.
        pageCount = (allRecords+ lineSize-1)/lineSize;

        // Every full reload builds a new adapter and starts from page 1, so any pages that were
        // appended before are dropped.
        adapter = new PushAdapter(this);
        currentPage = 1;
        adapter.setData(NotificationService.getInstance(this)
                .getScrollData(currentPage, lineSize, account));
        // With 10 or fewer rows everything fits on page 1. The footer is hidden and its heights
        // are set to 0 so it takes no space.
        if (allRecords<=lineSize) {
            loadMoreLayout.setVisibility(View.GONE);
            loadMoreInfo.setHeight(0);
            loadMoreLayout.setMinimumHeight(0);
        }
        else {
            loadMoreLayout.setVisibility(View.VISIBLE);
            loadMoreInfo.setHeight(50);
            loadMoreLayout.setMinimumHeight(100);
        }

        pushList.setAdapter(adapter);

    }

    private void appendNotifications(String account) {
        // The count and pageCount are refreshed first, so rows added to the store since the last
        // load are reflected in the footer decision.
        allRecords = notificationService.getCount();
        pageCount = (allRecords+ lineSize-1)/lineSize;
        // Page currentPage is added to the end of the existing list, and the adapter is kept, so
        // the scroll position holds.
        adapter.getData().addAll(NotificationService.getInstance(this)
                .getScrollData(currentPage, lineSize, account));
        // The footer is hidden once every stored row is loaded. For example, 25 rows: page 1 shows
        // 10, page 2 shows 20, and page 3 reaches 25, which equals allRecords.
        if (allRecords == adapter.getCount()) {
            loadMoreInfo.setHeight(0);
            loadMoreLayout.setMinimumHeight(0);
            loadMoreLayout.setVisibility(View.GONE);
        }
        else {
            loadMoreInfo.setHeight(50);
            loadMoreLayout.setMinimumHeight(100);
            loadMoreLayout.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        firstItem = firstVisibleItem;
        // totalItemCount includes the footer view, so lastItem is the footer's position when the
        // footer is present.
        lastItem = totalItemCount -1;
        // 判断当前是否滚动到最后一行
        if (firstItem + visibleItemCount == totalItemCount)
            isLast = true;
        else
            isLast = false;
    }

    /**
     * Holds the loaded rows for the list. Its data list is replaced by setData on a full reload
     * and grown in place by appendNotifications.
     */
    private class PushAdapter extends BaseAdapter {
        List<XGNotification> adapterData;
        private LayoutInflater mInflater;
        private Activity mActivity;

        public PushAdapter(Activity activity) {
            mActivity = activity;
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(activity);
        }

        public List<XGNotification> getData()
        {
            return adapterData;
        }

        public void setData(List<XGNotification> data) {
            adapterData = data;
        }
        /**
         * The number of items in the list is the number of loaded notifications.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            // A null list counts as empty, so the list can be drawn before any data is set.
            return adapterData == null ? 0 : adapterData.size();
        }

        /**
         * Returns the notification at the given position.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return adapterData == null ? null : adapterData.get(position);
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            // The id is the row position, not the notification's stored id. Deleting uses
            // getData().get(position).getId() instead.
            return position;
        }

        /**
         * 返回每个条目需要显示的布局。当系统需要显示某个条目时会调用这个方法，通过View参数传入曾经被实例化的布局
         * 该参数可能会出现一个null的情况，所以我们需要判空，并且返回出去。
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            // to findViewById() on each row.

            // 布局文件实例化一次即可
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_push, null);

                // Creates a ViewHolder and store references to the children
                // views
                // we want to bind data to.
                holder = new ViewHolder(convertView);

                // Bind the data efficiently with the holder.

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            // position is always below getCount here, because the list asks only for adapter rows
            // and the footer view is supplied separately.
            XGNotification entity = adapterData.get(position);

            holder.title.setText(entity.getTitle());
            holder.msg.setText(entity.getContent());
            holder.time.setText(entity.getUpdate_time());

            return convertView;
        }
        /**
         * Created once per inflated row and kept as the row view's tag, so recycled rows skip
         * findViewById.
         */
        public final class ViewHolder {
            public TextView title;
            public TextView msg;
            public TextView time;

            ViewHolder(View baseView) {
                title =  baseView.findViewById(R.id.push_title);
                msg =  baseView.findViewById(R.id.push_content);
                time =  baseView.findViewById(R.id.push_time);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loading waits until the scroll stops, so a fling past the end triggers at most one
        // append per stop.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // 判断滚动到底部
            if (isLast && currentPage<pageCount) {
                currentPage++;
                // The selection is moved to the old last item, the footer, before the new rows are
                // added, so the view stays where the user stopped.
                pushList.setSelection(lastItem);
                appendNotifications(account);
            }
        }
        }

    // Sets the dialog's mShowing. The send button sets it to false so its click does not close the
    // dialog; setting it back to true lets the next dismiss() or cancel() close it. mShowing is a
    // field on the dialog's superclass, so it is set through reflection. If it is missing or not
    // accessible, the error is printed and the caller goes on.
    private static void setShowing(DialogInterface dialog, boolean showing) {
        try {
            // getClass on an AlertDialog gives AlertDialog, so getSuperclass reaches Dialog, the
            // class that declares the field.
            Field mShowing = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            mShowing.setAccessible(true);
            mShowing.set(dialog, showing);
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the stream player with the given URL as the path extra and the fixed media value 5.
     */
    private void playStreamVideo(String url){
        Intent intent = new Intent(this, MediaPlayerVideoStream.class);
        intent.putExtra("media", 5);
        intent.putExtra("path", url);
        startActivity(intent);
    }

    /**
     * 功能描述：监听通知列表更新广播
     */
    class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 这里可以更新ListView
            updateNotifications(account);

        }

    }

    @Override
    protected void onDestroy() {
        // Unregistration comes before super.onDestroy and pairs with the registration in onCreate.
        this.unregisterReceiver(updateListViewReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String url="";
        Pattern regUrl = null;
        Matcher matcherRegUrl = null;
        // the "load more" footer is not a notification
        if (position >= adapter.getCount())
            return;
        XGNotification entity = adapter.getData().get(position);
        // A content string that contains rtsp: anywhere is treated entirely as the stream URL,
        // trimmed of outer spaces.
        if(entity.getContent().indexOf("rtsp:") >= 0) {
            url = entity.getContent().trim();
            playStreamVideo(url);
        }
        else if(entity.getContent().indexOf("http://") >= 0) {
            String urlName = entity.getTitle();

            regUrl = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+");
            matcherRegUrl = regUrl.matcher(entity.getContent());
            if (matcherRegUrl.find())
                url = matcherRegUrl.group();

            // The full content, the title and the extracted host are stored before the broadcast,
            // so receivers of toReload can read them.
            SaveCurConfigure.setUrl(this, entity.getContent());
            SaveCurConfigure.setUrlName(this, urlName);
            SaveCurConfigure.setDisplayUrl(this, url);
            // After sending the reload request the activity closes. An http row whose content has
            // no dotted name still stores an empty display URL.
            Intent updateIntent = new Intent("toReload");
            sendBroadcast(updateIntent);
            finish();
        }
    }
}
