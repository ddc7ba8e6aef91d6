/*
 * Shows a list of songs in a RecyclerView, with an optional trailing null entry drawn as a loading
 * row, and pages in more songs as the user scrolls. A scroll listener appends that null entry,
 * calls the load-more listener and raises the loading flag, which stays raised until a caller
 * clears it. Each row binds to this adapter through data binding and calls back into its public
 * handlers. Those handlers send playback, video, details, sharing and downloads to the hosting
 * HomeActivity, so the context must be a HomeActivity. Playlist removal and likes go to the server
 * through Volley and change a row only when the JSON reply carries a true status, while offline
 * removal edits Realm records and song files inside one write transaction.
 */
package com.ralderex.aydym.v2.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralderex.aydym.R;
import com.ralderex.aydym.databinding.ItemSongBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.activity.UserLoginActivity;
import com.ralderex.aydym.v2.fragments.SelectPlaylistFragment;
import com.ralderex.aydym.v2.fragments.ShowPremiumFragment;
import com.ralderex.aydym.v2.interfaces.OnLoadMoreListener;
import com.ralderex.aydym.v2.models.Playlist;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.realmModels.OfflinePlaylist;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The adapter keeps the caller's own list rather than a copy, so outside code that adds or removes
 * entries must also send the matching notify calls.
 */
public class SongAdapter extends RecyclerView.Adapter {

    private final Context context;

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private final int visibleThreshold = 10;
    /**
     * Refreshed from the layout manager on every scroll event and read only by the load-more
     * check.
     */
    private int lastVisibleItem;
    private int totalItemCount;
    /**
     * Set to true when a page is requested; nothing in this class sets it back to false, so later
     * pages wait until a caller calls setLoading(false).
     */
    private boolean loading;
    /**
     * Starts false, so paging never fires until a caller calls setHasMoreData(true).
     */
    private boolean hasMoreData;
    private OnLoadMoreListener onLoadMoreListener;

    /**
     * May be null. When set, it supplies the id for removal requests, and a PUBLIC type hides both
     * playlist menu entries.
     */
    private Playlist playlist;
    /**
     * Chooses which playlist entry the song menu shows: remove for private playlists, add for all
     * others.
     */
    private boolean privatePlaylist = false;

    private LayoutInflater layoutInflater;
    private final ArrayList<Song> items;
    /**
     * Passed to the activity together with the whole list when a song is tapped.
     */
    private String playlistName;
    /**
     * When true, the song menu shows the remove-from-downloaded entry.
     */
    private boolean offline;
    private boolean statShow;

