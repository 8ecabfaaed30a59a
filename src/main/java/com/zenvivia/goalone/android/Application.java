/*
 * Keeps a static reference to the running Android application and starts the Parse service wrapper
 * when the process is created.
 */
package com.zenvivia.goalone.android;

public class Application extends android.app.Application {
    private static Application _instance = null;

    public static Application sharedInstance() {
        // If called before Android builds the app, a bare instance is made here; onCreate later
        // replaces it.
        if (_instance == null) {
            _instance = new Application();
        }
        return _instance;
    }

    public Application() {
        _instance = this;
    }

    @Override
    public void onCreate() {
        _instance = this;
        ParseServiceWrapper.getInstance().onCreate();
        super.onCreate();
    }
}
