/*
 * Shows the laundry machines of one room and keeps the user's machine bookings and account token
 * in step with the server. onCreate asks for the location's rooms. The location callback fills a
 * spinner whose last entry is a hidden placeholder, and choosing a real room fetches that room's
 * machine status. Each status reply is merged with the bookings stored per user through SpUtils,
 * saved back, handed to NotificationService and posted on EventBus, then shown in a two-column
 * grid. onResume registers a connectivity receiver and refreshes the token, and a successful
 * verify drains a file-backed queue of background token checks one call at a time; onPause
 * unregisters the receiver and saves the chosen room.
 */
package com.evvolin.kiosoft2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;
import com.evvolin.kiosoft2.RoomStatus.NewCountDownTimerAdapter;
import com.evvolin.kiosoft2.RoomStatus.NotificationService;
import com.evvolin.kiosoft2.RoomStatus.RoomStatesBean;
import com.evvolin.kiosoft2.RoomStatus.SpUtils;
import com.evvolin.kiosoft2.RoomStatus.WashStatus;
import com.evvolin.kiosoft2.RoomStatus.WashStatusBySave;
import com.evvolin.kiosoft2.RoomStatus.WasherBean;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.modules.WbApiModule;
import com.evvolin.kiosoft2.responseModels.LocationResponse;
import com.evvolin.kiosoft2.responseModels.TokenResponse;
import com.evvolin.kiosoft2.responseModels.VerifyTokenResponse;
import com.evvolin.kiosoft2.utils.ByteUtils;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Room status screen built on BaseActivity's frame; it relies on inherited fields such as the
 * navigation view, title, bottom bar views, progress bar, gson, mContext and the background upload
 * map with its target device fields.
 */
public class MainActivity extends BaseActivity {

    private TextView room_not_select;
    private Spinner re_room_sp;
    private LinearLayout re_room_sp_line;
    private TextView re_room_tv;
    private ImageView re_room_img;
    /**
     * Bytes decoded from the hex token in AppConfig.VALUE_TOKEN; the account balance is read from
     * these bytes.
     */
    byte[] mToken;

    /**
     * Static so that Roomadapter and the network receiver read the same list. Once loaded it holds
     * the location's rooms followed by one placeholder entry, which Roomadapter hides from the
     * drop-down.
     */
    public static List<LocationResponse.Room> roomList;
    int currentProcess = 0;
    /**
     * Set just before a token request and cleared in that request's callbacks, so refreshBlance
     * starts no second token call while one is still pending.
     */
    boolean tokenApiCalled = false;
    static final int MACHINE_IDLE = 0;
    String roomName;
    SwipeRefreshLayout roomRefreshView;
    private RecyclerView room_satus_rv;
    private TextView roomNameView;
    /**
     * Room whose status is shown; when empty, initData sends no request and only stops the swipe
     * spinner.
     */
    private String room_id;
    private String location_id;
    private List<WasherBean> list;
    private NewCountDownTimerAdapter mAdapter;
    /**
     * Created once and then reused; it is registered in onResume and unregistered in onPause.
     */
    NetWorkStateReceiver netWorkStateReceiver;
    RoomStatesBean rsBean;
    int myx;
    int myy = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        //这个里面加载的布局是activity具体的内容
        initFrame(R.layout.content_room_status_new);
        mNavigationView.getMenu().findItem(R.id.nav_roomstatus).setChecked(true);
        // The failure handler of tokenCallback skips its retry dialog when this id is empty.
        mainId = AppConfig.USER_ID;
        mTitle.setText(getText(R.string.title_room_status));
        mMenuBtn = findViewById(R.id.actionbar_menu_icon);
        mMenuBtn.setOnClickListener(menuBtnListner);
        roomRefreshView = findViewById(R.id.roomstatus_content);
        bottom_home_img.setImageResource(R.drawable.bottom_home_on);
        bottom_home_tv.setTextColor(getResources().getColor(R.color.color_bottom_button));
        bottom_request_service_img.setImageResource(R.drawable.bottom_request_off);
        bottom_request_service_tv.setTextColor(getResources().getColor(R.color.col03));
        roomNameView = findViewById(R.id.rs_room_name);

        //开启service
        startService(new Intent(this, NotificationService.class));

        roomNameView.setText(roomName);
        roomName = "";
        // Saved room and location are read from AppConfig; room_id decides below whether the room
        // list must be loaded before any status request.
        room_id = AppConfig.USER_ROOM;
        location_id = AppConfig.LOCATION_ID;
        roomNameView.setText("");
        roomRefreshView.setOnRefreshListener(roomRefreshListener);
        room_not_select = findViewById(R.id.room_not_select);
        re_room_sp = findViewById(R.id.re_room_sp);
        re_room_sp_line = findViewById(R.id.re_room_sp_line);
        re_room_tv = findViewById(R.id.re_room_tv);
        re_room_img = findViewById(R.id.re_room_img);
        roomList = new ArrayList<>();
        mNavigationView.getMenu().findItem(R.id.nav_roomstatus).setChecked(true);