    /**
     * A null recyclerView turns paging off. Otherwise its layout manager must be a
     * LinearLayoutManager, or the cast throws.
     */
    public SongAdapter(Context context, ArrayList<Song> items, RecyclerView recyclerView, String playlistName) {
        this.items = items;
        this.context = context;
        this.playlistName = playlistName;

        if(recyclerView != null) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // With a threshold of 10 and 30 items, a last visible position of 20 gives 30
                    // <= 30 and fires, while position 19 gives 30 > 29 and waits. Lists of 10
                    // items or fewer never page.
                    if (!loading && totalItemCount > visibleThreshold && totalItemCount <= (lastVisibleItem + visibleThreshold) && hasMoreData) {
                        // The list change is posted because RecyclerView does not allow adapter
                        // notifications from inside a scroll callback.
                        recyclerView.post(() -> {
                            Utils.log("trying to load more");
                            if (onLoadMoreListener != null) {
                                Utils.log("item count 1: "+getItemCount()+" "+isLoading());
                                // The null entry is the loading row. getItemViewType maps it to
                                // LOADING_TYPE, so it must be removed before real songs are
                                // appended.
                                // A loading row left by a failed page stays, so that page is asked for again.
                                if (items.isEmpty() || items.get(items.size() - 1) != null) {
                                    items.add(null);
                                    Utils.log("item count: "+getItemCount());
                                    notifyItemInserted(getItemCount() - 1);
                                }
                                // The listener runs after the loading row is in place and is
                                // expected to fetch the next page.
                                onLoadMoreListener.onLoadMore();
                            }
                        });
                        // This runs right away, before the posted block, so scroll events that
                        // arrive before the post runs cannot queue a second request.
                        setLoading(true);
                    }
                }
            });
        }
    }

    public boolean isStatShow() {
        return statShow;
    }

    public void setStatShow(boolean statShow) {
        this.statShow = statShow;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public boolean isPrivatePlaylist() {
        return privatePlaylist;
    }

    public void setPrivatePlaylist(boolean privatePlaylist) {
        this.privatePlaylist = privatePlaylist;
    }

    public boolean isHasMoreData() {
        return hasMoreData;
    }

    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        // Created from the first parent's context and reused for every later row.
        if(layoutInflater == null) layoutInflater = LayoutInflater.from(parent.getContext());

        // Any view type other than ITEM_TYPE gets the loading row, as getItemViewType returns only
        // these two values.
        if(viewType == ITEM_TYPE) {
            ItemSongBinding songBinding =
                    DataBindingUtil.inflate(layoutInflater, R.layout.item_song, parent, false);
            // Gives the row layout this adapter, whose public handlers take the bound song.
            songBinding.setAdapter(this);

            viewHolder = new LatestSongViewHolder(songBinding);
        }
        else {
            View view =
                    layoutInflater.inflate(R.layout.item_loading_in_adapter, parent, false);
            viewHolder = new ProgressViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading rows have nothing to bind.
        if(holder instanceof LatestSongViewHolder) {
            Song currentSong = items.get(position);
            ((LatestSongViewHolder) holder).binding.setItem(currentSong);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) == null ? LOADING_TYPE : ITEM_TYPE;
    }


    /**
     * The list passed on may still end with the null loading row while a page is loading.
     */
    public void onClickItem(Song song) {
        ((HomeActivity) context).onClickMusic(song, items, playlistName);
    }

    /**
     * Songs without a video id are ignored, and the menu also hides the watch-video entry for
     * them.
     */
    public void onClickItemsVideo(Song song) {
        if(song.getVideoFileId() != null) {
            ((HomeActivity) context).pause();
            ((HomeActivity) context).openKlip(song.getVideoFileId());
        }
    }

    /**
     * The view must contain offline_switch. An unchecked switch means the song is not yet
     * downloaded, so this branch starts a download; a checked switch means removal. Each branch
     * sets the switch explicitly to the resulting state.
     */
    public void onClickedDownload(View view, Song song) {
        SwitchCompat offlineSwitch = view.findViewById(R.id.offline_switch);
        boolean isChecked = offlineSwitch.isChecked();
        Utils.log("is checked: " + isChecked);
        if (!isChecked) {
            // Users with no stored profile type are treated as STANDARD.
            String profileType = PreferenceManager.getDefaultSharedPreferences(context).getString("profileType", "STANDARD");
            if (profileType.equalsIgnoreCase("PREMIUM")) {
                // On Wi-Fi the download starts at once. Otherwise a dialog that cannot be
                // dismissed by tapping outside makes the user either confirm or reset the switch.
                if(Utils.isConnectionWiFi(context)){
                    ((HomeActivity) context).getSelectedSong(song);
                    offlineSwitch.setChecked(true);
                }
                else {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.confirm))
                            .setCancelable(false)
                            .setMessage(context.getString(R.string.download_from_metered_connection_message))
                            .setPositiveButton(context.getString(R.string.ok), (dialogInterface, i) -> {
                                ((HomeActivity) context).getSelectedSong(song);
                                offlineSwitch.setChecked(true);
                            })
                            .setNegativeButton(context.getString(R.string.cancell), (dialogInterface, i) -> {
                                offlineSwitch.setChecked(false);
                            }).show();
                }
            } else {
                // Try-with-resources closes the Realm instance on every path, including the dialog
                // path.
                try (Realm realm = Realm.getDefaultInstance()) {
                    long count = realm.where(OfflineSong.class).count();
                    // Non-premium users may keep at most five offline songs. At count 5 the sixth
                    // request is refused, the switch is reset, and the premium screen is added on
                    // top of the back stack.
                    if (count >= 5) {
                        offlineSwitch.setChecked(false);
                        ((HomeActivity) context).onClickPlayer(offlineSwitch);
                        ShowPremiumFragment fragment = ShowPremiumFragment.newInstance();
                        FragmentTransaction trans = ((HomeActivity) context).getSupportFragmentManager().beginTransaction();
                        trans.addToBackStack(null);
                        trans.add(R.id.content_main, fragment);
                        trans.commit();
                    } else {
                        if(Utils.isConnectionWiFi(context)){
                            ((HomeActivity) context).getSelectedSong(song);
                            offlineSwitch.setChecked(true);
                        }
                        else {
                            new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.confirm))
                                    .setCancelable(false)
                                    .setMessage(context.getString(R.string.download_from_metered_connection_message))
                                    .setPositiveButton(context.getString(R.string.ok), (dialogInterface, i) -> {
                                        ((HomeActivity) context).getSelectedSong(song);
                                        offlineSwitch.setChecked(true);
                                    })
                                    .setNegativeButton(context.getString(R.string.cancell), (dialogInterface, i) -> {
                                        offlineSwitch.setChecked(false);
                                    }).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            ((HomeActivity) context).removeFromDownload(song);
            offlineSwitch.setChecked(false);
        }
    }

    /**
     * Each menu id is checked in turn. The listener returns true, which marks every click as
     * handled.
     */
    public void onMenuClicked(View view, Song song) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_add_to_playlist) {
                showPlaylistDialog(song);
            }

            // Removal also needs a known playlist. Otherwise the click does nothing.
            if (item.getItemId() == R.id.action_remove_from_playlist && privatePlaylist) {
                if(playlist != null) {
                    showConfirmDialog(song, playlist);
                }
            }

            if (item.getItemId() == R.id.action_about_song) {
                ((HomeActivity) context).onClickSongDetail(song);
            }

            if (item.getItemId() == R.id.action_share_song) {
                ((HomeActivity) context).onShareSong(song);
            }

            if (item.getItemId() == R.id.action_artist_page) {
                ((HomeActivity) context).onClickArtistDetail(song.getArtistId());
            }

            if(item.getItemId() == R.id.action_watch_video) {
                onClickItemsVideo(song);
            }

            if(item.getItemId() == R.id.action_remove_from_downloaded) {
                removeFromDownloaded(song);
            }

            return true;
        });
        popupMenu.inflate(R.menu.menu_song);

        Menu menu = popupMenu.getMenu();

        if(privatePlaylist)
            menu.findItem(R.id.action_add_to_playlist).setVisible(false);
        else
            menu.findItem(R.id.action_remove_from_playlist).setVisible(false);

        // A PUBLIC playlist hides both entries no matter what privatePlaylist says.
        if (playlist != null && playlist.getType() != null && playlist.getType().equalsIgnoreCase("PUBLIC")) {
            menu.findItem(R.id.action_remove_from_playlist).setVisible(false);
            menu.findItem(R.id.action_add_to_playlist).setVisible(false);
        }

        if(song.getVideoFileId() == null) menu.findItem(R.id.action_watch_video).setVisible(false);
        // Visibility is set both ways, because the menu resource decides the default.
        menu.findItem(R.id.action_remove_from_downloaded).setVisible(offline);

        popupMenu.show();
    }

    /**
     * Looks up the offline record by song id; nothing happens if no record exists. A record not
     * marked inPlaylist is checked against every offline playlist. If one contains it, only the
     * flag is set to true and the file and record are kept; if none does, both are deleted. A
     * record already marked inPlaylist has its file and record deleted at once. In every case the
     * row is then removed from this list, so a song kept for a playlist still disappears here.
     */
    private void removeFromDownloaded(Song song) {
        try (Realm realm = Realm.getDefaultInstance()){
            OfflineSong offlineSong = realm.where(OfflineSong.class).equalTo("id", song.getId()).findFirst();
            if(offlineSong != null) {
                // The flag change and the deletions happen inside one write transaction, as Realm
                // requires for changes to managed objects.
                realm.beginTransaction();
                if(!offlineSong.isInPlaylist()) {
                    RealmResults<OfflinePlaylist> offlinePlaylists = realm.where(OfflinePlaylist.class).findAll();
                    boolean flag = false;
                    for(OfflinePlaylist offlinePlaylist: offlinePlaylists) {
                        if(offlinePlaylist.getOfflineSongs().contains(offlineSong)) {
                            offlineSong.setInPlaylist(true);
                            flag = true;
                            break;
                        }
                    }

                    if(!flag) {
                        String songPath = offlineSong.getSongPath();
                        if(songPath != null) {
                            File songFile = new File(songPath);
                            if(songFile.exists()) {
                                songFile.delete();
                            }
                        }

                        offlineSong.deleteFromRealm();
                    }
                }
                else {
                    String songPath = offlineSong.getSongPath();
                    if(songPath != null) {
                        File songFile = new File(songPath);
                        if(songFile.exists()) {
                            songFile.delete();
                        }
                    }

                    offlineSong.deleteFromRealm();
                }

                realm.commitTransaction();

                // The index is taken before removal so notifyItemRemoved gets the old position.
                // The lookup uses Song.equals.
                int position = items.indexOf(song);
                items.remove(song);
                notifyItemRemoved(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel simply closes the dialog. Only the positive button sends the delete request.
     */
    private void showConfirmDialog(final Song song, final Playlist playlist) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.confirm))
                .setMessage(context.getString(R.string.remove_from_playlist_text))
                .setPositiveButton(context.getString(R.string.yes), (dialogInterface, i) -> {
                    removeFromPlaylist(song, playlist);
                })
                .setNegativeButton(context.getString(R.string.cancell), null).show();
    }

    private void removeFromPlaylist(final Song song, final Playlist playlist) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(context.getString(R.string.wait_dialog));
        dialog.setMessage(context.getString(R.string.remove_from_playlist_message));
        dialog.show();

        // The removal URL template is filled with the playlist id first and the song id second.
        String url = context.getString(R.string.serverUrl)+String.format(context.getString(R.string.removeFromPlaylistUrl), playlist.getId(), song.getId());

        StringRequest request = new StringRequest(Request.Method.DELETE, url, response -> {
            try {
                Utils.log("response remove song from playlist: "+response);
                // The wait dialog is closed on both the success path and the error path.
                if(dialog.isShowing()) dialog.dismiss();

                JSONObject object = Utils.getJsonFromString(response);
                // A reply without a true status closes the dialog but leaves the row in place and
                // shows nothing.
                if(object.has("status") && object.getBoolean("status")) {
                    int position = items.indexOf(song);
                    items.remove(song);
                    notifyItemRemoved(position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            error.printStackTrace();
            if(dialog.isShowing()) dialog.dismiss();
            Toast.makeText(context, context.getString(R.string.common_error), Toast.LENGTH_LONG).show();
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> params = new HashMap<>();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                if(preferences.contains("username") &&
                        preferences.contains("access_token") && preferences.contains("token_type")) {
                    String auth = preferences.getString("token_type","") + " " + preferences.getString("access_token", "");
                    params.put("authorization", auth);
                }

                return params;
            }
        };

        // Tagging with the adapter lets the request queue cancel all of this adapter's requests by
        // tag.
        request.setTag(this);
        MySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Users who are not logged in are sent to the login screen, and the song is not kept for
     * afterwards.
     */
    private void showPlaylistDialog(Song song) {
        String username = PreferenceManager.getDefaultSharedPreferences(context).getString("username", null);
        if(username == null) {
            Intent intent = new Intent(context, UserLoginActivity.class);
            context.startActivity(intent);
        }
        else {
            SelectPlaylistFragment fragment = SelectPlaylistFragment.newInstance(song);
            fragment.show(((HomeActivity)context).getSupportFragmentManager(), "SELECTPLAYLISTFRAG");
        }
    }

    /**
     * Sends whichever request reverses the song's current liked flag. The flag changes only after
     * the server confirms.
     */
    public void onLikeClicked(Song song) {
        String username = PreferenceManager.getDefaultSharedPreferences(context).getString("username", null);
        if(username == null) {
            Intent intent = new Intent(context, UserLoginActivity.class);
            context.startActivity(intent);
        }
        else {
            if(song.isLiked()) {
                disLikeSong(song);
            }
            else {
                likeSong(song);
            }
        }
    }

    /**
     * Posts to the like URL with the song id after a slash. A true status sets liked, refreshes
     * that row and shows a toast. Network errors are only printed, with no message to the user.
     */
    private void likeSong(Song song) {
        try {
            String url = context.getString(R.string.serverUrl)+context.getString(R.string.likeSongUrl)+"/"+song.getId();

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                JSONObject object;
                try {
                    object = Utils.getJsonFromString(response);
                    Utils.log("response like song: "+response);
                    if(object.has("status") && object.getBoolean("status")) {
                        song.setLiked(true);
                        int position = items.indexOf(song);
                        notifyItemChanged(position);

                        Toast.makeText(context, context.getString(R.string.added_to_liked), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String,String> params = new HashMap<>();

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                    String auth = preferences.getString("token_type","") + " " + preferences.getString("access_token", "");

                    params.put("authorization", auth);

                    return params;
                }
            };
            MySingleton.getInstance(context).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors likeSong against the dislike URL, clearing the liked flag on a true status.
     */
    private void disLikeSong(Song song) {
        try {
            String url = context.getString(R.string.serverUrl)+context.getString(R.string.dislikeSongUrl)+"/"+song.getId();

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                JSONObject object;
                try {
                    object = Utils.getJsonFromString(response);
                    Utils.log("response dislike song: "+response);
                    if(object.has("status") && object.getBoolean("status")) {
                        song.setLiked(false);
                        int position = items.indexOf(song);
                        notifyItemChanged(position);

                        Toast.makeText(context, context.getString(R.string.removed_from_liked), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String,String> params = new HashMap<>();

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                    String auth = preferences.getString("token_type","") + " " + preferences.getString("access_token", "");

                    params.put("authorization", auth);

                    return params;
                }
            };
            MySingleton.getInstance(context).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the trailing loading row when one is present.
        return items == null ? 0 : items.size();
    }

    /**
     * The position must point to a song, not the loading row. The loop clears only the first other
     * song still marked playing and then stops, so it expects at most one. For example, with A
     * playing and C at position 2 tapped, C is set, A is cleared, and both rows refresh.
     */
    public void setPlayingItem(int position) {
        Song item = items.get(position);
        item.setPlaying(true);
        notifyItemChanged(position);

        for (Song eItem : items) {
            if(eItem != null && !eItem.equals(item) && eItem.isPlaying()) {
                eItem.setPlaying(false);
                notifyItemChanged(items.indexOf(eItem));
                break;
            }
        }
    }

    /**
     * Holds the loading row, which needs no binding.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class LatestSongViewHolder extends RecyclerView.ViewHolder {
        /**
         * Kept so onBindViewHolder can set the song on the inflated row.
         */
        private final ItemSongBinding binding;
        public LatestSongViewHolder(ItemSongBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * The two values getItemViewType returns: LOADING_TYPE for null entries, ITEM_TYPE for songs.
     */
    private static final int LOADING_TYPE = 0;
    private static final int ITEM_TYPE = 1;
}
