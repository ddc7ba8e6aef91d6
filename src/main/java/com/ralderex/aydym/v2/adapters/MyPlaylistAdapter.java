/*
 * Shows the user's playlists in a RecyclerView that uses a grid layout manager, where a null entry
 * in the list stands for a loading row at the end while another page is fetched. The constructor's
 * scroll listener appends that placeholder, marks the adapter as loading and asks the
 * OnLoadMoreListener for more, and further loads only start once the owner calls setLoading(false)
 * with hasMoreData still true. Each row's binding also receives the adapter, whose onClickItem
 * opens a detail fragment or reports the choice, and whose onMenuClicked leads to delete, dislike
 * or rename. Those three actions send authorised Volley requests and change the shared items list
 * only when the server answers with a true status.
 */
package com.ralderex.aydym.v2.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.ralderex.aydym.R;
import com.ralderex.aydym.databinding.ItemMyPlaylistBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.fragments.PlaylistDetailFragment;
import com.ralderex.aydym.v2.interfaces.OnLoadMoreListener;
import com.ralderex.aydym.v2.interfaces.OnPlaylistSelectedListener;
import com.ralderex.aydym.v2.models.Playlist;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The items list holds Playlist objects or null, and null rows render as loading views and are
 * skipped when binding.
 */
public class MyPlaylistAdapter extends RecyclerView.Adapter {
    /**
     * View types returned by getItemViewType, where null entries map to LOADING_TYPE and every
     * other entry to ITEM_TYPE.
     */
    private static final int LOADING_TYPE = 0;
    private static final int ITEM_TYPE = 1;
    private LayoutInflater layoutInflater;
    private ArrayList<Playlist> items;
    /**
     * Set true when a load is triggered, and while true the scroll listener starts no new load, so
     * the owner must reset it after the page arrives or fails.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Counts rows from the end at which loading starts, and also acts as a minimum size, since a
     * list of 10 or fewer rows never triggers a load.
     */
    private int visibleThreshold = 10;
    private int lastVisibleItem, totalItemCount;
    /**
     * Defaults to false, so no page is requested until the owner calls setHasMoreData(true).
     */
    private boolean hasMoreData;
    private boolean no_internet;
    private Context context;
    private boolean showOptions = false;
    /**
     * When true, a tap opens the detail screen inside HomeActivity; when false, the tap is passed
     * to onPlaylistSelectedListener.
     */
    private boolean contentEnabled = false;
    private OnPlaylistSelectedListener onPlaylistSelectedListener;

