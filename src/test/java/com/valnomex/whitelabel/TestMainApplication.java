/*
 * Test application for Robolectric that wraps the host's startup. It first clears static state in
 * a fixed list of classes and puts SoLoader into test mode, then runs the host's onCreate, and
 * finally initializes Fresco again with an OkHttp pipeline, Java buffer memory and native code
 * turned off.
 */
package com.valnomex.whitelabel;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

import unnamed.HttpClient;

/**
 * The host's part under Robolectric: SoLoader in test mode (Robolectric leaves nativeLibraryDir null)
 * and Fresco on Java memory chunks, since its native memory is built for Android ABIs only.
 */
public class TestMainApplication extends MainApplication {
    /** Robolectric keeps classes loaded across tests: each test starts like a fresh process. */
    private static void resetProcessState() {
        // Classes are looked up by name; a name missing from the test classpath throws
        // ClassNotFoundException, which is wrapped below and makes onCreate fail.
        for (String name : new String[]{"unnamed.LoginManager", "unnamed.ImageCache", "unnamed.UnlockManager",
                "unnamed.CategoryStore", "unnamed.SettingsManager", "unnamed.IssueManager",
                "unnamed.GoogleAnalyticsManager", "com.google.android.gms.analytics.GoogleAnalytics",
                "com.valnomex.whitelabel.BaseActivity", "com.valnomex.whitelabel.SplashActivity",
                "com.valnomex.whitelabel.MainApplication", "com.valnomex.whitelabel.firebase.FirebaseIdService"}) {
            try {
                for (java.lang.reflect.Field field : Class.forName(name).getDeclaredFields()) {
                    int mod = field.getModifiers();
                    // Non-final static reference fields are set to null, whatever their type.
                    if (java.lang.reflect.Modifier.isStatic(mod) && !java.lang.reflect.Modifier.isFinal(mod)
                            && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(null, null);
                    } else if (java.lang.reflect.Modifier.isStatic(mod) && field.getType() == boolean.class) {
                        field.setAccessible(true);
                        field.setBoolean(null, false);
                    } else if (java.lang.reflect.Modifier.isStatic(mod) && field.getType() == int.class
                            && !java.lang.reflect.Modifier.isFinal(mod)) {
                        field.setAccessible(true);
                        field.setInt(null, 0);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void onCreate() {
        // Runs before super.onCreate, so the host starts from cleared state instead of whatever
        // the previous test left behind.
        resetProcessState();
        // Set before super.onCreate, so any SoLoader use during the host's startup already runs in
        // test mode.
        SoLoader.setInTestMode();
        super.onCreate();
        // Images are fetched with the client that HttpClient.getClient returns, and pooled memory
        // uses Java buffers instead of native chunks.
        ImagePipelineConfig.Builder config = OkHttpImagePipelineConfigFactory.newBuilder(this, HttpClient.getClient())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        config.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, config.build());
    }
}
