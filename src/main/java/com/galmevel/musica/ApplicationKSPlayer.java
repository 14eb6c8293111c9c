/*
 * Application subclass whose onCreate runs once per process before any activity. It publishes the
 * application context and a main-thread Handler in static fields, starts analytics, Realm, mobile
 * ads and the shared image loader, and attaches the state and download notifiers to the
 * PlayerState singleton. Code that reads context or mainHandler statically depends on onCreate
 * having already run.
 */
package com.galmevel.musica;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.galmevel.musica.database.AppDatabaseHelper;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.manager.PlayerState;
import com.galmevel.musica.observablelib.DownloadNotifier;
import com.galmevel.musica.observablelib.StateNotifier;

import io.realm.Realm;

public class ApplicationKSPlayer extends Application {

    public static Context context;
    public static volatile Handler mainHandler;
    public AppDatabaseHelper databaseHelper;

    static {
        new Point();
    }

    /**
     * Sets up the process-wide ImageLoader singleton. It uses three worker threads and keeps one
     * decoded size per image in memory. Disk cache files are named by MD5 hash, and LIFO order
     * means the most recently requested images load first.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPoolSize(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 Mb
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoader.getInstance().init(config.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything below so that initImageLoader and later callers can read the
        // static field.
        ApplicationKSPlayer.context = getApplicationContext();
        // Bound to the main looper so background code can post UI work through it.
        mainHandler = new Handler(context.getMainLooper());

        /**
         * Create an {@link GoogleAnalytics} instance.
         */
        GoogleAnalytics.getInstance(this);

        // Initialize the Realm library.
        Realm.init(this);

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        initImageLoader(context);

        //Add state notifier
        PlayerState.getInstance().setStateObservable(new StateNotifier());

        //Add Download Notifier
        PlayerState.getInstance().setChangeNotifier(new DownloadNotifier());
    }

    @Override
    public void onTerminate() {
        // Releases the repository's Realm before the superclass teardown.
        MusicRepository.getRealm().close();
        super.onTerminate();
    }

}
