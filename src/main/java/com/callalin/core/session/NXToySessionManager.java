package com.callalin.core.session;

import android.content.Context;

import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXJsonUtil;

/**
 * Holds the signed-in user's session. Sign-in stores the session as JSON under "session" in the
 * "NPASession" preferences; initialize reads it back.
 */
public class NXToySessionManager {

    private static final String PREF_NAME = "NPASession";
    private static final String KEY_SESSION = "session";

    public static NXToySessionManager getInstance() {
        return Singleton.instance;
    }

    private static class Singleton {
        private static final NXToySessionManager instance = new NXToySessionManager();
    }

    /**
     * Never null. Before initialize it is a fresh session that belongs to nobody.
     */
    private NXToySession session = new NXToySession();

    private NXToySessionManager() {
    }

    /**
     * Without a stored session nobody is signed in.
     */
    public void initialize(Context context) {
        String json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_SESSION, null);
        // Gson returns null for a null string, so a missing preference gives no stored session.
        NXToySession stored = NXJsonUtil.fromObject(json, NXToySession.class);
        // Falling back here keeps getSession non-null when nothing was stored.
        session = stored == null ? new NXToySession() : stored;
    }

    public NXToySession getSession() {
        return session;
    }
}
