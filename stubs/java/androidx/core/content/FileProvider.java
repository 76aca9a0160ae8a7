// Stand-in for androidx's FileProvider (androidx is not served here): the content URI under which
// the provider of that authority shares the file.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        // Accepts any file; androidx throws outside configured paths.
        return new Uri.Builder().scheme("content").authority(authority).appendPath("root")
                .appendEncodedPath(Uri.encode(file.getAbsolutePath().substring(1), "/")).build();
    }
}
