package com.ralderex.aydym.v2.utils;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * Data sources that read through a disk cache: media already played is served from the cache
 * folder, the rest is fetched by a DefaultDataSource (HTTP, files, assets) and written into the
 * cache in files of at most maxFileBytes.
 *
 * SimpleCache allows one instance per folder, so the cache is shared by the whole process; its
 * size limit is the maxCacheBytes of the first factory built.
 */
public class CacheDataSourceFactory implements DataSource.Factory {

    private static SimpleCache simpleCache;

    private final DefaultDataSource.Factory defaultDataSourceFactory;
    private final long maxFileBytes;

    public CacheDataSourceFactory(Context context, long maxCacheBytes, long maxFileBytes) {
        Context appContext = context.getApplicationContext();
        this.maxFileBytes = maxFileBytes;
        defaultDataSourceFactory = new DefaultDataSource.Factory(appContext);
        getCache(appContext, maxCacheBytes);
    }

    private static synchronized SimpleCache getCache(Context context, long maxCacheBytes) {
        if (simpleCache == null) {
            simpleCache = new SimpleCache(new File(context.getCacheDir(), "media"),
                    new LeastRecentlyUsedCacheEvictor(maxCacheBytes),
                    new StandaloneDatabaseProvider(context));
        }
        return simpleCache;
    }

    @Override
    public DataSource createDataSource() {
        return new CacheDataSource(simpleCache,
                defaultDataSourceFactory.createDataSource(),
                new FileDataSource(),
                new CacheDataSink(simpleCache, maxFileBytes),
                CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                null);
    }
}
