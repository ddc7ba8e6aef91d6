package com.ralderex.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Groups a typed activation code in blocks of four separated by dashes, for example
 * "ABCD1234EFGH5678" shows as "ABCD-1234-EFGH-5678". At most 16 code characters are kept, so a
 * complete code is 19 characters long with its dashes.
 */
public class ActivationCodeTextWatcher implements TextWatcher {

    private static final int GROUP_SIZE = 4;
    private static final int MAX_CODE_LENGTH = 16;

    private boolean formatting;

    public ActivationCodeTextWatcher() {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The replace below triggers this watcher again; the flag stops that nested pass.
        if (formatting) {
            return;
        }
        String code = s.toString().replace("-", "");
        if (code.length() > MAX_CODE_LENGTH) {
            code = code.substring(0, MAX_CODE_LENGTH);
        }
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            if (i > 0 && i % GROUP_SIZE == 0) {
                grouped.append('-');
            }
            grouped.append(code.charAt(i));
        }
        if (!grouped.toString().equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), grouped);
            formatting = false;
        }
    }
}
