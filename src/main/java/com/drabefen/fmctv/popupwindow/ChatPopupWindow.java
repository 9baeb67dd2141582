/*
 * Shows incoming chat messages in a popup list and batches them so the list is refreshed at most
 * about once every 500 ms. onChatMessage turns each message into an entity and queues it in
 * pendingMessages under the instance lock, then schedules a flush through uiHandler. On the UI
 * thread, the flush moves the queue into messages, refreshes the adapter, and either jumps to the
 * newest row or raises the meeting global flag and tells the ChatScrollListener. Scrolling or
 * pressing DPAD_DOWN onto the last row clears that flag again. The constructor must run
 * setupContent before attachActivity, and attachActivity before initViews, because each step uses
 * fields the previous one set.
 */
package com.drabefen.fmctv.popupwindow;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BasePopupWindow;
import com.drabefen.fmctv.model.MeetingStateManager;
import com.drabefen.manager.adapter.CustomAdapter;
import com.drabefen.manager.interfaceclass.BaseUiHandler;
import com.drabefen.manager.model.ChatModel;
import com.drabefen.manager.model.UserModel;
import com.drabefen.nativeapi.adaptor.ChatMsgEntity;
import com.drabefen.nativeapi.adaptor.ChatMsgInfo;
import com.drabefen.nativeapi.interfaces.UserManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 聊天弹出窗口
 */
