// Stands in for the module class Glide's annotation processor would generate (Glide 4.8.0 looks it up by this name).
// While the wawaji.api setting is set, it fetches the app's image host ("http://h5.clawgame.example/") from the server
// it names.
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // Prepending puts this loader ahead of Glide's own String loaders; while wawaji.api is
        // unset, handles() refuses every URL, so those loaders handle them as usual. A generated
        // module would only forward to the app's annotated modules.
        registry.prepend(String.class, InputStream.class, new ModelLoaderFactory<String, InputStream>() {
            @NonNull
            @Override
            public ModelLoader<String, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
                ModelLoader<GlideUrl, InputStream> urls = factory.build(GlideUrl.class, InputStream.class);
                return new ModelLoader<String, InputStream>() {
                    @Override
                    public LoadData<InputStream> buildLoadData(@NonNull String url, int width, int height, @NonNull Options options) {
                        return urls.buildLoadData(new GlideUrl(url.replace("http://h5.clawgame.example/", System.getProperty("wawaji.api"))), width, height, options);
                    }

                    @Override
                    public boolean handles(@NonNull String url) {
                        return System.getProperty("wawaji.api") != null && url.startsWith("http://h5.clawgame.example/");
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }
}
