/*
 * Settings screen that lets the user pick, add and delete saved server hosts and cloud accounts,
 * and open cache clearing, notification, theme, SIP call and orientation options. init loads both
 * history tables from the local database into two in-memory lists, marks the row that matches the
 * stored current mode, and binds each list to its adapter. The adapters and the add methods then
 * change a list and its table together so the two stay in step. Picking a row clears web data,
 * saves the choice through SaveCurConfigure, opens MainActivity and finishes with RESULT_CODE.
 * Leaving by the back paths sets BACK_RESULT_CODE instead, and finish relaunches MainActivity when
 * it is absent from the stack and a mode is set.
 */
package com.lanvomex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.ActivityUtils;
import com.job.netsearch.R;
import com.kongzue.dialogx.dialogs.BottomMenu;
import com.kongzue.dialogx.interfaces.OnMenuItemClickListener;
import com.kongzue.dialogx.util.TextInfo;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.lanvomex.datastore.DBhelp;
import com.lanvomex.datastore.SaveCurConfigure;
import com.lanvomex.datastore.TableName;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.linphone.LinphoneActivity;

public class Setting extends BaseActivity {

    /**
     * Static and public, so when init rewrites it the adapters' row clicks see the new value, as
     * does any other class that reads it. The adapters compare it with a saved host's url to
     * detect the default entry.
     */
    public static String DEFAULT_HOST = "default-host.example";
    /**
     * Scheme prefix. Stored host urls leave it out, so it is prepended when a host is chosen and
     * stripped again when init matches the saved real url against the list.
     */
    public static String headUrl = "http://";
    private ListView list;
    /**
     * Rows from the url history table, each a map with "url" and "urlName" keys. ListAdapter holds
     * this same list by reference, so adding or removing here and then notifying the adapter
     * updates the view.
     */
    private ArrayList<Map<String, Object>> listData = new ArrayList<>();
    private DBhelp db;
    private ListAdapter adapter;
    private ListAdapter2 adapter2;
    private RelativeLayout rl_theme;
    private RelativeLayout rl_notification;
    /**
     * Result for the caller after a host or account row is picked. BACK_RESULT_CODE (5) is set
     * instead when the screen is left with back.
     */
    public static final int RESULT_CODE = 1;
    public static final int BACK_RESULT_CODE = 5;
    private TextView text_clean;
    private ListView list2;
    /**
     * Account history rows with "titleName", "account" and "password" keys, held by reference by
     * ListAdapter2.
     */
    private ArrayList<Map<String, Object>> listData2 = new ArrayList<>();
    /**
     * User mode values stored through SaveCurConfigure. init and the adapters write and compare
     * them, and finish treats any non-zero stored mode as a chosen mode.
     */
    public static final int MODE_URL = 1;
    public static final int MODE_ACCOUNT = 2;
    private RelativeLayout rl_clean;
    private RelativeLayout rl_sipcall;
    /**
     * Requested together for the SIP screen, though the check before the request looks only at the
     * camera permission.
     */
    private static String[] PERMISSIONS_SIP = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO","android.permission.CAMERA"};
    /**
     * Links the callback in onRequestPermissionsResult to the SIP entry in onClick.
     */
    private static final int REQUEST_PERMISSION_CODE_100=100;
    private TextView tvOrientation;

    /**
     * Builds the whole screen. It is called from onCreate, which onResume calls again, so
     * everything here runs each time the screen returns to the foreground.
     */
    private void init() {
        // Builds named "KTS" keep the default host, others use the app name
        DEFAULT_HOST = getResources().getString(R.string.app_name2).contains("KTS") ? DEFAULT_HOST : getResources().getString(R.string.app_name2);
        simpleInit();
        list = findViewById(R.id.list);
        list2 = findViewById(R.id.list2);
        text_setting = findViewById(R.id.text_top_setting);
        text_setting.setVisibility(View.INVISIBLE);
        text_title.setText(R.string.settings);
        // In pad mode the title gets fresh layout params that only centre it horizontally,
        // replacing the rules the layout gave it.
        if (isPad(this)) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            text_title.setLayoutParams(params);
        }
        text_back.setVisibility(View.VISIBLE);
        text_clean = findViewById(R.id.text_top_clean);
        text_clean.setVisibility(View.GONE);
        text_clean.setOnClickListener(this);

