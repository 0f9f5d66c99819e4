/*
 * Shows one private or group conversation whose views are all built in code. It loads the latest
 * 50 messages over HTTP and sends new ones as WebSocket frames. Live events from EventBus (new
 * messages, acks, rejects, recalls, clears) are merged into the messages list. Every change to
 * messages ends with rebuildItems, which derives the items list of time rows and Msg objects that
 * ChatAdapter renders by position. Voice recording and playback, image upload, the group ad banner
 * and order cards share this state. The event listener is registered only between onResume and
 * onPause, and onNewIntent resets the per-conversation state when the instance is reused.
 */
package com.im.app.ui.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.im.app.R;
import com.im.app.net.Api;
import com.im.app.net.ApiClient;
import com.im.app.net.EventBus;
import com.im.app.net.WsManager;
import com.im.app.ui.boss.BossDetailActivity;
import com.im.app.ui.boss.DrawHistoryActivity;
import com.im.app.ui.boss.LotteryActivity;
import com.im.app.ui.boss.UserCardActivity;
import com.im.app.util.AesUtil;
import com.im.app.util.AppState;
import com.im.app.util.ImageUtil;
import com.im.app.util.LotteryOrderActions;
import com.im.app.util.LotteryOrderDialog;
import com.im.app.util.Notif;
import com.im.app.util.Prefs;
import com.im.app.util.ServerSettings;
import com.im.app.util.TimeUtil;
import com.im.app.util.ToastUtil;
import com.im.app.util.Ui;
import com.im.app.util.WsBoot;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    /**
     * Chat type codes. They are sent as chat_type in every request and frame, and compared with
     * the chat_type of incoming events in isForThisChat.
     */
    private static final int CHAT_TYPE_PRIVATE = 1;
    private static final int CHAT_TYPE_GROUP = 2;

    /**
     * Content type codes stored in Msg.contentType. getItemViewType picks the centered system row
     * only for CT_SYSTEM. onBindViewHolder renders CT_ORDER and CT_EVENT as cards, and any
     * unlisted code, including CT_TEXT, falls to the default text bubble.
     */
    private static final int CT_TEXT = 1;
    private static final int CT_IMAGE = 2;
    private static final int CT_VOICE = 3;
    private static final int CT_FILE = 4;
    private static final int CT_STICKER = 5;
    private static final int CT_SYSTEM = 6;
    private static final int CT_ORDER = 7;
    private static final int CT_EVENT = 8;

    /**
     * chatType and targetId come from the launching intent and are replaced in onNewIntent. myUid
     * is read once in onCreate and decides whether a message is drawn on the right (mine) or the
     * left.
     */
    private int chatType, targetId, myUid;
    private String chatName;

    private TextView titleView, newMsgHint, titleBossTag;
    private LinearLayout adContainer;
    private RecyclerView list;
    private EditText etInput;
    private TextView cancelIcon, recordStatus;
    private TextView talkBtn;
    private TextView moreBtn;
    private ImageView voiceBtn;
    private LinearLayout emojiPanel, morePanel, recordPanel;
    private FrameLayout recordOverlay;
    private WaveformView waveform;
    private ChatAdapter adapter;

    /**
     * Positions in items never match positions in messages, because time rows are interleaved.
     * Adapter updates must therefore look a message up with items.indexOf, as playVoice and
     * voiceTick do.
     */
    private final List<Msg> messages = new ArrayList<>();   // 原始消息
    private final List<Object> items = new ArrayList<>();   // 展示: 时间行(String) + Msg
    /**
     * Created lazily by scheduleReportRead. pendingRead holds the one debounced read report that
     * is still queued, so a newer call can cancel it.
     */
    private Handler readHandler;
    private Runnable pendingRead;

    /**
     * True while the bar shows the hold-to-talk button instead of the text field. recorder is
     * non-null only between a successful startRecord and stop or cancel, and several methods use
     * that as their "recording" flag.
     */
    private boolean voiceMode = false;
    private MediaRecorder recorder;
    private String voiceFile;
    private long recordStart;

    private MediaPlayer player;

    // 订单卡片聊天联动 —— "我"与对方之间的订单
    private int peerBossId = 0;                                            // 单聊对方若是老板则记 bossId
    /**
     * Filled only by maybeLoadPeerOrders and read by cardStatus and cardReason. An empty map makes
     * every order card fall back to the status inside its own JSON.
     */
    private final Map<Integer, JSONObject> peerOrders = new HashMap<>();  // order_id → lottery/orders 行
    /**
     * Set to true before the request is sent, so a second order card arriving while the first
     * request is in flight does not start another fetch. Cleared by onNewIntent and
     * onOrderStateChanged to force a reload.
     */
    private boolean peerOrdersLoaded = false;
    // 语音消息进度：正在播放的语音条目 + 起播时刻，用于显示已播时长
    private String playingVoiceUrl = null;
    /**
     * playingVoiceMsg identifies the bubble to refresh. playingStartMs and playingVoiceSec let
     * voiceTick compute elapsed and total seconds without asking the MediaPlayer.
     */
    private Msg playingVoiceMsg = null;
    private long playingStartMs = 0;
    private int playingVoiceSec = 0;
    /**
     * Drives voiceTick on the main thread, so voiceTick may touch views directly. onDestroy clears
     * every callback on it.
     */
    private final Handler voiceHandler = new Handler(Looper.getMainLooper());

    private final Handler recHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls the recorder's peak amplitude every 80 ms and feeds it to the waveform. It stops
     * rescheduling itself as soon as recorder becomes null, and stop and cancel also remove it
     * explicitly.
     */
    private final Runnable recTick = new Runnable() {
        @Override public void run() {
            if (recorder != null) {
                if (waveform != null) waveform.setAmplitude(recorder.getMaxAmplitude());
                recHandler.postDelayed(this, 80);
            }
        }
    };
    private float recordStartY;

    /**
     * Registered as a field initializer, so it exists before the activity is started, as the
     * Activity Result API requires. A null uri means the picker was dismissed, and nothing is
     * sent.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) uploadAndSendImage(uri);
            });

    // 「更多」面板的拍摄：TakePicturePreview 直接返回位图
    private final ActivityResultLauncher<Void> pickCamera =
            registerForActivityResult(new ActivityResultContracts.TakePicturePreview(), bmp -> {
                // A null bitmap means the camera was cancelled. A non-null one goes straight to
                // JPEG compression and upload without being written anywhere first.
                if (bmp != null) uploadBitmapAndSend(bmp);
            });

    /**
     * Only msg, msg_recall, clear_chat and clear_mine are filtered through isForThisChat. ack and
     * msg_reject are applied unfiltered because they are matched by client_msg_id against messages
     * this screen created itself. Other event names are ignored.
     */
    private final EventBus.Listener eventListener = (event, data) -> {
        switch (event) {
            case "msg":
                if (isForThisChat(data)) addRemoteMsg(data);
                break;
            case "ack":
                handleAck(data);
                break;
            case "msg_reject":
                handleReject(data);
                break;
            case "msg_recall":
                // A recall does not remove the message. Setting status 2 makes onBindViewHolder
                // draw the recalled placeholder in place of its content.
                if (isForThisChat(data)) {
                    long sid = data.optLong("msg_id");
                    for (Msg m : messages) {
                        if (m.serverId == sid) { m.status = 2; rebuildItems(); break; }
                    }
                }
                break;
            case "clear_chat":
                if (isForThisChat(data)) {
                    // Sent by the other side's clear-history action. The list is emptied locally
                    // without a reload, and the read report also cancels this conversation's
                    // notifications.
                    messages.clear();
                    rebuildItems();
                    reportRead();
                }
                break;
            case "clear_mine":
                if (isForThisChat(data)) {
                    int senderId = data.optInt("sender_id");
                    // Walks backwards so that removing an entry does not shift the indexes still
                    // to be visited. Example: with senders [A, B, A], index 2 is removed first,
                    // then index 0, and B is kept.
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        if (messages.get(i).senderId == senderId) messages.remove(i);
                    }
                    rebuildItems();
                    reportRead();
                }
                break;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to a private chat with target 0 when the extras are missing. loadBossTag and
        // maybeLoadPeerOrders both return early for target 0.
        chatType = getIntent().getIntExtra("chat_type", CHAT_TYPE_PRIVATE);
        targetId = getIntent().getIntExtra("target_id", 0);
        chatName = getIntent().getStringExtra("name");
        if (chatName == null) chatName = chatType == CHAT_TYPE_GROUP ? "群聊" : "聊天";
        // Read once here. onBindViewHolder still reads the current avatar from Prefs on every
        // bind.
        myUid = Prefs.getUid();

        // root is a vertical stack: top bar, ad banner, message list (weight 1), input bar, emoji
        // panel, more panel. Only the list stretches, so showing a panel shrinks the list rather
        // than overlapping it.
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Color.parseColor("#EDEDED"));

        // - 顶栏 -
        LinearLayout top = Ui.h(this);
        top.setBackgroundColor(Color.parseColor("#EDEDED"));
        top.setPadding(0, Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        TextView back = Ui.text(this, "‹", 28, Color.parseColor("#000000"));
        back.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        back.setOnClickListener(v -> finish());
        top.addView(back);

        // 标题行：单聊点标题看对方资料卡；老板标签点进老板详情
        LinearLayout titleRow = Ui.h(this); titleRow.setGravity(Gravity.CENTER);
        // The click handler reads chatType when the title is tapped, not when it is set up. After
        // onNewIntent switches to a group, tapping the title therefore does nothing.
        titleView = Ui.textBold(this, chatName, 17, Color.parseColor("#000000"));
        titleView.setGravity(Gravity.CENTER);
        // 按点击时的会话类型走（onNewIntent 可能换了会话）
        titleView.setOnClickListener(v -> { if (chatType == CHAT_TYPE_PRIVATE) UserCardActivity.open(this, targetId); });
        titleRow.addView(titleView);
        titleBossTag = Ui.tag(this, "老板", Color.parseColor("#2D8CF0"));
        titleBossTag.setVisibility(View.GONE);
        LinearLayout.LayoutParams tph = new LinearLayout.LayoutParams(-2, -2);
        tph.leftMargin = Ui.dp(this, 5);
        titleRow.addView(titleBossTag, tph);
        top.addView(titleRow, new LinearLayout.LayoutParams(0, -2, 1));
        TextView menu = Ui.text(this, "···", 18, Color.parseColor("#000000"));
        menu.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 6), 0);
        // Like the title, this branches on chatType at click time: groups open the group detail
        // screen, and private chats open the action sheet.
        menu.setOnClickListener(v -> { if (chatType == CHAT_TYPE_GROUP) openGroupDetail(); else showSingleChatMenu(); });
        top.addView(menu);
        root.addView(top);

        // 群广告横幅（无广告则收起，下方消息区占满）
        adContainer = Ui.v(this);
        // Starts hidden. Only showGroupAd makes it visible, and destroyGroupAd and an empty
        // group_ad hide it again.
        adContainer.setVisibility(View.GONE);
        root.addView(adContainer, new LinearLayout.LayoutParams(-1, -2));

        // - 消息列表（底部留 32dp 间距） -
        list = new RecyclerView(this);
        // A plain vertical LinearLayoutManager with no reverse layout. The newest message is the
        // last item, which is why scrolling targets items.size() - 1.
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChatAdapter();
        list.setAdapter(adapter);
        // With clipToPadding off, the 32dp bottom padding is scrollable space below the last
        // bubble rather than a clipped strip.
        list.setPadding(0, 0, 0, Ui.dp(this, 32));
        list.setClipToPadding(false);
        // 若用户向上翻了、且离底部超过约2条消息，来新消息只提示不强制跳
        FrameLayout listHolder = new FrameLayout(this);
        // The list and the "new messages" hint share a FrameLayout, so the hint floats over the
        // top of the list instead of taking layout space.
        listHolder.addView(list, new FrameLayout.LayoutParams(-1, -1));
        newMsgHint = Ui.text(this, "有新消息 ▼", 12, 0xFFFFFFFF);
        newMsgHint.setBackground(Ui.round(Color.parseColor("#B3000000"), Ui.dp(this, 4)));
        newMsgHint.setGravity(Gravity.CENTER);
        newMsgHint.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6));
        newMsgHint.setVisibility(View.GONE);
        // Tapping the hint is the only way, other than a later message arriving while near the
        // bottom, to clear it once shown.
        newMsgHint.setOnClickListener(v -> { scrollToBottom(); newMsgHint.setVisibility(View.GONE); });
        FrameLayout.LayoutParams ph = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        ph.topMargin = Ui.dp(this, 6);
        listHolder.addView(newMsgHint, ph);
        root.addView(listHolder, new LinearLayout.LayoutParams(-1, 0, 1));

        // - 输入栏 -
        LinearLayout bar = Ui.h(this);
        bar.setBackgroundColor(Color.parseColor("#F7F7F7"));
        bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
        bar.setGravity(Gravity.CENTER_VERTICAL);

        // 语音/键盘输入模式切换按钮（无底色；切换时换图）
        voiceBtn = new ImageView(this);
        voiceBtn.setImageResource(R.drawable.ic_voice);
        voiceBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        voiceBtn.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        voiceBtn.setOnClickListener(v -> toggleVoiceMode());
        bar.addView(voiceBtn, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 34)));

        // 输入框或“按住 说话”
        etInput = Ui.edit(this, "", 1);
        etInput.setHint("");
        etInput.setBackground(Ui.round(0xFFFFFFFF, Ui.dp(this, 6)));
        etInput.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        bar.addView(etInput, new LinearLayout.LayoutParams(0, -1, 1));

        // “按住 说话”（语音模式，填满输入框位置）
        talkBtn = Ui.text(this, "按住 说话", 15, Color.parseColor("#333333"));
        talkBtn.setGravity(Gravity.CENTER);
        talkBtn.setBackground(Ui.round(0xFFFFFFFF, Ui.dp(this, 6)));
        talkBtn.setVisibility(View.GONE);
        // Hold-to-talk gesture. DOWN records the raw Y and starts recording. MOVE switches the
        // overlay into cancel mode once the finger is more than 80dp above the start point. UP
        // uses the same threshold to choose cancel or send. Example: at density 3 the threshold is
        // 240px, so starting at Y 1500 and releasing at 1200 cancels (1200 < 1260), while
        // releasing at 1300 sends.
        talkBtn.setOnTouchListener((v, e) -> {
            switch (e.getAction()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used so the distance stays correct even though
                    // the overlay covers the button during recording.
                    recordStartY = e.getRawY();
                    startRecord(); showRecordOverlay(false); talkBtn.setText("松开 结束"); break;
                case android.view.MotionEvent.ACTION_MOVE:
                    // Re-evaluated on every MOVE, so sliding back down below the threshold returns
                    // the overlay to the waveform.
                    showRecordOverlay(e.getRawY() < recordStartY - Ui.dp(this, 80)); break;
                case android.view.MotionEvent.ACTION_UP:
                    // The cancel decision is taken from the release position only. Moving up and
                    // back down before releasing still sends.
                    boolean cancel = e.getRawY() < recordStartY - Ui.dp(this, 80);
                    hideRecordOverlay();
                    if (cancel) cancelRecord(); else stopRecordAndSend();
                    talkBtn.setText("按住 说话"); break;
                // The system took the gesture away, for example to a parent or a dialog. The clip
                // is always discarded because the user never released deliberately.
                case android.view.MotionEvent.ACTION_CANCEL:
                    hideRecordOverlay(); cancelRecord(); talkBtn.setText("按住 说话"); break;
            }
            // Consuming every event, including DOWN, is what makes the view keep receiving the
            // MOVE and UP events of the same gesture.
            return true;
        });
        bar.addView(talkBtn, new LinearLayout.LayoutParams(0, -1, 1));

        // 表情：笑脸图标按钮（无底色）
        ImageView emoji = new ImageView(this);
        emoji.setImageResource(R.drawable.ic_smile);
        emoji.setScaleType(ImageView.ScaleType.FIT_CENTER);
        emoji.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        // Opening the emoji panel always hides the more panel, so at most one of the two panels
        // under the input bar is visible.
        emoji.setOnClickListener(v -> {
            if (emojiPanel.getVisibility() == View.VISIBLE) emojiPanel.setVisibility(View.GONE);
            else { loadEmojis(); emojiPanel.setVisibility(View.VISIBLE); morePanel.setVisibility(View.GONE); }
        });
        bar.addView(emoji, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 34)));

        // ＋ 更多按钮（有输入时变为“发送”）
        moreBtn = Ui.text(this, "＋", 26, Color.parseColor("#444444"));
        moreBtn.setGravity(Gravity.CENTER);
        moreBtn.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        bar.addView(moreBtn, new LinearLayout.LayoutParams(-2, Ui.dp(this, 34)));

        root.addView(bar, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));

        // - 表情面板 -
        emojiPanel = Ui.v(this);
        emojiPanel.setBackgroundColor(0xFFFFFFFF);
        emojiPanel.setVisibility(View.GONE);
        root.addView(emojiPanel, new LinearLayout.LayoutParams(-1, Ui.dp(this, 160)));

        // - 更多面板（拍摄/相册/下单；一行） -
        morePanel = Ui.v(this);
        morePanel.setBackgroundColor(Color.parseColor("#F7F7F7"));
        morePanel.setVisibility(View.GONE);
        morePanel.setGravity(Gravity.CENTER_VERTICAL);
        // 一行，每格约占四分之一屏宽
        LinearLayout moreRow = Ui.h(this);
        moreRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // 行两侧各留 10dp
        moreRow.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        moreRow.addView(moreItem(R.drawable.ic_camera, "拍摄",
                () -> pickCamera.launch(null)));
        moreRow.addView(moreItem(R.drawable.ic_photo, "相册",
                () -> pickImage.launch("image/*")));
        // 单聊专有：下单（对方须为老板）与发送下单记录
        if (chatType == CHAT_TYPE_PRIVATE) {
            // These two cells exist only when the first conversation shown by this instance is
            // private. onNewIntent does not rebuild the row.
            moreRow.addView(moreItem(R.drawable.ic_bet, "下单", () -> {
                // peerBossId is filled asynchronously by loadBossTag. Tapping before that reply
                // arrives, or when the peer is not a boss, only shows the toast.
                if (peerBossId <= 0) { ToastUtil.show(this, "对方不是老板"); return; }
                morePanel.setVisibility(View.GONE);
                LotteryActivity.open(this, peerBossId, false);
            }));
            moreRow.addView(moreItem(R.drawable.ic_ticket, "下单记录",
                    () -> { morePanel.setVisibility(View.GONE); pickOrdersToSend(); }));
        }
        morePanel.addView(moreRow, new LinearLayout.LayoutParams(-1, -2));
        root.addView(morePanel, new LinearLayout.LayoutParams(-1, Ui.dp(this, 104)));

        // +/发送 按钮切换
        etInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every edit re-evaluates whether the right-hand button is "+" or "send", including
            // text appended from the emoji grid.
            @Override public void afterTextChanged(android.text.Editable s) { updateMoreBtn(); }
        });
        // Sets the initial "+" state and its click handler. Without this call the button would
        // have no listener until the first edit.
        updateMoreBtn();

        // 录音态：全屏拦截 + 居中小卡片 + 音频波形（根容器套一层 FrameLayout 承载浮层）
        FrameLayout frame = new FrameLayout(this);
        // frame stacks the recording overlay above the whole screen, so the overlay can cover the
        // input bar as well as the list.
        frame.addView(root, new FrameLayout.LayoutParams(-1, -1));

        // 录音居中卡片：波形 / 取消图标 ✕ + 提示文字
        recordOverlay = new FrameLayout(this);
        recordOverlay.setBackgroundColor(Color.parseColor("#66000000"));
        recordOverlay.setVisibility(View.GONE);
        // Returning true for every touch stops taps from reaching the list or the input bar while
        // a recording is in progress.
        recordOverlay.setOnTouchListener((v, e) -> true); // 拦截录音期间一切点击/事件

        recordPanel = Ui.v(this);
        recordPanel.setGravity(Gravity.CENTER);
        recordPanel.setBackground(Ui.round(Color.parseColor("#CC000000"), Ui.dp(this, 14)));
        recordPanel.setPadding(Ui.dp(this, 34), Ui.dp(this, 24), Ui.dp(this, 34), Ui.dp(this, 20));

        // 录音波形反馈：7 根竖条按麦克风音量实时起伏
        waveform = new WaveformView(this);
        waveform.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 150), Ui.dp(this, 64)));
        recordPanel.addView(waveform);

        cancelIcon = Ui.text(this, "✕", 32, 0xFFFFFFFF); cancelIcon.setGravity(Gravity.CENTER);
        cancelIcon.setBackground(Ui.round(Color.parseColor("#F56260"), Ui.dp(this, 14)));
        int cs = Ui.dp(this, 64);
        cancelIcon.setLayoutParams(new LinearLayout.LayoutParams(cs, cs));
        cancelIcon.setVisibility(View.GONE);
        recordPanel.addView(cancelIcon);

        recordStatus = Ui.text(this, "手指上滑，取消发送", 14, 0xFFFFFFFF);
        recordStatus.setGravity(Gravity.CENTER);
        recordStatus.setPadding(0, Ui.dp(this, 12), 0, 0);
        recordPanel.addView(recordStatus);


        // The same params object is set on the panel and passed to addView. The addView call is
        // what actually applies the centered gravity.
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        recordPanel.setLayoutParams(plp);
        recordOverlay.addView(recordPanel, plp);
        frame.addView(recordOverlay, new FrameLayout.LayoutParams(-1, -1));

        // The remaining network work starts only after setContentView, because its callbacks touch
        // the views created above.
        setContentView(frame);

        // The WebSocket is brought up before history is loaded, so frames sent by sendMsg and live
        // events can use it.
        WsBoot.start(this);
        loadHistory();   // 进入即拉最新 50 条历史
        // Reports the conversation as read on entry even before history arrives, which also
        // cancels its notifications.
        reportRead();
        // Group chats fetch the ad banner; private chats fetch the peer's boss flag, which also
        // enables the order cell.
        if (chatType == CHAT_TYPE_GROUP) loadGroupAd(); else loadBossTag();

        // 下单页带回的待发订单卡片：2 分钟内有效，只发一次
        if (savedInstanceState == null) {
            // Skipped when savedInstanceState is not null, so a recreated activity does not send
            // the card a second time.
            int pendingOrder = getIntent().getIntExtra("pending_order_id", 0);
            long pendingAt = getIntent().getLongExtra("pending_order_at", 0);
            if (pendingOrder > 0) {
                // Removed from the intent before the age check, so even an expired card is
                // consumed and cannot trigger later.
                getIntent().removeExtra("pending_order_id");
                getIntent().removeExtra("pending_order_at");
                // Only cards handed over within 120000 ms are sent. Example: a timestamp 90 s old
                // sends the card, 150 s old drops it, and a missing timestamp (0) always drops it.
                if (pendingAt > 0 && System.currentTimeMillis() - pendingAt < 120000) {
                    sendOrderCard(pendingOrder);
                }
            }
        }
    }

    // 复用实例重新进入：同实例不再 onCreate，换目标会话要在此重置
    @Override
    protected void onNewIntent(Intent intent) {
        // The instance is reused, so every per-conversation field set in onCreate must be reset
        // here. Anything not reset, such as the more-panel cells, keeps the first conversation's
        // setup.
        super.onNewIntent(intent);
        // Removed before setIntent, so later reads of getIntent cannot find the old pending order
        // id.
        intent.removeExtra("pending_order_id");   // 防止 setIntent 后再次触发待发订单卡片
        setIntent(intent);
        // chat_type falls back to the current type when the new intent omits it. target_id falls
        // back to 0, and chat_name falls back to a generic title.
        chatType = intent.getIntExtra("chat_type", chatType);
        // The new target is set before history and read calls, which read targetId when they build
        // their request bodies.
        targetId = intent.getIntExtra("target_id", 0);
        chatName = intent.getStringExtra("name");
        if (chatName == null) chatName = chatType == CHAT_TYPE_GROUP ? "群聊" : "聊天";
        if (titleView != null) titleView.setText(chatName);
        // The ad WebView belongs to the previous conversation and is destroyed before the new one
        // may load its own.
        destroyGroupAd();
        peerOrders.clear(); peerOrdersLoaded = false;   // 换了对方：卡片状态按新对方的订单对照
        // Updated here as well as in onResume, because onResume may have already run for the
        // previous conversation.
        AppState.currentChatKey = AppState.key(chatType, targetId);
        loadHistory();
        reportRead();
        // The tag is hidden until loadBossTag answers for the new peer, so the previous peer's
        // boss tag never shows on the new conversation.
        if (titleBossTag != null) { titleBossTag.setVisibility(View.GONE); titleBossTag.setOnClickListener(null); }
        resetPeerBoss();
        if (chatType == CHAT_TYPE_GROUP) loadGroupAd(); else loadBossTag();
    }

    // 单聊标题的老板标签：复用 user/info 的 is_boss/boss_id（是老板点进入 bossId 老板详情）
    private void loadBossTag() {
        // Also returns when there is no valid target. The tag then simply stays hidden.
        if (titleBossTag == null || targetId <= 0) return;
        JSONObject p = new JSONObject();
        try { p.put("user_id", targetId); } catch (Exception ignore) {}
        // The reply may arrive after the user has switched conversations. The result is applied to
        // whatever conversation is current at that moment.
        ApiClient.get("user/info", p, Prefs.getToken(), (code, msg, data) -> {
            // Guards against a callback that runs before the title row exists.
            if (titleBossTag == null) return;
            // Both conditions must hold: is_boss true and a positive boss_id. A boss flag with
            // boss_id 0 is treated as not a boss, which also resets peerBossId.
            if (code == 0 && data != null && data.optBoolean("is_boss", false) && data.optInt("boss_id", 0) > 0) {
                peerBossId = data.optInt("boss_id", 0);
                titleBossTag.setVisibility(View.VISIBLE);
                // Copies the id into a final local so the click listener opens the boss detail it
                // was created for, even if peerBossId changes later.
                final int bid = peerBossId;
                titleBossTag.setOnClickListener(v -> BossDetailActivity.open(this, bid));
            } else {
                titleBossTag.setVisibility(View.GONE); titleBossTag.setOnClickListener(null);
                resetPeerBoss();
            }
        });
    }
    /**
     * A peerBossId of 0 is the "not a boss" value checked by the order cell in the more panel.
     */
    private void resetPeerBoss() { peerBossId = 0; }

    // - 群广告横幅 -
    // group/detail 下发 group_ad：http(s) 地址按网页加载，其他内容按 HTML 片段加载；
    // 无广告一律收起，下方消息区自然占满。
    private void loadGroupAd() {
        // Unlike loadBossTag, this does not check targetId first. The server's answer decides
        // whether there is an ad.
        JSONObject p = new JSONObject();
        try { p.put("group_id", targetId); } catch (Exception ignore) {}
        ApiClient.get("group/detail", p, Prefs.getToken(), (code, m, data) -> {
            // A failed request returns without touching the banner, so a banner already shown
            // stays as it is.
            if (code != 0 || data == null) return;
            String ad = data.optString("group_ad", "").trim();
            // An empty or whitespace-only group_ad collapses the container. Any old WebView inside
            // it is not destroyed here, only hidden.
            if (ad.isEmpty()) { adContainer.setVisibility(View.GONE); return; }
            showGroupAd(ad);
        });
    }

    /**
     * destroy() is called on every WebView child before the views are removed, so their resources
     * are released rather than left waiting for garbage collection.
     */
    private void destroyGroupAd() {
        if (adContainer == null) return;
        // Errors from destroy are swallowed so that one failing view does not stop the rest of the
        // cleanup.
        for (int i = 0; i < adContainer.getChildCount(); i++) {
            View c = adContainer.getChildAt(i);
            if (c instanceof WebView) { try { ((WebView) c).destroy(); } catch (Throwable ignore) {} }
        }
        // Leaves an empty, hidden container that showGroupAd can fill again.
        adContainer.removeAllViews();
        adContainer.setVisibility(View.GONE);
    }

    /**
     * JavaScript is needed here both for the ad content and for the height measurement done
     * through evaluateJavascript.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showGroupAd(String ad) {
        // Clears any previous banner first, so there is only ever one WebView in the container.
        destroyGroupAd();
        WebView w = new WebView(this);
        WebSettings st = w.getSettings();
        // Wide viewport and overview mode are both turned off, so content is laid out at the
        // view's own width in a single column.
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        // 禁宽视口、单列排版
        st.setUseWideViewPort(false);
        st.setLoadWithOverviewMode(false);
        st.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        w.setBackgroundColor(0xFFFFFFFF);
        // Starts at the 20dp minimum height. The measurement below grows it once the page reports
        // its real height.
        w.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this, 20)));
        // 页面加载完成后量内容高度（CSS 像素 × density），限制在 20~240dp
        final Runnable[] measure = new Runnable[1];
        // The runnable sits in a one-element array so the WebViewClient can call it several times
        // after it is created.
        measure[0] = () -> w.evaluateJavascript(
                "(function(){ var h=Math.max(document.body.scrollHeight,document.documentElement.scrollHeight); return String(h); })();",
                v -> {
                    try {
                        // evaluateJavascript hands back a JSON-encoded string such as "\"812\"".
                        // Stripping everything except digits and dots yields 812, and an empty or
                        // unparsable result is ignored by the catch.
                        float px = Float.parseFloat(String.valueOf(v).replaceAll("[^0-9.]", ""));
                        if (px <= 0) return;
                        // Converts CSS pixels to device pixels. Despite its name, dp holds pixels
                        // from here on. Example: 812 at density 2.75 is 2233px, which the next
                        // line clamps to 240dp (660px).
                        int dp = (int) (px * getResources().getDisplayMetrics().density);
                        // Keeps the banner between 20dp and 240dp, so a tall ad never pushes the
                        // message list off screen.
                        dp = Math.min(Math.max(dp, Ui.dp(this, 20)), Ui.dp(this, 240));
                        ViewGroup.LayoutParams lp = w.getLayoutParams();
                        // Only reassigns the layout params when the height actually changed, which
                        // avoids a relayout on repeated identical measurements.
                        if (lp.height != dp) { lp.height = dp; w.setLayoutParams(lp); }
                    } catch (Exception ignore) {}
                });
        // 图片异步加载可能改变内容高度，延迟多次重量
        w.setWebViewClient(new WebViewClient() {
            // The three measurements run about 150, 450 and 950 ms after the page finishes. This
            // catches content that grows as images load after onPageFinished.
            @Override public void onPageFinished(WebView v, String url) {
                v.postDelayed(() -> { measure[0].run(); v.postDelayed(() -> { measure[0].run(); v.postDelayed(() -> measure[0].run(), 500); }, 300); }, 150);
            }
        });
        adContainer.addView(w);
        adContainer.setVisibility(View.VISIBLE);
        // Only values starting with an http or https scheme are treated as a page address.
        // Anything else is loaded as an HTML fragment.
        if (ad.startsWith("http://") || ad.startsWith("https://")) {
            w.loadUrl(ad);
        } else {
            // A viewport meta tag is prepended so the fragment uses the device width and cannot be
            // zoomed. A null base URL means relative links have no origin.
            w.loadDataWithBaseURL(null,
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">" + ad,
                    "text/html", "UTF-8", null);
        }
    }

    /**
     * Registering the listener here and removing it in onPause means events arriving while the
     * screen is in the background are not applied to the list. The dirty flag below compensates by
     * forcing a reload.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the dirty check, so an event arriving during the reload is not lost.
        EventBus.register(eventListener);
        AppState.currentChatKey = AppState.key(chatType, targetId);
        // 会话被标脏时重新拉取历史
        if (AppState.isDirty(chatType, targetId)) {
            // The flag is cleared before loading, so a conversation marked dirty again during the
            // request is reloaded on the next resume.
            AppState.clearDirty(chatType, targetId);
            loadHistory();
            reportRead();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recording only makes sense while the user's finger is on the button, so leaving the
        // screen discards the clip.
        if (recorder != null) cancelRecord();   // 离开页面即取消录音
        EventBus.unregister(eventListener);
        // Cleared so that other code reading AppState.currentChatKey does not treat this
        // conversation as open while it is in the background.
        AppState.currentChatKey = null;
    }

    /**
     * Decides whether an event belongs to the open conversation. Groups match on target_id only.
     * Private chats accept either direction between the two users. Example with myUid 10 and
     * targetId 20: sender 20 to 10 and sender 10 to 20 match, sender 20 to 30 does not.
     */
    private boolean isForThisChat(JSONObject data) {
        int ct = data.optInt("chat_type");
        int tid = data.optInt("target_id");
        if (ct != chatType) return false;
        // A chat_type mismatch was already rejected above, so a private message can never match a
        // group with the same id.
        if (chatType == CHAT_TYPE_GROUP) return tid == targetId;
        int sender = data.optInt("sender_id");
        // The second half accepts this user's own messages addressed to the peer. addRemoteMsg
        // turns those into confirmations of local pending messages.
        return (sender == targetId && tid == myUid) || (sender == myUid && tid == targetId);
    }

    // - 历史 -
    private void loadHistory() {
        // Always asks for the latest 50 messages. There is no paging, so older messages are not
        // reachable from this screen.
        JSONObject p = new JSONObject();
        try { p.put("chat_type", chatType); p.put("target_id", targetId); p.put("limit", 50); } catch (Exception ignore) {}
        ApiClient.get("message/history", p, Prefs.getToken(), (code, msg, data) -> {
            // On failure the current list, including any local pending messages, is left
            // untouched.
            if (code != 0 || data == null) return;
            JSONArray arr = data.optJSONArray("messages");
            // Replaces the whole list. Pending local messages with serverId 0 are dropped here and
            // appear again only if the server has them.
            messages.clear();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject m = arr.optJSONObject(i);
                    if (m == null) continue;
                    // History entries get an empty client id. handleAck and the echo path in
                    // addRemoteMsg therefore never match them by client_msg_id.
                    Msg msg2 = new Msg(m.optLong("id"), "",
                            m.optInt("sender_id"), m.optInt("content_type"),
                            m.optString("content"), m.optInt("status"),
                            m.optString("created_at"),
                            m.optString("sender_nickname"), m.optString("sender_avatar"));
                    // Copies the sender's boss flag so group bubbles can show the boss tag next to
                    // the nickname.
                    applyBoss(msg2, m);
                    messages.add(msg2);
                }
            }
            // Rebuild and scroll run in this order because scrollToBottom reads items.size().
            rebuildItems();
            scrollToBottom();
            // 含订单卡片时拉取与对方的订单，卡片状态据此联动
            for (Msg mm : messages) if (mm.contentType == CT_ORDER) { maybeLoadPeerOrders(); break; }
        });
    }

    /**
     * Cancels the local notifications for this conversation and the overall message summary before
     * telling the server. The server call's result is ignored.
     */
    private void reportRead() {
        // 进入/刷新会话即清该会话通知与总摘要
        Notif.cancelConversation(this, chatType, targetId);
        Notif.cancelMessageSummary(this);
        JSONObject p = new JSONObject();
        try { p.put("chat_type", chatType); p.put("target_id", targetId); } catch (Exception ignore) {}
        // The empty callback means a failed read report is neither retried nor reported.
        ApiClient.post("conversation/read", p, Prefs.getToken(), (code, msg, data) -> {});
    }

    /** 降频后置已读：连发时 800ms 内只发一次请求，避免每条消息一次 HTTP */
    private void scheduleReportRead() {
        // Captures the conversation at call time. If onNewIntent switches conversations within the
        // 800 ms, the queued report is skipped instead of marking the new conversation read.
        final int ct = chatType, tid = targetId;
        if (readHandler == null) readHandler = new Handler(Looper.getMainLooper());
        // Each call cancels the previous pending report. Example: messages at 0, 300 and 600 ms
        // produce a single request at about 1400 ms.
        if (pendingRead != null) readHandler.removeCallbacks(pendingRead);
        // Checks the captured ids against the current ones when the report runs, not when it was
        // scheduled.
        pendingRead = () -> { if (ct == chatType && tid == targetId) reportRead(); };
        readHandler.postDelayed(pendingRead, 800);
    }

    /**
     * Posted to the list so the scroll happens after the adapter change has been laid out. The
     * empty check avoids scrolling to position -1.
     */
    private void scrollToBottom() {
        list.post(() -> { if (!items.isEmpty()) list.scrollToPosition(items.size() - 1); });
    }

    // - 消息流展示（微信式时间行）-
    // 规则：相邻消息间隔超过 5 分钟则插入居中灰色时间行。
    private void rebuildItems() {
        // Rebuilt from scratch on every change, then the whole adapter is refreshed. This is
        // simple but rebinds every visible row, which restarts Glide loads and voice bubbles.
        items.clear();
        long last = 0;
        for (Msg m : messages) {
            // Each message is compared with the previous message, not with the last time row.
            // Example: 10:00, 10:03, 10:09 gives a row before 10:00 and before 10:09 (6 minutes
            // after 10:03), but none before 10:03.
            long t = parseTime(m.createdAt);
            // An unparsable time gives 0. That sets last to 0, so the following message always
            // starts a new time row, and a 0 after a real time never adds a row because the
            // difference is negative.
            if (last == 0 || t - last > 5 * 60 * 1000L) items.add(formatTime(t));
            items.add(m);
            last = t;
        }
        // A full refresh is used because inserted or removed time rows shift every later position.
        adapter.notifyDataSetChanged();
    }

    /**
     * Parses in the device's default time zone. A null or unparsable string gives 0, which
     * rebuildItems treats as "no time".
     */
    private long parseTime(String s) {
        try {
            // A new formatter per call, because SimpleDateFormat is not thread-safe and this keeps
            // the method free of shared state.
            java.util.Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(s);
            return d != null ? d.getTime() : 0;
        } catch (Exception e) { return 0; }
    }

    // 微信式时间戳：今天 HH:mm；非今天 M月d日 HH:mm（年份不显示）。
    private String formatTime(long ms) {
        // Both calendars use the device's default time zone, the same zone parseTime assumed when
        // reading the string.
        java.util.Calendar msgC = java.util.Calendar.getInstance();
        msgC.setTimeInMillis(ms);
        java.util.Calendar now = java.util.Calendar.getInstance();
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm", Locale.CHINA);
        // Today means same year and same day of year. Yesterday at 23:59 therefore shows with its
        // date, and no year is ever shown, even for older messages.
        boolean today = msgC.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR)
                && msgC.get(java.util.Calendar.DAY_OF_YEAR) == now.get(java.util.Calendar.DAY_OF_YEAR);
        if (today) return tf.format(msgC.getTime());
        return new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(msgC.getTime());
    }

    // - 发送 -
    private void sendInput() {
        // Whitespace-only input is rejected with a toast rather than sent as an empty message.
        String text = etInput.getText().toString().trim();
        if (text.isEmpty()) { ToastUtil.show(this, "请输入内容"); return; }
        // Cleared before sending, which also switches the button back to "+" through the text
        // watcher.
        etInput.setText("");
        sendMsg(CT_TEXT, AesUtil.encrypt(text));
    }

    /**
     * Optimistic send. The frame goes out over the WebSocket, and a local Msg with serverId 0,
     * status 0 and the random client id is appended at once. The ack, the echo or the reject later
     * finds that Msg by its client id.
     */
    private void sendMsg(int contentType, String content) {
        // A random UUID per message, so two identical texts sent quickly are still told apart when
        // their acks return.
        String cid = UUID.randomUUID().toString();
        JSONObject f = new JSONObject();
        try {
            f.put("type", "send"); f.put("chat_type", chatType); f.put("target_id", targetId);
            f.put("content_type", contentType); f.put("content", content); f.put("client_msg_id", cid);
        } catch (Exception ignore) {}
        // The local message is added whatever happens to this send. Without a later ack or echo it
        // keeps showing the sending spinner.
        WsManager.get().send(f);
        JSONObject me = Prefs.getUser();
        // Uses the local clock and the cached profile until the server version replaces the
        // content. The timestamp is not replaced.
        messages.add(new Msg(0, cid, myUid, contentType, content, 0, TimeUtil.now(),
                me.optString("nickname"), me.optString("avatar")));
        // Rebuild, then scroll, so the new bubble is the last item when the scroll runs.
        rebuildItems();
        scrollToBottom();
    }

    /**
     * Handles a message event. The user's own messages first try to confirm a pending local copy.
     * Anything not matched is de-duplicated by server id, appended, reported read with a delay,
     * and either scrolled to or announced by the hint.
     */
    private void addRemoteMsg(JSONObject data) {
        long sid = data.optLong("server_msg_id");
        int senderId = data.optInt("sender_id");
        // Own messages are checked first so that the server's echo of a message sent here confirms
        // the local copy instead of adding a duplicate.
        if (senderId == myUid) {
            String cid = data.optString("client_msg_id", "");
            // The text "null" is treated like a missing client id, because it can come from a JSON
            // null.
            if (!cid.isEmpty() && !"null".equals(cid)) {
                for (Msg m : messages) {
                    if (cid.equals(m.clientId)) {
                        // The client id is cleared once confirmed, so a later ack or echo with the
                        // same id finds nothing. The content is replaced with the server's copy.
                        m.serverId = sid; m.clientId = ""; m.content = data.optString("content"); m.status = 1;
                        rebuildItems(); return;
                    }
                }
            } else for (Msg m : messages) {      // 回显不带 client_msg_id：按内容类型匹配首条待确认本人消息
                // Without a client id, the first unconfirmed message of the same content type is
                // assumed to be the one echoed. With two pending texts, the older one is confirmed
                // first.
                if (m.serverId == 0 && m.contentType == data.optInt("content_type")) {
                    m.serverId = sid; m.content = data.optString("content"); m.status = 1;
                    rebuildItems(); return;
                }
            }
        }
        // Own messages from another device that matched nothing above reach this point as well.
        // Any message already known by server id is dropped here.
        for (Msg m : messages) if (m.serverId == sid) return;
        Msg fresh = new Msg(sid, "", senderId, data.optInt("content_type"),
                data.optString("content"), 1, data.optString("created_at"),
                data.optString("sender_nickname"), data.optString("sender_avatar"));
        applyBoss(fresh, data);
        // An incoming order card triggers the peer-order fetch. It does nothing if the orders are
        // already loaded or the chat is a group.
        if (fresh.contentType == CT_ORDER) maybeLoadPeerOrders();
        messages.add(fresh);
        rebuildItems();
        // Incoming messages are reported read with a delay, so a burst of messages costs one
        // request.
        scheduleReportRead();
        // The last visible position comes from the layout done before this rebuild, so it reflects
        // what the user was looking at.
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        int lastVisible = lm != null ? lm.findLastVisibleItemPosition() : -1;
        // Near the bottom means the last visible row is one of the last two items. Example: with
        // 40 items after the rebuild, lastVisible 38 or 39 scrolls down, and 30 shows the hint
        // instead.
        boolean nearBottom = lastVisible >= items.size() - 2;
        // When the user has scrolled up, the list is not moved. The hint stays until tapped or
        // until a message arrives while near the bottom.
        if (!nearBottom && newMsgHint != null) { newMsgHint.setVisibility(android.view.View.VISIBLE); return; }
        list.scrollToPosition(items.size() - 1);
        if (newMsgHint != null) newMsgHint.setVisibility(android.view.View.GONE);
    }

    /** 服务端下发的发送者老板身份（群聊发送者旁显示老板标签） */
    private static void applyBoss(Msg m, JSONObject j) {
        // Missing fields default to not-a-boss and id 0. The adapter shows the tag only when both
        // are set.
        m.senderIsBoss = j.optBoolean("sender_is_boss", false);
        m.senderBossId = j.optInt("sender_boss_id", 0);
    }

    /**
     * Marks the matching pending message as confirmed. Unlike the echo path, the client id is
     * kept, so a later echo with the same id still matches and replaces the content.
     */
    private void handleAck(JSONObject data) {
        String cid = data.optString("client_msg_id");
        long sid = data.optLong("server_msg_id");
        for (Msg m : messages) {
            // Stops at the first match. An ack whose id matches nothing still triggers a rebuild.
            if (cid.equals(m.clientId)) { m.serverId = sid; m.status = 1; break; }
        }
        // Rebuilt even when nothing matched, which is harmless but redraws the list.
        rebuildItems();
    }

    /**
     * Removes the rejected pending message and tells the user why. The toast is shown even if no
     * local message matched.
     */
    private void handleReject(JSONObject data) {
        String cid = data.optString("client_msg_id");
        String reason = data.optString("msg");
        // Searches from the newest end, since a reject usually concerns a recent send.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (cid.equals(messages.get(i).clientId)) { messages.remove(i); rebuildItems(); break; }
        }
        // The reason is whatever text the server put in msg, shown without change.
        ToastUtil.show(this, "发送失败: " + reason);
    }

    // - 表情 -
    private void toggleEmoji() {
        // Toggles only the emoji panel. The click handler in onCreate also hides the more panel.
        if (emojiPanel.getVisibility() == View.VISIBLE) emojiPanel.setVisibility(View.GONE);
        else { loadEmojis(); emojiPanel.setVisibility(View.VISIBLE); }
    }

    // 常用表情（点选追加到输入框）
    private void loadEmojis() {
        // The grid is rebuilt every time the panel opens, so previous views are removed first.
        emojiPanel.removeAllViews();
        String[] emojis = {
            "😀","😁","😂","🤣","😃","😄","😅","😆","😉","😊",
            "😋","😎","😍","😘","🥰","😗","🙂","🤗","🤔","😐",
            "😑","😶","🙄","😏","😣","😥","😮","🤐","😪","😴",
            "😌","😛","😜","😝","🤤","😒","😓","😔","😕","🙃",
            "🤑","😲","😖","😞","😟","😤","😢","😭","😨","😩",
            "🤯","😬","😰","😱","🥵","🥶","😳","🤪","😵","😡",
            "😠","🤬","😷","🤒","🤢","🤮","🤧","😇","🥳","🥺",
            "🤠","🤡","🤫","🤭","🧐","🤓","😈","👿","👻","💀",
            "🤖","🎃","😺","😸","😹","😻","😼","😽",
            "👍","👎","👌","\u270c\ufe0f","🤞","🤟","👏","🙌",
            "🙏","💪","\u2764\ufe0f","🧡","💛","💚","💙","💜","🖤","💖",
            "💯","💥","💦","💨","🎉","🎊","🎁","🔥","⭐","🌟",
            "✨","⚡","🌈","\u2600\ufe0f","🌙","\u2601\ufe0f","\u2744\ufe0f","🌸","💐",
            "🐶","🐱","🐼",
            "🍎","🍊","🍉","🍇","🍓","🍑","🍔","🍟","🍕","🍜",
            "🍣","🍦","🍰","🎂","🍩","☕","🍵","🍺","🥂"
        };
        // Eight columns, each with weight 1, split the panel width evenly. Each cell is 40dp tall,
        // and the ScrollView handles rows beyond the panel's 160dp.
        android.widget.GridLayout grid = new android.widget.GridLayout(this);
        grid.setColumnCount(8);
        grid.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        for (String em : emojis) {
            TextView t = Ui.text(this, em, 24, 0xFF000000);
            t.setGravity(Gravity.CENTER);
            android.widget.GridLayout.LayoutParams lp = new android.widget.GridLayout.LayoutParams();
            lp.height = Ui.dp(this, 40);
            // A column spec with UNDEFINED start and weight 1 lets GridLayout place each cell in
            // the next free column while stretching columns equally.
            lp.columnSpec = android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f);
            t.setLayoutParams(lp);
            // Appends at the end of the text rather than at the cursor position. updateMoreBtn
            // also runs through the text watcher.
            t.setOnClickListener(v -> { etInput.append(em); updateMoreBtn(); });
            grid.addView(t);
        }
        ScrollView sv = new ScrollView(this);
        // fillViewport lets the grid fill the panel even when it has fewer rows than fit.
        sv.setFillViewport(true);
        sv.addView(grid, new FrameLayout.LayoutParams(-1, -2));
        emojiPanel.addView(sv, new LinearLayout.LayoutParams(-1, -1));
    }

    // - 图片 -
    private void uploadAndSendImage(Uri uri) {
        // Decodes, compresses to a cache file, uploads, then sends the returned URL. Any exception
        // before the upload starts shows a single generic failure toast.
        try {
            // ImageUtil.decodeSampled is given 1280 as its size argument. A null result means the
            // image could not be decoded.
            android.graphics.Bitmap bmp = ImageUtil.decodeSampled(this, uri, 1280);
            if (bmp == null) { ToastUtil.show(this, "图片解码失败"); return; }
            // A timestamped name in the app cache directory, so two quick picks do not overwrite
            // each other's files.
            File tmp = new File(getCacheDir(), "img_" + System.currentTimeMillis() + ".jpg");
            java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp);
            // JPEG at quality 82 keeps the upload smaller than the source file. The bitmap is
            // recycled right after writing, since only the file is needed.
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 82, fos);
            fos.flush(); fos.close();
            if (bmp != null && !bmp.isRecycled()) bmp.recycle();
            // The temporary file is deleted in the callback whether the upload succeeded or not.
            ApiClient.upload("upload/image", tmp, Prefs.getToken(), (code, msg, data) -> {
                if (tmp != null) tmp.delete();
                if (code == 0 && data != null) {
                    // Only the URL string is sent, passed through AesUtil.encrypt like every other
                    // message body. onBindViewHolder reads it back with AesUtil.decrypt.
                    sendMsg(CT_IMAGE, AesUtil.encrypt(data.optString("url")));
                } else ToastUtil.show(this, "图片上传失败: " + msg);
            });
        } catch (Exception e) { ToastUtil.show(this, "选择图片失败"); }
    }

    // - 菜单 -
    private void openGroupDetail() {
        android.content.Intent i = new android.content.Intent(this, com.im.app.ui.group.GroupDetailActivity.class);
        // The group id is the current targetId, so after onNewIntent this opens the group
        // currently shown.
        i.putExtra("group_id", targetId);
        startActivity(i);
    }

    private void showSingleChatMenu() {
        String[] labels = {"设置备注", "清理我的发言", "删除聊天记录", "删除好友"};
        int[] colors = {Color.parseColor("#333333"), Color.parseColor("#333333"),
                Color.parseColor("#ED4014"), Color.parseColor("#ED4014")};
        // The action indexes follow the labels array: 0 remark, 1 clear my messages, 2 clear
        // history, 3 delete friend. The last two are drawn in the warning color.
        Ui.actionSheet(this, chatName, labels, colors, idx -> {
            if (idx == 0) showRemarkDialog();
            else if (idx == 1) confirmClearMyMessages();
            else if (idx == 2) confirmClearHistory();
            else if (idx == 3) confirmDeleteFriend();
        });
    }

    /**
     * The save callback always returns false and dismisses the dialog itself only after a
     * successful request. A failed request keeps the dialog open for another try.
     */
    private void showRemarkDialog() {
        LinearLayout content = Ui.v(this);
        EditText et = Ui.formField(this, content, "备注名", "留空 = 清除备注", false);
        // The dialog reference is not known until dialogGuarded returns, so the callback reaches
        // it through this array.
        Dialog[] holder = new Dialog[1];
        // 防重复提交：请求返回前再点“保存”无效；成功后才关闭对话框
        boolean[] busy = {false};
        // busy is set before the request and cleared in its callback. Taps on save while a request
        // is pending are ignored.
        holder[0] = Ui.dialogGuarded(this, "设置备注", content, "取消", null, "保存", () -> {
            // An empty remark is still sent. The server is expected to clear the remark, and the
            // toast says so.
            final String remark = et.getText().toString().trim();
            if (busy[0]) return false;
            busy[0] = true;
            JSONObject p = new JSONObject();
            try { p.put("friend_id", targetId); p.put("remark", remark); } catch (Exception ignore) {}
            ApiClient.post("friend/remark", p, Prefs.getToken(), (code, msg, data) -> {
                // Cleared before checking the result, so both success and failure allow another
                // save.
                busy[0] = false;
                if (code == 0) {
                    ToastUtil.show(this, remark.isEmpty() ? "已清除备注" : "备注已设置");
                    Dialog d = holder[0];
                    if (d != null) d.dismiss();
                    // The title changes only for a non-empty remark. Clearing the remark leaves
                    // the old title until the screen is opened again.
                    if (!remark.isEmpty() && titleView != null) {
                        chatName = remark; titleView.setText(remark);
                    }
                } else ToastUtil.show(this, msg);
            });
            // Returning false leaves closing the dialog to the network callback above.
            return false;
        });
    }

    private void confirmClearHistory() {
        new AlertDialog.Builder(this)
                .setTitle("删除聊天记录")
                .setMessage("将删除与对方的全部聊天记录，双方均不可见，且无法恢复。确定？")
                .setPositiveButton("删除", (d, w) -> {
                    // 实时通道：通知对端（双方实时清屏）
                    JSONObject f = new JSONObject();
                    try { f.put("type", "clear"); f.put("chat_type", chatType); f.put("target_id", targetId); }
                    catch (Exception ignore) {}
                    // The realtime clear frame is sent before the HTTP request and is not undone
                    // if that request fails. The peer's screen may therefore clear even when the
                    // server refuses.
                    WsManager.get().send(f);
                    // HTTP：服务端清除聊天记录
                    JSONObject p = new JSONObject();
                    try { p.put("chat_type", chatType); p.put("target_id", targetId); }
                    catch (Exception ignore) {}
                    // The local list is emptied only after the server confirms. On failure the
                    // user sees the server's message and keeps the history.
                    ApiClient.post("message/clear", p, Prefs.getToken(), (code, msg, data) -> {
                        if (code == 0) {
                            ToastUtil.show(this, "聊天记录已删除");
                            // Cleared locally instead of reloaded, since the server has just
                            // deleted everything for this conversation.
                            messages.clear();
                            rebuildItems();
                            reportRead();
                        } else ToastUtil.show(this, msg);
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void confirmClearMyMessages() {
        new AlertDialog.Builder(this)
                .setTitle("清理我的发言")
                .setMessage("将删除你发送给对方的全部消息，且无法恢复。确定？")
                .setPositiveButton("清理", (d, w) -> {
                    // 实时通道：通知对端；对端收 clear_mine 即时删除该发送者的消息
                    JSONObject f = new JSONObject();
                    try { f.put("type", "clear_mine"); f.put("chat_type", chatType); f.put("target_id", targetId); }
                    catch (Exception ignore) {}
                    // The peer receives clear_mine and removes every message whose sender_id
                    // matches, through the clear_mine branch of eventListener.
                    WsManager.get().send(f);
                    // HTTP：服务端删除当前用户名下消息
                    JSONObject p = new JSONObject();
                    try { p.put("chat_type", chatType); p.put("target_id", targetId); }
                    catch (Exception ignore) {}
                    ApiClient.post("message/clear_mine", p, Prefs.getToken(), (code, msg, data) -> {
                        if (code == 0) {
                            ToastUtil.show(this, "已清理我的发言");
                            // 本地直接剔除自己名下消息
                            for (int i = messages.size() - 1; i >= 0; i--) {
                                // Removes by this user's id, including pending local messages that
                                // were never confirmed.
                                if (messages.get(i).senderId == myUid) messages.remove(i);
                            }
                            rebuildItems();
                            reportRead();
                        } else ToastUtil.show(this, msg);
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void confirmDeleteFriend() {
        new AlertDialog.Builder(this)
                .setTitle("删除好友")
                .setMessage("删除后对方也会同时删除你，之后无法再接收其新消息。确定？")
                .setPositiveButton("删除", (d, w) -> {
                    JSONObject p = new JSONObject();
                    try { p.put("friend_id", targetId); } catch (Exception ignore) {}
                    ApiClient.post("friend/delete", p, Prefs.getToken(), (code, msg, data) -> {
                        if (code == 0) {
                            ToastUtil.show(this, "已删除好友");
                            // The screen closes on success because the conversation can no longer
                            // receive messages.
                            finish();
                        } else ToastUtil.show(this, msg);
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // - 语音：语音模式 / “按住说话”（原生 MediaRecorder → m4a）-
    private void toggleVoiceMode() {
        // Toggles between the text field and the hold-to-talk button. Entering voice mode also
        // hides both panels, so they do not stay open under a button that no longer uses them.
        voiceMode = !voiceMode;
        if (voiceMode) {
            voiceBtn.setImageResource(R.drawable.ic_keyboard);
            // Asks for microphone permission only when entering voice mode. If it is refused,
            // startRecord fails later and shows its toast.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 200);
            }
            // The two views occupy the same weighted slot, so exactly one of them is visible at a
            // time.
            etInput.setVisibility(View.GONE);
            talkBtn.setVisibility(View.VISIBLE);
            emojiPanel.setVisibility(View.GONE);
            morePanel.setVisibility(View.GONE);
        } else {
            voiceBtn.setImageResource(R.drawable.ic_voice);
            etInput.setVisibility(View.VISIBLE);
            talkBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a fresh recording for each press. Any failure releases the recorder and sets it to
     * null, so the tick, stop and cancel all treat the press as "not recording".
     */
    private void startRecord() {
        try {
            // A new timestamped file per recording. stop or cancel deletes it after upload or
            // discard.
            voiceFile = getCacheDir() + "/voice_" + System.currentTimeMillis() + ".m4a";
            recorder = new MediaRecorder();
            // The setters run in the order MediaRecorder's state machine requires: source, output
            // format, encoder, output file, prepare, start. Reordering them throws an
            // IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(voiceFile);
            // prepare or start can throw, for example without microphone permission. The catch
            // below then shows "cannot start recording".
            recorder.prepare();
            recorder.start();
            // Taken after start so the measured duration excludes setup time.
            recordStart = System.currentTimeMillis();
            // The old tick is removed before the new one is scheduled, so a fast second press
            // never leaves two ticks running.
            recHandler.removeCallbacks(recTick);
            recHandler.postDelayed(recTick, 80);
        } catch (Exception e) {
            // A half-initialized recorder is released so the microphone is not held after the
            // failure.
            if (recorder != null) { recorder.release(); recorder = null; }
            ToastUtil.show(this, "无法开始录音");
        }
    }

    private void stopRecordAndSend() {
        // Returns when startRecord failed, so releasing the button after a failed start does
        // nothing.
        if (recorder == null) return;
        // Stopping the tick first keeps it from calling getMaxAmplitude on a recorder that is
        // being released.
        recHandler.removeCallbacks(recTick);
        try {
            // release and the null assignment sit in finally, so the recorder is freed even when
            // stop throws. MediaRecorder.stop throws when no audio data was captured.
            try { recorder.stop(); } finally { recorder.release(); recorder = null; }
            // Whole seconds by integer division. Example: 1999 ms gives 1 and is sent, while 999
            // ms gives 0 and is discarded below.
            long sec = (System.currentTimeMillis() - recordStart) / 1000;
            // Recordings under one second are deleted and not uploaded.
            if (sec < 1) { if (voiceFile != null) new File(voiceFile).delete(); ToastUtil.show(this, "说话时间太短"); return; }
            File f = new File(voiceFile);
            // The duration shown in the bubble is the value measured here, not the length of the
            // uploaded file.
            ApiClient.upload("upload/voice", f, Prefs.getToken(), (code, msg, data) -> {
                // The local file is deleted in every outcome of the upload.
                if (f != null) f.delete();
                if (code == 0 && data != null) {
                    JSONObject payload = new JSONObject();
                    // The voice body is a JSON object with url and duration. onBindViewHolder
                    // parses exactly these two keys.
                    try { payload.put("url", data.optString("url")); payload.put("duration", sec); } catch (Exception ignore) {}
                    sendMsg(CT_VOICE, AesUtil.encrypt(payload.toString()));
                } else ToastUtil.show(this, "语音上传失败: " + msg);
            });
        } catch (Exception e) { if (voiceFile != null) new File(voiceFile).delete(); ToastUtil.show(this, "录音失败"); }
    }

    // canceling = 上滑进入取消区：显示 ✕ 并隐藏波形
    private void showRecordOverlay(boolean canceling) {
        // Called on DOWN and on every MOVE. The visibility is set only when it changes, and the
        // card content switches between the waveform and the cancel icon.
        if (recordOverlay.getVisibility() != View.VISIBLE) recordOverlay.setVisibility(View.VISIBLE);
        if (canceling) {
            waveform.setVisibility(View.GONE);
            cancelIcon.setVisibility(View.VISIBLE);
            recordStatus.setText("松开取消发送");
        } else {
            waveform.setVisibility(View.VISIBLE);
            cancelIcon.setVisibility(View.GONE);
            recordStatus.setText("手指上滑，取消发送");
        }
    }

    /**
     * Only hides the overlay. Stopping the recorder is left to the caller.
     */
    private void hideRecordOverlay() {
        recordOverlay.setVisibility(View.GONE);
    }

    /**
     * Discards the current recording. It is safe to call when nothing is recording, because the
     * null check makes it a no-op, which onPause relies on.
     */
    private void cancelRecord() {
        if (recorder == null) return;
        recHandler.removeCallbacks(recTick);
        // stop failures are ignored, since the clip is being thrown away anyway.
        try { recorder.stop(); } catch (Exception ignore) {}
        recorder.release();
        recorder = null;
        // Also runs when cancelling from onPause, and shows the "cancelled" toast in that case
        // too.
        if (voiceFile != null) new File(voiceFile).delete();
        ToastUtil.show(this, "已取消发送");
    }

    // - 语音播放（播放中实时刷新已播时长）-
    private void playVoice(String url, int dur, Msg m) {
        try {
            // Only one player exists at a time. Starting another voice releases the previous one
            // without calling its completion listener.
            if (player != null) { player.release(); player = null; }
            Msg lastPlaying = playingVoiceMsg;      // 记住上一条正在播放的，稍后刷新其条目
            playingVoiceUrl = url;
            playingVoiceMsg = m;
            playingStartMs = System.currentTimeMillis();
            playingVoiceSec = dur;
            if (lastPlaying != null) {              // 上一条正在播放的条目恢复原样
                // Both the previously playing bubble and the new one are refreshed, so the old one
                // loses its highlight and the new one gains it.
                int li = items.indexOf(lastPlaying);
                if (li >= 0) adapter.notifyItemChanged(li);
            }
            int i = items.indexOf(m);
            if (i >= 0) adapter.notifyItemChanged(i);
            // Restarts the 300 ms progress tick for the new message.
            voiceHandler.removeCallbacks(voiceTick);
            voiceHandler.postDelayed(voiceTick, 300);
            player = new MediaPlayer();
            player.setDataSource(url);
            // Prepares asynchronously so loading from the network does not block the UI thread.
            // The listeners set below are attached before preparation can complete.
            player.prepareAsync();
            // Compares against the current player, so a player that finishes preparing after being
            // replaced is never started.
            player.setOnPreparedListener(mp -> { if (mp == player) mp.start(); });
            // Natural completion and playback errors both go through stopVoice, which clears the
            // highlight and stops the tick.
            player.setOnCompletionListener(mp -> stopVoice());
            player.setOnErrorListener((mp, what, extra) -> { stopVoice(); return true; });
        } catch (Exception e) { stopVoice(); ToastUtil.show(this, "播放失败"); }
    }

    /**
     * Stops playback and resets the playing state. It is safe to call repeatedly.
     */
    private void stopVoice() {
        if (player != null) { try { player.release(); } catch (Exception ignore) {} player = null; }
        // was records whether anything was playing, so a redundant call does not notify the
        // adapter.
        boolean was = playingVoiceUrl != null;
        Msg lastPlaying = playingVoiceMsg;
        playingVoiceUrl = null;
        playingVoiceMsg = null;
        playingStartMs = 0;
        voiceHandler.removeCallbacks(voiceTick);
        // The adapter refresh happens only after the state is cleared, so onBindViewHolder draws
        // the bubble as not playing.
        if (was && lastPlaying != null) {
            int i = items.indexOf(lastPlaying);
            if (i >= 0) adapter.notifyItemChanged(i);
        }
    }

    // 把已播时长刷到正在播放语音条目的时长标上
    private final Runnable voiceTick = new Runnable() {
        // Updates the text of the bound holder directly instead of rebinding, which avoids
        // recreating the equalizer every 300 ms.
        @Override public void run() {
            // Returning without rescheduling is how the tick ends after stopVoice.
            if (playingVoiceMsg == null) return;
            int i = items.indexOf(playingVoiceMsg);
            // No holder is found when the bubble is scrolled off screen. The tick then just waits
            // for the next run.
            RecyclerView.ViewHolder h = (i >= 0) ? list.findViewHolderForAdapterPosition(i) : null;
            if (h instanceof VH) {
                VH vh = (VH) h;
                if (vh.voiceTime != null) {
                    // Elapsed time is measured from when playVoice was called, not from when the
                    // player actually started, so network preparation time is counted too.
                    int el = (int) ((System.currentTimeMillis() - playingStartMs) / 1000);
                    // The elapsed value is capped at the total. Example: a 5-second clip shown
                    // after 7 seconds reads 5″/5″.
                    vh.voiceTime.setText(Math.min(playingVoiceSec, el) + "″/" + playingVoiceSec + "″");
                }
            }
            // Reschedules itself until playingVoiceMsg becomes null.
            voiceHandler.postDelayed(this, 300);
        }
    };

    @Override
    protected void onDestroy() {
        if (player != null) { player.release(); player = null; }
        if (recorder != null) { try { recorder.release(); } catch (Exception ignore) {} recorder = null; }
        destroyGroupAd();
        // Clears every pending callback on all three handlers, so no tick or read report runs
        // against a destroyed activity.
        if (recHandler != null) recHandler.removeCallbacksAndMessages(null);
        if (readHandler != null) readHandler.removeCallbacksAndMessages(null);
        if (voiceHandler != null) voiceHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Replaces the button's text, style and click listener on every text change. A non-blank input
     * means "send"; otherwise the button toggles the more panel.
     */
    private void updateMoreBtn() {
        boolean has = etInput.getText().toString().trim().length() > 0;
        if (has) {
            moreBtn.setText("发送");
            moreBtn.setTextColor(0xFFFFFFFF);
            moreBtn.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
            moreBtn.setBackground(Ui.round(Color.parseColor("#07C160"), Ui.dp(this, 5)));
            moreBtn.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6));
            // Sending reads and trims the field again, so whitespace typed after the check cannot
            // produce an empty message.
            moreBtn.setOnClickListener(v -> sendInput());
        } else {
            moreBtn.setText("＋");
            moreBtn.setTextColor(Color.parseColor("#444444"));
            moreBtn.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 26);
            moreBtn.setBackground(null);
            moreBtn.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
            // Opening the more panel closes the emoji panel, mirroring the emoji button's
            // behaviour.
            moreBtn.setOnClickListener(v -> {
                if (morePanel.getVisibility() == View.VISIBLE) morePanel.setVisibility(View.GONE);
                else { emojiPanel.setVisibility(View.GONE); morePanel.setVisibility(View.VISIBLE); }
            });
        }
    }

    // =====================================================================
    // 下单卡片聊天联动
    //   卡片内容是下单时的快照（单号/彩种/期次/本金/最高赔付）；
    //   状态优先按与对方的订单列表（lottery/orders）对照，缺省才用快照里的状态。
    //   点卡片 = 打开订单明细弹窗。
    // =====================================================================

    // 拉取与对方的订单（仅单聊，加载过则不重复拉）
    private void maybeLoadPeerOrders() {
        // Only private chats with a real peer have orders to compare against.
        if (peerOrdersLoaded || chatType != CHAT_TYPE_PRIVATE || targetId <= 0) return;
        // Set before the request is sent. A failed request therefore leaves the flag set, and
        // nothing reloads until onNewIntent or onOrderStateChanged clears it.
        peerOrdersLoaded = true;
        JSONObject p = new JSONObject();
        try { p.put("peer_uid", targetId); } catch (Exception ignore) {}
        ApiClient.get("lottery/orders", p, Prefs.getToken(), (code, msg, data) -> {
            // The response is ignored when the activity is going away, so views of a closed screen
            // are never rebuilt.
            if (isFinishing() || isDestroyed() || code != 0 || data == null) return;
            JSONArray arr = data.optJSONArray("list");
            // A response without a list keeps the previous map unchanged.
            if (arr == null) return;
            peerOrders.clear();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Keyed by the order's id, which is the same value order cards carry as order_id.
                if (o != null) peerOrders.put(o.optInt("id"), o);
            }
            // Rebuilds so every order card is redrawn with the fetched status.
            rebuildItems();
        });
    }

    // 卡片当前状态：订单列表里的行优先，没有或为空才用卡片快照
    private String cardStatus(int orderId, JSONObject c) {
        // The fetched order wins over the card's snapshot. Example: a card with status
        // pending_accept whose fetched row says settled shows settled, and an empty or "null"
        // fetched status falls back to the snapshot.
        JSONObject hit = peerOrders.get(orderId);
        String s = hit != null ? hit.optString("status") : c.optString("status");
        // The final fallback may itself be empty. orderStatusLabel then shows an empty label.
        return s.isEmpty() || "null".equals(s) ? c.optString("status") : s;
    }

    // 过期原因：订单列表行缺省则回退卡片快照
    private String cardReason(int orderId, JSONObject c) {
        // A reason is returned only for expired orders, so other cards never show a reason line.
        if (!"expired".equals(cardStatus(orderId, c))) return "";
        JSONObject hit = peerOrders.get(orderId);
        String r = hit != null ? hit.optString("expire_reason", "") : c.optString("expire_reason", "");
        if (r.isEmpty() || "null".equals(r)) r = c.optString("expire_reason", "");
        // The text "null" is turned into an empty string, and surrounding whitespace is trimmed
        // before display.
        return "null".equals(r) ? "" : r.trim();
    }

    /**
     * Unknown status codes are shown as their raw text rather than hidden.
     */
    private String orderStatusLabel(String s) {
        switch (s) {
            case "pending_accept": return "待接单";
            case "accepted":   return "已接单";
            case "settled":    return "已结算";
            case "expired":    return "已过期";
            default:           return s;
        }
    }

    /**
     * Any status not listed, including expired, gets the grey chip color.
     */
    private int orderStatusColor(String s) {
        switch (s) {
            case "pending_accept": return 0xFFE8A33D;
            case "accepted":   return 0xFF3B7BE2;
            case "settled":    return 0xFF07C160;
            default:           return 0xFFAAAAAA;
        }
    }

    // 下单记录卡片（单号/彩种/期次/本金/最高赔付），状态徽标在标题行，过期原因单独一行。
    // 底色同气泡：自己绿、对方白。
    private View orderCard(String json, boolean mine) {
        // The card background matches the bubble color for the sender, since the card replaces the
        // bubble.
        int bg = mine ? Color.parseColor("#95EC69") : 0xFFFFFFFF;
        JSONObject c;
        // Unparsable card content falls back to a plain bubble reading "order record" with no
        // click handler.
        try { c = new JSONObject(json); } catch (Exception e) {
            TextView raw = Ui.text(this, "[下单记录]", 15, 0xFF333333);
            raw.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
            raw.setBackground(Ui.round(bg, Ui.dp(this, 10)));
            return raw;
        }
        int oid = c.optInt("order_id");
        LinearLayout card = Ui.v(this);
        card.setBackground(Ui.round(bg, Ui.dp(this, 10)));
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        // 标题行 = 文案 + 状态徽标
        LinearLayout head = Ui.h(this);
        TextView hl = Ui.textBold(this, "下单记录", 14, 0xFF333333);
        head.addView(hl, new LinearLayout.LayoutParams(0, -2, 1));
        // Status is resolved through cardStatus, so the chip follows the fetched order list once
        // it has loaded.
        String cs = cardStatus(oid, c);
        head.addView(Ui.tag(this, orderStatusLabel(cs), orderStatusColor(cs)));
        card.addView(head);
        // 快照缺字段 → 显示占位，不渲染空摘要
        boolean bad = c.optString("lottery").isEmpty() && c.optJSONArray("items") == null;
        if (bad) {
            card.addView(Ui.paddedText(this, "下单记录 · 发送中…", 12, 0xFF999999, 0, 5, 0, 0));
            card.setOnClickListener(v -> showOrderDetail(oid));
            return card;
        }
        // Three lines: lottery and period, item summary, then stake and maximum payout formatted
        // by ServerSettings.money.
        String body = c.optString("lottery") + " · 期次 " + c.optString("period_no")
                + "\n" + cardItemsSummary(c)
                + "\n本金 " + ServerSettings.money(c.optString("stake"))
                + " · 最高赔付 " + ServerSettings.money(c.optString("max_payout"));
        TextView b = Ui.paddedText(this, body, 12, 0xFF555555, 0, 5, 0, 0);
        b.setMaxWidth(Ui.dp(this, 226));
        card.addView(b);
        // 过期原因（气泡内灰字一行）
        String reason = cardReason(oid, c);
        // cardReason returns text only for expired orders, so this line appears only on expired
        // cards.
        if (!reason.isEmpty()) {
            TextView rr = Ui.paddedText(this, "未接单：" + reason, 12, 0xFF999999, 0, 3, 0, 0);
            rr.setMaxWidth(Ui.dp(this, 226));
            card.addView(rr);
        }
        // 点卡片 = 查看明细，卡片本身无操作按钮
        TextView link = Ui.text(this, "查看明细 ›", 12, 0xFF3B7BE2);
        link.setPadding(0, Ui.dp(this, 3), 0, 0);
        card.addView(link);
        // The whole card is the click target and opens the detail dialog, which is fetched fresh
        // on each tap.
        card.setOnClickListener(v -> showOrderDetail(oid));
        return card;
    }

    // 订单通知卡片（created 新单 / accepted 接单 / settled 结算 / expired 过期）：
    // 标题 + 状态标签，下方摘要行；点卡片 = 查看明细。
    private View eventCard(String json, boolean mine) {
        // Renders an order event message. The chip and body depend on the event field: created,
        // accepted, settled, expired. Every other event value gets the expired chip and the
        // accepted-style body of the final else branch.
        JSONObject c;
        try { c = new JSONObject(json); } catch (Exception e) {
            TextView raw = Ui.text(this, "订单通知", 15, 0xFF333333);
            raw.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
            raw.setBackground(Ui.round(mine ? 0xFF95EC69 : 0xFFFFFFFF, Ui.dp(this, 10)));
            return raw;
        }
        int oid = c.optInt("order_id");
        String event = c.optString("event");
        LinearLayout card = Ui.v(this);
        card.setBackground(Ui.round(mine ? 0xFF95EC69 : 0xFFFFFFFF, Ui.dp(this, 10)));
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));

        // 标题行 = 事件标题 + 状态标签
        LinearLayout head = Ui.h(this);
        TextView hl = Ui.textBold(this, eventTitle(event), 14, 0xFF333333);
        head.addView(hl, new LinearLayout.LayoutParams(0, -2, 1));
        String chipText;
        int chipColor;
        // For settled events the chip follows the result: win, lose, partial, or a generic settled
        // label for any other value.
        if ("created".equals(event))      { chipText = "待接单"; chipColor = 0xFFE8A33D; }
        else if ("accepted".equals(event)) { chipText = "已接单"; chipColor = 0xFF3B7BE2; }
        else if ("settled".equals(event)) {
            String result = c.optString("result");
            switch (result) {
                case "win":     chipText = "中奖";     chipColor = 0xFF07C160; break;
                case "lose":    chipText = "未中奖";   chipColor = 0xFFAAAAAA; break;
                case "partial": chipText = "部分中奖"; chipColor = 0xFF07C160; break;
                default:        chipText = "已结算";   chipColor = 0xFFAAAAAA;
            }
        } else { chipText = "已过期"; chipColor = 0xFFAAAAAA; }
        // The chip sits at the end of the title row, after the weighted title.
        head.addView(Ui.tag(this, chipText, chipColor));
        card.addView(head);

        // The lottery line is skipped only when both lottery and period are empty.
        if (!c.optString("lottery").isEmpty() || !c.optString("period_no").isEmpty())
            addCardLine(card, c.optString("lottery") + " · 期次 " + c.optString("period_no"), "#555555", 5);
        // 开奖号码（已结算）：有命中槽位时画彩色球（命中的亮），否则退回纯文字
        String draw = "settled".equals(event) ? c.optString("draw_numbers") : "";
        // null means no ball row: either no numbers, no items, or no winning slot could be
        // located.
        boolean[] hits = "settled".equals(event) ? hitSlots(c, draw) : null;
        if ("settled".equals(event)) {
            // Without located hits, the numbers appear as plain text, or not at all when draw is
            // empty.
            if (hits == null) {
                if (!draw.isEmpty()) addCardLine(card, "开奖号码  " + draw, "#555555", 5);
            } else {
                addCardLine(card, "开奖号码", "#555555", 5);
                card.addView(drawBalls(draw, hits, c.optJSONObject("draw_colors")));
            }
            // The settled summary marks each listed item with its own result.
            addCardLine(card, settledItemsLine(c), "#555555", 3);
            String result = c.optString("result");
            if ("win".equals(result) || "partial".equals(result))
                addCardLine(card, "命中 " + c.optInt("win_count") + " 注", "#555555", 3);
            addCardLine(card, "本金 " + ServerSettings.money(c.optString("stake"))
                    + " · 最高赔付 " + ServerSettings.money(c.optString("max_payout")), "#555555", 3);
            String payout = c.optString("payout");
            // An empty payout or exactly "0.00" hides the payout line. A payout in any other text
            // format is still shown.
            if (!payout.isEmpty() && !"0.00".equals(payout))
                addCardLine(card, "赔付 " + ServerSettings.money(payout) + " 已进可用余额", "#3B7BE2", 3);
        } else if ("expired".equals(event)) {
            // An empty reason is replaced with a default "timed out without acceptance" text.
            String reason = c.optString("expire_reason");
            // Expired cards show only the reason, without the stake or the items.
            addCardLine(card, "未能接单：" + (reason.isEmpty() ? "超时未接单" : reason), "#999999", 5);
        } else if ("created".equals(event)) {
            // 新单卡：写清选项与本金
            addCardLine(card, "等待老板接单", "#555555", 5);
            addCardLine(card, cardItemsSummary(c), "#555555", 3);
            addCardLine(card, "本金 " + ServerSettings.money(c.optString("stake")), "#555555", 3);
        } else {
            // 接单卡：选项、本金与最高赔付
            addCardLine(card, "老板已接单，最高赔付已冻结", "#555555", 5);
            // Accepted cards show items, stake and maximum payout, all from the card's own
            // snapshot.
            addCardLine(card, cardItemsSummary(c), "#555555", 3);
            addCardLine(card, "本金 " + ServerSettings.money(c.optString("stake"))
                    + " · 最高赔付 " + ServerSettings.money(c.optString("max_payout")), "#555555", 3);
        }

        // 底部：“查看明细”；已结算多一个“往期开奖”入口
        LinearLayout foot = Ui.h(this);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        TextView link = Ui.text(this, "查看明细 ›", 12, 0xFF3B7BE2);
        link.setPadding(0, Ui.dp(this, 3), 0, 0);
        foot.addView(link);
        if ("settled".equals(event)) {
            TextView hist = Ui.text(this, "往期开奖 ›", 12, 0xFF3B7BE2);
            hist.setPadding(Ui.dp(this, 12), Ui.dp(this, 3), 0, 0);
            // The history screen is opened with an empty lottery code.
            hist.setOnClickListener(v -> DrawHistoryActivity.open(this, ""));   // 不带彩种码
            foot.addView(hist);
        }
        card.addView(foot);
        card.setOnClickListener(v -> showOrderDetail(oid));
        // Runs during binding, so it fires whenever a winning card from the peer is bound.
        // Prefs.markCelebrated inside decides whether a dialog actually appears.
        if (!mine) maybeCelebrate(c, oid, draw, hits);   // 自己发出的（老板赔出去的）不庆贺
        return card;
    }

    // 本票命中的球槽位（0..6，前 6 个为号码、第 7 个为特码）：按中奖注的 play_code/option_code
    // 取槽位；无号码、无注或无命中槽位 → null（调用方退回纯文字号码）
    private boolean[] hitSlots(JSONObject c, String draw) {
        // Maps each winning item to a ball slot through DrawNumbers. Items whose slot is negative
        // are ignored.
        String[] nums = com.im.app.util.DrawNumbers.split(draw);
        // An empty split result means no draw numbers, so plain text is used instead.
        if (nums.length == 0) return null;
        JSONArray items = c.optJSONArray("items");
        // Without items there is nothing to highlight.
        if (items == null || items.length() == 0) return null;
        // Fixed at seven slots, matching the six-plus-special layout described in the comment
        // above.
        boolean[] hits = new boolean[7];
        boolean any = false;
        for (int k = 0; k < items.length(); k++) {
            JSONObject it = items.optJSONObject(k);
            // Only items whose own result is win can light a ball. Losing items in the same order
            // are skipped.
            if (it == null || !"win".equals(it.optString("result"))) continue;
            int slot = com.im.app.util.DrawNumbers.slotOf(
                    it.optString("play_code"), it.optString("option_code"), nums);
            // any records that at least one slot was found. Without it the method returns null and
            // the caller falls back to text.
            if (slot >= 0) { hits[slot] = true; any = true; }
        }
        // Returning null rather than an all-false array lets callers use plain text for orders
        // whose wins do not map to a ball.
        return any ? hits : null;
    }

    // 彩色球平铺：命中的亮、未中的暗；第 7 个为特码，前加“＋”，恒亮
    private View drawBalls(String draw, boolean[] hits, JSONObject colors) {
        // Splits the draw again instead of taking the array from hitSlots. Both calls receive the
        // same string, so the indexes line up.
        String[] nums = com.im.app.util.DrawNumbers.split(draw);
        LinearLayout row = Ui.h(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < nums.length; i++) {
            // The special ball, at DrawNumbers.SPECIAL_INDEX, gets a plus sign before it and is
            // always drawn lit.
            boolean special = (i == com.im.app.util.DrawNumbers.SPECIAL_INDEX);
            if (special) row.addView(Ui.paddedText(this, "＋", 12, 0xFF999999, 2, 0, 2, 0));
            String num = nums[i];
            String color = com.im.app.util.DrawNumbers.colorOf(colors, num);
            // hits is indexed by ball position. Example: hits[2] true lights the third ball, and
            // all other non-special balls are dimmed.
            boolean lit = special || hits[i];
            TextView ball = Ui.ball(this, num, color, lit, 26);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26));
            lp.rightMargin = Ui.dp(this, 3);
            ball.setLayoutParams(lp);
            row.addView(ball);
        }
        return row;
    }

    // 结算中奖（含部分中奖）的卡片：每单只庆贺一次（Prefs.markCelebrated 去重），
    // 等视图就绪后弹出中奖对话框
    private void maybeCelebrate(JSONObject c, int orderId, String draw,
                                @androidx.annotation.Nullable boolean[] hits) {
        // Only win and partial results are celebrated.
        String result = c.optString("result");
        if (!"win".equals(result) && !"partial".equals(result)) return;
        // Invalid order ids are skipped. When Prefs.markCelebrated returns false the dialog is
        // skipped, which keeps rebinding the same card from showing it again.
        if (orderId <= 0 || !Prefs.markCelebrated(orderId)) return;   // 已庆贺过 → 跳
        if (isFinishing()) return;
        // Posted to the decor view so the dialog opens after the current bind and layout pass, not
        // from inside onBindViewHolder.
        getWindow().getDecorView().post(() -> showCelebration(c, orderId, draw, hits));
    }

    // 中奖对话框：赔付金额（已进可用余额）、开奖号码、命中注数；可直接查看明细
    private void showCelebration(JSONObject c, int orderId, String draw,
                                 @androidx.annotation.Nullable boolean[] hits) {
        // Checked again because the post may run after the activity started finishing.
        if (isFinishing() || isDestroyed()) return;
        LinearLayout body = Ui.v(this);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        // 有赔付金额才显示大号金额 + 已进可用余额
        String payoutAmt = c.optString("payout");
        // Trimmed before the checks. An empty value or the text "null" hides the large amount and
        // the "credited" line.
        if (payoutAmt != null) payoutAmt = payoutAmt.trim();
        // Unlike the card, "0.00" is not excluded here, so a zero payout still shows as an amount.
        if (payoutAmt != null && !payoutAmt.isEmpty() && !"null".equals(payoutAmt)) {
            TextView amt = Ui.textBold(this, ServerSettings.money(payoutAmt), 28, 0xFF07C160);
            amt.setGravity(Gravity.CENTER);
            body.addView(amt);
            body.addView(Ui.paddedText(this, "已进可用余额", 12, 0xFF999999, 0, 2, 0, 0));
        }
        // 开奖号码：有命中槽位画彩色球，否则纯文字
        if (hits != null) {
            // A new ball row is built for the dialog, because the card's row already belongs to
            // the card.
            View balls = drawBalls(draw, hits, c.optJSONObject("draw_colors"));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
            bp.topMargin = Ui.dp(this, 12);
            body.addView(balls, bp);
        } else if (!draw.isEmpty()) {
            body.addView(Ui.paddedText(this, "开奖号码  " + draw, 13, 0xFF555555, 0, 12, 0, 0));
        }
        // The hit count line appears only when win_count is positive.
        int win = c.optInt("win_count");
        if (win > 0)
            body.addView(Ui.paddedText(this, "命中 " + win + " 注", 13, 0xFF999999, 0, 10, 0, 0));
        // The title depends on whether the result is partial. The second button opens the same
        // order detail as tapping the card.
        Ui.dialog(this, "partial".equals(c.optString("result")) ? "部分中奖" : "中奖", body,
                "知道了", null, "查看明细", () -> showOrderDetail(orderId));
    }

    /**
     * Unknown events get the generic "order notice" title, while their chip still falls to the
     * expired label.
     */
    private String eventTitle(String event) {
        if ("created".equals(event))  return "新订单";
        if ("accepted".equals(event)) return "接单通知";
        if ("settled".equals(event))  return "结算单";
        if ("expired".equals(event))  return "未能接单";
        return "订单通知";
    }

    /**
     * All card detail lines share one style and the 226dp maximum width, so long summaries wrap
     * inside the bubble.
     */
    private void addCardLine(LinearLayout card, String text, String color, int topDp) {
        // color is a hex string parsed here. An unparsable string throws from Color.parseColor.
        TextView tv = Ui.paddedText(this, text, 12, Color.parseColor(color), 0, topDp, 0, 0);
        tv.setMaxWidth(Ui.dp(this, 226));
        card.addView(tv);
    }

    // 结算卡摘要：玩法 · 各注选项（带中/未中）（N 注），最多列 4 注
    private String settledItemsLine(JSONObject c) {
        // Builds "play · options (N items)" for settled cards, listing at most four items, each
        // tagged with its own result.
        JSONArray arr = c.optJSONArray("items");
        // item_count from the server wins over the array length. Example: 3 listed items with
        // item_count 10 shows "(10 items)".
        int total = c.optInt("item_count", arr == null ? 0 : arr.length());
        // With no items array only the count is shown, for example "0 items".
        if (arr == null || arr.length() == 0) return total + " 注";
        java.util.List<String> parts = new java.util.ArrayList<>();
        // Only the first four entries are read. Null entries are skipped and leave fewer parts.
        for (int i = 0; i < arr.length() && i < 4; i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null) continue;
            String opt = it.optString("option");
            String r = it.optString("result");
            // Results other than win and lose get no tag.
            String tag = "win".equals(r) ? " 中" : "lose".equals(r) ? " 未中" : "";   // 逐注标结果
            parts.add((arr.length() == 1 ? it.optString("play") + " " + opt : opt) + tag);   // 单注：玩法+内容；多注：逐注不重复玩法名
        }
        String opts = android.text.TextUtils.join("、", parts);
        // The ellipsis depends on the array length, not on the number of parts added.
        if (arr.length() > 4) opts += "…";
        // For more than one item the prefix is the first item's play name, assuming all items
        // share it. A single item already includes its play name in its part.
        String pre = arr.length() != 1 && arr.optJSONObject(0) != null
                ? arr.optJSONObject(0).optString("play") + " · " : "";   // 单注：玩法已在 opts 里，不重复前缀
        // Example with two items of play P, options A (win) and B (lose), no item_count: "P · A
        // win、B lose (2 items)".
        return pre + opts + "（" + total + " 注）";
    }

    // 卡片摘要：玩法 · 各注选项（N 注），最多列 4 注，不带结果
    private String cardItemsSummary(JSONObject c) {
        // The same layout as settledItemsLine but without result tags. Used by order cards and by
        // created or accepted event cards.
        JSONArray arr = c.optJSONArray("items");
        // The count falls back to the array length only when item_count is absent.
        int total = c.optInt("item_count", arr == null ? 0 : arr.length());
        if (arr == null || arr.length() == 0) return total + " 注";
        java.util.List<String> parts = new java.util.ArrayList<>();
        for (int i = 0; i < arr.length() && i < 4; i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null) continue;
            String opt = it.optString("option");
            parts.add(arr.length() == 1 ? it.optString("play") + " " + opt : opt);   // 单注：玩法+内容；多注：逐注不重复玩法名
        }
        String opts = android.text.TextUtils.join("、", parts);
        if (arr.length() > 4) opts += "…";
        // A null first entry leaves the prefix as " · " with an empty play name.
        String first = arr.optJSONObject(0) == null ? "" : arr.optJSONObject(0).optString("play");
        // A single item gets no prefix, because its part already starts with the play name.
        String pre = arr.length() == 1 ? "" : first + " · ";
        // Example: one item with play P and option A becomes "P A (1 items)".
        return pre + opts + "（" + total + " 注）";
    }

    // 带 order_id 拉取订单明细，弹出订单详情弹窗
    private void showOrderDetail(int orderId) {
        // Cards with a missing or zero order_id do nothing when tapped.
        if (orderId <= 0) return;
        JSONObject p = new JSONObject();
        try { p.put("order_id", orderId); } catch (Exception ignore) {}
        ApiClient.get("lottery/order_detail", p, Prefs.getToken(), (code, msg, data) -> {
            // Skipped when the screen is closing, so no dialog is shown on a finishing activity.
            if (isFinishing() || isDestroyed()) return;
            // Failures show the server's message. A null message shows whatever ToastUtil does
            // with it.
            if (code != 0 || data == null) { ToastUtil.show(this, msg); return; }
            orderDetailDialog(data);
        });
    }

    /**
     * Hands the order to the shared dialog. Its accept and reject actions go through
     * LotteryOrderActions.confirm, and on completion the peer orders are reloaded.
     */
    private void orderDetailDialog(JSONObject o) {
        // 接单/拒单经确认后提交，完成后重拉订单，卡片状态就地刷新
        LotteryOrderDialog.show(this, o, new LotteryOrderDialog.Actions() {
            @Override public void accept(JSONObject acted) {
                // The same completion runs for accept and reject, refetching orders so the card
                // chips update in place.
                LotteryOrderActions.confirm(ChatActivity.this, acted, "lottery/order_accept",
                        () -> onOrderStateChanged());
            }
            @Override public void reject(JSONObject acted) {
                LotteryOrderActions.confirm(ChatActivity.this, acted, "lottery/order_reject",
                        () -> onOrderStateChanged());
            }
        });
    }

    // 订单状态变动（接/拒）后：重拉订单，聊天流里该卡片的状态就地刷新
    private void onOrderStateChanged() {
        // Clearing the flag is what allows maybeLoadPeerOrders to fetch again. The map is replaced
        // when the response arrives.
        peerOrdersLoaded = false;
        maybeLoadPeerOrders();
    }

    // =====================================================================
    // 发送下单记录 —— 「更多」面板的入口
    //   从我与对方的订单里多选，每单以卡片 {order_id} 发出一条消息。
    // =====================================================================
    private void pickOrdersToSend() {
        // Also reached if this instance switched to a group through onNewIntent, since the
        // more-panel cell is not removed then.
        if (chatType != CHAT_TYPE_PRIVATE || targetId <= 0) { ToastUtil.show(this, "下单记录只能发在单聊里"); return; }
        JSONObject p = new JSONObject();
        try { p.put("peer_uid", targetId); } catch (Exception ignore) {}
        // Always fetches fresh rather than reusing peerOrders, so the picker lists the current
        // orders.
        ApiClient.get("lottery/orders", p, Prefs.getToken(), (code, msg, data) -> {
            if (isFinishing() || isDestroyed()) return;
            if (code != 0 || data == null) { ToastUtil.show(this, msg); return; }
            JSONArray arr = data.optJSONArray("list");
            // An empty list ends with a toast and no dialog.
            if (arr == null || arr.length() == 0) { ToastUtil.show(this, "你和对方还没有订单记录"); return; }
            showOrderPicker(arr);
        });
    }

    private void showOrderPicker(JSONArray orders) {
        // A LinkedHashSet keeps tap order, so cards are sent in the order the rows were selected.
        final java.util.Set<Integer> sel = new java.util.LinkedHashSet<>();
        LinearLayout body = Ui.v(this);
        body.addView(Ui.sectionTitle(this, "选择要发送的下单记录（可多选）"));
        // This local list shadows the RecyclerView field of the same name within this method.
        LinearLayout list = Ui.v(this);
        java.util.List<TextView> rows = new java.util.ArrayList<>();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.optJSONObject(i);
            if (o == null) continue;
            // The order id captured for the row's click handler. It is also the value the card
            // later sends as order_id.
            final int id = o.optInt("id");
            TextView row = Ui.text(this, pickerLabel(o), 14, 0xFF333333);
            row.setPadding(Ui.dp(this, 10), Ui.dp(this, 9), Ui.dp(this, 10), Ui.dp(this, 9));
            row.setBackground(Ui.round(0xFFF7F7F7, Ui.dp(this, 8)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = Ui.dp(this, 6);
            row.setOnClickListener(v -> {
                // Tapping toggles membership, and the row style always mirrors the set after the
                // toggle.
                if (sel.contains(id)) sel.remove(id); else sel.add(id);
                stylePickerRow(row, sel.contains(id));
            });
            list.addView(row, lp);
            rows.add(row);
        }
        ScrollView sv = Ui.scroll(this, 360);
        sv.addView(list);
        body.addView(sv);
        // Sending happens in the dialog's positive action. Each selected order becomes a separate
        // message.
        Ui.dialog(this, "发送下单记录", body, "取消", null, "发送", () -> {
            // Returns without sending when nothing is selected.
            if (sel.isEmpty()) { ToastUtil.show(this, "请至少选择一条"); return; }
            // Each order goes through sendOrderCard and therefore through sendMsg, so each gets
            // its own client id and pending bubble.
            for (int oid : sel) sendOrderCard(oid);
            ToastUtil.show(this, "已发送 " + sel.size() + " 条下单记录");
        });
    }

    /**
     * Selected rows get white text on the accent color. Unselected rows return to the default grey
     * card.
     */
    private void stylePickerRow(TextView row, boolean checked) {
        row.setTextColor(checked ? 0xFFFFFFFF : 0xFF333333);
        row.setBackground(Ui.round(checked ? 0xFF07C160 : 0xFFF7F7F7, Ui.dp(this, 8)));
    }

    // 选择器两行摘要：「#单号  彩种 · 玩法 · 首注选项(等 N 注)」+「状态 · 本金 · 下单时间」
    private String pickerLabel(JSONObject o) {
        // Builds a two-line label: id, lottery, play and first option (with "and N items" when
        // there are several), then status, stake and order time.
        JSONArray orderItems = o.optJSONArray("items");
        String head = "";
        if (orderItems != null && orderItems.length() > 0) {
            JSONObject first = orderItems.optJSONObject(0);
            String opt = first != null ? first.optString("option_name") : "";
            // Example: three items whose first option is A give "A and 3 items". A single item
            // gives just "A".
            head = orderItems.length() > 1 ? opt + " 等 " + orderItems.length() + " 注" : opt;
        }
        // The first line is prefixed with #id so rows with the same lottery and play stay
        // distinct.
        return "#" + o.optInt("id") + "  " + o.optString("lottery_name") + " · " + o.optString("play_name")
                + (head.isEmpty() ? "" : " · " + head)
                + "\n" + orderStatusLabel(o.optString("status"))
                + " · " + ServerSettings.money(o.optString("stake_snapshot"))
                + " · " + orderTimeLabel(o.optString("created_at"));
    }

    // 订单下单时间短格式（选择器副信息）：服务端 UTC 时间 → 本地"MM-dd HH:mm"；解析失败返回 ""
    private String orderTimeLabel(String raw) {
        // Missing values return an empty string, so the label ends with a trailing separator and
        // nothing after it.
        if (raw == null || raw.isEmpty() || "null".equals(raw)) return "";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The input is read as UTC, while the output formatter uses the device's default zone.
            // Example: 10:30 UTC shows as 18:30 on a device set to UTC+8.
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date d = in.parse(raw);
            if (d == null) return "";
            // Month and day only, without the year.
            return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(d);
        } catch (Exception ignore) { return ""; }
    }

    // 把订单以卡片消息发出（内容仅含 order_id）
    private void sendOrderCard(int orderId)  {
        // The body holds only order_id. The rendered card gets its other details from the peer
        // order list and the detail request.
        JSONObject card = new JSONObject();
        try { card.put("order_id", orderId); } catch (Exception ignore) {}
        // Sent like any message, so it appears at once as a pending bubble and is confirmed by ack
        // or echo.
        sendMsg(CT_ORDER, com.im.app.util.AesUtil.encrypt(card.toString()));
    }

    // "更多"面板一格：白底圆角图标 + 单行灰字，整格可点
    private View moreItem(int iconRes, String label, Runnable onClick) {
        // Builds one cell of the more panel: a 56dp icon on a rounded white square with a
        // single-line label beneath it. The whole cell is clickable.
        LinearLayout cell = Ui.v(this);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        int iconPx = Ui.dp(this, 56);
        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setBackground(Ui.round(0xFFFFFFFF, Ui.dp(this, 14)));
        // A quarter of the icon size on every side. Example: 56dp gives 14dp padding, leaving a
        // 28dp drawable area.
        int pad = iconPx / 4;                       // 图标四周留白
        icon.setPadding(pad, pad, pad, pad);
        cell.addView(icon, new LinearLayout.LayoutParams(iconPx, iconPx));
        TextView tv = Ui.text(this, label, 11, 0xFF666666);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 6);
        cell.addView(tv, lp);
        cell.setOnClickListener(v -> onClick.run());
        // The cell width comes from moreCellWidth, so four cells fill a row on most screens.
        cell.setLayoutParams(new LinearLayout.LayoutParams(moreCellWidth(), -2));
        return cell;
    }

    // 格宽 = (屏宽 - 20dp) / 4，至少 64dp
    private int moreCellWidth() {
        // Screen width minus the 10dp row padding on each side.
        int panelPx = getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 20);
        // Example: 1080px wide at density 3 gives (1080 - 60) / 4 = 255px. The 64dp floor (192px)
        // applies only on narrow screens.
        return Math.max(Ui.dp(this, 64), panelPx / 4);
    }

    // 拍摄图片（TakePicturePreview 直给位图）
    private void uploadBitmapAndSend(android.graphics.Bitmap bmp) {
        // Same flow as uploadAndSendImage, but the camera preview bitmap is written directly, with
        // no decode or resample step.
        try {
            File tmp = new File(getCacheDir(), "cam_" + System.currentTimeMillis() + ".jpg");
            java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp);
            // JPEG quality 85 for camera shots, slightly higher than the 82 used for gallery
            // picks.
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush(); fos.close();
            // The temporary file is deleted in the callback whatever the upload result.
            ApiClient.upload("upload/image", tmp, Prefs.getToken(), (code, msg, data) -> {
                if (tmp != null) tmp.delete();
                if (code == 0 && data != null) {
                    String url = data.optString("url");
                    sendMsg(CT_IMAGE, AesUtil.encrypt(url));
                } else ToastUtil.show(this, "上传失败: " + msg);
            });
        } catch (Exception e) { ToastUtil.show(this, "拍摄失败"); }
    }

    // =====================================================================
    // 内部模型 + 适配器
    // =====================================================================
    static class Msg {
        /**
         * 0 until the server confirms the message through an ack, an echo or history. Recall and
         * de-duplication match on this value.
         */
        long serverId;
        /**
         * Non-empty only for messages sent from this screen and not yet confirmed by an echo.
         * History and remote messages carry an empty string.
         */
        String clientId;
        int senderId;
        int contentType;
        String content;
        /**
         * 0 means pending, 1 confirmed, 2 recalled. Only status 0 shows the spinner, and only
         * status 2 shows the recall placeholder.
         */
        int status;
        /**
         * Kept as the server's text. parseTime reads it for time rows, and unparsable values act
         * as "no time".
         */
        String createdAt;
        String senderNickname;
        String senderAvatar;
        boolean senderIsBoss;   // 发送者是否老板（群聊发送者旁显示老板标签）
        int senderBossId;       // 发送者老板 bossId（点标签进老板详情）

        /**
         * The boss fields are not constructor parameters. applyBoss sets them after construction.
         */
        Msg(long sid, String cid, int sender, int type, String c, int st, String t, String nick, String ava) {
            serverId = sid; clientId = cid; senderId = sender; contentType = type;
            content = c; status = st; createdAt = t; senderNickname = nick; senderAvatar = ava;
        }
    }

    // 消息长按拷贝：复制解密后的原文
    private void copyText(String s) { Ui.copy(this, "IM", s); }

    // - 图片另存相册（聊天图长按；图片经 Glide 下载缓存）-
    private void saveImage(String url) {
        // Saving is triggered by a long press on an image bubble. An empty URL does nothing.
        if (url == null || url.isEmpty()) return;
        // Only devices below API 29 need the legacy storage permission. Newer devices write
        // through MediaStore without it.
        if (Build.VERSION.SDK_INT < 29
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Requests the permission and stops. The user has to long-press again once it is
            // granted.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
            ToastUtil.show(this, "请授权存储权限后重试");
            return;
        }
        ToastUtil.show(this, "正在保存...");
        // Runs on a background thread, because Glide's submit().get() blocks and must not be
        // called on the main thread.
        new Thread(() -> {
            String ok = null;
            try {
                // Downloads, or takes from Glide's cache, the file behind the same URL form the
                // bubble displays.
                File src = Glide.with(this).downloadOnly().load(Api.img(url)).submit().get();
                // 超大图按 2 的幂降采样，长边不超过 2048 防 OOM
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(src.getPath(), opt);
                // Doubles the sample size until the longer side fits within 2048px. Example:
                // 5000x3000 goes to sample 4 (5000/2 = 2500 still too large) and decodes at
                // 1250x750.
                int sample = 1;
                while (Math.max(opt.outWidth, opt.outHeight) / sample > 2048) sample *= 2;
                opt.inJustDecodeBounds = false;
                // The bounds-only decode above read just the size. This pass decodes the pixels at
                // the chosen sample size.
                opt.inSampleSize = sample;
                Bitmap bmp = BitmapFactory.decodeFile(src.getPath(), opt);
                // A null bitmap leaves ok null, which shows the "save failed" toast.
                if (bmp != null) ok = saveToGallery(bmp);
            } catch (Exception ignore) {}
            String fok = ok;
            // Copied into an effectively final local so the UI-thread lambda can read it.
            runOnUiThread(() -> ToastUtil.show(this, fok != null ? "已保存到相册" : "保存失败"));
        }).start();
    }

    /** 写入公共 Pictures/IM/ 并通知相册；返回路径/Uri 字符串（失败 null） */
    private String saveToGallery(Bitmap bmp) {
        // Writes the bitmap as JPEG into Pictures/IM and returns the Uri string on API 29+ or the
        // file path below that, or null on failure.
        try {
            String name = "IM_" + System.currentTimeMillis() + ".jpg";
            // On API 29+ the file is inserted through MediaStore under a relative path, which
            // needs no storage permission.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // RELATIVE_PATH places the file in Pictures/IM on shared storage.
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/IM");
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                // Either a null Uri or a null stream aborts with null. The inserted entry is not
                // removed in that case.
                if (uri == null) return null;
                java.io.OutputStream os = getContentResolver().openOutputStream(uri);
                if (os == null) return null;
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
                os.close();
                return uri.toString();
            }
            // The legacy path writes directly into the public Pictures directory and creates the
            // IM folder if it is missing.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IM");
            dir.mkdirs();
            File out = new File(dir, name);
            java.io.FileOutputStream fos = new java.io.FileOutputStream(out);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            // The legacy path asks ImageUtil to scan the file so it appears in the gallery.
            ImageUtil.scanIntoGallery(this, out);
            return out.getAbsolutePath();
        } catch (Exception e) { return null; }
    }

    // 语音播放中的均衡器动画
    private View newEqualizer(int color) {
        // A fresh equalizer is created on every bind of a playing bubble. Its animation stops when
        // it is detached.
        EqualizerView eq = new EqualizerView(this);
        eq.setColor(color);
        // The 16x18dp size fits it between the wave icon and the time label.
        eq.start();
        eq.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 16), Ui.dp(this, 18)));
        return eq;
    }

    // - 录音波形：7 根竖条按麦克风音量实时起伏；未喂值时显示静态占位 -
    static class WaveformView extends View {
        /**
         * Seven bars whose heights are stored in pixels. A bars array of all zeros means the view
         * has not been fed yet.
         */
        private static final int BARS = 7;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float[] bars = new float[BARS];   // 各条当前高度 px
        /**
         * Random jitter per bar, so equal amplitudes still look like a moving wave.
         */
        private final Random rnd = new Random();

        /**
         * Bars are drawn in white over the dark recording card.
         */
        WaveformView(Context c) {
            super(c);
            p.setColor(0xFFFFFFFF);
        }

        /** maxAmp：MediaRecorder.getMaxAmplitude() 原值 */
        void setAmplitude(int maxAmp) {
            // Feeding is skipped until the view has been laid out and has a height.
            int h = getHeight();
            // Calls that arrive before layout are dropped rather than stored.
            if (h <= 0) return;
            // 原值→ 基础比例(静默 0.18 … 满高)；各条再乘随机抖动
            float base = maxAmp <= 0 ? 0.18f : Math.min(1f, maxAmp / 5000f);
            // The tallest bar is 92% of the view height, leaving a small margin above and below.
            float maxBar = h * 0.92f;
            for (int i = 0; i < BARS; i++) {
                // Each bar gets a random factor between 0.55 and 1.0.
                float env = 0.55f + 0.45f * rnd.nextFloat();
                // Example: view height 192px and amplitude 2500 give base 0.5 and maxBar about
                // 176.6, so each bar lands between about 48.6 and 88.3px. The floor keeps every
                // bar at least 8% of the height.
                bars[i] = Math.max(h * 0.08f, base * env * maxBar);
            }
            invalidate();
        }

        /**
         * Draws seven rounded bars centered in the view, each vertically centered around the
         * middle line.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            // Bars keep their last heights after being fed once, so the static pattern appears
            // only before this view's first amplitude.
            boolean idle = true;
            for (float b : bars) if (b > 0) { idle = false; break; }   // 首帧未喂值 → 静态占位
            // Each bar is a fourteenth of the width with an equal gap, and never thinner than 4px.
            int barW = Math.max(4, w / (BARS * 2));                   // 粗条：宽≈间距
            int gap = barW;
            int contentW = BARS * barW + (BARS - 1) * gap;
            // Centers the bar group horizontally. Example: 450px wide gives 32px bars and gaps,
            // 416px of content and a 17px left margin.
            int left = (w - contentW) / 2;
            for (int i = 0; i < BARS; i++) {
                // Idle heights follow i*37 % 4, which gives 0,1,2,3,0,1,2 and so heights of 15%,
                // 25%, 35%, 45% of the view, then repeating.
                float bh = idle ? h * (0.15f + (i * 37 % 4) * 0.1f) : bars[i];
                float x = left + i * (barW + gap);
                // Centers each bar on the middle line, so bars grow both up and down.
                float top = (h - bh) / 2f;
                canvas.drawRoundRect(x, top, x + barW, top + bh, barW / 2f, barW / 2f, p);
            }
        }
    }

    /**
     * Renders the items list. Strings become time rows, and Msg entries become system rows or
     * sender-aligned bubbles. It reads the activity's items, chatType, myUid and playback state
     * directly.
     */
    class ChatAdapter extends RecyclerView.Adapter<VH> {
        /**
         * Four view types, so time, system and left or right rows are never recycled into one
         * another.
         */
        private static final int TYPE_MINE = 0, TYPE_OTHER = 1, TYPE_SYSTEM = 2, TYPE_TIME = 3;

        /**
         * Time rows are recognised by type alone. Every non-String item is assumed to be a Msg.
         */
        @Override
        public int getItemViewType(int position) {
            Object it = items.get(position);
            // Checked first, before the cast below.
            if (it instanceof String) return TYPE_TIME;
            Msg m = (Msg) it;
            // System messages are centered regardless of sender.
            if (m.contentType == CT_SYSTEM) return TYPE_SYSTEM;
            // The sender is compared with myUid as read in onCreate.
            return m.senderId == myUid ? TYPE_MINE : TYPE_OTHER;
        }

        /**
         * Builds the row skeleton only. The bubble content is created in onBindViewHolder, because
         * it depends on the message type.
         */
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            // Time rows reuse the VH constructor with isSystem true and no avatar, nickname or
            // bubble. onBindViewHolder catches them by item type before that flag matters.
            if (viewType == TYPE_TIME) {
                // 微信式灰色时间行（居中）
                LinearLayout wrap = Ui.v(ctx);
                wrap.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                wrap.setGravity(Gravity.CENTER_HORIZONTAL);
                wrap.setPadding(0, Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6));
                TextView t = Ui.text(ctx, "", 12, Color.parseColor("#B2B2B2"));
                t.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                t.setGravity(Gravity.CENTER);
                t.setBackground(Ui.round(0xFFDADADA, Ui.dp(ctx, 6)));
                t.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 2), Ui.dp(ctx, 10), Ui.dp(ctx, 2));
                wrap.addView(t);
                // The text view is fetched later as child 0 of the wrapper, so it must stay the
                // only child.
                return new VH(wrap, null, null, null, false, true, null);
            }
            if (viewType == TYPE_SYSTEM) {
                LinearLayout wrap = Ui.v(ctx);
                wrap.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                wrap.setGravity(Gravity.CENTER_HORIZONTAL);
                wrap.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10));
                TextView t = Ui.text(ctx, "", 12, Color.parseColor("#999999"));
                t.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                t.setGravity(Gravity.CENTER);
                wrap.addView(t);
                // System rows carry the same empty fields. Binding writes the decrypted content
                // into child 0.
                return new VH(wrap, null, null, null, false, true, null);
            }
            // mine fixes the row layout when the holder is created, and getItemViewType keeps mine
            // and other holders apart.
            boolean mine = viewType == TYPE_MINE;
            LinearLayout row = Ui.h(ctx);
            row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            row.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 6), Ui.dp(ctx, 10), Ui.dp(ctx, 6));
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView av = new ImageView(ctx);
            LinearLayout.LayoutParams avlp = new LinearLayout.LayoutParams(Ui.dp(ctx, 40), Ui.dp(ctx, 40));
            // 头像与气泡间距 8dp
            int avgap = Ui.dp(ctx, 8);
            if (mine) avlp.leftMargin = avgap; else avlp.rightMargin = avgap;
            av.setLayoutParams(avlp);
            av.setScaleType(ImageView.ScaleType.CENTER_CROP);
            av.setBackground(Ui.round(Color.parseColor("#07C160"), Ui.dp(ctx, 4)));
            LinearLayout col = Ui.v(ctx);
            // 群名 + 老板标签：同一行（标签收到名字后面）
            LinearLayout nickRow = Ui.h(ctx); nickRow.setGravity(Gravity.CENTER_VERTICAL);
            nickRow.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            TextView nick = Ui.text(ctx, "", 11, Color.parseColor("#9A9A9A"));
            nickRow.addView(nick);
            TextView gBossTag = Ui.tag(ctx, "老板", Color.parseColor("#2D8CF0"));
            gBossTag.setVisibility(View.GONE);
            LinearLayout.LayoutParams gbp = new LinearLayout.LayoutParams(-2, -2);
            gbp.leftMargin = Ui.dp(ctx, 4);
            nickRow.addView(gBossTag, gbp);
            // Nicknames appear only for other senders in group chats. Binding sets this visibility
            // again because chatType can change after onNewIntent.
            nickRow.setVisibility(!mine && chatType == CHAT_TYPE_GROUP ? View.VISIBLE : View.GONE);
            FrameLayout bubble = new FrameLayout(ctx);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = Ui.dp(ctx, 2); bubble.setLayoutParams(lp);
            col.addView(nickRow); col.addView(bubble);
            // 发送中转圈：仅本人发出的待确认消息显示
            ProgressBar sending = new ProgressBar(ctx, null, android.R.attr.progressBarStyleSmall);
            sending.setVisibility(View.GONE);
            // Mine rows are column, spinner, then avatar, aligned to the end. Other rows are
            // avatar then column, aligned to the start.
            if (mine) {
                row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                row.addView(col); row.addView(sending); row.addView(av);
            } else {
                row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                row.addView(av); row.addView(col);
            }
            // nickRow and nickTag are set after construction because the constructor does not take
            // them.
            VH vh = new VH(row, av, nick, bubble, mine, false, sending);
            vh.nickRow = nickRow; vh.nickTag = gBossTag;
            return vh;
        }

        /**
         * Every listener and visibility is set on both branches, because holders are recycled
         * between messages.
         */
        @Override
        public void onBindViewHolder(VH vh, int position) {
            Object it = items.get(position);
            // Time rows only need their text set.
            if (it instanceof String) {
                // Relies on the time-row wrapper holding its text view as the first child.
                TextView t = (TextView) ((ViewGroup) vh.itemView).getChildAt(0);
                t.setText((String) it);
                return;
            }
            Msg m = (Msg) it;
            vh.voiceTime = null;   // 语音播放进度标：仅语音气泡构建时回填，复用前清空
            // System rows show the decrypted content as plain centered text, with no avatar or
            // bubble.
            if (vh.isSystem) {
                TextView t = (TextView) ((ViewGroup) vh.itemView).getChildAt(0);
                t.setText(AesUtil.decrypt(m.content));
                return;
            }
            // The spinner shows for this user's messages while status is still 0, that is until an
            // ack or echo confirms them.
            if (vh.sending != null) vh.sending.setVisibility(vh.mine && m.status == 0 ? View.VISIBLE : View.GONE);
            // 头像：地址经 Api.img 处理，圆角方形
            String ava = vh.mine ? Prefs.getUser().optString("avatar")
                    : (m.senderAvatar == null || m.senderAvatar.isEmpty() ? "" : m.senderAvatar);
            // Without an avatar URL the image is cleared and a colored rounded square is shown.
            // Glide otherwise loads the image with rounded corners.
            if (ava.isEmpty()) { vh.avatar.setImageDrawable(null); vh.avatar.setBackground(Ui.round(Color.parseColor("#07C160"), Ui.dp(ChatActivity.this, 6))); }
            else Glide.with(ChatActivity.this).load(Api.img(ava)).centerCrop()
                    .transform(new RoundedCorners(Ui.dp(ChatActivity.this, 6))).into(vh.avatar);
            // Only other users' avatars open the profile card. Mine and unknown senders get their
            // click listener cleared.
            if (!vh.mine && m.senderId > 0) {
                final int sid = m.senderId;      // 点对方头像→弹用户资料卡
                vh.avatar.setOnClickListener(v -> UserCardActivity.open(ChatActivity.this, sid));
            } else vh.avatar.setOnClickListener(null);
            // In group chats other senders show their nickname, plus the boss tag when the server
            // flagged them.
            if (chatType == CHAT_TYPE_GROUP && !vh.mine) {
                vh.nick.setText(m.senderNickname == null ? "" : m.senderNickname);
                if (vh.nickTag != null) {
                    // The tag needs both the boss flag and a positive boss id, the same rule
                    // loadBossTag uses for the title.
                    if (m.senderIsBoss && m.senderBossId > 0) {
                        vh.nickTag.setVisibility(View.VISIBLE);
                        final int bid = m.senderBossId;
                        vh.nickTag.setOnClickListener(v -> BossDetailActivity.open(ChatActivity.this, bid));
                    } else { vh.nickTag.setVisibility(View.GONE); vh.nickTag.setOnClickListener(null); }
                }
                // Shows whichever container the holder has. Holders from onCreateViewHolder always
                // have nickRow.
                if (vh.nickRow != null) vh.nickRow.setVisibility(View.VISIBLE); else vh.nick.setVisibility(View.VISIBLE);
            } else {
                if (vh.nickRow != null) vh.nickRow.setVisibility(View.GONE); else vh.nick.setVisibility(View.GONE);
            }
            // The bubble is rebuilt on every bind, so views left from the previous message are
            // removed first.
            vh.bubbleFrame.removeAllViews();
            // Mine bubbles use the green color and others use white. The cards use the same pair.
            int bgColor = vh.mine ? Color.parseColor("#95EC69") : 0xFFFFFFFF;
            // A recalled message shows the placeholder instead of its content, whatever its type.
            if (m.status == 2) {
                vh.bubbleFrame.addView(bubbleText("「消息已撤回」", Color.parseColor("#999999"), bgColor, vh.mine));
                return;
            }
            // Content is decrypted once here. The voice case decrypts again for its JSON.
            String text = AesUtil.decrypt(m.content);
            switch (m.contentType) {
                // Image bubbles are fixed 160dp center-cropped squares. Tapping opens the preview,
                // and a long press saves the image.
                case CT_IMAGE: {
                    ImageView iv = new ImageView(ChatActivity.this);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.setBackground(Ui.round(bgColor, Ui.dp(ChatActivity.this, 10)));
                    iv.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(ChatActivity.this, 160), Ui.dp(ChatActivity.this, 160)));
                    // Kept in a final local so both click lambdas use the same URL.
                    String full = text;
                    Glide.with(ChatActivity.this).load(Api.img(full)).centerCrop().into(iv);
                    iv.setOnClickListener(v -> previewImage(full));
                    // Returning true consumes the long press, so it does not also count as a tap.
                    iv.setOnLongClickListener(v -> { saveImage(full); return true; });
                    vh.bubbleFrame.addView(iv);
                    break;
                }
                case CT_VOICE: {
                    // The voice body is JSON with url and duration. A parse failure leaves an
                    // empty URL and duration 0.
                    String voiceJson = AesUtil.decrypt(m.content);
                    String rawUrl = "";
                    int dur = 0;
                    // Missing keys give an empty URL (the bubble is not clickable) and 0 seconds.
                    try { JSONObject vj = new JSONObject(voiceJson); rawUrl = vj.optString("url"); dur = vj.optInt("duration"); } catch (Exception ignore) {}
                    // The bubble counts as playing when its raw URL equals the playing URL and a
                    // player exists.
                    boolean playing = rawUrl.equals(playingVoiceUrl) && player != null;
                    int fg = vh.mine ? 0xFFFFFFFF : Color.parseColor("#333333");
                    int iconPx = Ui.dp(ChatActivity.this, 18);
                    ImageView wave = new ImageView(ChatActivity.this);
                    wave.setImageResource(R.drawable.ic_voice_wave);
                    wave.setColorFilter(fg);
                    wave.setLayoutParams(new LinearLayout.LayoutParams(iconPx, iconPx));
                    // 播放中显示“已播/总时长”，否则只显示总时长
                    TextView time = Ui.text(ChatActivity.this, (playing ? "0″/" : "") + dur + "″", 14, fg);
                    time.setSingleLine(true);
                    LinearLayout voiceRow = Ui.h(ChatActivity.this);
                    voiceRow.setGravity(Gravity.CENTER_VERTICAL);
                    GradientDrawable voiceBg = Ui.round(bgColor, Ui.dp(ChatActivity.this, 10));
                    // A playing bubble gets a 2dp accent outline in addition to the equalizer.
                    if (playing) voiceBg.setStroke(Ui.dp(ChatActivity.this, 2), Color.parseColor("#07C160"));
                    voiceRow.setBackground(voiceBg);
                    voiceRow.setPadding(Ui.dp(ChatActivity.this, 12), Ui.dp(ChatActivity.this, 9), Ui.dp(ChatActivity.this, 12), Ui.dp(ChatActivity.this, 9));
                    // The wave icon faces the outer edge: first for mine bubbles, last for others.
                    // The equalizer sits between the icon and the time.
                    if (vh.mine) {
                        voiceRow.addView(wave);
                        if (playing) voiceRow.addView(newEqualizer(fg));
                        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
                        tlp.leftMargin = Ui.dp(ChatActivity.this, 6);
                        voiceRow.addView(time, tlp);
                    } else {
                        voiceRow.addView(time);
                        if (playing) voiceRow.addView(newEqualizer(fg));
                        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(iconPx, iconPx);
                        wlp.leftMargin = Ui.dp(ChatActivity.this, 6);
                        voiceRow.addView(wave, wlp);
                    }
                    // 气泡宽度随时长增长，上限 200dp
                    int widthDp = Math.min(200, Math.max(0, dur) * 4 + 62);
                    // The width grows 4dp per second from 62dp, up to 200dp. Example: 10 s gives
                    // 102dp, 35 s is capped at 200dp, and 0 s gives 62dp.
                    voiceRow.setLayoutParams(new FrameLayout.LayoutParams(Ui.dp(ChatActivity.this, widthDp), -2));
                    // Saved on the holder so voiceTick can update this label without rebinding.
                    vh.voiceTime = time;
                    vh.bubbleFrame.addView(voiceRow);
                    // Without a URL the bubble has no click handler and cannot be played.
                    if (!rawUrl.isEmpty()) {
                        String url = rawUrl;
                        int sec = dur;
                        // The URL is passed through Api.img before playback.
                        voiceRow.setOnClickListener(v -> playVoice(Api.img(url), sec, m));
                    }
                    break;
                }
                // Files show only a placeholder label, with no interaction.
                case CT_FILE:
                    vh.bubbleFrame.addView(bubbleText("[文件]", Color.parseColor("#333333"), bgColor, vh.mine));
                    break;
                // Stickers are fixed 60dp images loaded through Api.img, with no click handling.
                case CT_STICKER: {
                    ImageView sticker = new ImageView(ChatActivity.this);
                    sticker.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(ChatActivity.this, 60), Ui.dp(ChatActivity.this, 60)));
                    sticker.setBackground(Ui.round(bgColor, Ui.dp(ChatActivity.this, 8)));
                    Glide.with(ChatActivity.this).load(Api.img(text)).into(sticker);
                    vh.bubbleFrame.addView(sticker);
                    break;
                }
                // Order cards are built by the activity so they can use the peer order list.
                case CT_ORDER:
                    vh.bubbleFrame.addView(ChatActivity.this.orderCard(text, vh.mine));  // 下单记录卡片
                    break;
                case CT_EVENT:
                    vh.bubbleFrame.addView(ChatActivity.this.eventCard(text, vh.mine));  // 订单通知卡（接单/结算/过期）
                    break;
                // Text and any unknown content type show the decrypted text, with a long press to
                // copy it.
                default: {
                    TextView tv = bubbleText(text, Color.parseColor("#333333"), bgColor, vh.mine);
                    // 长按拷贝
                    tv.setOnLongClickListener(v -> { copyText(text); return true; });
                    vh.bubbleFrame.addView(tv);
                }
            }
        }

        /**
         * Shared plain bubble: 15sp text capped at 240dp wide and rounded to match the other
         * bubbles.
         */
        private TextView bubbleText(String text, int fg, int bg, boolean mine) {
            TextView tv = Ui.text(ChatActivity.this, text, 15, fg);
            // The width cap makes long messages wrap instead of pushing past the avatar.
            tv.setMaxWidth(Ui.dp(ChatActivity.this, 240));
            tv.setPadding(Ui.dp(ChatActivity.this, 12), Ui.dp(ChatActivity.this, 9), Ui.dp(ChatActivity.this, 12), Ui.dp(ChatActivity.this, 9));
            tv.setBackground(Ui.round(bg, Ui.dp(ChatActivity.this, 10)));
            tv.setLineSpacing(0, 1.1f);
            return tv;
        }

        // 点开图片：全屏预览，按原图比例缩放到屏幕内（不放大）
        private void previewImage(String url) {
            // Opens a dim full-screen dialog with a spinner until Glide delivers the image. The
            // image is then sized to fit the screen without enlarging it.
            if (url == null || url.isEmpty()) return;
            Dialog d = new Dialog(ChatActivity.this);
            // A transparent window background lets the dark box show through to the edges.
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            android.widget.FrameLayout box = new android.widget.FrameLayout(ChatActivity.this);
            box.setBackgroundColor(Color.parseColor("#CC000000"));
            ImageView iv = new ImageView(ChatActivity.this);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Shown centered until the image arrives, then removed in onResourceReady.
            ProgressBar pb = new ProgressBar(ChatActivity.this);
            box.addView(pb, new android.widget.FrameLayout.LayoutParams(Ui.dp(ChatActivity.this, 40), Ui.dp(ChatActivity.this, 40), Gravity.CENTER));
            // A load error puts the launcher icon in place of the image.
            Glide.with(ChatActivity.this).load(Api.img(url)).error(R.drawable.ic_launcher)
                    .into(new CustomTarget<Drawable>() {
                        @Override public void onResourceReady(Drawable res, Transition<? super Drawable> t) {
                            // The spinner is removed only on success. After an error it stays
                            // visible over the fallback image.
                            box.removeView(pb);
                            iv.setImageDrawable(res);
                            // 按原图比例自适应宽/高，不放大（超屏按比例缩小）
                            int nw = res.getIntrinsicWidth(), nh = res.getIntrinsicHeight();
                            int sw = getResources().getDisplayMetrics().widthPixels;
                            int sh = getResources().getDisplayMetrics().heightPixels;
                            // A drawable with no intrinsic size is treated as screen-sized, which
                            // gives a scale of 1.
                            if (nw <= 0 || nh <= 0) { nw = sw; nh = sh; }
                            // The scale is never above 1. Example: a 2000x1000 image on a
                            // 1080x2340 screen scales by 0.54 to 1080x540, while a 300x200 image
                            // stays 300x200.
                            float scale = Math.min(1f, Math.min((float) sw / nw, (float) sh / nh));
                            // Never smaller than 1px, so the layout is valid even for tiny images.
                            int dw = Math.max(1, Math.round(nw * scale));
                            int dh = Math.max(1, Math.round(nh * scale));
                            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(dw, dh, Gravity.CENTER);
                            iv.setLayoutParams(lp);
                        }
                        @Override public void onLoadCleared(Drawable placeholder) {}
                    });
            // Added with full-size params first. onResourceReady later replaces them with the
            // computed size.
            box.addView(iv, new android.widget.FrameLayout.LayoutParams(-1, -1));
            // Tapping the image closes the preview. Taps on the dark area outside it are not
            // handled here.
            iv.setOnClickListener(v -> d.dismiss());
            d.setContentView(box);
            d.getWindow().setLayout(-1, -1);
            d.show();
        }

        /**
         * The count always matches items, which rebuildItems refreshes before notifying.
         */
        @Override
        public int getItemCount() { return items.size(); }
    }

    // 语音条播放中的均衡器动画：3 根竖条按不同相位起伏
    static class EqualizerView extends View {
        /**
         * Three rounded bars animated by a self-reposting runnable that redraws every 130 ms until
         * the view is detached.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The time origin for the sine phases. It is reset by start, so each new equalizer begins
         * from the same phase.
         */
        private long startNs = 0;
        private int color = 0xFFFFFFFF;
        /**
         * Reschedules itself indefinitely. Only removeCallbacks, in start or onDetachedFromWindow,
         * ends the loop.
         */
        private final Runnable anim = new Runnable() {
            @Override public void run() { invalidate(); postDelayed(this, 130); }
        };

        EqualizerView(Context c) { super(c); }

        void setColor(int c) { color = c; invalidate(); }   // 与语音条文字同色

        /**
         * Resets the phase and replaces any running loop, so calling start twice does not double
         * the redraw rate.
         */
        void start() {
            startNs = System.nanoTime();
            removeCallbacks(anim);
            postDelayed(anim, 0);
            invalidate();
        }

        /**
         * Stops the animation loop when the bubble is removed or recycled off screen.
         */
        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            removeCallbacks(anim);
        }

        /**
         * Heights come from the current time, so every frame recomputes them instead of storing
         * state.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            paint.setColor(color);
            int bars = 3;
            // The width is split into 5.5 units: three bars plus two half-width gaps. Example:
            // 48px gives bars of about 8.7px and gaps of about 4.4px.
            float barW = Math.max(2, w / (bars * 2 - 0.5f));   // 条宽≈间距的两倍
            float gap = barW * 0.5f;
            float contentW = bars * barW + (bars - 1) * gap;
            float left = (w - contentW) / 2f;
            // Seconds since start, used as the input to the sine phases.
            double sec = (System.nanoTime() - startNs) / 1_000_000_000.0;
            float hi = h * 0.9f;
            for (int i = 0; i < bars; i++) {
                // 三根交错起伏，各不同相位
                float phase = (float) (sec * 3.0 + i * 1.1);
                // Height ranges from 35% to 100% of the 90% maximum. Adding 1.1 per bar offsets
                // the phases so the bars never move together.
                float f = 0.35f + 0.65f * Math.abs((float) Math.sin(phase));
                // Example: at a phase where |sin| is 0.5, f is 0.675, so the bar is 0.675 times
                // 90% of the height.
                float bh = hi * f;
                float x = left + i * (barW + gap);
                float top = (h - bh) / 2f;
                canvas.drawRoundRect(x, top, x + barW, top + bh, barW / 2f, barW / 2f, paint);
            }
        }
    }

    /**
     * One holder type for all rows. Time and system rows leave avatar, nickname and bubble null
     * and set isSystem, and message rows fill every field.
     */
    static class VH extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView nick;
        LinearLayout nickRow;   // 群名+老板标签所在行（可见性随群聊）
        TextView nickTag;       // 群发送者老板标签（点进老板详情）
        FrameLayout bubbleFrame;
        /**
         * mine and isSystem are fixed at creation and never change as the holder is recycled.
         */
        boolean mine, isSystem;
        View sending;      // 发送中转圈（本人待确认消息）
        TextView voiceTime; // 语音条时长标（播放中实时刷新已播时长）
        /**
         * voiceTime starts null and is filled only when a voice bubble is bound. onBindViewHolder
         * clears it again before each bind.
         */
        VH(View v, ImageView a, TextView n, FrameLayout b, boolean m, boolean s, View sn) {
            super(v); avatar = a; nick = n; bubbleFrame = b; mine = m; isSystem = s; sending = sn;
            voiceTime = null;
        }
    }
}
