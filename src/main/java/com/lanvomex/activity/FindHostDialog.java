/*
 * Lists hosts that answer a UDP broadcast on the local network so the user can pick one. On show,
 * one thread binds a socket on port 6291 and reads replies until the socket closes. A second
 * thread waits 500 ms, broadcasts a discovery message through that same socket, then waits 5 s
 * more. Valid replies become list rows on the UI thread, one per address. Confirm passes the
 * selected row's name and address to the listener. Detaching the dialog clears isReceive and
 * closes the shared socket, which ends the receive loop.
 */
package com.lanvomex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.job.netsearch.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FindHostDialog extends Dialog {

    /**
     * Gets the chosen host on confirm; while it is null, confirm leaves the dialog open.
     */
    private onAddHostListener mOnAddHostListener;
    private Context mContext;
    private ListAdapter adapter;

    public FindHostDialog(Context context) {
        this(context, 0);
    }

    public FindHostDialog(Context context, int themeResId) {
        super(context, R.style.dialog);
        mContext = context;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public FindHostDialog setOnAddHostListener(onAddHostListener onAddHostListener) {
        mOnAddHostListener = onAddHostListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_find_host);
        setCanceledOnTouchOutside(false);
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // currentPosition stays -1 until a row is tapped, so confirm does nothing until a
                // host is chosen.
                if (mOnAddHostListener != null && adapter.getCurrentPosition() >= 0) {
                    // Each row is a map with "urlName" and "url" keys, built in receiveByUdp.
                    String url = ((Map)adapter.getItem(adapter.getCurrentPosition())).get("url").toString();
                    String urlName = ((Map)adapter.getItem(adapter.getCurrentPosition())).get("urlName").toString();
                    mOnAddHostListener.onAddHost(urlName, url);
                    dismiss();
                }
            }
        });
        ListView listView = findViewById(R.id.listview);
        adapter = new ListAdapter(mContext);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the selected row is drawn with colorG, so the whole list is refreshed to
                // clear the old highlight.
                adapter.setCurrentPosition(position);
                adapter.notifyDataSetChanged();
            }
        });
        listView.setCacheColorHint(Color.TRANSPARENT);

        // Set before the receiver thread starts so its loop runs; onDetachedFromWindow clears it.
        isReceive = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                receiveByUdp();
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The delay gives the receiver thread time to bind the socket, because the
                    // broadcast is sent through that same socket.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Skip the broadcast if the dialog was closed during the delay, or if the receiver
                // has no socket because binding the port failed.
                if(isShowing() && socket != null) {
                    sendDataWithUDPSocket("{\"namespace\":\"KanonBUS.Discovery\",\"payload\":{}}");
                }
                try {
                    // Replies are collected for about 5.5 s in all before an empty list is treated
                    // as no host found.
                    Thread.sleep(5000);
                    if(isShowing()) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog closes by itself only when nothing answered; with any
                                // row it stays open for the user.
                                if(adapter.getCount() == 0) {
                                    dismiss();
                                    Toast.makeText(mContext.getApplicationContext(), R.string.setting_not_find_host, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Used both as the local bind port and as the broadcast destination port, so replies sent back
     * to it reach the receiver.
     */
    int port = 6291;
    /**
     * Shared by both threads: bound in receiveByUdp, used for sending, closed by disconnect.
     */
    DatagramSocket socket;
    boolean isReceive = false;
    /**
     * Sends one copy of data to the broadcast address of each address on every interface that is
     * up and not loopback. Addresses without a broadcast address are skipped. The socket must
     * already be bound; the caller checks it. If isLoopback or isUp throws, the error is printed
     * and that interface is still used. An IOException from any send ends the loop for every
     * remaining interface.
     */
    public void sendDataWithUDPSocket(String data) {
        try {
            Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();
            while (list.hasMoreElements()) {
                NetworkInterface nif = list.nextElement();

                try {
                    if (nif.isLoopback()) {
                        continue;
                    }

                    // Do not send broadcasts over stopped interfaces
                    if (!nif.isUp()) {
                        continue;
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }

                for (InterfaceAddress broadcastAdd : nif.getInterfaceAddresses()) {
                    if(broadcastAdd.getBroadcast() == null) {
                        continue;
                    }
                    byte[] sendData = data.getBytes();
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcastAdd.getBroadcast(), port);
                    socket.send(sendPacket);
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread until the socket closes; the SocketException thrown by receive()
     * then ends the loop. If binding fails, socket stays null and nothing is received.
     */
    public void receiveByUdp() {
        try {
            socket = new DatagramSocket(port);
            // A dialog closed before the socket existed could not close it, so it is closed here.
            if (!isReceive) {
                socket.close();
            }
            while (isReceive) {
                // Each datagram is read into 4096 bytes; longer ones are truncated.
                byte[] buf = new byte[4096];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String message = new String(packet.getData(), packet.getOffset(), packet.getLength());

                if(!TextUtils.isEmpty(message)) {
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        JSONObject payload = jsonObject.optJSONObject("payload");
                        String type = payload.optString("type");
                        String ip = payload.optString("ip");
                        if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(ip)) {
                            Map<String, String> item = new HashMap<String, String>();
                            item.put("urlName", type);
                            item.put("url", ip);
                            adapter.addItem(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Every datagram is logged, including ones that added no row.
                System.out.println("收到信息为："+message);
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing unblocks the receive() call in receiveByUdp.
     */
    public void disconnect() {
        // Null if binding failed or has not happened yet.
        if(socket != null) {
            socket.close();
            socket.disconnect();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Cleared before the socket closes so a socket bound after detaching is closed at once in
        // receiveByUdp.
        isReceive = false;
        disconnect();
        super.onDetachedFromWindow();
    }

    /**
     * hostName is a reply's "type" and host its "ip".
     */
    interface onAddHostListener {
        void onAddHost(String hostName, String host);
    }

    /**
     * Holds the discovered rows and the selection index; rows are only appended, so a selected
     * index stays valid.
     */
    static class ListAdapter extends BaseAdapter {
        ArrayList<Map<String, String>> listData = new ArrayList<Map<String,String>>();
        Context context;
        private int currentPosition = -1;

        public ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; selection and confirm work by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if(convertView != null) {
                view = convertView;
            } else {
                // The context must be an Activity to inflate a row.
                view = ((Activity)context).getLayoutInflater().inflate(R.layout.item_find_host_view, null);
            }
            TextView tv_urlName = view.findViewById(R.id.text_urlName);
            tv_urlName.setText(listData.get(position).get("urlName").toString());
            TextView tv_url = view.findViewById(R.id.text_url);
            tv_url.setText(listData.get(position).get("url").toString());

            if(position ==  currentPosition){
                view.setBackgroundResource(R.color.colorG);
            }else{
                view.setBackgroundResource(R.color.colorH);
            }
            return view;
        }

        public int getCurrentPosition() {
            return currentPosition;
        }

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }

        public void addItem(final Map<String, String> item) {
            // Rows missing a name or an address are dropped before they reach the UI thread.
            if(item == null || TextUtils.isEmpty(item.get("url")) || TextUtils.isEmpty(item.get("urlName"))) {
                return;
            }

            // Called from the receiver thread, so the rows are read and changed on the UI thread,
            // together with the refresh. With a non-Activity context this runs on the caller's
            // thread.
            Runnable add = new Runnable() {
                @Override
                public void run() {
                    boolean exists = false;
                    for (Map<String, String> map : listData) {
                        // containsValue checks both values, so an existing row whose name or
                        // address equals the new address counts as a duplicate.
                        if(map.containsValue(item.get("url"))) {
                            exists = true;
                            break;
                        }
                    }
                    if(!exists) {
                        listData.add(item);
                        notifyDataSetChanged();
                    }
                }
            };
            if(context instanceof Activity) {
                ((Activity)context).runOnUiThread(add);
            } else {
                add.run();
            }
        }
    }
}