        // The activity's own helper is opened only around each query or insert and closed straight
        // after; the adapters hold separate helpers for their deletes.
        db = new DBhelp(this);
        db.openDatabase();
        listData = db.query_table(TableName.tbl_url_history, null, null);
        listData2 = db.query_table2(TableName.tbl_account_history, null, null);
        db.closeDatabase();

        // Only the list for the current mode gets an "isChecked" flag. The adapters use that flag
        // for the highlight colour and to refuse deleting the active entry.
        if (SaveCurConfigure.getUserMode(getApplicationContext()) == MODE_ACCOUNT) {
            // Stops at the first row whose account equals the saved one, so if two rows share an
            // account only the first is highlighted.
            String account =  SaveCurConfigure.getAccount(getApplicationContext());
            for (Map<String, Object> map1 : listData2) {
                if (TextUtils.equals(account, map1.get("account").toString())) {
                    map1.put("isChecked", true);
                    break;
                }
            }
        } else if (SaveCurConfigure.getUserMode(getApplicationContext()) == MODE_URL) {
            String url = SaveCurConfigure.getRealUrl(this);
            if (url != null) {
                for (Map<String, Object> map : listData) {
                    if (TextUtils.equals(url.replace(headUrl, ""), map.get("url").toString())) {
                        map.put("isChecked", true);
                        break;
                    }
                }
            }
        }

        // The adapters receive these same list objects, not copies. That is why later add and
        // remove calls on listData and listData2 show up after notifyDataSetChanged.
        adapter = new ListAdapter(this, listData);
        list.setAdapter(adapter);
        list.setCacheColorHint(Color.TRANSPARENT);

        adapter2 = new ListAdapter2(this, listData2);
        list2.setAdapter(adapter2);
        list2.setCacheColorHint(Color.TRANSPARENT);

        rl_clean = findViewById(R.id.rl_clean);
        rl_clean.setOnClickListener(this);
        rl_notification = findViewById(R.id.rl_notification);
        rl_notification.setOnClickListener(this);
        // When an alias is enabled its text is shown on the notification row; otherwise that label
        // keeps the state the layout gave it.
        if (SaveCurConfigure.getIsAlias(this)) {
            TextView push = rl_notification.findViewById(R.id.pushtext);
            push.setText(SaveCurConfigure.getPushAlias(this));
            push.setVisibility(View.VISIBLE);
        }
        rl_theme = findViewById(R.id.rl_theme);
        rl_theme.setOnClickListener(this);
        rl_sipcall = findViewById(R.id.rl_sip);
        rl_sipcall.setOnClickListener(this);

        findViewById(R.id.bt_find).setOnClickListener(this);
        findViewById(R.id.bt_add).setOnClickListener(this);

