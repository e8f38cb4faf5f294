/*
 * Stand-in for the session of Dropbox's old Android SDK (com.dropbox.client2), which no registry
 * serves: a plain sign-in with no server. startOAuth2Authentication signs in at once with a new
 * token, and the app takes it with finishAuthentication when it resumes.
 */
package com.dropbox.client2.android;

import android.content.Context;

import java.util.UUID;

public class AndroidAuthSession {

    private String mAccessToken;
    private String mNewToken;

    public AndroidAuthSession(String appKey, String appSecret) {
    }

    public boolean isLinked() {
        return mAccessToken != null;
    }

    public void startOAuth2Authentication(Context context) {
        mNewToken = UUID.randomUUID().toString();
    }

    public boolean authenticationSuccessful() {
        return mNewToken != null;
    }

    public void finishAuthentication() {
        mAccessToken = mNewToken;
        mNewToken = null;
    }

    public String getOAuth2AccessToken() {
        return mAccessToken;
    }

    public void setOAuth2AccessToken(String accessToken) {
        mAccessToken = accessToken;
    }
}
