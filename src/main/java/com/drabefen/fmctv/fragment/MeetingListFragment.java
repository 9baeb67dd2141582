/*
 * One tab of the room list screen: on view creation it builds an empty adapter, hooks item clicks
 * and the left key, and asks the platform for this tab's rooms. The attend flag chooses between
 * the joinable rooms request and the rooms the user created. The answer comes back in onSuccess or
 * onFailure, and both end in answered(), which hides the loading view and turns the buttons back
 * on that refreshData turned off. The host activity is fetched through getManager() at each use
 * and checked for null there; rows are built by setView, which the adapter calls as its
 * LayoutView.
 */
package com.drabefen.fmctv.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.RoomListMangerActivity;
import com.drabefen.fmctv.base.BaseFragment;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.http.HttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.http.model.ResRoomInfo;
import com.drabefen.manager.adapter.CustomAdapter;

import java.util.ArrayList;

/**
 * 会议列表页签（RoomListMangerActivity 的“可参加”与“我创建的”）：从平台取会议室列表，
 * 点击一行由所在界面进入该会议室。
 */
public class MeetingListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        BaseHttpRequest.HttpResult, CustomAdapter.LayoutView {

    /**
     * The whole list in one page, as RoomlistActivity asks for it.
     */
    private static final int PAGE_SIZE = 10000;

    /**
     * Bound in bindViews and null until onCreateView, which is why setListFocus and onSuccess
     * check it.
     */
    private ListView listView;
    private CustomAdapter<ResRoomInfo> adapter;
    private boolean attend;
    /**
     * Set when the screen comes back to the front: the next list keeps the selected row.
     */
    private boolean resumed;

    /**
     * Must be set before the view is created, because onCreateView already sends the first request
     * with the current value; left unset it is false, which asks for the rooms the user created.
     */
    public void setAttend(boolean attend) {
        this.attend = attend;
    }

    /**
     * Cleared only by a successful answer, so after a failure the next successful list still keeps
     * the selection.
     */
    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meeting_list, container, false);
        // Order matters: initData and initListeners use listView, which bindViews fills, and
        // refreshData needs the adapter ready for the answer.
        bindViews(view);
        initData();
        initListeners();
        refreshData();
        return view;
    }

    @Override
    protected void bindViews(View view) {
        listView = (ListView) view.findViewById(R.id.meeting_list_listview);
    }

    @Override
    protected void initData() {
        adapter = new CustomAdapter<ResRoomInfo>(new ArrayList<ResRoomInfo>());
        adapter.setLayoutView(this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void initListeners() {
        listView.setOnItemClickListener(this);
        // Only the ACTION_DOWN of the left key is consumed; its ACTION_UP and every other key
        // return false and get the list's own handling.
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Left from the list goes back to this tab's button.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN
                        && getManager() != null) {
                    getManager().listViewKeyLeft();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Asks the platform for this tab's rooms; the tab and refresh buttons wait for the answer.
     */
    public void refreshData() {
        RoomListMangerActivity manager = getManager();
        // Detached or offline: nothing is sent, no loading view is shown and the buttons keep
        // their focus state.
        if (manager == null || !manager.hasNet()) {
            return;
        }
        if (manager.isNeedShowLoading) {
            manager.showLoading(getString(R.string.room_list_loading_list), false);
        }
        // The buttons stay unfocusable until answered() runs, so if the request never answers they
        // stay off.
        manager.setButtonFocus(false);
        if (attend) {
            new HttpRequest().getRoomList(this, null, 1, PAGE_SIZE);
        } else {
            new HttpRequest().getMyCreateRooms(this, null, 1, PAGE_SIZE);
        }
    }

    /**
     * Gives the list the focus; selectFirst also moves the selection to the first row.
     */
    public void setListFocus(boolean selectFirst) {
        if (listView == null) {
            return;
        }
        listView.requestFocus();
        if (selectFirst) {
            listView.setSelection(0);
        }
    }

    @Override
    public void onSuccess(String url, String result) {
        // The body is read as a JSON array of room objects.
        ArrayList<ResRoomInfo> roomInfos = new Gson().fromJson(result,
                new TypeToken<ArrayList<ResRoomInfo>>() {
                }.getType());
        if (listView != null) {
            // Read before updateData, so this is the row the user was on in the old list; for
            // example row 5 in a new list of 4 rows fails the bound check and the selection is not
            // restored.
            int selected = listView.getSelectedItemPosition();
            adapter.updateData(roomInfos);
            if (resumed && selected >= 0 && selected < adapter.getCount()) {
                listView.setSelection(selected);
            }
        }
        // Reset even when the view is gone, so only the first answer after a resume keeps the
        // selection.
        resumed = false;
        answered();
    }

    @Override
    public void onFailure(String url, int code, String result) {
        // The toast needs an attached activity; answered() still runs either way.
        if (getActivity() != null) {
            ToastUtils.showToast(getActivity(), R.string.meetlist_get_failure);
        }
        answered();
    }

    private void answered() {
        RoomListMangerActivity manager = getManager();
        if (manager != null) {
            manager.dismissLoading();
            manager.setButtonFocus(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (getManager() != null) {
            // The click position indexes the adapter directly, since no header rows are added to
            // this list.
            getManager().dealEnter(adapter.getItem(position).getRoomId());
        }
    }

    @Override
    public View setView(int position, View convertView, ViewGroup parent) {
        // View holder: index 0 is the room name, index 1 the user count.
        TextView[] holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_attend_normal,
                    parent, false);
            holder = new TextView[]{(TextView) convertView.findViewById(R.id.item_attend_name_textview),
                    (TextView) convertView.findViewById(R.id.item_attend_num_textview)};
            // Cached on the row so a recycled row skips findViewById.
            convertView.setTag(holder);
        } else {
            holder = (TextView[]) convertView.getTag();
        }
        ResRoomInfo roomInfo = adapter.getItem(position);
        holder[0].setText(roomInfo.getRoomName());
        // Shown as current over maximum, e.g. 3 users in a room of 10 reads "3/10".
        holder[1].setText(roomInfo.getCurUserCount() + "/" + roomInfo.getMaxUserCount());
        return convertView;
    }

    private RoomListMangerActivity getManager() {
        // Null while the fragment is not attached.
        return (RoomListMangerActivity) getActivity();
    }
}
