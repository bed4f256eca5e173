/*
 * Builds a core request whose path is BACKUP or RESTORE. Its params name the user by the session's
 * npsn and nptoken. The answer is parsed as a plain NXToyResult, and the request tag is 0.
 */
package kr.co.callalin.npaccount.migration.request;

import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToySession;

/**
 * Backs up (/migration/backup) or restores (/migration/restore) the signed-in user's game data.
 */
public class NXToyGameDataMigrationRequest extends NXToyRequest {

    public static final String BACKUP = "/migration/backup";
    public static final String RESTORE = "/migration/restore";

    public NXToyGameDataMigrationRequest(String path, NXToySession session) {
        super(path, NXToyResult.class, 0);
        params.put("npsn", session.getNpsn());
        params.put("nptoken", session.getNptoken());
    }
}
