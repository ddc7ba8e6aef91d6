/*
 * Runs a support chat screen that loads older messages page by page over HTTP with Volley,
 * receives new messages over a STOMP socket, and sends typed text over that same socket. onCreate
 * sets up the list and input, requests the first page at offset 0, and builds the socket client
 * with either a device-id header or a token header before connecting. Scrolling up near the top
 * requests the next older page. The loading and hasMoreMessages fields keep those requests from
 * overlapping or repeating. One CompositeDisposable holds the lifecycle, topic and send
 * subscriptions, and it is replaced on every connect and every close. A closed connection is
 * retried after two seconds until onDestroy clears the client.
 */
package com.ralderex.aydym.v2.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.AdapterChat;
import com.ralderex.aydym.v2.models.Message;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import io.reactivex.CompletableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;

public class ChatActivity extends AppCompatActivity implements View.OnClickListener {
    private AdapterChat adapter;
    private RecyclerView recycler_view;
    private View btn_send;
    private EditText et_content;
    /**
     * An older page is requested once the first visible position drops below 5 while the user
     * scrolls up.
     */
    private final int visibilityThreshold = 5;
    /**
     * loading blocks a second page request while one is in flight. hasMoreMessages starts true and
     * is only ever set to false, after a short page.
     */
    private boolean loading = false, hasMoreMessages = true;
    private SharedPreferences preferences;
    /**
     * Page size, sent as the max query parameter and compared with the returned count to detect
     * the last page.
     */
    private final int max = 40;
    private View no_internet;
    /**
     * Device id, sent as the devId query parameter and, for users without a stored username, as
     * the socket's x-authorization header.
     */
    String devId;
    private StompClient mStompClient;
    private CompositeDisposable compositeDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.chat));
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        devId = Utils.getDeviceId(this);
        initComponent(devId);
        // Offset 0 marks the first page: on success it scrolls to the bottom, and on failure it
        // shows the no-internet view.
        getChatMessages(0, devId);

        Map<String, String> connectHeaders = new HashMap<>();
        // A stored username decides between the anonymous device header and the token header.
        if(preferences.getString("username", null) == null){
            connectHeaders.put("x-authorization", devId);
        }else{
            // Example: token_type "Bearer" and access_token "abc" give the header value "Bearer
            // abc".
            connectHeaders.put("Authorization",  preferences.getString("token_type", "") + " " + preferences.getString("access_token", ""));
        }

        mStompClient = Stomp.over(Stomp.ConnectionProvider.OKHTTP, getString(R.string.socketAddress), connectHeaders);
        connectStomp();
    }

    public void initComponent(String deviceId) {

        recycler_view = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler_view.setLayoutManager(layoutManager);
        // The list's own size is treated as fixed, so inserting messages does not relayout the
        // RecyclerView itself.
        recycler_view.setHasFixedSize(true);

        adapter = new AdapterChat(this);
        recycler_view.setAdapter(adapter);

        recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //if scrolled up
                if (dy < 0)
                    if ((layoutManager.findFirstVisibleItemPosition() < visibilityThreshold) && !loading && hasMoreMessages) {
                        // The offset is the number of messages already shown; with 40 loaded, the
                        // next request asks for offset 40.
                        getChatMessages(adapter.getItemCount(), deviceId);
                    }
            }
        });

        btn_send = findViewById(R.id.btn_send);

        // Stays disabled until the watcher sees non-blank text.
        btn_send.setEnabled(false);
        et_content = findViewById(R.id.text_content);

        // Sends the raw field text, surrounding spaces included; the field is cleared only after
        // the send succeeds.
        btn_send.setOnClickListener(view -> sendMessageViaStomp(et_content.getText().toString()));

        et_content.addTextChangedListener(contentWatcher);
    }

    private final TextWatcher contentWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Trimming means text made only of spaces keeps the button disabled.
            btn_send.setEnabled(editable.toString().trim().length() != 0);
        }
    };

    public void connectStomp(){
        // The toolbar progress stays visible until the OPENED event hides it.
        findViewById(R.id.toolbarprogress).setVisibility(View.VISIBLE);
        // Disposes earlier subscriptions so reconnects do not stack lifecycle listeners, and
        // creates compositeDisposable, which is still null on the first call.
        resetSubscriptions();
        Disposable socketDisposable = mStompClient.lifecycle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lifecycleEvent -> {
                    // ERROR and FAILED_SERVER_HEARTBEAT are only logged; only CLOSED leads to a
                    // reconnect.
                    switch (lifecycleEvent.getType()) {
                        case OPENED:
                            Utils.log("Stomp connection opened");
                            findViewById(R.id.toolbarprogress).setVisibility(View.GONE);
                            subscribeToTopic();
                            break;
                        case ERROR:
                            Utils.log("Stomp connection error: " + lifecycleEvent.getException());
                            break;
                        case CLOSED:
                            Utils.log("Stomp connection closed");
                            // This also disposes the lifecycle subscription that is running this
                            // handler, before retryConnectionSocket subscribes a new one.
                            resetSubscriptions();
                            retryConnectionSocket();
                            break;
                        case FAILED_SERVER_HEARTBEAT:
                            Utils.log("Stomp failed server heartbeat");
                            break;
                    }
                });

        compositeDisposable.add(socketDisposable);
        // Connecting after subscribing to lifecycle means the OPENED event cannot be missed.
        mStompClient.connect();
    }

    private void retryConnectionSocket() {
        findViewById(R.id.toolbarprogress).setVisibility(View.VISIBLE);
        // The Handler posts to the main thread's looper, since this runs in a main-thread
        // callback; the retry fires after 2000 ms.
        new Handler().postDelayed(() -> {

            // onDestroy sets the client to null, so a retry still pending after the screen closes
            // does nothing.
            if (mStompClient != null)
                connectStomp();

        }, 2000);

    }

    private void subscribeToTopic() {
        Disposable subscribed = mStompClient.topic("/user/queue/customer")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                    String response = message.getPayload();
                    JSONObject json = Utils.getJsonFromString(response);
                    // Incoming messages are appended at the end of the list.
                    adapter.insertItem(new Message(json));
                    // Auto-scrolls only when the user is near the bottom. Example: with 50 items,
                    // a last visible position of 45 is above 43, so the list scrolls to 49; at 40
                    // it stays put.
                    if (((LinearLayoutManager) recycler_view.getLayoutManager()).findLastVisibleItemPosition() > adapter.getItemCount() - 7) {
                        recycler_view.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }
                }, throwable -> {
                    Utils.log("Error on subscribe topic " + throwable);
                });

        compositeDisposable.add(subscribed);
    }

    public void sendMessageViaStomp(String msg) {
        try {
            JSONObject text = new JSONObject();
            // Payload sent: {"type":"TEXT","message":msg}.
            text.put("type", "TEXT");
            text.put("message", msg);
            Utils.log("sending message: " + text);
            compositeDisposable.add(mStompClient.send("/app/customer", text.toString())
                    .compose(applySchedulers())
                    .subscribe(() -> {
                        // The sent message is added locally only after the send completes, with
                        // the current time formatted by Utils.
                        adapter.insertItem(new Message(msg, true, Utils.getFormattedTimeEvent(System.currentTimeMillis()), "TEXT", null, null));
                        recycler_view.smoothScrollToPosition(adapter.getItemCount() - 1);
                        et_content.setText("");
                    }, throwable -> {
                        Utils.log("Error send STOMP echo " + throwable);
                        Toast.makeText(this, getString(R.string.not_sent_chat_message), Toast.LENGTH_LONG).show();
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected CompletableTransformer applySchedulers() {
        // The send runs on the io scheduler and its callbacks run on the main thread, so they may
        // touch the views directly.
        return upstream -> upstream
                .unsubscribeOn(Schedulers.newThread())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void resetSubscriptions() {
        if (compositeDisposable != null) {
            // A disposed CompositeDisposable also disposes anything added to it later, so a fresh
            // one must replace it.
            compositeDisposable.dispose();
        }
        compositeDisposable = new CompositeDisposable();
    }

    @Override
    protected void onDestroy() {
        // Clearing the client after disconnecting stops any pending retry from reconnecting.
        mStompClient.disconnect();
        mStompClient = null;
        if (compositeDisposable != null)
            compositeDisposable.dispose();

        // Cancels every Volley request tagged with this activity; getChatMessages sets that tag.
        MySingleton.getInstance(this).getRequestQueue().cancelAll(this);

        super.onDestroy();
    }

    private void noInternet() {
        ProgressBar progressBar = findViewById(R.id.progressBar);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        // The first call inflates the stub and keeps the result. On later calls the stub is not
        // found, so the kept view is shown again.
        ViewStub no_internet_stub = findViewById(R.id.no_internet);
        if (no_internet_stub != null) {
            no_internet = no_internet_stub.inflate();
            no_internet.setOnClickListener(this);
        } else
            no_internet.setVisibility(View.VISIBLE);
    }

    private void getChatMessages(int offset, String device_id) {

        HashMap<String, String> params = new HashMap<>();
        params.put("offset", String.valueOf(offset));
        params.put("max", String.valueOf(max));
        // Set before the asynchronous request so the scroll listener cannot fire a duplicate while
        // it is in flight.
        loading = true;
        findViewById(R.id.toolbarprogress).setVisibility(View.VISIBLE);
        String url;
        // A stored username selects the user-messages endpoint; otherwise the device-based
        // endpoint is used.
        if (preferences.getString("username", null) == null)
            url = getString(R.string.serverUrl) + getString(R.string.getChatMessagesUrl);
        else
            url = getString(R.string.serverUrl) + getString(R.string.getUserMessagesUrl);

        params.put("devId", device_id);
        try {
            String param = Utils.getParamsDataString(params);
            Utils.log("getChatMessages: " + url + param);
            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url + param, (Response.Listener<String>) response -> {
                try {
                    Utils.log("response messages: " + response);
                    // Expects a JSON object with a "messages" array; a missing array throws and
                    // lands in the catch below.
                    JSONArray array = Utils.getJsonFromString(response).getJSONArray("messages");
                    findViewById(R.id.progressBar).setVisibility(View.GONE);

                    for (int i = 0, l = array.length(); i < l; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // Each message goes in at position 0, so the array order is reversed on
                        // screen: [m3, m2, m1] becomes m1, m2, m3 above the messages already
                        // shown.
                        adapter.insertItemToPosition(0, new Message(obj));
                    }

                    // Only the first page jumps to the newest message at the bottom; older pages
                    // keep the reader's position.
                    if (offset == 0)
                        recycler_view.scrollToPosition(adapter.getItemCount() - 1);
                    loading = false;

                    // Example: with max 40, a page of 25 means the history is exhausted, and
                    // scrolling stops requesting more.
                    if (array.length() < max) {
                        hasMoreMessages = false;
                    }

                    findViewById(R.id.toolbarprogress).setVisibility(View.GONE);

                } catch (Exception e) {
                    e.printStackTrace();
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    findViewById(R.id.toolbarprogress).setVisibility(View.GONE);
                    Toast.makeText(this, getString(R.string.common_error), Toast.LENGTH_LONG).show();
                    // A failed first page shows the no-internet view; a failed later page only
                    // shows the toast.
                    if (offset == 0) {
                        noInternet();
                    }
                    loading = false;
                }
            }, error -> {
                error.printStackTrace();
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                findViewById(R.id.toolbarprogress).setVisibility(View.GONE);

                boolean isHtml = false;
                // When the server sent a body, its "error" field is shown as HTML-rendered text,
                // or a generic message if there is none. With no response body, no toast is shown
                // at all.
                if (error.networkResponse != null && error.networkResponse.data != null) {

                    // Decodes the body with the platform default charset.
                    String responseBody = new String(error.networkResponse.data);

                    try {
                        JSONObject data = new JSONObject(responseBody);
                        if (data.has("error")) {
                            Toast.makeText(this, Html.fromHtml(data.getString("error")), Toast.LENGTH_LONG).show();
                            isHtml = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (!isHtml) {
                        Toast.makeText(this, getString(R.string.common_error), Toast.LENGTH_LONG).show();
                    }

                }

                if (offset == 0) {
                    noInternet();
                }
                loading = false;
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    if (preferences.contains("username") && preferences.contains("access_token")
                            && preferences.contains("token_type")) {
                        headers.put("authorization", preferences.getString("token_type", "") + " " +
                                preferences.getString("access_token", ""));
                    }
                    return headers;
                }
            };
            // Tags the request with this activity so onDestroy can cancel it.
            stringRequest.setTag(this);
            // Add the request to the RequestQueue.
            MySingleton.getInstance(this).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Tapping the no-internet view hides it, shows the progress bar, and retries the first
        // page.
        if (view.getId() == no_internet.getId()) {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            no_internet.setVisibility(View.GONE);
            getChatMessages(0, devId);
        }
    }
}
