/*
 * Keeps a static handle to the running Application plus app-wide state: string and boolean
 * preferences in the "pfcontext" file, and an in-memory map that lasts only as long as the
 * process.
 */
package com.pellarel.perfect.context;

import android.app.Application;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pellarel.perfect.net.HttpInferaceFactory;

import java.util.HashMap;
import java.util.Map;

public class PfContext extends Application {
    public static PfContext application;
    private SharedPreferences sp;
    private Map<String, Object> businessData = new HashMap<String, Object>();

    @Override
    public void onCreate() {
        super.onCreate();
        // PfContext.application is null until this runs, so code that reads it must run after the
        // application is created.
        application = this;
        sp = getSharedPreferences("pfcontext", MODE_PRIVATE);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public String getPreference(String key) {
        // An unset key reads as an empty string, never null.
        return sp.getString(key, "");
    }

    public void savePreference(String key, String value) {
        // commit writes synchronously and blocks the calling thread until the value is stored.
        sp.edit().putString(key, value).commit();
    }

    public void saveBooleanPreference(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }

    public Object getBusinessDate(String key) {
        return businessData.get(key);
    }

    public void setBusinessDate(String key, Object value) {
        businessData.put(key, value);
    }

    /**
     * Ends the session with the server: the next request needs a new login.
     */
    public void exist() {
        HttpInferaceFactory.cookie = null;
    }
}
