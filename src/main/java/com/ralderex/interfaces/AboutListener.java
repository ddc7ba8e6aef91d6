package com.ralderex.interfaces;

/**
 * Callbacks of LoadAbout on the UI thread.
 */
public interface AboutListener {

    void onStart();

    void onEnd(String success, String verifyStatus, String message);
}
