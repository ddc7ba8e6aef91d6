/*
 * Turns Android layout resource ids into generated ViewDataBinding objects for nineteen layouts,
 * and converts tags and binding ids back into layout ids and names. A layout id first goes through
 * INTERNAL_LAYOUT_ID_LOOKUP to get a local index from 1 to 19. The view's tag is then checked
 * against that layout's expected "layout/<name>_0" string before the matching *BindingImpl is
 * built. InnerLayoutIdLookup does the reverse mapping from tag to layout id, and InnerBrLookup
 * maps binding ids to names. All tables are static and are filled once by static initializers, so
 * they are shared by every instance.
 */
package com.ralderex.aydym;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralderex.aydym.databinding.FragmentSongDetailBindingImpl;
import com.ralderex.aydym.databinding.FragmentVideoPlayerBindingImpl;
import com.ralderex.aydym.databinding.ItemAlbumBindingImpl;
import com.ralderex.aydym.databinding.ItemArtistBindingImpl;
import com.ralderex.aydym.databinding.ItemCurrentPlayingSongBindingImpl;
import com.ralderex.aydym.databinding.ItemGenreCardBindingImpl;
import com.ralderex.aydym.databinding.ItemMainAlbumCardBindingImpl;
import com.ralderex.aydym.databinding.ItemMainArtistBindingImpl;
import com.ralderex.aydym.databinding.ItemMainBannerBindingImpl;
import com.ralderex.aydym.databinding.ItemMainBannerFragmentBindingImpl;
import com.ralderex.aydym.databinding.ItemMainGenreCardBindingImpl;
import com.ralderex.aydym.databinding.ItemMainPlaylistCardBindingImpl;
import com.ralderex.aydym.databinding.ItemMainVerticalBindingImpl;
import com.ralderex.aydym.databinding.ItemMyPlaylistBindingImpl;
import com.ralderex.aydym.databinding.ItemPlaylistCardBindingImpl;
import com.ralderex.aydym.databinding.ItemPremiumTypeBindingImpl;
import com.ralderex.aydym.databinding.ItemSongBindingImpl;
import com.ralderex.aydym.databinding.ItemSongCardBindingImpl;
import com.ralderex.aydym.databinding.ItemVideoCardBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local indices start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can only
   * mean "layout not handled here".
   */
  private static final int LAYOUT_FRAGMENTSONGDETAIL = 1;

  private static final int LAYOUT_FRAGMENTVIDEOPLAYER = 2;

  private static final int LAYOUT_ITEMALBUM = 3;

  private static final int LAYOUT_ITEMARTIST = 4;

  private static final int LAYOUT_ITEMCURRENTPLAYINGSONG = 5;

  private static final int LAYOUT_ITEMGENRECARD = 6;

  private static final int LAYOUT_ITEMMAINALBUMCARD = 7;

  private static final int LAYOUT_ITEMMAINARTIST = 8;

  private static final int LAYOUT_ITEMMAINBANNER = 9;

  private static final int LAYOUT_ITEMMAINBANNERFRAGMENT = 10;

  private static final int LAYOUT_ITEMMAINGENRECARD = 11;

  private static final int LAYOUT_ITEMMAINPLAYLISTCARD = 12;

  private static final int LAYOUT_ITEMMAINVERTICAL = 13;

  private static final int LAYOUT_ITEMMYPLAYLIST = 14;

  private static final int LAYOUT_ITEMPLAYLISTCARD = 15;

  private static final int LAYOUT_ITEMPREMIUMTYPE = 16;

  private static final int LAYOUT_ITEMSONG = 17;

  private static final int LAYOUT_ITEMSONGCARD = 18;

  /**
   * Index 19 is the highest, which matches the capacity of 19 given to both lookup tables.
   */
  private static final int LAYOUT_ITEMVIDEOCARD = 19;

  /**
   * Keys are R.layout resource ids and values are the local indices above; the switch in
   * getDataBinder branches on these values.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(19);

  static {
    // Each resource id maps to a distinct index, so the order of these puts has no effect on
    // lookups.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_song_detail, LAYOUT_FRAGMENTSONGDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_video_player, LAYOUT_FRAGMENTVIDEOPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_album, LAYOUT_ITEMALBUM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_artist, LAYOUT_ITEMARTIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_current_playing_song, LAYOUT_ITEMCURRENTPLAYINGSONG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_genre_card, LAYOUT_ITEMGENRECARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_main_album_card, LAYOUT_ITEMMAINALBUMCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_main_artist, LAYOUT_ITEMMAINARTIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_main_banner, LAYOUT_ITEMMAINBANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_main_banner_fragment, LAYOUT_ITEMMAINBANNERFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_main_genre_card, LAYOUT_ITEMMAINGENRECARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_main_playlist_card, LAYOUT_ITEMMAINPLAYLISTCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_main_vertical, LAYOUT_ITEMMAINVERTICAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_my_playlist, LAYOUT_ITEMMYPLAYLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_playlist_card, LAYOUT_ITEMPLAYLISTCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_premium_type, LAYOUT_ITEMPREMIUMTYPE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_song, LAYOUT_ITEMSONG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_song_card, LAYOUT_ITEMSONGCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_video_card, LAYOUT_ITEMVIDEOCARD);
  }

  /**
   * Returns null for a layout id that is not in the table. Throws RuntimeException if the view has
   * no tag, and IllegalArgumentException if the tag does not match. For example,
   * R.layout.item_song maps to 17, so the tag must equal "layout/item_song_0" for an
   * ItemSongBindingImpl to be returned.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A result of 0 means the id is unknown, so the tag check is skipped and the method falls
    // through to return null.
    if(localizedLayoutId > 0) {
      // The tag is read only for known layouts, so views from other layouts may have no tag
      // without causing an error.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every case accepts exactly one tag, the "_0" form of its layout name; any other value,
      // including a tag that is not a String, ends in the exception after it.
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTSONGDETAIL: {
          // equals is called on the string literal, so a tag of any type can be compared without a
          // cast or a ClassCastException.
          if ("layout/fragment_song_detail_0".equals(tag)) {
            return new FragmentSongDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_song_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVIDEOPLAYER: {
          if ("layout/fragment_video_player_0".equals(tag)) {
            return new FragmentVideoPlayerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_video_player is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMALBUM: {
          if ("layout/item_album_0".equals(tag)) {
            return new ItemAlbumBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_album is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMARTIST: {
          if ("layout/item_artist_0".equals(tag)) {
            return new ItemArtistBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_artist is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCURRENTPLAYINGSONG: {
          if ("layout/item_current_playing_song_0".equals(tag)) {
            return new ItemCurrentPlayingSongBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_current_playing_song is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMGENRECARD: {
          if ("layout/item_genre_card_0".equals(tag)) {
            return new ItemGenreCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_genre_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMAINALBUMCARD: {
          if ("layout/item_main_album_card_0".equals(tag)) {
            return new ItemMainAlbumCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_main_album_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMAINARTIST: {
          if ("layout/item_main_artist_0".equals(tag)) {
            return new ItemMainArtistBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_main_artist is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMAINBANNER: {
          if ("layout/item_main_banner_0".equals(tag)) {
            return new ItemMainBannerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_main_banner is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMAINBANNERFRAGMENT: {
          if ("layout/item_main_banner_fragment_0".equals(tag)) {
            return new ItemMainBannerFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_main_banner_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMAINGENRECARD: {
          if ("layout/item_main_genre_card_0".equals(tag)) {
            return new ItemMainGenreCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_main_genre_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMAINPLAYLISTCARD: {
          if ("layout/item_main_playlist_card_0".equals(tag)) {
            return new ItemMainPlaylistCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_main_playlist_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMAINVERTICAL: {
          if ("layout/item_main_vertical_0".equals(tag)) {
            return new ItemMainVerticalBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_main_vertical is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMYPLAYLIST: {
          if ("layout/item_my_playlist_0".equals(tag)) {
            return new ItemMyPlaylistBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_my_playlist is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPLAYLISTCARD: {
          if ("layout/item_playlist_card_0".equals(tag)) {
            return new ItemPlaylistCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_playlist_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPREMIUMTYPE: {
          if ("layout/item_premium_type_0".equals(tag)) {
            return new ItemPremiumTypeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_premium_type is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSONG: {
          if ("layout/item_song_0".equals(tag)) {
            return new ItemSongBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_song is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSONGCARD: {
          if ("layout/item_song_card_0".equals(tag)) {
            return new ItemSongCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_song_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMVIDEOCARD: {
          if ("layout/item_video_card_0".equals(tag)) {
            return new ItemVideoCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_video_card is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the layout id was not found in INTERNAL_LAYOUT_ID_LOOKUP, because every
    // known index has a case that either returns or throws.
    return null;
  }

  /**
   * For a known layout, checks that the first view has a tag and then returns null; for every
   * input, this overload returns null or throws.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Returning early for a null or empty array means views[0] below is always read from a
    // non-empty array.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; the remaining views in the array are never examined.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Reverse lookup from tag string to layout resource id. For example, "layout/item_album_0" gives
   * R.layout.item_album. A null or unknown tag returns 0.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The null check comes before unboxing, because auto-unboxing a null Integer would throw
    // NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the name for binding ids 0 to 3, for example 2 gives "item"; SparseArray.get returns
   * null for any other id.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Builds a new list on every call that holds one instance of the base-adapters mapper; the
   * capacity of 1 matches that single element.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * As a nested static holder, this table is initialized only when sKeys is first accessed, in
   * convertBrIdToString. Its ids and names match the BR constants one for one.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      // Id 0 is paired with "_all", the same value as BR._all.
      sKeys.put(0, "_all");
      sKeys.put(1, "adapter");
      sKeys.put(2, "item");
      sKeys.put(3, "playing");
    }
  }

  /**
   * Holds the same nineteen tag strings that getDataBinder compares against, each mapped to its
   * R.layout id. It is initialized only when getLayoutId first reads sKeys.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(19);

    static {
      sKeys.put("layout/fragment_song_detail_0", R.layout.fragment_song_detail);
      sKeys.put("layout/fragment_video_player_0", R.layout.fragment_video_player);
      sKeys.put("layout/item_album_0", R.layout.item_album);
      sKeys.put("layout/item_artist_0", R.layout.item_artist);
      sKeys.put("layout/item_current_playing_song_0", R.layout.item_current_playing_song);
      sKeys.put("layout/item_genre_card_0", R.layout.item_genre_card);
      sKeys.put("layout/item_main_album_card_0", R.layout.item_main_album_card);
      sKeys.put("layout/item_main_artist_0", R.layout.item_main_artist);
      sKeys.put("layout/item_main_banner_0", R.layout.item_main_banner);
      sKeys.put("layout/item_main_banner_fragment_0", R.layout.item_main_banner_fragment);
      sKeys.put("layout/item_main_genre_card_0", R.layout.item_main_genre_card);
      sKeys.put("layout/item_main_playlist_card_0", R.layout.item_main_playlist_card);
      sKeys.put("layout/item_main_vertical_0", R.layout.item_main_vertical);
      sKeys.put("layout/item_my_playlist_0", R.layout.item_my_playlist);
      sKeys.put("layout/item_playlist_card_0", R.layout.item_playlist_card);
      sKeys.put("layout/item_premium_type_0", R.layout.item_premium_type);
      sKeys.put("layout/item_song_0", R.layout.item_song);
      sKeys.put("layout/item_song_card_0", R.layout.item_song_card);
      sKeys.put("layout/item_video_card_0", R.layout.item_video_card);
    }
  }
}
