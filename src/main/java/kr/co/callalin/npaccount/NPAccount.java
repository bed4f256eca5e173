package kr.co.callalin.npaccount;

import android.content.Context;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.session.NXToySessionManager;

/**
 * The SDK's entry point for an app.
 */
public class NPAccount {

    public static final int LoginTypeEmail = NXToyLoginType.LoginTypeEmail.getValue();

    private static NPAccount instance;
    private Context context;

    public static synchronized NPAccount getInstance(Context context) {
        if (instance == null) {
            instance = new NPAccount();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public NXToyLocaleManager.NXToyLocale getLocale() {
        return NXToyLocaleManager.getInstance(context).getLocale();
    }

    public NXToyLocaleManager.NXToyCountry getCountry() {
        return NXToyLocaleManager.getInstance(context).getCountry();
    }

    /**
     * The stored session's login type, or -1 when nobody is signed in.
     */
    public int getLoginType() {
        return NXToySessionManager.getInstance().getSession().getType();
    }
}