public class ChatPopupWindow extends BasePopupWindow implements View.OnKeyListener, AbsListView.OnScrollListener,
        CustomAdapter.LayoutView, ChatModel.OnChatMsgListener {

    private CustomAdapter<ChatMsgEntity> adapter = null;              // 消息记录适配器
    private List<ChatMsgEntity> messages = new LinkedList<ChatMsgEntity>();                 // 消息记录
    /**
     * Written from the listener thread and swapped on the UI thread, so every access holds the
     * instance lock. Each flush replaces the list with a new one rather than clearing it.
     */
    private List<ChatMsgEntity> pendingMessages = new LinkedList<ChatMsgEntity>();          // 等待刷新的信息
    private ChatModel chatModel;                                      // 聊天数据模型
    private BaseUiHandler uiHandler;                                  // UI线程的Handler

    private ListView messageListView;                                 // 消息记录ListView
    private TextView emptyView;                                       // 无内容时显示的文字
    /**
     * Set to false while a flush is scheduled, so further messages only queue and do not post
     * another flush.
     */
    private AtomicBoolean flushReady = new AtomicBoolean(true);       // 新消息刷新的值是否可以设置
    private AtomicLong lastFlushTime = new AtomicLong(0);             // 上一次消息刷新的时间

    private ChatScrollListener scrollListener;

    public ChatPopupWindow(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popupwindow_chat, null);
        setContentView(view);
        setupContent(view);
        attachActivity(activity);
        initViews();
    }

    /**
     * Name and type are filled only when the sender is not the local user, so the local user's own
     * messages keep the entity defaults. The time is the moment of receipt, not a time carried by
     * the message.
     */
    private ChatMsgEntity createEntity(ChatMsgInfo info) {
        ChatMsgEntity entity = new ChatMsgEntity();

        if (info.srcUserId != UserModel.getInstance().getLocalUser().getUserID()) {
            String name;
            // 用户昵称
            if (TextUtils.isEmpty(info.srcRealUser.displayName)) {
                // If the sender has no display name, the nickname is looked up by user id. If that
                // is also empty, the generic chat_user string is used.
                name = UserManager.getInstance().getUser(info.srcUserId).strNickName;
            } else {
                name = info.srcRealUser.displayName;
            }
            entity.setName(TextUtils.isEmpty(name) ? activity.getString(R.string.chat_user) : name);
            // A message with a non-zero destination user is marked, and setView shows the tellMe
            // label for it.
            entity.setMsgType(info.dstUserId != 0);
        }
        // 消息时间
        SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        entity.setDate(sDateFormat.format(new Date()));
        // 设置消息内容
        entity.setText(new String(info.msg));
        return entity;
    }

    /**
     * Runs on the UI thread after delay ms. The ready flag and flush time are reset first, so a
     * message arriving during this run starts the next batch.
     */
    private void scheduleFlush(long delay) {
        uiHandler.postDelayEx(new BaseUiHandler.UiRunnable() {

            @Override
            public void runOnUiThread() {
                flushReady.set(true);
                lastFlushTime.set(System.currentTimeMillis());
                int added;
                synchronized (ChatPopupWindow.this) {
                    // The pending list is handed over whole and replaced under the lock. Messages
                    // queued while the adapter updates go to the new list.
                    List<ChatMsgEntity> temp = pendingMessages;
                    added = temp.size();
                    messages.addAll(temp);
                    pendingMessages = new LinkedList<ChatMsgEntity>();
                }

                if (messageListView.getVisibility() == View.GONE) {
                    messageListView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                adapter.updateDataAndNotifyDataChanged(messages);
                // While the popup is hidden the list is not moved. Only the flag and listener
                // report that unseen messages exist.
                if (!isShowing()) {
                    MeetingStateManager.getInstance().setGlobalFlag(true);
                    if (scrollListener != null) {
                        scrollListener.onNeedScroll();
                    }
                    return;
                }

                // The list only follows new messages if the last visible row is the row that was
                // last before this batch was added, which means it was at the bottom.
                // Otherwise the global flag is set and the listener is told instead of moving the
                // list.
                if (messageListView.getLastVisiblePosition() != adapter.getCount() - 1 - added) {
                    MeetingStateManager.getInstance().setGlobalFlag(true);
                    if (scrollListener != null) {
                        scrollListener.onNeedScroll();
                    }
                    return;
                }
                // In touch mode, setSelection does not show a selected row until focus is taken
                // from touch.
                if (messageListView.isInTouchMode()) {
                    messageListView.requestFocusFromTouch();
                }
                messageListView.setSelection(adapter.getCount() - 1);
            }
        }, delay);
    }

    @Override
    protected void initViews() {
        messageListView.setOnScrollListener(this);
        messageListView.setOnKeyListener(this);
        // Registered last because chatModel is assigned only in attachActivity.
        chatModel.setOnChatMstListener(this);
    }

    @Override
    protected void attachActivity(Activity activity) {
        super.attachActivity(activity);

        uiHandler = new BaseUiHandler(new WeakReference<>(activity));
        chatModel = ChatModel.getInstance();
        adapter = new CustomAdapter<>(messages);
        adapter.setLayoutView(this);
        // messageListView must already be found by setupContent, or this call fails.
        messageListView.setAdapter(adapter);
    }

    @Override
    protected void setupContent(View view) {
        emptyView = (TextView) view.findViewById(R.id.chat_nomsg_textview);
        messageListView = (ListView) view.findViewById(R.id.chat_message_listview);
    }

    public void setScrollListener(ChatScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * On each opening, the list jumps to the newest message if there is one.
     */
    @Override
    public void showAtAnchor(View anchor) {
        super.showAtAnchor(anchor);
        if (!messages.isEmpty()) {
            if (messageListView.isInTouchMode()) {
                messageListView.requestFocusFromTouch();
            }
            messageListView.setSelection(messages.size() - 1);
        }
    }

    // ──────────────────── ChatModel.OnChatMsgListener ────────────────────────────

    @Override
    public void onChatMessage(ChatMsgInfo info) {
        ChatMsgEntity entity = createEntity(info);
        synchronized (this) {
            pendingMessages.add(entity);
        }

        if (flushReady.get()) {
            long now = System.currentTimeMillis();
            flushReady.set(false);
            long lastFlush = lastFlushTime.get();
            // If the last flush was 500 ms or more ago, the flush runs at once. Otherwise it waits
            // out the rest of the window, e.g. last flush at 1000 and now 1200 gives a delay of
            // 300.
            if (now - lastFlush > 500) {
                scheduleFlush(0);
            } else {
                scheduleFlush(500 - (now - lastFlush));
            }
        }
    }

    @Override
    public void onChatPermissionChanged() {

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only DPAD_DOWN pressed on the last row clears the flag. Returning false still lets the
        // list handle the key.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            int lastPosition = messageListView.getLastVisiblePosition();
            if (lastPosition == adapter.getCount() - 1) {
                MeetingStateManager.getInstance().setGlobalFlag(false);
                if (scrollListener != null) {
                    scrollListener.onNeedScroll();
                }
            }
        }
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Reaching the last row by any scroll clears the flag that new off-screen messages set.
        if (messageListView.getLastVisiblePosition() == adapter.getCount() - 1) {
            MeetingStateManager.getInstance().setGlobalFlag(false);
            if (scrollListener != null) {
                scrollListener.onNeedScroll();
            }
        }
    }

    // ──────────────────── CustomAdapter.LayoutView ────────────────────────────

    @Override
    public View setView(int position, View convertView, ViewGroup parent) {
        ChatViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_chat_info_listview, null);
            viewHolder = new ChatViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.chat_name_textview);
            viewHolder.tellMeView = (TextView) convertView.findViewById(R.id.chat_tellme_textview);
            viewHolder.messageView = (TextView) convertView.findViewById(R.id.chat_message_textview);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.chat_time_textview);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChatViewHolder) convertView.getTag();
        }
        // Hidden first because recycled rows may still show it from an earlier message.
        viewHolder.tellMeView.setVisibility(View.GONE);

        ChatMsgEntity entity = adapter.getAdapterData().get(position);
        // Drops the last three characters of the stored "HH:mm:ss" time, so "14:05:33" is shown as
        // "14:05".
        viewHolder.timeView.setText(entity.getDate().substring(0, entity.getDate().length()
                - 3));
        String name = entity.getName();
        if (TextUtils.isEmpty(name)) {
            name = "";
        }
        if (entity.getMsgType()) {
            viewHolder.tellMeView.setVisibility(View.VISIBLE);
        }
        viewHolder.nameView.setText(name);
        viewHolder.messageView.setText(entity.getText());
        return convertView;
    }

    private class ChatViewHolder {
        private TextView nameView;
        private TextView tellMeView;
        private TextView timeView;
        private TextView messageView;
    }

    /**
     * Told whenever the global flag is set or cleared, so the owner can react to unseen messages.
     */
    public interface ChatScrollListener {
        void onNeedScroll();
    }
}
