/*
 * Plays the clip passed in the Movie extra through a leanback media glue backed by an ExoPlayer
 * adapter, then asks the server for clips related to it. onCreate builds the glue, takes audio
 * focus, seeds the shared clip list with the incoming clip and starts playback. getKlips then
 * sends an async Volley request, and generateKlips parses its response with Gson and appends the
 * clips to that same list. onDestroy gives up audio focus using the listener it was requested
 * with.
 */
package com.ralderex.aydym.v2.tv.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.models.VideoClip;
import com.ralderex.aydym.v2.tv.adapters.ExoPlayerAdapter;
import com.ralderex.aydym.v2.tv.utils.VideoMediaPlayerGlue;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackVideoFragment extends VideoSupportFragment {
    private VideoMediaPlayerGlue<ExoPlayerAdapter> mMediaPlayerGlue;
    private VideoClip videoClip;
    private Gson gson;
    /**
     * Starts empty, so the incoming clip always lands at index 0; the same list object is handed
     * to the glue and later grown by generateKlips.
     */
    private ArrayList<VideoClip> other_clips = new ArrayList<>();

    final VideoSupportFragmentGlueHost mHost = new VideoSupportFragmentGlueHost(this);
    /**
     * Focus changes are ignored; the instance is kept so onDestroy can abandon focus with the same
     * listener it requested focus with.
     */
    AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int i) {

                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gson = new GsonBuilder()
                .create();

        ExoPlayerAdapter exoPlayerAdapter = new ExoPlayerAdapter(getActivity());

        mMediaPlayerGlue = new VideoMediaPlayerGlue<>(getActivity(), exoPlayerAdapter);
        mMediaPlayerGlue.setHost(mHost);

        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        am.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        mMediaPlayerGlue.setMode(0);

        // Without this extra nothing plays, and getKlips then throws on the null clip and only
        // prints the exception.
        videoClip = getActivity().getIntent().getParcelableExtra("Movie");

        if (videoClip != null) {

            if (other_clips != null) other_clips.add(0, videoClip);
            else {
                other_clips = new ArrayList<>();
                other_clips.add(videoClip);
            }

            mMediaPlayerGlue.setVideoClips(other_clips);
            mMediaPlayerGlue.playItem(other_clips.get(0));


        }


        setBackgroundType(BG_LIGHT);


        getKlips();

    }


    @Override
    public void onPause() {
        if (mMediaPlayerGlue != null) mMediaPlayerGlue.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(mOnAudioFocusChangeListener);
        super.onDestroy();
    }

    private void getKlips() {

        try{

            HashMap<String, String> params_map = new HashMap<>();
            params_map.put("max", String.valueOf(10));
            params_map.put("offset", String.valueOf(0));
            params_map.put("devId", Utils.getDeviceId(getActivity()));

            String params = Utils.getParamsDataString(params_map);

            // The nearest-clip URL template is filled with the current clip's id, and the query
            // string built from params is appended after it.
            String url = getString(R.string.serverUrl) + String.format(getString(R.string.nearestClipUrl), videoClip.getId());

            Utils.log("url: " + url + params);

            // Volley runs this response listener on the main thread; a body without a data key
            // adds nothing.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url + params, response -> {

                try {

                    Utils.log("response artist klip list: " + response);
                    JSONObject responseObject = Utils.getJsonFromString(response);
                    if (responseObject.has("data")) {
                        generateKlips(responseObject.getJSONArray("data"));
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }


            }, error -> {
                // Only network and timeout failures are printed; other errors pass silently.
                if (error instanceof NetworkError || error instanceof TimeoutError) {
                    error.printStackTrace();

                }
            });

            stringRequest.setTag(PlaybackVideoFragment.this);
            // The first attempt times out after 10000 ms, with Volley's default retry count and
            // backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);


        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Appends after the current clip, so the related clips follow it in the order the server
     * returned them.
     */
    private void generateKlips(JSONArray jsonArray) {

        VideoClip[] videoClips = gson.fromJson(jsonArray.toString(), VideoClip[].class);

        other_clips.addAll(Arrays.asList(videoClips));


    }
}