    /**
     * The context is used for dialogs, toasts, strings and preferences, and is cast to
     * HomeActivity when content is enabled; a null RecyclerView skips the infinite-scroll wiring
     * entirely.
     */
    public MyPlaylistAdapter(Context context, ArrayList<Playlist> items, RecyclerView mRecyclerView) {
        this.items = items;
        this.context = context;
        if (mRecyclerView != null) {
            // starts loading more data when the last visible item is within visibleThreshold of the end
            final GridLayoutManager linearLayoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();
                    // For example, with 20 rows and last visible position 10, 20 <= 10 + 10 so a
                    // load starts, while at position 9 it does not; a list of exactly 10 rows
                    // fails the size check.
                    if (!loading && (totalItemCount > visibleThreshold) && (totalItemCount <= (lastVisibleItem + visibleThreshold)) && hasMoreData) {
                        // End has reached
                        recyclerView.post(() -> {
                            Utils.log("trying to load more");
                            if (onLoadMoreListener != null) {
                                Utils.log("item count 1: " + getItemCount() + " " + isLoading());
                                // The caller must remove this null placeholder and notify when the
                                // page arrives. Otherwise the loading row stays at the end.
                                // A loading row left by a failed page stays, so that page is asked for again.
                                if (items.isEmpty() || items.get(items.size() - 1) != null) {
                                    items.add(null);
                                    Utils.log("item count: " + getItemCount());
                                    notifyItemInserted(getItemCount() - 1);
                                }
                                onLoadMoreListener.onLoadMore();
                            }
                        });

                        // Set synchronously, before the posted block runs, so later onScrolled
                        // events in the same gesture do not queue a second load.
                        setLoading(true);
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                }
            });
        }
    }

    public void setOnPlaylistSelectedListener(OnPlaylistSelectedListener onPlaylistSelectedListener) {
        this.onPlaylistSelectedListener = onPlaylistSelectedListener;
    }

    public boolean isContentEnabled() {
        return contentEnabled;
    }

    public void setContentEnabled(boolean contentEnabled) {
        this.contentEnabled = contentEnabled;
    }

    public boolean isShowOptions() {
        return showOptions;
    }

    public void setShowOptions(boolean showOptions) {
        this.showOptions = showOptions;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isHasMoreData() {
        return hasMoreData;
    }

    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    public OnLoadMoreListener getOnLoadMoreListener() {
        return onLoadMoreListener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public boolean isNo_internet() {
        return no_internet;
    }

    public void setNo_internet(boolean no_internet) {
        this.no_internet = no_internet;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // The inflater is created once from the first parent and reused for every later view
        // holder.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }
        if (viewType == ITEM_TYPE) {

            ItemMyPlaylistBinding itemBinding = DataBindingUtil.inflate(layoutInflater,
                    R.layout.item_my_playlist, parent, false);
            // The binding gets this adapter alongside the item set in onBindViewHolder, so the row
            // layout can reach the adapter's handlers.
            itemBinding.setAdapter(this);

            viewHolder = new PlaylistViewHolder(itemBinding);
        } else {
            View view = layoutInflater.inflate(R.layout.item_loading_in_adapter, parent, false);
            viewHolder = new LoadingViewHolder(view);
        }


        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Loading rows carry no data, so only playlist holders are bound.
        if (holder instanceof PlaylistViewHolder) {
            Playlist item = items.get(position);

            ((PlaylistViewHolder) holder).binding.setItem(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the load-more placeholder appended by the scroll listener.
        if (items.get(position) == null) {
            return LOADING_TYPE;
        }
        return ITEM_TYPE;
    }

    public void onClickItem(Playlist playlist) {

        // The context must be a HomeActivity on this branch, otherwise the cast throws
        // ClassCastException.
        if (isContentEnabled()) {

            FragmentTransaction transaction = ((HomeActivity) context).getSupportFragmentManager().beginTransaction();
            PlaylistDetailFragment playlistDetailFragment = PlaylistDetailFragment.newInstance(playlist, true);

            // The detail fragment is added on top of content_main with a back-stack entry rather
            // than replacing it, so Back removes it and reveals the list again.
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, playlistDetailFragment, "PlaylistDetailFragment");
            transaction.commit();
        } else {
            // With no listener set, the tap does nothing.
            if (onPlaylistSelectedListener != null) {
                onPlaylistSelectedListener.onSelectPlaylist(playlist);
            }
        }
    }

    public void onMenuClicked(View v, Playlist playlist) {
        PopupMenu popup = new PopupMenu(context, v);

        popup.setOnMenuItemClickListener(item -> {
            // Deletion waits for a yes/no confirmation before any request is sent.
            if (item.getItemId() == R.id.action_delete_playlist) {
                Utils.log("selected song is: " + playlist.getName());

                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.confirm))
                        .setMessage(context.getString(R.string.confirm_delete_playlist))
                        .setPositiveButton(context.getString(R.string.yes), (dialog, which) -> {


                            // The type is compared case-insensitively; a public playlist is
                            // disliked on an available server with one fallback allowed, while a
                            // null or any other type is deleted on the fixed serverUrl.
                            if (playlist.getType() != null && playlist.getType().equalsIgnoreCase("PUBLIC")) {
                                disLikePlaylist(Utils.getAvailableServerUrl(null, context), true, playlist);

                            } else {
                                deletePlaylist(playlist);
                            }
                        })
                        .setNegativeButton(context.getString(R.string.cancell), null)
                        .show();
            }
            if (item.getItemId() == R.id.action_edit_playlist) {
                showEditPlaylistDialog(playlist);
            }

            return true;
        });
        popup.inflate(R.menu.menu_delete_playlist);

        // Public playlists cannot be renamed, so the edit entry is hidden and only delete remains.
        if (playlist.getType() != null && playlist.getType().equalsIgnoreCase("PUBLIC")) {

            popup.getMenu().findItem(R.id.action_edit_playlist).setVisible(false);
        }
        popup.show();
    }

    /**
     * canTryOtherServers allows a single fallback, because the retry passes false, so at most two
     * servers are tried.
     */
    private void disLikePlaylist(String serverUrl, boolean canTryOtherServers, Playlist playlist) {
        String url = serverUrl +
                String.format(context.getString(R.string.dislikePlaylistUrl), playlist.getId());

        final ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getString(R.string.wait_dialog));
        pDialog.show();
        // Sends DELETE to dislikePlaylistUrl filled with the playlist id, and the progress dialog
        // stays up until one of the callbacks dismisses it.
        StringRequest stringRequest = new StringRequest(Request.Method.DELETE, url,
                response -> {
                    try {

                        // The dialog is dismissed before parsing, so a body that fails to parse
                        // still clears it.
                        if (pDialog.isShowing()) pDialog.dismiss();
                        Utils.log("response playlist dislike: " + response);

                        JSONObject jsonObject = Utils.getJsonFromString(response);

                        // Only a true status counts as success; a false one leaves the row.
                        if (jsonObject.has("status") && jsonObject.getBoolean("status")) {

                            // The index is taken before removal, since afterwards the playlist is
                            // gone and its position is needed for notifyItemRemoved.
                            int indexOfPlaylist = items.indexOf(playlist);
                            items.remove(playlist);
                            notifyItemRemoved(indexOfPlaylist);

                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }, error -> {
            error.printStackTrace();
            if (pDialog.isShowing()) pDialog.dismiss();


            // Falls back only when the device reports a connection, asking getAvailableServerUrl
            // for another server while passing the URL that just failed.
            if (Utils.isNetworkConnected(context) && canTryOtherServers) {

                disLikePlaylist(Utils.getAvailableServerUrl(serverUrl, context)
                        , false, playlist);
            } else {

                // Without a fallback, a NetworkError shows the network message and any other error
                // shows the general one.
                if (error instanceof NetworkError) {
                    Toast.makeText(context, context.getString(R.string.networkError), Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(context, context.getString(R.string.common_error), Toast.LENGTH_LONG).show();
            }

        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                // The header is added only when all three keys are stored, and its value is
                // token_type, a space, then access_token.
                if (sharedPreferences.contains("username") && sharedPreferences.contains("access_token") && sharedPreferences.contains("token_type")) {

                    headers.put("authorization", sharedPreferences.getString("token_type", "") + " " + sharedPreferences.getString("access_token", ""));
                }
                return headers;
            }

        };
        // Tagging with the adapter lets all of its pending requests be cancelled together through
        // the queue.
        stringRequest.setTag(this);
        // A 10-second initial timeout with at most one retry and a backoff multiplier of 1.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1f));
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Unlike disLikePlaylist, this has no server fallback, so it always targets serverUrl and
     * every error shows the general message.
     */
    private void deletePlaylist(Playlist playlist) {
        final ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getString(R.string.wait_dialog));
        pDialog.show();
        String url = context.getString(R.string.serverUrl) +
                String.format(context.getString(R.string.deletePlaylistUrl), playlist.getId());

        StringRequest stringRequest = new StringRequest(Request.Method.DELETE, url,
                response -> {
                    try {

                        Utils.log("response delete playlist: " + response);

                        if (pDialog.isShowing()) pDialog.dismiss();
                        JSONObject jsonObject = Utils.getJsonFromString(response);

                        // The row is removed only on a true status; a missing or false status, or
                        // a body that throws while parsing, leaves the list unchanged.
                        if (jsonObject.has("status") && jsonObject.getBoolean("status")
                        ) {

                            int indexOfPlaylist = items.indexOf(playlist);
                            items.remove(playlist);
                            notifyItemRemoved(indexOfPlaylist);

                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }, error -> {
            error.printStackTrace();
            if (pDialog.isShowing()) pDialog.dismiss();

            Toast.makeText(context, context.getString(R.string.common_error), Toast.LENGTH_LONG).show();
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                if (sharedPreferences.contains("username") && sharedPreferences.contains("access_token") && sharedPreferences.contains("token_type")) {

                    headers.put("authorization", sharedPreferences.getString("token_type", "") + " " + sharedPreferences.getString("access_token", ""));
                }
                return headers;
            }

        };
        stringRequest.setTag(this);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1f));
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Sends a PUT whose JSON body holds only the new name, and on success renames the playlist in
     * place instead of replacing it in the list.
     */
    private void editPlaylist(Playlist playlist, final String newName, Dialog dialog) {
        final ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getString(R.string.wait_dialog));
        pDialog.show();
        String url = context.getString(R.string.serverUrl) +
                String.format(context.getString(R.string.deletePlaylistUrl), playlist.getId());

        JSONObject postData = new JSONObject();
        try {
            postData.put("name", newName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, postData,
                response -> {
                    try {

                        Utils.log("response edit playlist: " + response);

                        if (pDialog.isShowing()) pDialog.dismiss();
                        if (response.has("status") && response.getBoolean("status")
                        ) {

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            // The shared Playlist instance is mutated, so notifyItemChanged only
                            // rebinds its existing position.
                            int indexOfPlaylist = items.indexOf(playlist);

                            playlist.setName(newName);
                            notifyItemChanged(indexOfPlaylist);
                            Utils.log("name changed");
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }, error -> {
            error.printStackTrace();
            if (pDialog.isShowing()) pDialog.dismiss();

            Toast.makeText(context, context.getString(R.string.common_error), Toast.LENGTH_LONG).show();
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                if (sharedPreferences.contains("username") && sharedPreferences.contains("access_token") && sharedPreferences.contains("token_type")) {

                    headers.put("authorization", sharedPreferences.getString("token_type", "") + " " + sharedPreferences.getString("access_token", ""));
                }
                return headers;
            }

        };
        jsonObjectRequest.setTag(this);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1f));
        MySingleton.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Builds an untitled dialog from layout_create_playlist, changing its title to the edit label
     * and prefilling the field with the current name.
     */
    private void showEditPlaylistDialog(Playlist playlist) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_create_playlist, null, false);

        EditText editText = view.findViewById(R.id.name);
        TextView title = view.findViewById(R.id.title);
        title.setText(context.getString(R.string.edit_name));
        editText.setText(playlist.getName());
        // Puts the cursor after the prefilled name.
        editText.setSelection(editText.getText().length());
        // A blank or whitespace-only name is ignored and the dialog stays open; otherwise the
        // trimmed name is sent, so "  Road Trip " becomes "Road Trip".
        view.findViewById(R.id.save_btn).setOnClickListener(v -> {
            // edit playlist

            if ((editText.getText().toString().trim().length() > 0)) {

                dialog.dismiss();

                editPlaylist(playlist, editText.getText().toString().trim(), dialog);
            }
        });

        dialog.setContentView(view);
        dialog.setCancelable(true);
        // Copies the window's current attributes, then applies full width and wrapped height after
        // show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty here, although the other methods expect items to be
        // non-null.
        return items == null ? 0 : items.size();
    }

    /**
     * Keeps the generated binding so onBindViewHolder can set each row's item.
     */
    public static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        private final ItemMyPlaylistBinding binding;

        public PlaylistViewHolder(ItemMyPlaylistBinding binding) {
            super(binding.getRoot());

            this.binding = binding;
        }
    }

    /**
     * A plain holder for the loading row, which binds nothing.
     */
    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View view) {
            super(view);
        }
    }
}
