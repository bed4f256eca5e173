package kr.co.callalin.mdev.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.callalin.core.log.ToyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NXFileUtil {

    /**
     * A file:// uri is its own file; other content is copied into the cache directory under its
     * display name (else the uri's last segment).
     */
    public static File uriToFile(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // The uri's last segment stays the name when the provider has no display-name row.
        String name = uri.getLastPathSegment();
        // query may give a null cursor; try-with-resources skips closing a null resource.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        // FileOutputStream truncates, so a cached file with the same display name is overwritten.
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            ToyLog.d("uriToFile failed: " + e.getMessage());
        }
        return file;
    }

    /**
     * The file's bytes as base64 on one line, or "" when it can't be read.
     */
    public static String fileToString(File file) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            copy(in, bytes);
        } catch (IOException e) {
            ToyLog.d("fileToString failed: " + e.getMessage());
            // An empty file also encodes to "", so "" alone doesn't tell a read failure from an
            // empty file.
            return "";
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    // Streams by hand: java.nio.file and InputStream.transferTo need newer Android than the SDK's 21.
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read may fill less than the buffer, so only the first read bytes are written; -1 marks
        // end of stream.
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
    }
}
