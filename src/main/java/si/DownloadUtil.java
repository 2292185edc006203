package si;

import android.content.Context;

import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

import player.util.PlayerServices;

/**
 * The download cache, a lazy singleton like those of PlayerServices: downloads are kept until
 * removed, in a "downloads" folder of the app's files dir.
 */
public class DownloadUtil {
    public static Cache downloadCache;

    public static synchronized Cache getDownloadCache(Context context) {
        if (downloadCache == null) {
            File dir = new File(context.getApplicationContext().getFilesDir(), "downloads");
            downloadCache = new SimpleCache(dir, new NoOpCacheEvictor(),
                    PlayerServices.getDatabaseProvider(context));
        }
        return downloadCache;
    }
}
