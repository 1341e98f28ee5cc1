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
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
        ImagePipelineConfig.Builder config = OkHttpImagePipelineConfigFactory.newBuilder(this, HttpClient.getClient())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        config.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, config.build());
    }
}
