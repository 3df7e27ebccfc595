package ru.talriria.webposdisplay;

import android.util.Base64;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.logging.Logger;

import ru.talriria.util.HTTPLoader;
import ru.talriria.util.Logcat;

/**
 * Prunes the static WebView cache directory on a background thread.
 */
public class CacheCleaner {

    public static final Logger LOGGER =  Logcat.getLogger("CacheCleaner");
    public static final long MIN_FREE_DISK_SPACE = 512 * 1024 * 1024;        // 512 MB
    public static final long OUTDATE_TIME = 30L * 24 * 60 * 60 * 1000;       // 30 days
    public static final long AGGRESSIVE_OUTDATE_TIME = 2L * 24 * 60 * 60 * 1000; // 2 days

    public static final boolean isDiskSpaceLow() {
        long freeSpace = WebViewUtil.STATIC_CACHE_DIR.getUsableSpace();
        return freeSpace < MIN_FREE_DISK_SPACE;
    }

    /**
     * Guards against overlapping runs. A run started while another is active returns immediately.
     */
    private static volatile boolean mCleanLock = false;

    public static void clean()
    {
        new Thread(CLEANER).start();
    }

    final private static Runnable CLEANER = new Runnable() {

        @Override
        public void run() {
            if (!WebViewUtil.STATIC_CACHE_DIR.exists()) {
                return;
            }
            // The check and the set happen under one lock, so two threads cannot both start
            // cleaning.
            synchronized (CacheCleaner.class) {
                if (mCleanLock) {
                    return;
                }
                mCleanLock = true;
            }
            LOGGER.fine("Clean cache");
            File[] cacheFiles = WebViewUtil.STATIC_CACHE_DIR.listFiles();
            boolean result;

            long oldFilesLimitTime = System.currentTimeMillis() - OUTDATE_TIME;
            final boolean aggressive = isDiskSpaceLow();
            final long aggressiveLimitTime = System.currentTimeMillis() - AGGRESSIVE_OUTDATE_TIME;
            
            for (File cacheFile: cacheFiles) {
                long localModified = cacheFile.lastModified();
                long localLength = cacheFile.length();

                // When disk space is low, files untouched for over 2 days are deleted without a
                // network check.
                if (aggressive && localModified < aggressiveLimitTime) {
                    result = cacheFile.delete();
                    LOGGER.info("Delete aggressive " + cacheFile + " " + result);
                }
                else {
                    try {
                        // The file name is the URL-safe Base64 of the source URL. A HEAD request compares
                        // length and Last-Modified. A server sending no Content-Length gives -1,
                        // which forces deletion.
                        String urlString = new String( Base64.decode(cacheFile.getName(), Base64.URL_SAFE), "utf-8");
                        HttpURLConnection connection = HTTPLoader.makeConnection(urlString, "HEAD");
                        long remoteModified = connection.getLastModified();
                        long remoteLength = connection.getContentLength();

                        if ( localLength != remoteLength || localModified < remoteModified ) {
                            result = cacheFile.delete();
                            LOGGER.info("Delete outdated " + urlString + " " + result);
                        }
                        else {
                            // Refreshing mtime marks a verified file as recent, so the age limits
                            // do not remove it.
                            cacheFile.setLastModified(System.currentTimeMillis());
                        }
                        // After a successful check, the age-based deletion below is skipped.
                        continue;
                    }
                    catch (Exception e) {
                        LOGGER.fine("Clean cache exc " + e);
                    }
                    
                    // Reached only when decoding or the HEAD request failed. The file is then
                    // deleted only if it is older than 30 days.
                    if (localModified < oldFilesLimitTime) {
                        result = cacheFile.delete();
                        LOGGER.info("Delete unknown " + cacheFile + " " + result);
                    }
                }
            }
            mCleanLock = false;
            LOGGER.info("Cache cleaned");
        }
    };
}