        //是否横屏
        tvOrientation = findViewById(R.id.tv_orientation);
        findViewById(R.id.rl_orientation).setOnClickListener(this);
        // The label follows the stored pad flag: the first orientation option's text when the flag
        // is set, the second otherwise, in the same order as the orientation menu.
        tvOrientation.setText(isPad(this)?"横屏":"竖屏");
    }

    /**
     * Static wrapper over the stored pad flag, read by init for the title centring and the
     * orientation label.
     */
    public static boolean isPad(Context context) {
        return SaveCurConfigure.isPad(context);
    }

    @Override
    public void onClick(View v) {
        // Handles clicks from every view registered in init; ids without a case here do nothing.
        switch (v.getId()) {
            case R.id.text_top_back:
                setResult(BACK_RESULT_CODE);
                finish();
                break;
            case R.id.rl_clean:
            case R.id.text_top_clean:
                // Clearing needs confirmation. On OK, web data is cleared first, then the saved
                // login account is blanked and every entry in the VoiceActivity shared preferences
                // file is removed.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.setting_clean_dialog_message))
                        .setCancelable(true)
                        .setNegativeButton("Cancel", (dialog, id) -> dialog.cancel())
                        .setPositiveButton("OK", (dialog, id) -> {
                            cleanCache();
                            SaveCurConfigure.setLoginAccount(this, "");
                            getSharedPreferences(VoiceActivity.SHARED_NAME, Context.MODE_PRIVATE).edit().clear().apply();
                            dialog.dismiss();
                            Toast.makeText(this, getString(R.string.setting_clean_message), Toast.LENGTH_SHORT).show();
                        });
                builder.show();
                break;
            case R.id.rl_notification:
                startActivity(new Intent(this, NotificationActivity.class));
                break;
            case R.id.rl_theme:
                startActivity(new Intent(this, ThemeActivity.class));
                break;
            case R.id.rl_sip:
                // Only the camera permission is checked. If it is missing, all four are requested
                // and the screen opens later from onRequestPermissionsResult; otherwise it opens
                // at once, with this activity's intent data passed along.
                if(ActivityCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(this, PERMISSIONS_SIP, REQUEST_PERMISSION_CODE_100);
                    return;
                }
                startActivity(new Intent().setClass(this, LinphoneActivity.class).setData(getIntent().getData()));
                break;
            case R.id.bt_find:
                // Found hosts are not added directly. The chosen name and url prefill an
                // AddHostDialog, and only its confirmation reaches addHost, which validates them.
                FindHostDialog findHostDialog = new FindHostDialog(this);
                findHostDialog.setOnAddHostListener((urlName, url) -> {
                    AddHostDialog addHostDialog = new AddHostDialog(Setting.this, urlName, url);
                    addHostDialog.setOnAddHostListener((urlName1, url1) -> addHost(urlName1, url1)).show();
                }).show();
                break;
            case R.id.bt_add:
                TextInfo textInfo = new TextInfo();
                textInfo.setFontSize(16);
                // Index 0 opens the account dialog and index 1 the host dialog; both send their
                // input through addAccount or addHost.
                BottomMenu.show(new String[]{"云账号", "主机"})
                        .setCancelButton("取消")
                        .setCancelTextInfo(textInfo)
                        .setOnMenuItemClickListener(new OnMenuItemClickListener<BottomMenu>() {
                            @Override
                            public boolean onClick(BottomMenu dialog, CharSequence text, int index) {
                                switch (index) {
                                    case 0:
                                        AddAccountDialog addAccountDialog = new AddAccountDialog(Setting.this);
                                        addAccountDialog.setOnAddAccountListener((titleName, account, password) -> addAccount(titleName, account, password)).show();
                                        break;
                                    case 1:
                                        AddHostDialog addHostDialog = new AddHostDialog(Setting.this);
                                        addHostDialog.setOnAddHostListener((urlName1, url1) -> addHost(urlName1, url1)).show();
                                        break;
                                }
                                return false;
                            }
                        });
                break;
            case R.id.rl_orientation:
                TextInfo textInfo1 = new TextInfo();
                textInfo1.setFontSize(16);
                // Index 0 sets the pad flag and index 1 clears it. Every other activity is then
                // finished and this screen stays, so no other screen keeps a layout built under
                // the old flag. This screen's own title centring changes the next time init runs
                // on resume.
                BottomMenu.show(new String[]{"横屏", "竖屏"})
                        .setCancelButton("取消")
                        .setCancelTextInfo(textInfo1)
                        .setOnMenuItemClickListener(new OnMenuItemClickListener<BottomMenu>() {
                            @Override
                            public boolean onClick(BottomMenu dialog, CharSequence text, int index) {
                                switch (index) {
                                    case 0:
                                        tvOrientation.setText("横屏");
                                        SaveCurConfigure.setIsPad(Setting.this, true);
                                        break;
                                    case 1:
                                        tvOrientation.setText("竖屏");
                                        SaveCurConfigure.setIsPad(Setting.this, false);
                                        break;
                                }
                                ActivityUtils.finishOtherActivities(Setting.this.getClass());
                                return false;
                            }
                        });
        }
    }

    /**
     * Clears web state in four steps: a broadcast with action clearWebviewCache for any receiver
     * listening for it, then all Web Storage data, then cookies, and last the WebView database
     * files and cache folders on disk. It runs before saved login data is cleared and before every
     * row switch.
     */
    private void cleanCache() {
        Intent intent = new Intent("clearWebviewCache");
        sendBroadcast(intent);
        WebStorage.getInstance().deleteAllData();
        this.clearCookies();
        this.clearWebViewCache();
    }

    /**
     * Validates and saves a new host, returning true only when the row reached both the table and
     * the list. Checks run in this order, each with its own toast: an equal url already in the
     * list, an empty name, an empty url, then a full-width colon in the url. Example: with abc:80
     * listed, adding abc:80 under any name is refused before the name is checked, and abc：80
     * written with the full-width colon is refused with setting_url_err.
     */
    private boolean addHost(String urlName, String url) {
        for (Map<String, Object> map1 : listData) {
            if (map1.get("url").toString().equals(url)) {
                Toast.makeText(Setting.this, getString(R.string.setting_host_exist), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if (TextUtils.isEmpty(urlName)) {
            Toast.makeText(Setting.this, getString(R.string.setting_add_null_err), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(Setting.this, getString(R.string.main_error_message), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (url.indexOf("：") >= 0) {
            Toast.makeText(Setting.this, getString(R.string.setting_url_err), Toast.LENGTH_LONG).show();
            return false;
        }
        db.openDatabase();
        HashMap<String, Object> map = new HashMap<>();
        map.put("urlName", urlName);
        map.put("url", url);
        // The selection passed with the insert names both url and urlName. A result of -10 is read
        // as an already stored row, and any other negative value as a failure.
        long index = db.insert_table(TableName.tbl_url_history,
                "url = ?  and urlName = ?",
                new String[]{map.get("url").toString(), map.get("urlName").toString()}, map);
        db.closeDatabase();
        if (index == -10) {
            Toast.makeText(Setting.this, getString(R.string.setting_add_exist_err), Toast.LENGTH_SHORT).show();
            return false;
        } else if (index < 0) {
            Toast.makeText(Setting.this, getString(R.string.setting_err), Toast.LENGTH_SHORT).show();
            return false;
        }
        // The new map has no isChecked entry, so the row is drawn in the unselected colours and
        // can be deleted.
        listData.add(map);
        adapter.notifyDataSetChanged();
        Toast.makeText(Setting.this, getString(R.string.add_success_msg), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Same flow as addHost, for accounts. Each existing row is checked for an equal title first
     * and then an equal account, so a row matching both reports the title. The empty checks follow
     * in the order title, account, password. The password goes into the row map and into the table
     * insert as given.
     */
    private boolean addAccount(String titleName, String account, String password) {
        for (Map<String, Object> map1 : listData2) {
            if (map1.get("titleName").toString().equals(titleName)) {
                Toast.makeText(Setting.this, getString(R.string.setting_title_exist), Toast.LENGTH_SHORT).show();
                return false;
            }
            if (map1.get("account").toString().equals(account)) {
                Toast.makeText(Setting.this, getString(R.string.setting_account_exist), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if (TextUtils.isEmpty(titleName)) {
            Toast.makeText(Setting.this, getString(R.string.setting_add_null_err), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(Setting.this, getString(R.string.account_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(Setting.this, getString(R.string.password_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        db.openDatabase();
        HashMap<String, Object> map = new HashMap<>();
        map.put("titleName", titleName);
        map.put("account", account);
        map.put("password", password);
        // Results are read as in addHost; here the selection matches on all three fields.
        long index = db.insert_table2(TableName.tbl_account_history,
                "titleName = ?  and account = ? and password = ?",
                new String[]{map.get("titleName").toString(), map.get("account").toString(), map.get("password").toString()}, map);
        db.closeDatabase();
        if (index == -10) {
            Toast.makeText(Setting.this, getString(R.string.setting_add_exist_err), Toast.LENGTH_SHORT).show();
            return false;
        } else if (index < 0) {
            Toast.makeText(Setting.this, getString(R.string.setting_err), Toast.LENGTH_SHORT).show();
            return false;
        }
        listData2.add(map);
        adapter2.notifyDataSetChanged();
        Toast.makeText(Setting.this, getString(R.string.add_success_msg), Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingforphone);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets BACK_RESULT_CODE and finishes. The method returns false for every key,
        // back included, and never calls the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(BACK_RESULT_CODE);
            finish();
        }
        return false;
    }

    /**
     * Binds url history rows to swipe rows. Tapping a row's content switches the app to that host,
     * and its edit button deletes the row after confirmation unless it is the current host.
     */
    class ListAdapter extends BaseAdapter {
        ArrayList<Map<String, Object>> listData;
        Context context;
        DBhelp db;

        public ListAdapter(Context context, ArrayList<Map<String, Object>> listData) {
            this.context = context;
            this.listData = listData;
            // Separate database helper, used only for deletes from this adapter.
            db = new DBhelp(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);

            // Recycled views are reused as they are, so every text, colour, divider and listener
            // below is set again on each call. This keeps a recycled row from showing another
            // row's state.
            if (convertView == null)
                convertView = ((Activity) context).getLayoutInflater().inflate(type == 1 ? R.layout.item_view2 : R.layout.item_view, null);

            final Map<String, Object> map = listData.get(position);
            TextView nameView = convertView.findViewById(R.id.text_urlName);
            nameView.setText(map.get("urlName").toString());
            TextView account = convertView.findViewById(R.id.text_url);
            account.setText(map.get("url").toString());
            // Rows that init marked isChecked, the current host, use the green highlight.
            if (Boolean.TRUE.equals(map.get("isChecked"))) {
                nameView.setTextColor(Color.parseColor("#49A91C"));
                account.setTextColor(Color.parseColor("#49A91C"));
            } else {
                nameView.setTextColor(Color.BLACK);
                account.setTextColor(getResources().getColor(R.color.colorD));
            }
            final View finalConvertView = convertView;
            LinearLayout ll_line1 = convertView.findViewById(R.id.ll_line1);
            // The divider is hidden only under the last row.
            if (listData.size() - 1 == position)
                ll_line1.setVisibility(View.GONE);
            else
                ll_line1.setVisibility(View.VISIBLE);

            // Choosing a host clears web data first, then saves URL mode, the url and its name,
            // starts MainActivity and finishes this screen with RESULT_CODE.
            convertView.findViewById(R.id.content).setOnClickListener(v -> {
                Log.d("setOnItemClickListener","setOnItemClickListener");
                cleanCache();
                SaveCurConfigure.setUserMode(context, Setting.MODE_URL);
                String url = listData.get(position).get("url").toString();
                String urlName = listData.get(position).get("urlName").toString();
                // Example: url abc:80 is saved as headUrl + abc:80, with display text abc:80. A
                // url equal to DEFAULT_HOST is instead saved as the fixed default-host literal
                // with the scheme, and that literal without the scheme is displayed.
                String urlTmp = headUrl + url;
                SaveCurConfigure.setUrl(context, DEFAULT_HOST.equals(url) ? headUrl + "default-host.example" : urlTmp);
                SaveCurConfigure.setUrlName(context, urlName);
                SaveCurConfigure.setDisplayUrl(context, DEFAULT_HOST.equals(url) ? "default-host.example" : url);

                context.startActivity(new Intent(context, MainActivity.class));
                ((Setting) context).setResult(RESULT_CODE);
                ((Setting) context).finish();
            });

            convertView.findViewById(R.id.btnEdit).setOnClickListener(v -> {
                ((SwipeMenuLayout) (finalConvertView)).quickClose();
                if (getItemViewType(position) == 1) {
                    EditHostNameDialog editHostNameDialog = new EditHostNameDialog(context, listData.get(position).get("urlName").toString(), listData.get(position).get("url").toString());
                    editHostNameDialog.setOnAddHostListener((urlName, url) -> {
                        SaveCurConfigure.setDefHostName(context, urlName);
                        for (Map<String, Object> map1 : listData) {
                            if (map1.get("url").equals(url)) {
                                map1.put("urlName", urlName);
                                break;
                            }
                        }
                        notifyDataSetChanged();
                    }).show();
                } else {
                    // The current host cannot be deleted; this relies on the isChecked flag that
                    // init set.
                    if (Boolean.TRUE.equals(map.get("isChecked"))) {
                        Toast.makeText(getApplicationContext(), R.string.setting_del_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.setting_del_dialog_message))
                            .setCancelable(true)
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Deletes by matching both url and urlName. A negative result
                                    // leaves the list untouched. Otherwise the entry at the
                                    // position captured when the row was bound is removed and the
                                    // list is redrawn.
                                    db.openDatabase();
                                    long i = db.delete_table_row(TableName.tbl_url_history, "url = ? and urlName = ?",
                                            new String[]{listData.get(position).get("url").toString(), listData.get(position).get("urlName").toString()});
                                    if (i < 0) {
                                        Toast.makeText(context, context.getString(R.string.setting_err), Toast.LENGTH_SHORT).show();
                                        db.closeDatabase();
                                        return;
                                    }
                                    db.closeDatabase();
                                    listData.remove(position);
                                    notifyDataSetChanged();
                                }
                            });
                    builder.show();
                }
            });
            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls onCreate again, which re-inflates the layout and reruns init. On first launch init
        // therefore runs twice, and each later resume reloads both tables and rebuilds the
        // adapters.
        onCreate(null);
    }

    /*
     * 清除WebView缓存
     */
    public void clearWebViewCache() {

        //清理数据库
        try {
            // Removes two WebView database files by name. An exception here is printed and the
            // folder cleanup below still runs.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //WebView 缓存文件
        File appCacheDir = new File(getFilesDir().getAbsolutePath() + "/webcache");

        // Three folders are targeted: webcache under the files dir, webviewCache under the cache
        // dir, and the app's private "cache" dir from getDir. getDir creates that last one if it
        // is absent, so it always exists and is emptied and removed here.
        File webviewCacheDir = new File(getCacheDir().getAbsolutePath() + "/webviewCache");

        File appDirCache = new File(getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getAbsolutePath());

        //删除webview 缓存目录
        if (webviewCacheDir.exists()) {
            deleteFile(webviewCacheDir);
        }
        //删除webview 缓存 缓存目录
        if (appCacheDir.exists()) {
            deleteFile(appCacheDir);
        }
        if (appDirCache.exists()) {
            deleteFile(appDirCache);
        }
    }

    /**
     * 清理Cookie
     */
    public void clearCookies() {
        // From API 21, cookies are removed asynchronously with no callback, then flush writes the
        // cookie store to disk. Older versions go through CookieSyncManager, removing all cookies
        // and session cookies and syncing at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    /*
     * 递归删除文件夹
     */
    public void deleteFile(File file) {
        // Overload of Context.deleteFile that takes a File. It deletes depth first: a directory's
        // children are removed by recursion before the directory itself, so its final delete only
        // succeeds once it is empty. For a plain file the second delete finds nothing left and
        // returns false.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    this.deleteFile(files[i]);
                }
            }
            file.delete();
        }
    }

    /**
     * Like ListAdapter but for accounts: every row uses item_view with the account icon and a blue
     * highlight, and the edit button only deletes.
     */
    class ListAdapter2 extends BaseAdapter {
        ArrayList<Map<String, Object>> listData;
        Context context;
        DBhelp db;

        public ListAdapter2(Context context, ArrayList<Map<String, Object>> listData) {
            this.context = context;
            this.listData = listData;
            // Separate helper used only for account deletes from this adapter.
            db = new DBhelp(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.item_view, null);
            final Map<String, Object> map = listData.get(position);
            TextView nameView = convertView.findViewById(R.id.text_urlName);
            nameView.setText(map.get("titleName").toString());
            TextView account = convertView.findViewById(R.id.text_url);
            account.setText(map.get("account").toString());
            ImageView iv_icon = convertView.findViewById(R.id.iv_icon);
            iv_icon.setImageResource(R.drawable.master_01);
            if (Boolean.TRUE.equals(map.get("isChecked"))) {
                nameView.setTextColor(Color.parseColor("#239EE7"));
                account.setTextColor(Color.parseColor("#239EE7"));
            } else {
                nameView.setTextColor(Color.BLACK);
                account.setTextColor(getResources().getColor(R.color.colorD));
            }
            final View finalConvertView = convertView;
            LinearLayout ll_line1 = convertView.findViewById(R.id.ll_line1);
            if (listData.size() - 1 == position)
                ll_line1.setVisibility(View.GONE);
            else
                ll_line1.setVisibility(View.VISIBLE);

            // Choosing an account clears web data, sets ACCOUNT mode, saves the title, account and
            // password, then opens MainActivity and finishes with RESULT_CODE.
            convertView.findViewById(R.id.content).setOnClickListener(v -> {
                Log.d("setOnItemClickListener","setOnItemClickListener");
                cleanCache();
                String name = listData.get(position).get("titleName").toString();
                String account1 = listData.get(position).get("account").toString();
                String password = listData.get(position).get("password").toString();
                SaveCurConfigure.setUserMode(context, Setting.MODE_ACCOUNT);
                SaveCurConfigure.setAccountTitle(context, name);
                SaveCurConfigure.setAccount(context, account1);
                SaveCurConfigure.setPassword(context, password);
                context.startActivity(new Intent(context, MainActivity.class));
                ((Setting) context).setResult(RESULT_CODE);
                ((Setting) context).finish();
            });

            convertView.findViewById(R.id.btnEdit).setOnClickListener(v -> {
                ((SwipeMenuLayout) (finalConvertView)).quickClose();
                    // The current account, flagged by init, cannot be deleted.
                    if (Boolean.TRUE.equals(map.get("isChecked"))) {
                        Toast.makeText(getApplicationContext(), R.string.setting_del_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.setting_del_dialog_message))
                            .setCancelable(true)
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Deletion matches title, account and password together. A
                                    // failure keeps the row; on success the entry at the bound
                                    // position is removed.
                                    db.openDatabase();
                                    long i = db.delete_table_row(TableName.tbl_account_history, "titleName = ? and account = ? and password = ?",
                                            new String[]{listData.get(position).get("titleName").toString(), listData.get(position).get("account").toString(),
                                                    listData.get(position).get("password").toString()});
                                    if (i < 0) {
                                        Toast.makeText(context, context.getString(R.string.setting_err), Toast.LENGTH_SHORT).show();
                                        db.closeDatabase();
                                        return;
                                    }
                                    db.closeDatabase();
                                    listData.remove(position);
                                    notifyDataSetChanged();
                                }
                            });
                    builder.show();

            });
            return convertView;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE_100:
                // Any result other than PERMISSION_GRANTED stops here without opening the SIP
                // screen. An empty results array skips the loop and goes on to start
                // LinphoneActivity.
                for(int grantResult:grantResults){
                    if(grantResult!=PackageManager.PERMISSION_GRANTED)
                        return;
                }
                // Same launch as the direct path in onClick, carrying this activity's intent data.
                startActivity(new Intent().setClass(this, LinphoneActivity.class).setData(getIntent().getData()));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed ends in the overridden finish, which already applies the same
        // MainActivity check; the check below then runs a second time.
        super.onBackPressed();
        if (!ActivityUtils.isActivityExistsInStack(MainActivity.class) && SaveCurConfigure.getUserMode(getApplicationContext()) != 0)
            startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void finish() {
        // Every exit path passes through here, including row picks and the back key. MainActivity
        // is started first when ActivityUtils finds none in the stack and a non-zero user mode is
        // stored; then the activity finishes.
        if (!ActivityUtils.isActivityExistsInStack(MainActivity.class) && SaveCurConfigure.getUserMode(getApplicationContext()) != 0)
            startActivity(new Intent(this, MainActivity.class));
        super.finish();
    }
}
