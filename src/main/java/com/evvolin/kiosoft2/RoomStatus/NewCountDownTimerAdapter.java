/*
 * Shows a laundry room's washers, dryers and vending machines as a sectioned grid, each section
 * opened by a full-width header row with its "available of total" counts, and counts down the
 * minutes left on machines that are in use. setNewData replaces the machine list, reads the
 * section sizes from the room bean and starts a Timer that fires every 30 seconds. Binding records
 * each in-use washer or dryer in timerList; each tick subtracts 30 seconds from only those entries
 * and posts messages to a main-looper Handler. That Handler either redraws one row through a
 * payload bind or, when time runs out, reloads data or marks the machine out of order. destroy
 * must be called to stop the timer and drop queued messages.
 */
package com.evvolin.kiosoft2.RoomStatus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvolin.kiosoft2.MainActivity;
import com.evvolin.kiosoft2.R;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.ToastUtils;
import com.evvolin.kiosoft2.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Adapter positions interleave three headers with the flat machine list: with washernum 3,
 * dryernum 2 and 7 items, position 0 is the washer header, 1-3 are mList 0-2, 4 is the dryer
 * header, 5-6 are mList 3-4, 7 is the vending header and 8-9 are mList 5-6. Every bind path
 * converts a position back to an mList index by subtracting 1, 2 or 3 according to its section.
 */
