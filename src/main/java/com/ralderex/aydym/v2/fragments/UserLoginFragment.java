/*
 * Shows a login form: it checks the username and password lengths and passes normalized
 * credentials to the host activity through OnLoginListener, which onAttach requires the host to
 * implement. The register and forgot-password links both push RegisterAccountFragment onto the
 * back stack inside the login container.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.utils.Utils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link UserLoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UserLoginFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OnLoginListener mListener;
    private FragmentActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (FragmentActivity) context;
        // A host that does not implement OnLoginListener fails right at attach with a
        // RuntimeException.
        if (context instanceof OnLoginListener) {
            mListener = (OnLoginListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnLoginListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        // Cleared so no login callback reaches a detached host.
        mListener = null;
    }

    public UserLoginFragment() {
        // Required empty public constructor
    }

    public static UserLoginFragment newInstance() {
        UserLoginFragment fragment = new UserLoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_login, container, false);

        TextView forgotPassBtn = view.findViewById(R.id.forgot_pass);
        TextView registerBtn = view.findViewById(R.id.registr);
        AppCompatButton loginBtn = view.findViewById(R.id.loginBtn);

        registerBtn.setOnClickListener(v -> {
            startRegisterFragment();
        });

        forgotPassBtn.setOnClickListener(v -> {
            startRegisterFragment();
        });

        // Passes the inflated root so loginClicked can find the input fields within it.
        loginBtn.setOnClickListener(v -> {

            loginClicked(view);
        });

        return view;
    }

    /**
     * Both inputs are trimmed and checked independently, so both error messages can show at once;
     * login goes ahead only when neither check fails.
     */
    private void loginClicked(View v) {
        TextView mUserName = v.findViewById(R.id.userName);
        TextView mPass = v.findViewById(R.id.userPassword);

        String username = mUserName.getText().toString().trim();
        String password = mPass.getText().toString().trim();

        boolean cancel = false;

        TextInputLayout passInput = v.findViewById(R.id.userPasswordInput);
        TextInputLayout userInput = v.findViewById(R.id.userNameInput);
        // Validate the username and password lengths.
        if (username.length() <= 5) {
            userInput.setError(getString(R.string.typeUsername));
            cancel = true;
        } else {
            userInput.setError(null);
        }

        // The password needs at least 5 characters, for example "abcd" fails and "abcde" passes;
        // the username needs at least 6.
        if (password.length() <= 4) {
            passInput.setError(getString(R.string.typePassword));

            cancel = true;
        } else {
            passInput.setError(null);
        }

        if (cancel) {
            // Validation failed; don't attempt login.
        } else {
            // A username without "@" that starts with "+" loses the plus, e.g. "+12345678" becomes
            // "12345678". Otherwise, if Utils.checkPhoneNumber accepts it, "993" is prepended.
            // Because of this order, a "+" value never gets the prefix.
            if (!username.contains("@") && username.startsWith("+")) {
                //remove plus sign
                username = username.substring(1);
            } else if (Utils.checkPhoneNumber(username)) {
                username = "993" + username;
            }

            // The fragment sends no request itself; the host gets the normalized username and the
            // trimmed password.
            mListener.onLoginClicked(username, password);
        }
    }

    private void startRegisterFragment() {
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        // Added rather than replaced, so the login fragment stays underneath and popping the back
        // stack returns to it.
        fragmentTransaction.add(R.id.login_container, RegisterAccountFragment.newInstance(), "RegisterFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
    }

    public interface OnLoginListener {
        void onLoginClicked(String username, String password);
    }
}
