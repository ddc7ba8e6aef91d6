/*
 * Backs the now-playing player strip with one page per queued Song, and routes taps from its
 * data-bound layout to the hosting HomeActivity, to fragments and dialogs, and to server calls.
 * Other code sets the shared flags for playing, ad playing and expanded, and
 * onViewAttachedToWindow reads them to choose which player layout and which play/pause icon a page
 * shows. Several handlers do nothing while an ad is playing. Like and dislike send authorized
 * Volley POSTs and, only when the server reports a true status, flip the song's liked flag and
 * rebind its page. Downloads check the profile type, a count of offline songs and Wi-Fi before
 * handing the song to the activity.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.audiofx.AudioEffect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralderex.aydym.R;
import com.ralderex.aydym.databinding.ItemCurrentPlayingSongBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.activity.UserLoginActivity;
import com.ralderex.aydym.v2.fragments.MainDashboardFragment;
import com.ralderex.aydym.v2.fragments.PlaylistFragment;
import com.ralderex.aydym.v2.fragments.SelectPlaylistFragment;
import com.ralderex.aydym.v2.fragments.ShowPremiumFragment;
import com.ralderex.aydym.v2.fragments.SongDetailFragment;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CurrentPlayingPagerAdapter extends RecyclerView.Adapter {

	private ArrayList<Song> items;
	private String playListName;
	/**
	 * Read only when a page is attached to pick the pause or play icon; setPlaying alone does not
	 * rebind pages that are already on screen.
	 */
	private boolean isPlaying = false;
	/**
	 * While true, several handlers return early, the options menu is not shown and the expanded
	 * artist name is hidden.
	 */
	private boolean adPlaying = false;
	private LayoutInflater layoutInflater;
	private String playingAdImgUrl;
	private String playingAdName;
	/**
	 * Many handlers cast this to HomeActivity, so the adapter must be built with that activity or
	 * those calls throw ClassCastException.
	 */
	private Context context;
	/**
	 * Chooses the expanded or the mini layout when a page is attached; like isPlaying, changing it
	 * does not redraw attached pages.
	 */
	private boolean expanded = false;

	public CurrentPlayingPagerAdapter(ArrayList<Song> dataSet, final Context context, final String playListName) {
		this.items = dataSet;
		this.context = context;
		this.playListName = playListName;
	}

	public String getPlayListName() {
		// Returns an empty string instead of null so the bound playlist label always gets text.
		if (playListName == null) return "";

		return playListName;
	}

	public void setPlayListName(String playListName) {
		this.playListName = playListName;
	}

	public void setPlayingAdImgUrl(String playingAdImgUrl) {
		this.playingAdImgUrl = playingAdImgUrl;
	}

	public void setPlayingAdName(String playingAdName) {
		this.playingAdName = playingAdName;
	}
	public void setAdPlaying(boolean adPlaying) {
		this.adPlaying = adPlaying;
	}

	public String getPlayingAdImgUrl() {
		return playingAdImgUrl;
	}

	public String getPlayingAdName() {
		return playingAdName;
	}

	public boolean isAdPlaying() {
		return adPlaying;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean playing) {
		isPlaying = playing;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * A null name keeps the current playlist name while the song list is still replaced; every
	 * page is redrawn.
	 */
	public void updatePagerItems(final ArrayList<Song> items, final String playListName) {
		this.items = items;

		if (playListName != null) {
			this.playListName = playListName;
		}
		notifyDataSetChanged();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// The inflater is created once from the first parent and reused for later pages.
		if (layoutInflater == null) {
			layoutInflater = LayoutInflater.from(parent.getContext());
		}

		ItemCurrentPlayingSongBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_current_playing_song, parent, false);
		// Gives the layout's data-binding expressions a reference to this adapter.
		binding.setAdapter(this);

		return new SongViewHolder(binding);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof SongViewHolder) {
			Song item = items.get(position);
			SongViewHolder viewHolder = (SongViewHolder) holder;
			viewHolder.binding.setItem(item);
			// Selection is cleared on every bind and set again on the three text views by a
			// runnable posted 2000 ms later, so each rebind starts unselected.
			viewHolder.binding.name.setSelected(false);
			viewHolder.binding.nameExp.setSelected(false);
			viewHolder.binding.playlistName.setText(getPlayListName());

			// Handler() binds to the looper of the calling thread, which is the thread binding the
			// views.
			final Handler handler = new Handler();
			handler.postDelayed(() -> {
				((SongViewHolder) holder).binding.name.setSelected(true);
				((SongViewHolder) holder).binding.nameExp.setSelected(true);
				((SongViewHolder) holder).binding.playlistName.setSelected(true);
			}, 2000);
		}
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		if (holder instanceof SongViewHolder) {

			AppCompatImageButton playPause = holder.itemView.findViewById(R.id.mini_play_pause);

			final View expandedPlayer = holder.itemView.findViewById(R.id.mini_player_expanded);
			final View minPlayer = holder.itemView.findViewById(R.id.mini_player);

			// Expanded shows the large player fully opaque and removes the mini one with GONE;
			// otherwise the large player is made transparent and INVISIBLE, which keeps its layout
			// space, unlike GONE.
			if (expanded) {
				expandedPlayer.setVisibility(View.VISIBLE);
				expandedPlayer.setAlpha(1.0f);
				minPlayer.setVisibility(View.GONE);
			} else {
				minPlayer.setVisibility(View.VISIBLE);
				minPlayer.setAlpha(1.0f);
				expandedPlayer.setAlpha(0.0f);
				expandedPlayer.setVisibility(View.INVISIBLE);
			}


			if (isPlaying) {
				playPause.setImageResource(R.drawable.exo_icon_pause);
			} else {
				playPause.setImageResource(R.drawable.exo_icon_play);
			}

			// INVISIBLE rather than GONE keeps the row's layout from shifting while an ad plays.
			if (!adPlaying) {
				holder.itemView.findViewById(R.id.artist_name_exp).setVisibility(View.VISIBLE);
			} else {
				holder.itemView.findViewById(R.id.artist_name_exp).setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public int getItemCount() {
		// A null list counts as zero pages.
		return items == null ? 0 : items.size();
	}

	public class SongViewHolder extends RecyclerView.ViewHolder {
		private final ItemCurrentPlayingSongBinding binding;

		public SongViewHolder(ItemCurrentPlayingSongBinding v) {
			super(v.getRoot());
			binding = v;
		}
	}

	public void onClickPlayPause(Song item, View view) {
		((HomeActivity) context).playPause(view);
	}

	public void onClickPlayList(Song item, View view) {
		// The tag lookup decides whether this tap opens or closes the playlist panel, so the tag
		// used in add must stay "PlaylistFragment".
		PlaylistFragment playlistFragment = (PlaylistFragment) ((HomeActivity) context).getSupportFragmentManager().findFragmentByTag("PlaylistFragment");
		FragmentTransaction fragmentManager = ((HomeActivity) context).getSupportFragmentManager().beginTransaction();

		if (playlistFragment == null) {
			// During an ad only opening is blocked; a panel that is already open can still be
			// closed.
			if (adPlaying) return;

			((HomeActivity) context).toggleSlideTouch(false);
			((AppCompatImageButton) view).setColorFilter(ContextCompat.getColor(context, R.color.red_400), PorterDuff.Mode.MULTIPLY);
			// Opening turns off slide touch and tints the button red; the close branch turns slide
			// touch back on and tints it grey.
			fragmentManager.add(R.id.playlist_frame, PlaylistFragment.newInstance(item, items), "PlaylistFragment");
			fragmentManager.commit();
		} else {
			fragmentManager.remove(playlistFragment).commit();
			((HomeActivity) context).toggleSlideTouch(true);
			((AppCompatImageButton) view).setColorFilter(ContextCompat.getColor(context, R.color.grey_20), PorterDuff.Mode.MULTIPLY);
		}

	}

	public void onClickOptions(View v, final Song song) {
		PopupMenu typePopup = new PopupMenu(context, v);

		// The listener tests each menu id on its own and always returns true, so every click
		// counts as handled.
		typePopup.setOnMenuItemClickListener(item -> {

			if (item.getItemId() == R.id.action_add_to_playlist) {
				Utils.log("selected song is: " + song.getName());
				showPlaylistDialog(song);
			}

			if (item.getItemId() == R.id.action_about_song) {
				((HomeActivity) context).onClickSongDetail(song);
			}

			if (item.getItemId() == R.id.action_artist_page) {
				((HomeActivity) context).onClickArtistDetail(song.getArtistId());
			}

			if (item.getItemId() == R.id.action_watch_video) {
				onClickItemsVideo(song);
			}

			return true;
		});

		// During an ad the menu is never inflated or shown.
		if (!adPlaying) {
			typePopup.inflate(R.menu.menu_song);

			typePopup.getMenu().findItem(R.id.action_remove_from_playlist).setVisible(false);
			typePopup.getMenu().findItem(R.id.action_about_song).setVisible(false);
			typePopup.getMenu().findItem(R.id.action_share_song).setVisible(false);
			typePopup.getMenu().findItem(R.id.action_remove_from_downloaded).setVisible(false);
			// The watch-video entry appears only when the song has a video file id.
			if (song.getVideoFileId() == null) {
				typePopup.getMenu().findItem(R.id.action_watch_video).setVisible(false);
			}


			typePopup.show();
		}
	}

	/**
	 * show select playlist dialog ,to select playlist for adding song
	 *
	 * @param song  song to add to playlist
	 */
	private void showPlaylistDialog(Song song) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing "username" preference counts as logged out, and the login screen opens instead
		// of the playlist picker.
		String userName = preferences.getString("username", null);

		if (userName == null) {
			//open userLogin Activity
			Intent userLoginIntent = new Intent(context, UserLoginActivity.class);
			context.startActivity(userLoginIntent);
		} else {
			SelectPlaylistFragment selectPlaylistFragment = SelectPlaylistFragment.newInstance(song);
			selectPlaylistFragment.show(((HomeActivity) context).getSupportFragmentManager(), "SELECTPLAYLISTFRAG");
		}
	}


	public void onClickItemsVideo(Song song) {
		// A song without a video id is ignored; otherwise playback is paused before the video
		// opens.
		if (song.getVideoFileId() != null) {

			((HomeActivity) context).pause();
			((HomeActivity) context).openKlip(song.getVideoFileId());
		}
	}

	public void onLikeClicked(Song song) {
		if (adPlaying) return;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String userName = preferences.getString("username", null);

		if (userName == null) {
			//open userLogin Activity
			Intent userLoginIntent = new Intent(context, UserLoginActivity.class);
			context.startActivity(userLoginIntent);
		} else {
			// The song's current liked flag picks the request; the flag itself changes only after
			// the server answers.
			if (song.isLiked()) {
				disLikeSong(song);
			} else {
				likeSong(song);
			}
		}
	}

	public void onClickSongDetail(Song song) {
		if (adPlaying) return;

		// A null song is ignored; the player is minimized before the detail screen is added.
		if (song != null) {
			((HomeActivity) context).minimizePlayer();

			MainDashboardFragment selectMainFragment = (MainDashboardFragment) ((HomeActivity) context).getSupportFragmentManager().findFragmentByTag("MainDashboardFragment");
			FragmentTransaction fragmentTransaction = ((HomeActivity) context).getSupportFragmentManager().beginTransaction();
			SongDetailFragment songDetailFragment = SongDetailFragment.newInstance(song.getId());

			// The dashboard, when found, becomes the detail fragment's target with request code
			// 10.
			if (selectMainFragment != null) {
				songDetailFragment.setTargetFragment(selectMainFragment, 10);
			}

			// Added on the back stack over content_main, so Back removes the detail screen.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.add(R.id.content_main, songDetailFragment, "SongDetailFragment");
			fragmentTransaction.commit();
		}
	}

	public void onClickEqualizer() {

		Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
		// startActivityForResult throws ActivityNotFoundException when no app handles the
		// equalizer intent; it is caught and only logged.
		try {
			((HomeActivity) context).startActivityForResult(intent, 405);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onShareSong(Song song) {
		if (adPlaying) return;

		if (song != null) {
			// Nothing is shared when the song has no share URL.
			if (song.getShareUrl() != null) {
				Intent sharingIntent = new Intent();
				sharingIntent.setAction(Intent.ACTION_SEND);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, song.getShareUrl());
				sharingIntent.setType("text/plain");
				context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share)));
			}
		}
	}

	public void onClickedDownload(View view, final Song song) {

		// The view passed in must contain offline_switch. Its current state picks the action:
		// unchecked starts a download, checked removes it, and the code sets the switch itself
		// afterwards.
		SwitchCompat offlineSwitch = view.findViewById(R.id.offline_switch);

		boolean isChecked = offlineSwitch.isChecked();
		Utils.log("is checked: " + isChecked);

		if (adPlaying) return;

		if (!isChecked) {

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing profile type counts as "STANDARD"; "PREMIUM" is compared ignoring case.
			String profileType = preferences.getString("profileType", "STANDARD");

			if (profileType.equalsIgnoreCase("PREMIUM")) {

				// On Wi-Fi the download starts at once; otherwise a dialog that cannot be
				// dismissed asks first, and Cancel leaves the switch unchecked.
				if (Utils.isConnectionWiFi(context)) {
					((HomeActivity) context).getSelectedSong(song);
					offlineSwitch.setChecked(true);
				} else {
					new AlertDialog.Builder(context)
							.setTitle(context.getString(R.string.confirm))
							.setCancelable(false)
							.setMessage(context.getString(R.string.download_from_metered_connection_message))
							.setPositiveButton(context.getString(R.string.ok), (dialog, which) -> {
								((HomeActivity) context).getSelectedSong(song);
								offlineSwitch.setChecked(true);
							})
							.setNegativeButton(context.getString(R.string.cancell), (dialog, which) -> offlineSwitch.setChecked(false))
							.show();
				}
			} else {

				// user's profile type is standard, check number songs allowed to download
				try (final Realm realm = Realm.getDefaultInstance()) {
					// Standard profiles may keep at most 5 offline songs: with 4 stored the count
					// is 4 < 5 and the download goes ahead, and with 5 the switch is reset and the
					// premium screen is added on the back stack.
					RealmQuery<OfflineSong> songQuery = realm.where(OfflineSong.class);
					long items = songQuery.count();

					if (items >= 5) {
						offlineSwitch.setChecked(false);
						((HomeActivity) context).onClickPlayer(offlineSwitch);
						ShowPremiumFragment showPremiumFragment = ShowPremiumFragment.newInstance();
						FragmentTransaction fragmentTransaction = ((HomeActivity) context).getSupportFragmentManager().beginTransaction();
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.add(R.id.content_main, showPremiumFragment);
						fragmentTransaction.commit();
					} else {
						if (Utils.isConnectionWiFi(context)) {
							((HomeActivity) context).getSelectedSong(song);
							offlineSwitch.setChecked(true);
						} else {
							new AlertDialog.Builder(context)
									.setTitle(context.getString(R.string.confirm))
									.setCancelable(false)
									.setMessage(context.getString(R.string.download_from_metered_connection_message))
									.setPositiveButton(context.getString(R.string.ok), (dialog, which) -> {
										((HomeActivity) context).getSelectedSong(song);
										offlineSwitch.setChecked(true);
									})
									.setNegativeButton(context.getString(R.string.cancell), (dialog, which) -> offlineSwitch.setChecked(false))
									.show();
						}
					}

				} catch (Exception e) {
					// The Realm instance is closed by try-with-resources; any failure is only
					// logged and leaves the switch as it was.
					e.printStackTrace();
				}
			}

		} else {
			((HomeActivity) context).removeFromDownload(song);
			// Removal always unchecks the switch without waiting for a result.
			offlineSwitch.setChecked(false);
		}

	}

	private void likeSong(final Song song) {
		try {
			// The URL is serverUrl + likeSongUrl + "/" + the song id.
			final String url = context.getString(R.string.serverUrl) + context.getString(R.string.likeSongUrl) + "/" + song.getId();

			StringRequest songPlayRequest = new StringRequest(Request.Method.POST,
					url,
					response -> {
						try {
							JSONObject object = Utils.getJsonFromString(response);

							Utils.log("response like song: " + response);

							// Only a response whose "status" is true marks the song liked; the
							// page is found by indexOf in the current list and rebound.
							if (object.has("status") && object.getBoolean("status")) {
								song.setLiked(true);
								notifyItemChanged(items.indexOf(song));
								Toast.makeText(context, context.getString(R.string.added_to_liked), Toast.LENGTH_LONG).show();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();

							// An auth failure clears cookies, but only when the context is a
							// HomeActivity.
							if (error instanceof AuthFailureError) {
								if (context instanceof HomeActivity) {
									Utils.clearCookies((HomeActivity) context);
								}
							}
						}
					}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// The header joins token_type, a space and access_token; a missing preference
					// becomes an empty string.
					Map<String, String> params = new HashMap<>();

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					params.put("authorization", preferences.getString("token_type", "") + " " + preferences.getString("access_token", ""));

					return params;
				}
			};

			// Access the RequestQueue through your singleton class.
			MySingleton.getInstance(context).addToRequestQueue(songPlayRequest);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void disLikeSong(final Song song) {
		try {
			// Mirrors likeSong with dislikeSongUrl: a true status clears the liked flag and
			// rebinds the page, and errors are only logged.
			final String url = context.getString(R.string.serverUrl) + context.getString(R.string.dislikeSongUrl) + "/" + song.getId();

			StringRequest songPlayRequest = new StringRequest(Request.Method.POST,
					url,
					response -> {
						try {
							JSONObject object = Utils.getJsonFromString(response);
							Utils.log("response dislike song: " + response);

							if (object.has("status") && object.getBoolean("status")) {
								song.setLiked(false);
								notifyItemChanged(items.indexOf(song));
								Toast.makeText(context, context.getString(R.string.removed_from_liked), Toast.LENGTH_LONG).show();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
						}
					}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<>();

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					params.put("authorization", preferences.getString("token_type", "") + " " + preferences.getString("access_token", ""));

					return params;
				}
			};

			// Access the RequestQueue through your singleton class.
			MySingleton.getInstance(context).addToRequestQueue(songPlayRequest);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