public class NewCountDownTimerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "CountDownTimerAdapter->";

    /**
     * Supplies strings, colors and drawables, and receives callbacks for reloading, saving
     * subscription changes, the booking limit and status dialogs.
     */
    private MainActivity activity;
    /**
     * Washer and dryer totals from the room bean; they fix where the dryer and vending headers
     * sit, so they must match how mList is ordered.
     */
    private int washernum = 0;
    private int dryernum = 0;
    /**
     * Source of the available and total counts shown in the three headers; set only by setNewData,
     * so headers read it only when mList is non-empty.
     */
    private RoomStatesBean rsBean;


    /**
     * Machines in display order, washers first, then dryers, then vending machines; beans are
     * changed in place by the timer tick and by the subscribe button.
     */
    private List<WasherBean> mList = new ArrayList<>();
    private Timer mTimer;
    private MyTask mTask;
    /**
     * mList indices, stored as decimal strings, of in-use washers and dryers that have been bound
     * at least once; the timer counts down only these, so an in-use row never bound is not
     * decremented.
     */
    private List<String> timerList = new ArrayList<>();

    /**
     * Runs on the main looper so that results computed on the Timer thread change adapter data and
     * views on the UI thread.
     */
    private Handler mHandler;

    public NewCountDownTimerAdapter(MainActivity activity) {
        this.activity = activity;
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Code 1 carries an adapter position in arg1 for a one-row redraw; code 2 carries
                // an mList index for a machine whose time reached zero.
                switch (msg.what) {
                    case 1:
                        // The non-null payload makes RecyclerView call the three-argument
                        // onBindViewHolder with a non-empty payload list, taking its
                        // partial-refresh branch.
                        notifyItemChanged(msg.arg1, "update-time");
                        break;
                    case 2:
                        // Removing the string key stops later ticks from counting this index down
                        // again.
                        timerList.remove("" + msg.arg1);
                        if (Utils.isNetworkAvailable(activity)) {
                            // When online, finished machines are not edited here; initData(true)
                            // is called and the list is expected to arrive again through
                            // setNewData.
                            activity.initData(true);
                        } else {
                            // When offline, the finished machine is marked out of order locally:
                            // status "5", the out-of-order text and its subscription cleared,
                            // since its real state cannot be fetched.
                            WasherBean wBean = mList.get(msg.arg1);
                            wBean.setWasherStatus("5");
                            wBean.setStatusText(activity.getString(R.string.rs_st_ooo));
                            wBean.setSub(false);
                            mList.set(msg.arg1, wBean);
                            // The index -1 is passed here instead of a machine index, unlike the
                            // subscribe button, which passes the changed item's index.
                            activity.refreshLocalData(mList, -1, wBean.isSub);
                            CommonDialog.openSingleDialog(activity, activity.getString(R.string.err_refill_title), activity.getString(R.string.check_internet));
                        }
                        // A full refresh is used because header counts and several rows may have
                        // changed.
                        notifyDataSetChanged();
                        break;
                }
            }
        };
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
            // Headers (type 100) take the whole row and machine cells take half, so machines
            // appear two per row; with spanCount 4 a header gets 4 and a machine 2, and with an
            // odd spanCount such as 3 a machine gets 1.
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = getItemViewType(position);
                    int spanCount = gridManager.getSpanCount();
                    return type == 100 ? spanCount : spanCount / 2;
                }
            });
        }
    }

    /**
     * Attaching through setAdapter also triggers onAttachedToRecyclerView, where the span lookup
     * is installed if the layout manager is a GridLayoutManager.
     */
    public void bindAdapterToRecyclerView(RecyclerView mRvWashers) {
        mRvWashers.setAdapter(this);
    }

    /**
     * Synchronized with the timer task, so a tick never walks mList while it is being cleared and
     * refilled; the caller must pass washers, dryers and vending machines in that order to match
     * the section totals.
     */
    public synchronized void setNewData(List<WasherBean> osBeans, RoomStatesBean rsBbean) {
        // Stops the old timer and drops queued messages before the list changes, so indices
        // computed for the old list are never applied to the new one.
        destroy();
        washernum = rsBbean.getData().getWash_total();
        dryernum = rsBbean.getData().getDryer_total();
        rsBean = rsBbean;
        Log.e(TAG, "setNewData: ");
        // A fresh task is needed each time because a TimerTask that has been scheduled cannot be
        // scheduled again.
        mTask = new MyTask();
        // Old indices are cleared; the new list fills timerList again as its rows are bound.
        timerList.clear();
        mList.clear();
        mList.addAll(osBeans);
        notifyDataSetChanged();
        // destroy nulls the timer, so a new one is always made here; a cancelled Timer cannot
        // accept new tasks.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // First tick runs at once, then every 30 seconds; each tick removes exactly 30 seconds
        // from every tracked machine's left time.
        mTimer.schedule(mTask, 0, 30 * 1000);
    }


    /**
     * Safe to call repeatedly and before any data arrives, since the timer part runs only while
     * mTimer is non-null.
     */
    public void destroy() {
        // Clears redraw and time-up messages already queued by the timer thread so they are not
        // handled after the list is replaced.
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        if (mTimer != null) {
            Log.e(TAG, "destroy: ");
            // The task and the timer are both cancelled and purged, and mTimer set to null, so
            // setNewData builds a new pair.
            mTask.cancel();
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * View type 100 marks section headers and uses the header layout; every other position gets
     * the machine cell layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 100) { //full span
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.room_states_item_top, parent, false);
            return new Holdertop(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.washer_item_new, parent, false);

            return new Holder(view);

        }


    }

    /**
     * Entry point for both full and partial binds; header positions and empty payloads are always
     * rebound in full, while a payload, such as the countdown's "update-time", redraws the machine
     * cell and its listeners in place.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (mList.size() > 0) {
            // Header checks come first because header positions also satisfy the section range
            // tests below.
            if (position == 0 || position == washernum + 1 || position == washernum + dryernum + 2) {
                if (position == washernum + 1) {
                    ((Holdertop) holder).rs_ws_form.setText(activity.getResources().getString(R.string.rs_dryers));
                    ((Holdertop) holder).item_top_if.setVisibility(View.VISIBLE);
                    ((Holdertop) holder).rs_ws_available.setText(rsBean.getData().getDryer_available() + " " + activity.getString(R.string.rs_of) + " " + rsBean.getData().getDryer_total() + " " + activity.getString(R.string.rs_available));
                }
                if (position == 0) {
                    ((Holdertop) holder).rs_ws_form.setText(activity.getResources().getString(R.string.rs_washers));
                    ((Holdertop) holder).item_top_if.setVisibility(View.GONE);
                    ((Holdertop) holder).rs_ws_available.setText(rsBean.getData().getWash_available() + " " + activity.getString(R.string.rs_of) + " " + rsBean.getData().getWash_total() + " " + activity.getString(R.string.rs_available));
                }
                if (position == washernum + dryernum + 2) {
                    ((Holdertop) holder).rs_ws_form.setText(activity.getResources().getString(R.string.rs_VendingMachine));
                    ((Holdertop) holder).item_top_if.setVisibility(View.VISIBLE);
                    ((Holdertop) holder).rs_ws_available.setText(rsBean.getData().getVending_machine_available() + " "
                            + activity.getString(R.string.rs_of) + " " + rsBean.getData().getVending_machine_total() + " " + activity.getString(R.string.rs_available));
                }
            } else if (payloads.isEmpty()) {
                // No payload means a full bind, handled by the two-argument overload.
                onBindViewHolder(holder, position);

            } else {
                // partial refresh, e.g. the countdown update
                WasherBean bean;
                // Positions 1 to washernum are washers, one slot after the washer header.
                if (position < washernum + 1) {
                    bean = mList.get(position - 1);

                    ((Holder) holder).rs_ws_name.setText(activity.getString(R.string.rs_ws) + " #" + bean.getWasherName());
                    // Availability is decided by the status text before the status code, so an
                    // "Available" machine never starts a countdown even if its code is "1" or "4".
                    if ("Available".equals(bean.getStatusText())) {
                        ((Holder) holder).rs_ws_status.setText(activity.getString(R.string.rs_st_available));
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.color_green1));
                        ((Holder) holder).btnAction.setVisibility(View.GONE);
                        ((Holder) holder).tvTime.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).ivVdIcon.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setImageResource(R.drawable.ic_washer_avail);

                    } else if ("1".equals(bean.getWasherStatus()) || "4".equals(bean.getWasherStatus())) {
                        // Status "1" or "4" counts as in use; the contains check keeps the index
                        // listed once across repeated binds. The minutes shown are leftTime / 60 +
                        // 1 in whole seconds, so 125 s reads 3 min, 60 s reads 2 and 0 reads 1;
                        // leftTime must parse as a long here.
                        if (!timerList.contains(position - 1 + "")) {
                            timerList.add(position - 1 + "");
                        }
                        ((Holder) holder).tvTime.setVisibility(View.VISIBLE);
                        ((Holder) holder).tvTime.setText(Long.parseLong(bean.getLeftTime()) / 60 + 1 + " " + activity.getString(R.string.rs_min_left));
                        ((Holder) holder).ivIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).ivVdIcon.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setImageResource(R.drawable.ic_washer_inuse);
                        ((Holder) holder).btnAction.setVisibility(View.VISIBLE);
                        ((Holder) holder).rs_ws_status.setText(activity.getString(R.string.rs_st_use));
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.color_red));
                        // A subscribed machine shows the close icon and an unsubscribed one the
                        // open icon, matching what a tap on the button will do.
                        if (bean.getSub()) {
                            ((Holder) holder).icNoti.setBackground(activity.getResources().getDrawable(R.mipmap.ic_noti_close));
                        } else {
                            ((Holder) holder).icNoti.setBackground(activity.getResources().getDrawable(R.mipmap.ic_noti_open));

                        }
                    } else {
                        ((Holder) holder).ivIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).ivVdIcon.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setImageResource(R.drawable.ic_washer_out);
                        ((Holder) holder).tvTime.setVisibility(View.GONE);
                        ((Holder) holder).rs_ws_status.setText(bean.getStatusText());
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.col14));

                    }


                } else if (position < washernum + dryernum + 2) {
                    // Dryers sit after the washers and two headers, so two is subtracted.
                    bean = mList.get(position - 2);
                    ((Holder) holder).rs_ws_name.setText(activity.getString(R.string.rs_dr) + " #" + bean.getWasherName());
                    if ("Available".equals(bean.getStatusText())) {
                        ((Holder) holder).rs_ws_status.setText(activity.getString(R.string.rs_st_available));
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.color_green1));
                        ((Holder) holder).btnAction.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).ivVdIcon.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setImageResource(R.drawable.ic_dryer_avail);
                        ((Holder) holder).tvTime.setVisibility(View.GONE);
                    } else if ("1".equals(bean.getWasherStatus()) || "4".equals(bean.getWasherStatus())) {
                        if (!timerList.contains(position - 2 + "")) {
                            timerList.add(position - 2 + "");
                        }
                        ((Holder) holder).btnAction.setVisibility(View.VISIBLE);
                        ((Holder) holder).rs_ws_status.setText(activity.getString(R.string.rs_st_use));
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.color_red));

                        if (bean.getSub()) {
                            ((Holder) holder).icNoti.setBackground(activity.getResources().getDrawable(R.mipmap.ic_noti_close));
                        } else {
                            ((Holder) holder).icNoti.setBackground(activity.getResources().getDrawable(R.mipmap.ic_noti_open));
                        }
                        ((Holder) holder).ivIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).ivVdIcon.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setImageResource(R.drawable.ic_dryer_inuse);
                        ((Holder) holder).tvTime.setVisibility(View.VISIBLE);
                        ((Holder) holder).tvTime.setText(Long.parseLong(bean.getLeftTime()) / 60 + 1 + " " + activity.getString(R.string.rs_min_left));
                    } else {
                        ((Holder) holder).ivIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).ivVdIcon.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setImageResource(R.drawable.ic_dryer_out);
                        ((Holder) holder).tvTime.setVisibility(View.GONE);
                        ((Holder) holder).btnAction.setVisibility(View.GONE);
                        ((Holder) holder).rs_ws_status.setText(bean.getStatusText());
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.col14));

                    }

                } else {
                    // Anything past the dryer section is vending, three headers back; vending rows
                    // have only available or not, never join timerList and use their own icon
                    // view.
                    bean = mList.get(position - 3);
                    ((Holder) holder).rs_ws_name.setText(activity.getString(R.string.rs_machine) + " #" + bean.getWasherName());
                    if ("Available".equals(bean.getStatusText())) {
                        ((Holder) holder).rs_ws_status.setText(activity.getString(R.string.rs_st_available));
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.color_green1));
                        ((Holder) holder).btnAction.setVisibility(View.GONE);
                        ((Holder) holder).ivVdIcon.setImageResource(R.drawable.ic_vending_avail);
                        ((Holder) holder).ivVdIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).ivIcon.setVisibility(View.GONE);
                        ((Holder) holder).tvTime.setVisibility(View.GONE);

                    } else {
                        ((Holder) holder).ivVdIcon.setImageResource(R.drawable.ic_vending_out);

                        ((Holder) holder).ivIcon.setVisibility(View.GONE);
                        ((Holder) holder).ivVdIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).tvTime.setVisibility(View.GONE);
                        ((Holder) holder).btnAction.setVisibility(View.GONE);
                        ((Holder) holder).rs_ws_status.setText(bean.getStatusText());
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.col14));

                    }
                }

                // The chosen bean is kept for the click listener so the dialog reads the bean's
                // state at tap time, not at bind time.
                final WasherBean finalBean = bean;
                ((Holder) holder).rlBc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only machines that are neither available nor in use open the status
                        // dialog; taps on other cells do nothing here.
                        if (!"Available".equals(finalBean.getStatusText()) && !"1".equals(finalBean.getWasherStatus())
                                && !"4".equals(finalBean.getWasherStatus())) {
                            activity.showDialog(activity, finalBean.getStatusText());
                        }
                    }
                });

                ((Holder) holder).btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The icon is switched before the flag flips, so it shows the state after
                        // the tap.
                        if (bean.getSub()) {
                            ((Holder) holder).icNoti.setBackground(activity.getResources().getDrawable(R.mipmap.ic_noti_open));
                        } else {
                            // When the activity reports the subscription limit reached, a new
                            // subscription is refused and the method returns before the flag or
                            // data change; cancelling an existing one is always allowed.
                            if (activity.isBookFive()) {
                                ToastUtils.showShort(R.string.rs_up_to_five_units);
                                return;
                            } else {
                                ((Holder) holder).icNoti.setBackground(activity.getResources().getDrawable(R.mipmap.ic_noti_close));
                            }
                        }
                        // The bean in mList is changed in place, so the list passed to
                        // refreshLocalData already carries the new flag.
                        bean.setSub(!bean.getSub());
                        if (bean.getSub()) {
                            ToastUtils.showShort(R.string.rs_noti_active);
                        } else {
                            ToastUtils.showShort(R.string.rs_noti_cancel);
                        }

                        // The same section offsets as binding turn the captured position into the
                        // mList index of the changed machine.
                        if (position < washernum + 1) {
                            activity.refreshLocalData(mList, position - 1, bean.isSub);
                        } else if (position < washernum + dryernum + 2) {
                            activity.refreshLocalData(mList, position - 2, bean.isSub);
                        } else {
                            activity.refreshLocalData(mList, position - 3, bean.isSub);
                        }
                    }
                });
            }
        } else {

            // With no machines, only header positions are filled, with zero counts, because rsBean
            // may not be set yet; any non-header position is left unbound.
            if (position == 0 || position == washernum + 1 || position == washernum + dryernum + 2) {
                if (position == washernum + 1) {
                    ((Holdertop) holder).rs_ws_form.setText(activity.getResources().getString(R.string.rs_dryers));
                    ((Holdertop) holder).item_top_if.setVisibility(View.VISIBLE);
                    ((Holdertop) holder).rs_ws_available.setText(0 + " " + activity.getString(R.string.rs_of) + " " + 0 + " " + activity.getString(R.string.rs_available));
                }
                if (position == 0) {
                    ((Holdertop) holder).rs_ws_form.setText(activity.getResources().getString(R.string.rs_washers));
                    ((Holdertop) holder).item_top_if.setVisibility(View.GONE);
                    ((Holdertop) holder).rs_ws_available.setText(0 + " " + activity.getString(R.string.rs_of) + " " + 0 + " " + activity.getString(R.string.rs_available));
                }
                if (position == washernum + dryernum + 2) {
                    ((Holdertop) holder).rs_ws_form.setText(activity.getResources().getString(R.string.rs_VendingMachine));
                    ((Holdertop) holder).item_top_if.setVisibility(View.VISIBLE);
                    ((Holdertop) holder).rs_ws_available.setText(0 + " " + activity.getString(R.string.rs_of) + " " + 0 + " " + activity.getString(R.string.rs_available));
                }
            }
        }
    }

    /**
     * Full bind with the same section layout and status rules as the payload path, also used by it
     * when no payload is given.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (mList.size() > 0) {
            // Headers are matched first since their positions also fall inside the section range
            // tests below.
            if (position == 0 || position == washernum + 1 || position == washernum + dryernum + 2) {
                if (position == washernum + 1) {
                    ((Holdertop) holder).rs_ws_form.setText(activity.getResources().getString(R.string.rs_dryers));
                    ((Holdertop) holder).item_top_if.setVisibility(View.VISIBLE);
                    ((Holdertop) holder).rs_ws_available.setText(rsBean.getData().getDryer_available() + " " + activity.getString(R.string.rs_of) + " " + rsBean.getData().getDryer_total() + " " + activity.getString(R.string.rs_available));
                }
                if (position == 0) {
                    ((Holdertop) holder).rs_ws_form.setText(activity.getResources().getString(R.string.rs_washers));
                    ((Holdertop) holder).item_top_if.setVisibility(View.GONE);
                    ((Holdertop) holder).rs_ws_available.setText(rsBean.getData().getWash_available() + " " + activity.getString(R.string.rs_of) + " " + rsBean.getData().getWash_total() + " " + activity.getString(R.string.rs_available));
                }
                if (position == washernum + dryernum + 2) {
                    ((Holdertop) holder).rs_ws_form.setText(activity.getResources().getString(R.string.rs_VendingMachine));
                    ((Holdertop) holder).item_top_if.setVisibility(View.VISIBLE);
                    ((Holdertop) holder).rs_ws_available.setText(rsBean.getData().getVending_machine_available() + " "
                            + activity.getString(R.string.rs_of) + " " + rsBean.getData().getVending_machine_total() + " " + activity.getString(R.string.rs_available));
                }
            } else {
                WasherBean bean;
                // Washer section: mList index is position minus one header.
                if (position < washernum + 1) {
                    bean = mList.get(position - 1);

                    ((Holder) holder).rs_ws_name.setText(activity.getString(R.string.rs_ws) + " #" + bean.getWasherName());
                    // "Available" in the status text outranks the status code, as in the payload
                    // path.
                    if ("Available".equals(bean.getStatusText())) {
                        ((Holder) holder).rs_ws_status.setText(activity.getString(R.string.rs_st_available));
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.color_green1));
                        ((Holder) holder).btnAction.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).ivVdIcon.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setImageResource(R.drawable.ic_washer_avail);
                        ((Holder) holder).tvTime.setVisibility(View.GONE);

                    } else if ("1".equals(bean.getWasherStatus()) || "4".equals(bean.getWasherStatus())) {
                        // In-use washers register their mList index for the 30-second countdown;
                        // already listed indices are not added again.
                        if (!timerList.contains(position - 1 + "")) {
                            timerList.add(position - 1 + "");
                        }
                        ((Holder) holder).ivIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).ivVdIcon.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setImageResource(R.drawable.ic_washer_inuse);
                        ((Holder) holder).btnAction.setVisibility(View.VISIBLE);
                        ((Holder) holder).rs_ws_status.setText(activity.getString(R.string.rs_st_use));
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.color_red));
                        // Notification icon follows the subscription flag: close while subscribed,
                        // open otherwise.
                        if (bean.getSub()) {
                            ((Holder) holder).icNoti.setBackground(activity.getResources().getDrawable(R.mipmap.ic_noti_close));
                        } else {
                            ((Holder) holder).icNoti.setBackground(activity.getResources().getDrawable(R.mipmap.ic_noti_open));
                        }
                        ((Holder) holder).tvTime.setVisibility(View.VISIBLE);
                        ((Holder) holder).tvTime.setText(Long.parseLong(bean.getLeftTime()) / 60 + 1 + " " + activity.getString(R.string.rs_min_left));
                    } else {
                        ((Holder) holder).ivIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).ivVdIcon.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setImageResource(R.drawable.ic_washer_out);
                        ((Holder) holder).tvTime.setVisibility(View.GONE);
                        ((Holder) holder).btnAction.setVisibility(View.GONE);
                        ((Holder) holder).rs_ws_status.setText(bean.getStatusText());
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.col14));

                    }


                } else if (position < washernum + dryernum + 2) {
                    // Dryer section: position minus the washer and dryer headers.
                    bean = mList.get(position - 2);
                    ((Holder) holder).rs_ws_name.setText(activity.getString(R.string.rs_dr) + " #" + bean.getWasherName());
                    if ("Available".equals(bean.getStatusText())) {
                        ((Holder) holder).rs_ws_status.setText(activity.getString(R.string.rs_st_available));
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.color_green1));
                        ((Holder) holder).btnAction.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).ivVdIcon.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setImageResource(R.drawable.ic_dryer_avail);
                        ((Holder) holder).tvTime.setVisibility(View.GONE);


                    } else if ("1".equals(bean.getWasherStatus()) || "4".equals(bean.getWasherStatus())) {
                        // In-use dryers join the countdown under their mList index, not their
                        // adapter position.
                        if (!timerList.contains(position - 2 + "")) {
                            timerList.add(position - 2 + "");
                        }
                        ((Holder) holder).btnAction.setVisibility(View.VISIBLE);
                        ((Holder) holder).rs_ws_status.setText(activity.getString(R.string.rs_st_use));
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.color_red));

                        // Same icon rule as washers: close while subscribed, open otherwise.
                        if (bean.getSub()) {
                            ((Holder) holder).icNoti.setBackground(activity.getResources().getDrawable(R.mipmap.ic_noti_close));
                        } else {
                            ((Holder) holder).icNoti.setBackground(activity.getResources().getDrawable(R.mipmap.ic_noti_open));
                        }
                        ((Holder) holder).ivIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).ivVdIcon.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setImageResource(R.drawable.ic_dryer_inuse);
                        ((Holder) holder).tvTime.setVisibility(View.VISIBLE);
                        ((Holder) holder).tvTime.setText(Long.parseLong(bean.getLeftTime()) / 60 + 1 + " " + activity.getString(R.string.rs_min_left));
                    } else {
                        ((Holder) holder).ivIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).ivVdIcon.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setImageResource(R.drawable.ic_dryer_out);
                        ((Holder) holder).tvTime.setVisibility(View.GONE);
                        ((Holder) holder).btnAction.setVisibility(View.GONE);
                        ((Holder) holder).rs_ws_status.setText(bean.getStatusText());
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.col14));

                    }

                } else {
                    // Vending section: position minus all three headers; these rows never register
                    // a countdown.
                    bean = mList.get(position - 3);
                    ((Holder) holder).rs_ws_name.setText(activity.getString(R.string.rs_machine) + " #" + bean.getWasherName());
                    // Vending machines show only available or the raw status text in the
                    // out-of-service color.
                    if ("Available".equals(bean.getStatusText())) {
                        ((Holder) holder).rs_ws_status.setText(activity.getString(R.string.rs_st_available));
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.color_green1));
                        ((Holder) holder).btnAction.setVisibility(View.GONE);
                        ((Holder) holder).ivIcon.setVisibility(View.GONE);
                        ((Holder) holder).ivVdIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).ivVdIcon.setImageResource(R.drawable.ic_vending_avail);
                        ((Holder) holder).tvTime.setVisibility(View.GONE);

                    } else {
                        ((Holder) holder).ivIcon.setVisibility(View.GONE);
                        ((Holder) holder).ivVdIcon.setVisibility(View.VISIBLE);
                        ((Holder) holder).ivVdIcon.setImageResource(R.drawable.ic_vending_out);
                        ((Holder) holder).tvTime.setVisibility(View.GONE);
                        ((Holder) holder).btnAction.setVisibility(View.GONE);
                        ((Holder) holder).rs_ws_status.setText(bean.getStatusText());
                        ((Holder) holder).rs_ws_status.setTextColor(activity.getResources().getColor(R.color.col14));

                    }
                }

                // Captured so the click listener can read the current status of this exact bean
                // when tapped.
                final WasherBean finalBean = bean;
                ((Holder) holder).rlBc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog opens only for machines that are neither "Available" nor in
                        // use with code "1" or "4".
                        if (!"Available".equals(finalBean.getStatusText()) && !"1".equals(finalBean.getWasherStatus())
                                && !"4".equals(finalBean.getWasherStatus())) {
                            activity.showDialog(activity, finalBean.getStatusText());
                        }
                    }
                });

                ((Holder) holder).btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Tapping while subscribed always cancels; tapping while unsubscribed is
                        // checked against the booking limit first.
                        if (bean.getSub()) {
                            ((Holder) holder).icNoti.setBackground(activity.getResources().getDrawable(R.mipmap.ic_noti_open));
                        } else {
                            // At the limit a toast explains it and nothing else changes, leaving
                            // the icon and the flag as they were.
                            if (activity.isBookFive()) {
                                ToastUtils.showShort(R.string.rs_up_to_five_units);
                                return;
                            } else {
                                ((Holder) holder).icNoti.setBackground(activity.getResources().getDrawable(R.mipmap.ic_noti_close));
                            }
                        }
                        // The flag flips only after the checks above pass, and the toast reports
                        // the new state.
                        bean.setSub(!bean.getSub());
                        if (bean.getSub()) {
                            ToastUtils.showShort(R.string.rs_noti_active);
                        } else {
                            ToastUtils.showShort(R.string.rs_noti_cancel);

                        }

                        // Converts the captured adapter position to the mList index with the same
                        // offsets used when binding.
                        if (position < washernum + 1) {
                            activity.refreshLocalData(mList, position - 1, bean.isSub);
                        } else if (position < washernum + dryernum + 2) {
                            activity.refreshLocalData(mList, position - 2, bean.isSub);
                        } else {
                            activity.refreshLocalData(mList, position - 3, bean.isSub);
                        }
                    }
                });
            }
        } else {

            // Empty-list fallback: headers show zero of zero because rsBean may still be unset.
            if (position == 0 || position == washernum + 1 || position == washernum + dryernum + 2) {
                if (position == washernum + 1) {
                    ((Holdertop) holder).rs_ws_form.setText(activity.getResources().getString(R.string.rs_dryers));
                    ((Holdertop) holder).item_top_if.setVisibility(View.VISIBLE);
                    ((Holdertop) holder).rs_ws_available.setText(0 + " " + activity.getString(R.string.rs_of) + " " + 0 + " " + activity.getString(R.string.rs_available));
                }
                if (position == 0) {
                    ((Holdertop) holder).rs_ws_form.setText(activity.getResources().getString(R.string.rs_washers));
                    ((Holdertop) holder).item_top_if.setVisibility(View.GONE);
                    ((Holdertop) holder).rs_ws_available.setText(0 + " " + activity.getString(R.string.rs_of) + " " + 0 + " " + activity.getString(R.string.rs_available));
                }
                if (position == washernum + dryernum + 2) {
                    ((Holdertop) holder).rs_ws_form.setText(activity.getResources().getString(R.string.rs_VendingMachine));
                    ((Holdertop) holder).item_top_if.setVisibility(View.VISIBLE);
                    ((Holdertop) holder).rs_ws_available.setText(0 + " " + activity.getString(R.string.rs_of) + " " + 0 + " " + activity.getString(R.string.rs_available));
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        // A vending header is added only when the list has more items than washers and dryers
        // combined: with 3 washers, 2 dryers and 7 items the count is 10, while with exactly 5
        // items it is 7 and no vending header appears.
        if (mList.size() > (dryernum + washernum)) {
            return mList.size() + 3;
        } else {
            return mList.size() + 2;
        }

    }


    @Override
    public int getItemViewType(int position) {
        // Headers are reported as type 100, which drives both the header layout and the full-row
        // span; all other positions get the default type.
        if (position == 0 || position == washernum + 1 || position == washernum + dryernum + 2) return 100;
        return super.getItemViewType(position);
    }

    /**
     * Holds the header's title, available-count text and the extra text view shown only above
     * dryers and vending machines.
     */
    class Holdertop extends RecyclerView.ViewHolder {
        private TextView item_top_if, rs_ws_available, rs_ws_form;

        Holdertop(View item) {
            super(item);
            item_top_if = item.findViewById(R.id.item_top_if);
            rs_ws_available = item.findViewById(R.id.rs_ws_available);
            rs_ws_form = item.findViewById(R.id.rs_ws_form);
        }
    }

    /**
     * Holds one machine cell's views: the washer/dryer icon and the separate vending icon (only
     * one visible at a time), name, status, minutes-left text, subscribe button with its
     * notification icon, and the clickable background.
     */
    class Holder extends RecyclerView.ViewHolder {
        private ImageView ivIcon, icNoti;
        private ImageView ivVdIcon;
        private TextView rs_ws_name, rs_ws_status, tvTime;
        private RelativeLayout btnAction, rlBc;

        Holder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.rs_ws_icon);
            ivVdIcon = itemView.findViewById(R.id.rs_vd_icon);
            tvTime = itemView.findViewById(R.id.rs_ws_lefttime);
            btnAction = itemView.findViewById(R.id.rs_ws_sub);
            icNoti = itemView.findViewById(R.id.ic_noti_rs_ws);
            rs_ws_name = itemView.findViewById(R.id.rs_ws_name);
            rs_ws_status = itemView.findViewById(R.id.rs_ws_status);
            rlBc = itemView.findViewById(R.id.rs_rl_bc);
            Log.e("", "");

        }
    }

    /**
     * Timer-thread task that counts down in-use machines and hands all view work to mHandler.
     */
    class MyTask extends TimerTask {

        @Override
        public void run() {
            // Holds the adapter, as setNewData does, so new data never replaces the list mid-tick
            // and a tick's queued messages are dropped with it.
            synchronized (NewCountDownTimerAdapter.this) {
                // An empty list means no machines to count down, so the tick does nothing.
                if (mList.isEmpty()) return;
                int size = mList.size();
                Log.e(TAG, "size: " + timerList.size());
                // Walks every mList index but acts only on those registered in timerList by
                // binding.
                for (int i = 0; i < size; i++) {
                    if (timerList.contains(i + "")) {

                        WasherBean bean = mList.get(i);
                        // An empty left time is treated as finished: it is set to "0" and a
                        // time-up message is queued.
                        if (bean.getLeftTime().isEmpty()) {
                            bean.setLefttime("0");
                            Message message = mHandler.obtainMessage(2);
                            message.arg1 = i;
                            mHandler.sendMessage(message);
                        }
                        // Each tick removes 30 seconds; 45 becomes 15 and a redraw is queued,
                        // while 20 becomes -10 and the machine is treated as finished.
                        long left = Long.parseLong(bean.getLeftTime()) - 30;
                        if (left <= 0) {
                            // Left time is stored as "0" and the mList index is sent, which the
                            // handler uses to drop the entry from timerList.
                            bean.setLefttime("0");
                            Message message = mHandler.obtainMessage(2);
                            message.arg1 = i;
                            mHandler.sendMessage(message);

                        } else {
                            Log.e(TAG, "run: " + left);
                            // The reduced time is written back into the bean before the redraw is
                            // queued, so the partial bind shows the new minutes.
                            bean.setLefttime(left + "");
                            Message message = mHandler.obtainMessage(1);
                            // Converts the mList index to an adapter position: washers are shifted
                            // by one header, later items by two; vending indices never reach here
                            // because they never enter timerList.
                            if (i < washernum) {
                                message.arg1 = i + 1;
                            } else {
                                message.arg1 = i + 2;
                            }
                            mHandler.sendMessage(message);
                        }
                    }
                }
            }
        }
    }
}
