package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.ralderex.aydym.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LogoutFragment.OnLogoutListener} interface
 * to handle interaction.
 * Use the {@link LogoutFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LogoutFragment extends Fragment {

    // argument key for the logged-in username
    private static final String PARAM_USERNAME = "username";

    /**
     * Read from the arguments in onCreate; newInstance is the shown path that supplies it.
     */
    private String username;

    /**
     * Set in onAttach from the host activity and cleared in onDetach, so a logout click after
     * detach does nothing.
     */
    private OnLogoutListener mListener;

    public LogoutFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param username the username.
     * @return A new instance of fragment LogoutFragment.
     */

    public static LogoutFragment newInstance(String username) {
        // The username goes into arguments rather than a field so it survives the system
        // recreating the fragment through the empty constructor.
        LogoutFragment fragment = new LogoutFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_USERNAME, username);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            username = getArguments().getString(PARAM_USERNAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_logout, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        // Defaults to STANDARD when never stored. The checks below ignore case, so "premium"
        // counts as PREMIUM.
        String profileType = settings.getString("profileType", "STANDARD");
        Button logoutBtn = view.findViewById(R.id.logoutBtn);
        logoutBtn.setOnClickListener(view1 -> onButtonPressed());

        TextView usernameValue = view.findViewById(R.id.usernameValue);
        TextView accountTypeValue = view.findViewById(R.id.accountTypeValue);
        TextView emailOrPhoneTxt = view.findViewById(R.id.emailOrPhoneTxt);
        TextView emailOrPhoneValue = view.findViewById(R.id.emailOrPhoneValue);
        TextView endDateValue = view.findViewById(R.id.endDateValue);

        // The same value fills both the username row and the email/phone row. Only the label
        // beside the second row differs.
        usernameValue.setText(username);
        emailOrPhoneValue.setText(username);
        accountTypeValue.setText(profileType);


        // Any value containing "@" gets the email label. Everything else, including a plain digit
        // string, is labelled as a phone number.
        if (username.contains("@")) {
            emailOrPhoneTxt.setText(getString(R.string.email));
        } else {
            emailOrPhoneTxt.setText(getString(R.string.phone_number));
        }

        String endingDate = settings.getString("endingDate", null);
        // The end date shows only for a premium profile that also has a stored date. Otherwise a
        // dash placeholder appears.
        if (!profileType.equalsIgnoreCase("PREMIUM") || endingDate == null) {
            endDateValue.setText(" - ");
        } else {
            endDateValue.setText(endingDate);
        }

        if (profileType.equalsIgnoreCase("PREMIUM")) {
            accountTypeValue.setTextColor(ContextCompat.getColor(accountTypeValue.getContext(), R.color.green_600));
            accountTypeValue.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    private void setPremiumTxt(View view)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        String profileType = settings.getString("profileType", "STANDARD");

        if (profileType.equalsIgnoreCase("PREMIUM")) {
            TextView premiumTxt = view.findViewById(R.id.premiumTxt);
            TextView premiumPeriodTxt = view.findViewById(R.id.premiumPeriodTxt);
            String startingDate = settings.getString("startingDate", null);
            String endingDate = settings.getString("endingDate", null);

            premiumTxt.setText(Html.fromHtml(String.format(getString(R.string.premiumTxt), profileType)));
            premiumTxt.setVisibility(View.VISIBLE);

            if (startingDate != null && endingDate != null) {
                premiumPeriodTxt.setText(String.format("%s - %s", startingDate, endingDate));
                premiumPeriodTxt.setVisibility(View.VISIBLE);
            }

        }
    }

    public void onButtonPressed() {
        if (mListener != null) {
            mListener.onLogout();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnLogoutListener. Any other host fails at attach time,
        // before a logout click could go unhandled.
        if (context instanceof OnLogoutListener) {
            mListener = (OnLogoutListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnLogoutListener {
        void onLogout();
    }
}
