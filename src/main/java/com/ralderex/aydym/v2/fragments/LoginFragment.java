/*
 * Collects a login identifier, either a phone number or an email, and hands it to the host
 * activity, which must implement OnLoginListener as checked in onAttach. signType selects the
 * mode. onCreateView applies that mode to the two input fields and the switch label, and
 * changeSignType flips it. onButtonPressed validates the visible field and passes the value with
 * its type to the listener.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.utils.Utils;

public class LoginFragment extends Fragment {
    /**
     * Host activity as listener, set in onAttach and cleared in onDetach; clicks do nothing while
     * it is null.
     */
    private OnLoginListener mListener;
    /**
     * true means phone entry and false means email; as a field it survives view recreation, so a
     * rebuilt view reopens in the last mode.
     */
    private boolean signType = true;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        final TextView signInType = view.findViewById(R.id.signInType);
        signInType.setOnClickListener(v -> changeSignType(view));

        final AppCompatButton loginBtn = view.findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(v -> onButtonPressed());

        EditText userPhoneNumber = view.findViewById(R.id.userPhoneNumberEditText);
        EditText userEmail = view.findViewById(R.id.userEmailEditText);

        // The label always names the other mode, the one a tap switches to.
        if (signType) {
            userPhoneNumber.setVisibility(View.VISIBLE);
            userEmail.setVisibility(View.GONE);

            signInType.setText(getString(R.string.sign_in_mail));
        } else {
            userPhoneNumber.setVisibility(View.GONE);
            userEmail.setVisibility(View.VISIBLE);

            signInType.setText(getString(R.string.sign_in_phone));
        }

        return view;
    }

    /**
     * Invalid input only sets an error on the field; the listener receives only input that passes
     * validation.
     */
    private void onButtonPressed() {
        if (mListener != null) {
            final View view = getView();
            if (view == null) {
                return;
            }

            EditText phoneNumber;

            if (signType) {
                //phone number preferred
                phoneNumber = view.findViewById(R.id.userPhoneNumberEditText);

                if (Utils.checkPhoneNumber(phoneNumber.getText().toString().trim())) {
                    // The check runs on the trimmed number alone, then "993" is prepended and the
                    // type sent is "phoneNumber".
                    mListener.onLoginClicked("993" + phoneNumber.getText().toString().trim(), "phoneNumber");
                } else {
                    phoneNumber.setError(getString(R.string.validatePhoneError));
                }

            } else {
                //email preferred
                phoneNumber = view.findViewById(R.id.userEmailEditText);

                if (Utils.isValidEmail(phoneNumber.getText().toString().trim())) {
                    // The email is sent trimmed, with type "email".
                    mListener.onLoginClicked(phoneNumber.getText().toString().trim(), "email");

                } else {
                    phoneNumber.setError(getString(R.string.validateEmailError));
                }
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time when the host cannot receive login clicks.
        if (context instanceof OnLoginListener) {
            mListener = (OnLoginListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnRegisterListener");
        }
    }

    private void changeSignType(final View view) {
        if (view == null) {
            return;
        }

        EditText userPhoneNumber = view.findViewById(R.id.userPhoneNumberEditText);
        EditText userEmail = view.findViewById(R.id.userEmailEditText);

        TextView signInType = view.findViewById(R.id.signInType);

        if (signType) {
            userPhoneNumber.setVisibility(View.GONE);
            userEmail.setVisibility(View.VISIBLE);

            signInType.setText(getString(R.string.sign_in_phone));
        } else {
            userPhoneNumber.setVisibility(View.VISIBLE);
            userEmail.setVisibility(View.GONE);

            signInType.setText(getString(R.string.sign_in_mail));
        }

        // Flipped after the views change, so the branch above reads the old mode.
        signType = !signType;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnLoginListener {
        /**
         * value is either the prefixed phone number or the email, and type is "phoneNumber" or
         * "email" to match.
         */
        void onLoginClicked(String value, String type);
    }
}
