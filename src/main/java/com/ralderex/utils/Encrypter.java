package com.ralderex.utils;

/**
 * The one shared instance StreamDataSource asks for. It holds no keys and changes no data.
 */
public class Encrypter {

    private static Encrypter instance;

    private Encrypter() {
    }

    public static synchronized Encrypter GetInstance() {
        if (instance == null) {
            instance = new Encrypter();
        }
        return instance;
    }
}
