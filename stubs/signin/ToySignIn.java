package signin;

import android.content.Context;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.util.NXJsonUtil;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the sign-in service, which is not rebuilt here. It signs the user in on the device
 * alone, with the terms given as agreed, and stores the session where
 * NXToySessionManager.initialize reads it back: JSON under "session" in the "NPASession"
 * preferences.
 */
public class ToySignIn {

    public static void signIn(Context context, NXToyLoginType loginType, String accountId, NXToyTerm... terms) {
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("npsn", new SecureRandom().nextLong() & Long.MAX_VALUE);
        session.put("nptoken", UUID.randomUUID().toString());
        session.put("npaCode", UUID.randomUUID().toString());
        session.put("umKey", UUID.randomUUID().toString());
        session.put("accountId", accountId);
        session.put("serviceId", NXPApplicationConfigManager.getInstance().getServiceId());
        session.put("type", loginType.getValue());
        session.put("terms", terms);
        context.getSharedPreferences("NPASession", Context.MODE_PRIVATE).edit()
                .putString("session", NXJsonUtil.toJsonString(session)).commit();
    }
}
