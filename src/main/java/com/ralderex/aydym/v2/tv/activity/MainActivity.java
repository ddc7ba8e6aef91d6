package com.ralderex.aydym.v2.tv.activity;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.models.DashboardItem;
import com.ralderex.aydym.v2.tv.fragment.MainFragment;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * TV home. WelcomeActivity starts it without extras, so it loads the dashboard items itself (the
 * request of MainDashboardFragment) and then shows them in MainFragment.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDashboardItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled request delivers nothing, so no fragment is added to a destroyed activity.
        MySingleton.getInstance(this).getRequestQueue().cancelAll(this);
    }

    private void getDashboardItems() {
        String dashboardUrl = getString(R.string.serverUrl) + getString(R.string.dashboardItems);
        Utils.log("url: " + dashboardUrl);
        StringRequest dashboardRequest = new StringRequest(Request.Method.GET, dashboardUrl,
                response -> {
                    try {
                        Utils.log("response dash items: " + response);
                        // A response without "homeItems" throws here and ends on the error screen.
                        JSONArray homeItemsArray = Utils.getJsonFromString(response).getJSONArray("homeItems");
                        showDashboard(homeItemsArray);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError();
                    }
                }, error -> {
                    error.printStackTrace();
                    showError();
                });
        dashboardRequest.setTag(this);
        dashboardRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        MySingleton.getInstance(this).addToRequestQueue(dashboardRequest);
    }

    /**
     * Keeps only the row types MainFragment shows (VIDEOS_CARD, SONGS_CARD), in server order.
     */
    private void showDashboard(JSONArray homeItemsArray) {
        DashboardItem[] dashboardItems = new Gson().fromJson(homeItemsArray.toString(), DashboardItem[].class);
        ArrayList<DashboardItem> rows = new ArrayList<>();
        for (DashboardItem item : dashboardItems) {
            String type = item.getType();
            if ("VIDEOS_CARD".equalsIgnoreCase(type) || "SONGS_CARD".equalsIgnoreCase(type)) {
                rows.add(item);
            }
        }
        // The answer may come after onSaveInstanceState (activity in the background); the fragment
        // holds its items only in a field, so nothing is lost by not saving this state.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, MainFragment.newInstance(rows))
                .commitAllowingStateLoss();
    }

    /**
     * The home screen has nothing to show without its items, so it closes behind the error screen.
     */
    private void showError() {
        startActivity(new Intent(this, BrowseErrorActivity.class));
        finish();
    }
}
