/*
 * Checks that the app's file provider maps files under the app's files dir, its cache dir and
 * external storage to content URIs named by root, and refuses files anywhere else. The provider is
 * created first so that FileProvider.getUriForFile and the content resolver can find it by its
 * authority.
 */
package cn.veldera.player.simple.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuglyFileProviderTest {
    private static final String AUTHORITY = "cn.veldera.player.simple.fileprovider";

    @Test
    public void sharesFilesUnderTheConfiguredPathsOnly() {
        Context context = RuntimeEnvironment.getApplication();
        // Creating the provider through Robolectric registers the authority; both getUriForFile
        // and getType below resolve through it.
        Robolectric.buildContentProvider(BuglyFileProvider.class).create();
        File log = new File(context.getFilesDir(), "crash/log.txt");

        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, log);
        assertEquals("content://" + AUTHORITY + "/files/crash/log.txt", uri.toString());
        // The type is taken from the .txt extension of the shared path.
        assertEquals("text/plain", context.getContentResolver().getType(uri));
        assertEquals("content://" + AUTHORITY + "/cache/a.png",
                FileProvider.getUriForFile(context, AUTHORITY, new File(context.getCacheDir(), "a.png")).toString());
        assertEquals("content://" + AUTHORITY + "/external/Download/b.apk", FileProvider.getUriForFile(context,
                AUTHORITY, new File(Environment.getExternalStorageDirectory(), "Download/b.apk")).toString());
        try {
            // The database dir lies under none of the mapped roots, so getUriForFile throws
            // IllegalArgumentException and fail is never reached.
            FileProvider.getUriForFile(context, AUTHORITY, context.getDatabasePath("dps.db"));
            fail("a database file is outside the shared paths");
        } catch (IllegalArgumentException expected) {
            // not under files, cache or external storage
        }
    }
}