        room_satus_rv = findViewById(R.id.room_satus_rv);
        re_room_tv.setVisibility(View.GONE);
        re_room_sp.setVisibility(View.VISIBLE);

        //刷新时图片不闪烁
        room_satus_rv.getItemAnimator().setChangeDuration(0L);
        // Two machine cards per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        room_satus_rv.setLayoutManager(layoutManager);
        mAdapter = new NewCountDownTimerAdapter(this);
        // The adapter attaches itself to the recycler view here and is released in onDestroy.
        mAdapter.bindAdapterToRecyclerView(room_satus_rv);
        roomList = new ArrayList<>();

        // With no rooms loaded or no saved room id, the rooms are fetched first; locationCallback
        // then builds the spinner and loads the saved room's status if that room is still listed.
        if (roomList == null || roomList.size() <= 0 || TextUtils.isEmpty(room_id)) {
            initRoomList();
        } else {
            Roomadapter<LocationResponse.Room> adapter = new Roomadapter<LocationResponse.Room>(MainActivity.this, R.layout.support_simple_spinner_dropdown_item, roomList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            re_room_sp.setAdapter(adapter);
            re_room_sp.setSelection(AppConfig.ROOM_NUM, true);
            re_room_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    AppConfig.ROOM_NUM = position;
                    AppConfig.USER_ROOM = roomList.get(position).getRoomIdTrue();
                    room_id = AppConfig.USER_ROOM;
                    room_not_select.setVisibility(View.GONE);
                    room_satus_rv.setVisibility(View.VISIBLE);
                    initData(true);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            re_room_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    re_room_sp.performClick();
                }
            });
            initData(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNavigationView.getMenu().findItem(R.id.nav_roomstatus).setChecked(true);
        Log.e("0099", "onResume: ");
        // Registration happens on every resume because onPause always unregisters, so each
        // onResume needs a fresh registration of the same receiver object.
        if (netWorkStateReceiver == null) {
            netWorkStateReceiver = new NetWorkStateReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // From Android 13 a receiver registered at runtime must state whether other apps may send
        // to it; this one is kept private to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(netWorkStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(netWorkStateReceiver, filter);
        }
        // When online, the token and balance are refreshed from the server. When offline, the
        // cached hex token is decoded so the last known bytes stay available.
        if (isNetworkAvailable()) {
            refreshBlance();
        } else {
            mToken = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN);
        }
    }

    /**
     * Shows the progress bar and requests the location's rooms; the reply arrives in
     * locationCallback.
     */
    private void initRoomList() {
        progressBarOn();
        WbApiModule.getLocation(locationCallback);
    }

    private Callback<LocationResponse> locationCallback = new Callback<LocationResponse>() {
        @Override
        public void onResponse(Call<LocationResponse> call, Response<LocationResponse> response) {
            // Code 200 builds the spinner, 401 logs the user out, and any other code shows the
            // server's error text in a dialog.
            int code = response.code();
            String msg = Utils.getErrorFromResponse(response);
            if (code == 200) {
                // The server's list becomes roomList itself, so the placeholder appended below is
                // added to this same list.
                roomList = response.body().getRooms();
                // A location without rooms swaps the spinner for a text view whose tap explains
                // that no room was found, and the grid is hidden.
                if (roomList.isEmpty()) {
                    progressBarOff();
                    room_not_select.setVisibility(View.VISIBLE);
                    room_satus_rv.setVisibility(View.GONE);
                    re_room_tv.setVisibility(View.VISIBLE);
                    re_room_sp.setVisibility(View.GONE);
                    re_room_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonDialog.openSingleDialog(MainActivity.this, getString(R.string.room_not_found), "");
                        }
                    });
                } else {
                    // The placeholder is appended as the last entry with id "0".
                    // Roomadapter.getCount drops the last entry, so with 3 rooms the list holds 4
                    // items, the drop-down shows 3, and index 3 is the placeholder selected when
                    // no room is chosen.
                    LocationResponse.Room temp = new LocationResponse.Room();
                    temp.setRoomId("0");
                    temp.setRoomIdTrue("0");
                    temp.setRoomName("select your room");
                    roomList.add(roomList.size(), temp);
                    Roomadapter<LocationResponse.Room> adapter = new Roomadapter<LocationResponse.Room>(MainActivity.this, R.layout.support_simple_spinner_dropdown_item, roomList);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    re_room_sp.setAdapter(adapter);
                    if (!TextUtils.isEmpty(room_id)) {

                        // Defaults to the placeholder's index so that a saved id missing from the
                        // list leaves "select your room" shown.
                        AppConfig.ROOM_NUM = roomList.size() - 1;
                        boolean isContainRoomId = false;
                        // Linear search for the saved room id; the first match supplies the
                        // spinner index and the room name used for new bookings.
                        for (int i = 0; i < roomList.size(); i++) {
                            if (room_id.equals(roomList.get(i).getRoomIdTrue())) {
                                AppConfig.ROOM_NUM = i;
                                roomName = roomList.get(i).getRoomName();
                                isContainRoomId = true;
                                break;
                            }
                        }
                        if (isContainRoomId) {
                            room_not_select.setVisibility(View.GONE);
                            room_satus_rv.setVisibility(View.VISIBLE);
                            // The saved room is still part of the location, so its status loads at
                            // once and roomStatusCallback later turns the progress bar off.
                            initData(true);
                        } else {
                            progressBarOff();
                            room_not_select.setVisibility(View.VISIBLE);
                            room_satus_rv.setVisibility(View.GONE);
                        }
                        // Applied after the search so the spinner shows either the saved room or
                        // the placeholder.
                        re_room_sp.setSelection(AppConfig.ROOM_NUM, true);
                    } else {
                        // No saved room: the placeholder and the "not selected" hint are shown and
                        // both progress indicators stop.
                        progressBarOff();
                        re_room_sp.setSelection(roomList.size() - 1, true);
                        room_not_select.setVisibility(View.VISIBLE);
                        room_satus_rv.setVisibility(View.GONE);
                        roomRefreshView.setRefreshing(false);
                    }
                    // Picking a real room stores its index and id in AppConfig, where onPause
                    // saves them, and loads that room's status.
                    re_room_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Selecting the placeholder changes nothing: it has no real room
                            // behind it, so the saved room and the hint stay.
                            if (position != roomList.size() - 1) {
                                AppConfig.ROOM_NUM = position;
                                // getRoomIdTrue, not getRoomId, is the value matched against the
                                // saved room and sent with the status request.
                                AppConfig.USER_ROOM = roomList.get(position).getRoomIdTrue();
                                room_id = AppConfig.USER_ROOM;
                                roomName = roomList.get(position).getRoomName();
                                room_not_select.setVisibility(View.GONE);
                                // roomName is updated so bookings made from this room store its
                                // name.
                                initData(true);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    // Tapping the arrow image opens the same drop-down as tapping the spinner.
                    re_room_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            re_room_sp.performClick();
                        }
                    });
                }
            } else if (code == 401) {
                logout(getString(R.string.err_session_expired_msg));
            } else {
                progressBarOff();
                CommonDialog.openSingleDialog(MainActivity.this, getString(R.string.err_title_loc_not_found), msg);
            }
        }

        @Override
        public void onFailure(Call<LocationResponse> call, Throwable t) {
            // On a network failure the grid is hidden and the hint shown; the spinner gets no
            // adapter on this path.
            progressBarOff();
            CommonDialog.openSingleDialog(MainActivity.this,
                    getString(R.string.err_title_server_new),
                    getString(R.string.err_msg_try_again_new));
            t.printStackTrace();
            room_not_select.setVisibility(View.VISIBLE);
            room_satus_rv.setVisibility(View.GONE);
        }
    };


    /**
     * Swip Loading Listening
     */
    private SwipeRefreshLayout.OnRefreshListener roomRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Refreshes only once rooms are loaded. initData(false) leaves the progress bar off
            // because the swipe spinner is already showing, and roomStatusCallback stops that
            // spinner.
            if (roomList.size() >= 1) {
                initData(false);
            } else {
                roomRefreshView.setRefreshing(false);
            }
        }
    };

    /**
     * Requests the current room's machine status when the device is online, and roomStatusCallback
     * handles the reply. showIndicator is true for user actions and false for pull-to-refresh.
     * When offline, both indicators stop and a dialog asks the user to check the connection.
     */
    public void initData(boolean showIndicator) {
        if (Utils.isNetworkAvailable(MainActivity.this)) {
            if (showIndicator) {
                progressBarOn();
            }
            // With no room chosen yet, only the swipe spinner is stopped.
            if (TextUtils.isEmpty(room_id)) {
                roomRefreshView.setRefreshing(false);
            } else {
                room_not_select.setVisibility(View.GONE);
                room_satus_rv.setVisibility(View.VISIBLE);
                // location_id was copied from AppConfig in onCreate, while getCustomId reads
                // AppConfig.LOCATION_ID directly.
                WbApiModule.getNewRoomStatus(roomStatusCallback, location_id, room_id);
            }
        } else {
            roomRefreshView.setRefreshing(false);
            if (showIndicator) {
                progressBarOff();
            }
            CommonDialog.openSingleDialog(this, getString(R.string.err_refill_title), getString(R.string.check_internet));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open navigation drawer; only a later press leaves the screen.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            onBackAction();
        }
    }

    private void onBackAction(){
        finish();
    }

    /**
     * The action-bar menu button closes the screen in the same way that back does when the drawer
     * is shut.
     */
    private View.OnClickListener menuBtnListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackAction();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the adapter created in onCreate after the base class teardown.
        mAdapter.destroy();
    }

    /**
     * Turns a status reply into the machine list. Both indicators stop before the code is checked,
     * so every outcome ends them.
     */
    private Callback<RoomStatesBean> roomStatusCallback = new Callback<RoomStatesBean>() {

        @Override
        public void onResponse(Call<RoomStatesBean> messageModelCall, Response<RoomStatesBean> response) {
            roomRefreshView.setRefreshing(false);
            progressBarOff();
            int code = response.code();
            String msg = Utils.getErrorFromResponse(response);
            if (code == 200) {
                list = new ArrayList<>();
                // A 200 reply can still carry error text, which is then shown instead of the
                // machines.
                if (msg != null && msg.length() > 0) {
                    CommonDialog.openSingleDialog(MainActivity.this, "", msg);
                } else {
                    // Only these two data_status values lead to a machine list; any other value
                    // reports that the room was not found.
                    if (response.body().getData().getData_status().equals("100") || response.body().getData().getData_status().equals("1001")) {
                        List<RoomStatesBean.DataBean.DryersBean> dryersBeanList = response.body().getData().getDryers();
                        List<RoomStatesBean.DataBean.WashersBean> washersBeanList = response.body().getData().getWashers();
                        //获取收到数据时的时间
                        Long responseTime = System.currentTimeMillis();
                        // Washers are added first and dryers after them, so grid positions follow
                        // that order. Every entry gets the same responseTime and starts with no
                        // booking flag.
                        for (int i = 0; i < washersBeanList.size(); i++) {
                            list.add(new WasherBean(washersBeanList.get(i).getLabel_id(), washersBeanList.get(i).getSatus(), washersBeanList.get(i).getLeft_time(), washersBeanList.get(i).getStatus_text(), false,responseTime));

                        }
                        for (int i = 0; i < dryersBeanList.size(); i++) {
                            list.add(new WasherBean(dryersBeanList.get(i).getLabel_id(), dryersBeanList.get(i).getSatus(), dryersBeanList.get(i).getLeft_time(), dryersBeanList.get(i).getStatus_text(), false,responseTime));
                        }

                        // The order matters. The saved bookings first set each machine's flag,
                        // then refreshLocalData updates saved times and marks finished machines,
                        // and only then does the adapter receive the list, so its cards show the
                        // booking state.
                        getListBookStatus(list);
                        //刷新本地数据，再刷新recycle数据
                        refreshLocalData(list,-1,false);
                        mAdapter.setNewData(list, response.body());

                    } else {
                        CommonDialog.openSingleDialog(MainActivity.this, "", "Room not found.");
                    }
                }
            } else {
                CommonDialog.openSingleDialog(MainActivity.this, "", msg);
            }
        }

        @Override
        public void onFailure(Call<RoomStatesBean> call, Throwable t) {
            // A failed request only stops the indicators; the grid keeps its previous data.
            roomRefreshView.setRefreshing(false);
            progressBarOff();
        }
    };

    //针对相同的locationId，展示预定信息
    private void getListBookStatus(List<WasherBean> mWasherList) {
        // Merges the bookings saved for this user into the fresh machine list. A machine with the
        // same custom id and time left above zero updates the booking's left time and end time.
        // For example, a left time of "300" received at time t gives 300000 ms, with t + 300000 as
        // the end time.
        if (mWasherList == null || mWasherList.size() <= 0) {

        } else {
            WashStatusBySave washStatusBySave = SpUtils.getWashStatusBySave(this,AppConfig.USER_ID);
            // Nothing is rewritten when the user has no saved bookings.
            if (washStatusBySave != null && washStatusBySave.getWashStatusList().size() > 0) {
                for (WashStatus mWash : washStatusBySave.getWashStatusList()) {
                    //如果当前预定是本住宅的
                    for (WasherBean mWah : mWasherList) {
                        // Machines are matched by location, current room and label, so a booking
                        // saved from another room never matches here.
                        String machineId = getCustomId(mWah.getLableid());
                        // LocationId+房间号+ machineId，如果三者都相同就说明是同一台洗衣机
                        if (mWash.getCustomId().equals(machineId) && conversionLeftTime(mWah.getLeftTime()) > 0 ) {
                            // Both values come from this reply's responseTime, so the end time
                            // follows the server's countdown and not the moment of booking.
                            mWash.setLeft_time(conversionLeftTime(mWah.getLeftTime()));
                            mWash.setEndTime(mWah.getResponseTime() + conversionLeftTime(mWah.getLeftTime()));
                        }
                    }

                    //如果之前设定预定的设备已经到时了，本地数据也要更新
                    if (mWash.getBook() && mWash.getEndTime() > System.currentTimeMillis()) {
                        // Still booked and its end time is in the future, so the booking stays on.
                        mWash.setBook(true);
                    } else {
                        // Either never booked or its end time has passed, so the booking is
                        // switched off in storage.
                        mWash.setBook(false);
                    }

                    //把本地的预定状态同步到设备列表
                    for (WasherBean mWah : mWasherList) {
                        // Copies the saved booking flag onto each machine of this room with the
                        // same custom id, and the grid shows that flag as its booked mark.
                        if (getCustomId(mWah.getLableid()).equals(mWash.getCustomId())) {
                            mWah.setSub(mWash.getBook());
                        }
                    }
                }
                //保存本地
                SpUtils.putWashStatusBySave(this, washStatusBySave, AppConfig.USER_ID);
            }
        }
    }

    /**
     * 刷新本地存的预定数据
     * @param washerBeanList 设备列表
     * @param position  -1为spn刷新，其余为item刷新
     * @param isBook    预定/取消预定
     */
    public void refreshLocalData(List<WasherBean> washerBeanList,int position,boolean isBook) {
        // A null or empty list is only logged; nothing is saved, no service is started and no
        // event is posted.
        if (washerBeanList == null || washerBeanList.size() <= 0) {
            Log.e("tag", "NewRoomStatusActivity:washerBeanList没有数据,请重新传参");
        } else {
            //获取本地数据
            WashStatusBySave washStatusBySave = SpUtils.getWashStatusBySave(this,AppConfig.USER_ID);
            // roomStatusCallback passes -1. Any other value is the index of a machine whose
            // booking was just toggled, with isBook as the new state.
            if (position == -1){ //刷新时

                //刷新本地数据-标记已经过期的本地数据
                if (washStatusBySave != null && washStatusBySave.getWashStatusList().size() > 0) {
                    for (WasherBean mWah : washerBeanList) {
                        if (washStatusBySave.getWashStatusList() != null && washStatusBySave.getWashStatusList().size() > 0) {
                            for (WashStatus mWash : washStatusBySave.getWashStatusList()) {

                                // Live time updates the saved booking. Time left above zero sets
                                // the left time and an end time based on responseTime. Zero, or a
                                // value that cannot be parsed, marks the saved entry obsolete.
                                if (getCustomId(mWah.getLableid()).equals(mWash.getCustomId())) {
                                    if (conversionLeftTime(mWah.getLeftTime()) > 0) {
                                        Long left = conversionLeftTime(mWah.getLeftTime());
                                        mWash.setLeft_time(left);
                                        mWash.setEndTime(mWah.getResponseTime() + left);
                                    } else {
                                        //把当前machine从本地去掉
                                        mWash.setObsolete(true);
                                    }
                                }
                            }
                        }
                    }
                }

            }else { //item刷新

                if (washStatusBySave != null && washStatusBySave.getWashStatusList().size() > 0) {
                    // The list is indexed directly, so position must be a valid index of
                    // washerBeanList.
                    WasherBean washerBean = washerBeanList.get(position);
                    if (isBook) {
                        //当前状态是预定
                        Long left = conversionLeftTime(washerBean.getLeftTime());
                        // The new entry's end time is responseTime plus the left time, and it
                        // keeps the current room name and room id.
                        WashStatus washStatusAppend = new WashStatus(washerBean.getLableid(), left, washerBean.getSub(), getCustomId(washerBean.getLableid()), washerBean.getResponseTime() + left, roomName, room_id);
                        washStatusBySave.getWashStatusList().add(washStatusAppend);
                    } else {
                        //当前状态是取消预定
                        for (WashStatus washStatus : washStatusBySave.getWashStatusList()) {
                            // Cancelling copies the machine's current flag onto each saved entry
                            // with the same custom id; the entry stays in the list.
                            if (washStatus.getCustomId().equals(getCustomId(washerBean.getLableid()))) {
                                washStatus.setBook(washerBean.getSub());
                            }
                        }
                    }
                } else {
                    //本地还没有预定数据
                    if (isBook) {
                        //初始化集合，将预定数据存入其中
                        List<WashStatus> washStatusList = new ArrayList<>();
                        // With nothing saved yet, every machine flagged as booked in the list is
                        // stored, not only the one at position.
                        for (WasherBean washBean : washerBeanList) {
                            if (washBean.getSub()) {
                                Long left = conversionLeftTime(washBean.getLeftTime());
                                WashStatus washStatus = new WashStatus(washBean.getLableid(), left, washBean.getSub(), getCustomId(washBean.getLableid()), washBean.getResponseTime() + left, roomName, room_id);
                                washStatusList.add(washStatus);
                            }
                        }
                        washStatusBySave = new WashStatusBySave();
                        washStatusBySave.setWashStatusList(washStatusList);
                    }
                }
            }
            // Written under the current user's id, which is the same key that getListBookStatus
            // and isBookFive read.
            SpUtils.putWashStatusBySave(this, washStatusBySave,AppConfig.USER_ID);

            //开始更新service
            startService(new Intent(this, NotificationService.class));

            if (washStatusBySave != null) {
                // The saved object itself is posted, so subscribers such as the notification
                // service receive the bookings as just stored.
                EventBus.getDefault().post(washStatusBySave);
                Log.e("tag", "NewRoomStatus发送通知给service");
            }
        }
    }

    private Long conversionLeftTime(String leftTime) {
        // Parses the left time as whole seconds and returns milliseconds, so "90" gives 90000. A
        // value that is not a whole number is logged and gives 0, which callers treat as no time
        // left.
        Long left = 0L;
        try {
            left = Long.parseLong(leftTime);
            left *= 1000L;//Long型毫秒数
        } catch (NumberFormatException e) {
            Log.e("tag", "NewRoomStatusActivity:Number格式化异常,leftTime不能转化为Long");
        }
        return left;
    }

    //由LocationId、房间号和设备标签组成设备的唯一标识
    private String getCustomId(String LableId) {
        // Builds the id shared by machines and saved bookings from the location, the current room
        // and the label; location "12", room "5" and label "W3" give "12_5_W3".
        return AppConfig.LOCATION_ID + "_" + room_id + "_" + LableId;
    }

    /**
     * Returns true when five or more saved bookings are on, counted across every room the user has
     * saved. A booking whose time has passed still counts until getListBookStatus switches its
     * flag off.
     */
    public boolean isBookFive(){
        WashStatusBySave washStatusBySave = SpUtils.getWashStatusBySave(MainActivity.this,AppConfig.USER_ID);
        int n = 0;
        boolean isBook = false;
        if (washStatusBySave != null && washStatusBySave.getWashStatusList().size() > 0){
            for (WashStatus washStatus : washStatusBySave.getWashStatusList()){
                if (washStatus.getBook()){
                    n++;
                }
            }
        }
        if (n>=5){
            isBook = true;
        }
        return isBook;
    }

