/*
 * Asks the user for a confirmation code and hands the trimmed text to the host activity. The title
 * fills confirm_code_title with the username and a phone or email phrase chosen by signType, and
 * renders the result as HTML. onAttach requires the host to implement OnConfirmCodeListener and
 * throws otherwise. onDetach clears the listener, so button presses after detach do nothing.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.ralderex.aydym.R;

public class ConfirmCodeFragment extends Fragment {
    private static final String ARG_SIGN_TYPE = "signType";
    private static final String ARG_USERNAME = "username";
    /**
     * true selects the code-to-phone wording, false the code-to-email wording.
     */
    private boolean signType;
    private String username;
    private OnConfirmCodeListener mListener;

    public ConfirmCodeFragment() {
        // Required empty public constructor
    }

    public static ConfirmCodeFragment newInstance(boolean signType, String username) {
        ConfirmCodeFragment fragment = new ConfirmCodeFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SIGN_TYPE, signType);
        args.putString(ARG_USERNAME, username);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            signType = getArguments().getBoolean(ARG_SIGN_TYPE);
            username = getArguments().getString(ARG_USERNAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_code, container, false);
        AppCompatButton confirmBtn = view.findViewById(R.id.confirmBtn);
        TextView titleTV = view.findViewById(R.id.title);
        if(signType) {
            titleTV.setText(Html.fromHtml(String.format(getString(R.string.confirm_code_title), getString(R.string.code_to_phone), username)));
        }else {
            titleTV.setText(Html.fromHtml(String.format(getString(R.string.confirm_code_title), getString(R.string.code_to_email), username)));
        }
        confirmBtn.setOnClickListener(view1 -> onButtonPressed());
        return view;
    }

    private void onButtonPressed() {
        // Does nothing without a listener or a view. The code is trimmed but not otherwise
        // checked, so an empty string can be passed on.
        if(mListener != null){
            View view = getView();
            if(view == null) return;
            EditText confirmEditText = view.findViewById(R.id.confirmCodeEditText);
            String confirmCode = confirmEditText.getText().toString().trim();
            mListener.onConfirmCode(confirmCode);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context is the only listener; attaching to any context that does not implement
        // the interface throws RuntimeException.
        if(context instanceof OnConfirmCodeListener){
            mListener = (OnConfirmCodeListener) context;
        } else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity to receive the entered code when the confirm button is
     * pressed.
     */
    public interface OnConfirmCodeListener {
        void onConfirmCode(String confirmCode);
    }
}
