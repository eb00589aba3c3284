package co.torrotor.barkcam.stubs;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the GPU: GPUImage renders its filters with OpenGL ES, which Robolectric has no
 * device for. This shadow hands the picture back UNFILTERED (a copy, since the caller recycles
 * the source). Registered for tests and the start command in robolectric.properties.
 */
@Implements(GPUImage.class)
public class ShadowGPUImage {
    private Bitmap mImage;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setImage(Bitmap bitmap) {
        mImage = bitmap;
    }

    @Implementation
    protected void setFilter(GPUImageFilter filter) {
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied() {
        return mImage.copy(mImage.getConfig(), false);
    }
}
