/*
 * Collects a phone number or an email address plus a password typed twice, checks them on the
 * device, and passes the result to the host activity. The activity must implement
 * OnRegisterListener, which is enforced when the fragment attaches. The registerType field picks
 * phone or email mode. Tapping the toggle text calls changeSignType, which swaps the visible input
 * layout and flips the field, and onCreateView applies the same field when the view is built. A
 * button press runs onButtonPressed, which checks the identifier and then checkPass and
 * isValidPassword, and calls onRegisterClicked only when every check passes.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.utils.Utils;

public class RegisterAccountFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * True shows the phone input and false shows the email input. Only changeSignType flips it,
     * and onCreateView reads it, so a rebuilt view of the same instance keeps the current mode.
     */
    private boolean registerType = true; // phone active

    private String mParam1;
    private String mParam2;

    private OnRegisterListener mListener;

    public RegisterAccountFragment() {
        // Required empty public constructor
    }

    /**
     * The attached Bundle is empty, so onCreate finds non-null arguments but both getString calls
     * return null.
     */
    public static RegisterAccountFragment newInstance() {
        RegisterAccountFragment fragment = new RegisterAccountFragment();
        fragment.setArguments(new Bundle());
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
        View view = inflater.inflate(R.layout.fragment_register_account, container, false);

        final TextView registerType = view.findViewById(R.id.registerType);
        // The lambda captures the freshly inflated root, so changeSignType looks up its views
        // there rather than through getView().
        registerType.setOnClickListener(v -> changeSignType(view));

        AppCompatButton button = view.findViewById(R.id.loginBtn);
        button.setOnClickListener(v -> onButtonPressed());

        TextInputLayout phoneInputLayout = view.findViewById(R.id.userPhoneNumberInput);
        TextInputLayout emailInputLayout = view.findViewById(R.id.userEmailInput);

        // Only the visible input and the toggle label depend on the mode here; the field itself is
        // not changed.
        if (this.registerType) {
            phoneInputLayout.setVisibility(View.VISIBLE);
            emailInputLayout.setVisibility(View.GONE);
            registerType.setText(getString(R.string.sign_in_mail));
        } else {
            phoneInputLayout.setVisibility(View.GONE);
            emailInputLayout.setVisibility(View.VISIBLE);
            registerType.setText(getString(R.string.sign_in_phone));
        }

        return view;
    }

    private void changeSignType(View view) {
        if (view == null) return;

        final TextView registerType = view.findViewById(R.id.registerType);
        TextInputLayout phoneInputLayout = view.findViewById(R.id.userPhoneNumberInput);
        TextInputLayout emailInputLayout = view.findViewById(R.id.userEmailInput);

        // Visibility is chosen from the mode before the flip below, so the branch sets up the
        // opposite mode. Flipping first would redraw the layout that is already showing.
        if (this.registerType) {
            phoneInputLayout.setVisibility(View.GONE);
            emailInputLayout.setVisibility(View.VISIBLE);
            registerType.setText(getString(R.string.sign_in_phone));
        } else {
            phoneInputLayout.setVisibility(View.VISIBLE);
            emailInputLayout.setVisibility(View.GONE);
            registerType.setText(getString(R.string.sign_in_mail));
        }

        // negate type
        this.registerType = !this.registerType;
    }

    /**
     * Does nothing when no listener is attached or the view is gone. Otherwise it checks the
     * active identifier field and, when that is valid, asks checkPass for the password.
     */
    private void onButtonPressed() {
        if (mListener != null) {

            View view = getView();
            if (view == null) return;

            if (this.registerType) {
                EditText phoneNumber = view.findViewById(R.id.userPhoneNumberEditText);
                String phoneNumberString = phoneNumber.getText().toString().trim();
                // The trimmed text is validated without a prefix, and "993" is prepended only to
                // the value sent. For example, " 61234567 " is checked as "61234567" and passed on
                // as "99361234567".
                if (Utils.checkPhoneNumber(phoneNumberString)) {
                    String pass = checkPass();
                    if (pass != null) {
                        // The second argument, "phoneNumber" here or "email" below, tells the
                        // listener which kind of identifier the first argument holds.
                        mListener.onRegisterClicked("993" + phoneNumber.getText().toString().trim(), "phoneNumber", pass);
                    }
                } else {
                    TextInputLayout phoneInputLayout = view.findViewById(R.id.userPhoneNumberInput);
                    phoneInputLayout.setError(getString(R.string.validatePhoneError));
                }
            } else {
                EditText email = view.findViewById(R.id.userEmailEditText);
                if (Utils.isValidEmail(email.getText().toString().trim())) {
                    String pass = checkPass();
                    if (pass != null) {
                        mListener.onRegisterClicked(email.getText().toString().trim(), "email", pass);
                    }
                } else {
                    TextInputLayout emailInputLayout = view.findViewById(R.id.userEmailInput);
                    emailInputLayout.setError(getString(R.string.validateEmailError));
                }
            }
        }
    }

    /**
     * Returns the trimmed password only when it has at least six characters, passes
     * isValidPassword and equals the trimmed confirmation. Every other path returns null. A short
     * password or a mismatch gets a toast here, and isValidPassword shows its own toast.
     */
    private String checkPass() {

        View view = getView();
        if (view == null) return null;

        EditText passEditText = view.findViewById(R.id.userPassword);
        EditText passEditTextAgain = view.findViewById(R.id.passwordAgain);

        String pass = passEditText.getText().toString().trim();
        String passAgain = passEditTextAgain.getText().toString().trim();

        // For example, "abc12" has length 5 and gets the too-short toast. "abc123" has length 6,
        // contains a digit and a letter, and is returned only if the confirmation field, once
        // trimmed, is exactly "abc123".
        if (pass.length() > 5) {  // 6 length min password
            if (isValidPassword(pass)) {
                if (pass.contentEquals(passAgain)) {
                    return pass;
                } else {
                    Toast.makeText(getContext(), getString(R.string.pass_mismatch_text), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.pass_too_short), Toast.LENGTH_LONG).show();
        }

        return null;
    }

    public boolean isValidPassword(String currentPass) {
        Utils.log("match password");

        // matches() must cover the whole string, hence the surrounding ".*". The digit check runs
        // first, so a password with neither a digit nor a letter only reports the missing digit.
        if (!currentPass.matches(".*[0-9].*")) {
            Toast.makeText(getContext(), getString(R.string.least_one_number_needed), Toast.LENGTH_LONG).show();
            return false;
        }

        // Check for at least a single letter
        if (!currentPass.matches(".*[a-zA-Zäňöşüçýа-яА-ЯёЁ].*")) {
            Toast.makeText(getContext(), getString(R.string.least_one_charcter_needed), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails right at attach with a RuntimeException.
        if (context instanceof OnRegisterListener) {
            mListener = (OnRegisterListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnRegisterListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference makes later button presses no-ops through the null check in
        // onButtonPressed.
        mListener = null;
    }

    public interface OnRegisterListener {

        /**
         * The first argument carries either the prefixed phone number or the email address, as the
         * type argument says.
         */
        void onRegisterClicked(String phoneNumber, String type, String pass);

    }

}