/**
 * Spinner adapter over the room list whose last entry is the placeholder. Rows take names from the
 * static roomList by position, not from the adapter's own items.
 */
class Roomadapter<T> extends ArrayAdapter {

    public Roomadapter(Context context, int textViewResourceId, List<LocationResponse.Room> objects) {
        super(context, textViewResourceId, objects);
    }

    //最后一项是提示项，不在下拉列表中显示
    @Override
    public int getCount() {
        // Hiding the last entry keeps the placeholder out of the drop-down, so 4 items report 3;
        // an empty list reports 0.
        int count = super.getCount();
        return count>0 ? count-1:count;
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(MainActivity.this).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(roomList.get(position).getRoomName());
        // Drop-down rows cut long names at 12 ems with an ellipsis, while the closed spinner below
        // allows 15 ems and centres the text.
        textView.setMaxEms(12);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(13);
        return convertView;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(MainActivity.this).inflate(android.R.layout.simple_spinner_item, parent, false);
        }
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(roomList.get(position).getRoomName());
        textView.setMaxEms(15);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(13);
        textView.setGravity(Gravity.CENTER);
        return convertView;
    }
    }
    /**
     * With a saved token list, the session is verified first, and a successful verify then
     * requests a new token. Without a list, a token is requested directly. tokenApiCalled blocks
     * both while a call is pending.
     */
    private void refreshBlance() {
        if(! "".equals(AppConfig.TOKEN_LIST)){
            if(! tokenApiCalled){
                verifyToken();
            }
        } else {
            if(! tokenApiCalled){
                getToken();
            }
        }
    }

    private void getToken() {
        tokenApiCalled = true;
        WbApiModule.getToken(tokenCallback, "");
    }


    private void verifyToken() {
        tokenApiCalled = true;
        WbApiModule.verifyToken(verifyTokenCallback);
    }

    private Callback<TokenResponse> tokenCallback = new Callback<TokenResponse>() {

        @Override
        public void onResponse(Call<TokenResponse> messageModelCall, Response<TokenResponse> response) {
            tokenApiCalled = false;
            int code = response.code();
            String msg = Utils.getErrorFromResponse(response);
            Log.w("Okhttp-----","msg==="+msg);
            if (code == 200) {
                // Stores the new hex token, and the balance is derived from its decoded bytes.
                AppConfig.VALUE_TOKEN = response.body().getToken();
                AppConfig.SHELL_KEY = "56000132303230303232373039353031313733";
                mToken = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN);
                AppConfig.ACNT_BALANCE = Utils.getBalanceFromValue(mToken,false);
                Log.e("mmm1", "---"+AppConfig.ACNT_BALANCE);
            } else{
                // On any other code the cached token is decoded and, if it is not empty, its
                // balance is saved, so ConfigManager keeps the last known balance.
                progressBarOff();
                mToken = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN);
                if(! ByteUtils.isEmpty(mToken)) {
                    int balance = Utils.getBalanceFromValue(mToken,false);
                    ConfigManager.saveAcntBalance(balance);
                }
                if (code == 401) {
                    logout(getString(R.string.err_session_expired_msg));
                }else if(code==504){
                    if(progressBar.isShown()){
                        progressBarOff();
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<TokenResponse> call, Throwable t) {
            // Cleared first so a later resume can request the token again.
            tokenApiCalled=false;
            if(progressBar.isShown()){
                progressBarOff();
            }
            // Same fallback to the cached token. The retry dialog appears only when a cached token
            // exists and a user id is set.
            mToken = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN);
            if(! ByteUtils.isEmpty(mToken)) {
                int balance = Utils.getBalanceFromValue(mToken,false);
                ConfigManager.saveAcntBalance(balance);
                if(TextUtils.isEmpty(mainId)){
                    return;
                }
                CommonDialog.openSingleDialog(mContext,getString(R.string.network_too_low),getString(R.string.refresh_and_try_again));
            }

        }
    };

    private Callback<VerifyTokenResponse> verifyTokenCallback = new Callback<VerifyTokenResponse>() {
        @Override
        public void onResponse(Call<VerifyTokenResponse> call, Response<VerifyTokenResponse> response) {
            // Cleared first so later refreshes are not blocked, even though getToken below sets it
            // again.
            tokenApiCalled = false;
            if(progressBar.isShown()){
                progressBarOff();
            }
            String msg = Utils.getErrorFromResponse(response);
            int code = response.code();
            if (code == 200) {
                String token = response.body().getToken();
                // A valid session fetches a fresh token and then starts draining the background
                // queue.
                getToken();
                // The file holds a JSON map from device name to pending tokens. Each token may
                // carry an "UPDATE-" prefix, which is stripped before sending.
                String data = Utils.readStringFromFile();
                if (!TextUtils.isEmpty(data)) {
                    bgUploadMap = gson.fromJson(data, new TypeToken<HashMap<String, ArrayList<String>>>() {
                    }.getType());
                    if (bgUploadMap != null) {
                        // 遍历键的副本，循环中会删除空的条目
                        for (String key : new ArrayList<>(bgUploadMap.keySet())) {
                            Log.i("robin1", "onReceive: key= " + key + "  value= " + bgUploadMap.get(key));
                            ArrayList<String> list = bgUploadMap.get(key);
                            // Only the first token of the first non-empty device is sent.
                            // targetDeviceName and targetDeviceNameToken record it so that
                            // verifyToken4bgCallback can remove it later. Empty devices met before
                            // it are deleted, and the file is rewritten each time.
                            if (list != null && list.size() > 0) {
                                targetDeviceName = key;
                                targetDeviceNameToken = list.get(0);
                                WbApiModule.verifyTokenBackground(verifyToken4bgCallback, list.get(0).replace("UPDATE-", ""));
                                break;
                            } else {
                                bgUploadMap.remove(key);
                                Utils.writeStringToFile(gson.toJson(bgUploadMap));
                            }
                        }
                    }
                }
            } else {
                progressBarOff();
                if (code == 401) {
                    logout(getString(R.string.err_session_expired_msg));
                }

            }
        }

        @Override
        public void onFailure(Call<VerifyTokenResponse> call, Throwable t) {
            tokenApiCalled = false;
        }
    };

    /**
     * Drains the queue one token per call. The map is read again from the file, the token just
     * sent is removed, and the next token goes out from the same device or, once that device is
     * empty, from the next non-empty one. Any response, whatever its code, moves the queue on; a
     * failure stops it until verifyTokenCallback starts it again.
     */
    private Callback<VerifyTokenResponse> verifyToken4bgCallback = new Callback<VerifyTokenResponse>() {
        @Override
        public void onResponse(Call<VerifyTokenResponse> call, Response<VerifyTokenResponse> response) {
            String data = Utils.readStringFromFile();
            if (!TextUtils.isEmpty(data)) {
                bgUploadMap = gson.fromJson(data, new TypeToken<HashMap<String, ArrayList<String>>>() {
                }.getType());
                if (bgUploadMap != null) {

                    ArrayList<String> list = bgUploadMap.get(targetDeviceName);
                    // If the file no longer holds this token, nothing more is sent and the chain
                    // ends here.
                    if (list != null && list.contains(targetDeviceNameToken)) {
                        list.remove(targetDeviceNameToken);
                        Utils.writeStringToFile(gson.toJson(bgUploadMap));
                        // The device is done: its key is removed, and the search for the next
                        // device repeats the loop used in verifyTokenCallback.
                        if (list.size() <= 0) {
                            progressBarOff();
                            bgUploadMap.remove(targetDeviceName);
                            Utils.writeStringToFile(gson.toJson(bgUploadMap));
                            // 遍历键的副本，循环中会删除空的条目
                            for (String key : new ArrayList<>(bgUploadMap.keySet())) {
                                Log.i("robin1", "onReceive: key= " + key + "  value= " + bgUploadMap.get(key));
                                ArrayList<String> list2 = bgUploadMap.get(key);
                                if (list2 != null && list2.size() > 0) {
                                    targetDeviceName = key;
                                    targetDeviceNameToken = list2.get(0);
                                    WbApiModule.verifyTokenBackground(verifyToken4bgCallback, list2.get(0).replace("UPDATE-", ""));
                                    break;
                                } else {
                                    bgUploadMap.remove(key);
                                    Utils.writeStringToFile(gson.toJson(bgUploadMap));
                                }
                            }
                            return;
                        }
                        // Tokens remain for this device, so the next one goes out under the same
                        // device name.
                        targetDeviceNameToken = list.get(0);
                        WbApiModule.verifyTokenBackground(verifyToken4bgCallback, list.get(0).replace("UPDATE-", ""));
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<VerifyTokenResponse> call, Throwable t) {
            progressBarOff();
        }
    };
    @Override
    protected void onPause() {
        // Pairs with the registration in onResume.
        unregisterReceiver(netWorkStateReceiver);
        super.onPause();
        // Stores the location and the selected room, which onItemSelected keeps current in
        // AppConfig.USER_ROOM.
        ConfigManager.saveRoom(AppConfig.LOCATION_ID, AppConfig.USER_ROOM);
    }

    public void showDialog(Context context, String title) {
        CommonDialog.openSingleDialog(context, title, "");
    }


    /**
     * Handles connectivity-change broadcasts while the activity is resumed, reloading rooms and
     * status when a connection is present.
     */
    public class NetWorkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("0099", "onReceive: 9" );
            // Before Android 5, wifi and mobile are checked by type. If either is connected, rooms
            // are reloaded when none are loaded and the status is shown with the progress bar. The
            // three connected branches act alike.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (wifiNetworkInfo.isConnected() && mobileNetworkInfo.isConnected()){
                    if (roomList.size() <= 0) {
                        initRoomList();
                    }
                    initData(true);
                }else if (wifiNetworkInfo.isConnected() && !mobileNetworkInfo.isConnected()){
                    if (roomList.size() <= 0) {
                        initRoomList();
                    }
                    initData(true);
                }else if (!wifiNetworkInfo.isConnected() && mobileNetworkInfo.isConnected()){
                    if (roomList.size() <= 0) {
                        initRoomList();
                    }
                    initData(true);
                }else{
                    CommonDialog.openSingleDialog(MainActivity.this, getString(R.string.err_refill_title), getString(R.string.check_internet));
                }
            }else{
                // From Android 5, having at least one known network counts as online. With a room
                // chosen, the rooms are fetched if none are loaded, and the status is requested
                // directly, without initData's network check or progress bar.
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] allNetworks = connectivityManager.getAllNetworks();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < allNetworks.length; i++){
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(allNetworks[i]);
                    sb.append(networkInfo.getTypeName() + " connect is " + networkInfo.isConnected());
                }
                if (allNetworks.length > 0){
                    if (!TextUtils.isEmpty(room_id)) {
                        if (roomList.size() <= 0) {
                            WbApiModule.getLocation(locationCallback);
                        }
                        WbApiModule.getNewRoomStatus(roomStatusCallback, location_id, room_id);
                    }
                }else{
                    // No known network at all: the user is asked to check the connection.
                    CommonDialog.openSingleDialog(MainActivity.this, getString(R.string.err_refill_title), getString(R.string.check_internet));
                }
            }
        }
    }
}
