/*
 * Maps each photo filter to a display-name string resource and, on request, to a Picasso
 * Transformation that applies it to a loaded image. The string paired with a value is set apart
 * from the transformation chosen in getTransformation, so changing one does not change the other.
 * EFFECT_NONE yields a null transformation, which callers must treat as no filtering.
 */
package co.torrotor.barkcam.util;

import android.content.Context;

import co.torrotor.barkcam.R;

import com.squareup.picasso.Transformation;

import jp.wasabeef.picasso.transformations.GrayscaleTransformation;
import jp.wasabeef.picasso.transformations.gpu.BrightnessFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.SepiaFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.SwirlFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.ToonFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.VignetteFilterTransformation;

public class EditImageUtil {

    private EditImageUtil() {}

    /**
     * Declaration order is the order Filter.values() returns, with EFFECT_NONE first.
     */
    public enum Filter {
        EFFECT_NONE(R.string.filter_none),
        EFFECT_SOFT_SNIFF(R.string.filter_filllight),
        EFFECT_HARD_SNIFF(R.string.filter_saturate),
        EFFECT_VINTAGE_PUP(R.string.filter_sepia),
        EFFECT_DOGS_EYE_VIEW(R.string.filter_grayscale),
        EFFECT_BONE(R.string.filter_temperature),
        EFFECT_PAWLERIZE(R.string.filter_posterize),
        EFFECT_POOP(R.string.filter_negative);

        /**
         * Holds the R.string id given to the constructor, to be resolved with Context.getString
         * for display.
         */
        public int nameResource;

        Filter(int nameResourceId) {
            this.nameResource = nameResourceId;
        }

        /**
         * Builds a new Transformation on every call; all but GrayscaleTransformation are GPU
         * filters that need the Context.
         */
        public Transformation getTransformation(Context c) {
            // Left null for EFFECT_NONE, which is what the caller receives for the unfiltered
            // case.
            Transformation tr = null;
            switch(this) {
                case EFFECT_NONE:
                    break;
                case EFFECT_SOFT_SNIFF:
                    // The two brightness filters differ only in the level passed: 0.1 here, 0.3
                    // for EFFECT_HARD_SNIFF.
                    tr = new BrightnessFilterTransformation(c, 0.1f);
                    break;
                case EFFECT_HARD_SNIFF:
                    tr = new BrightnessFilterTransformation(c, 0.3f);
                    break;
                case EFFECT_VINTAGE_PUP:
                    tr = new SepiaFilterTransformation(c);
                    break;
                case EFFECT_DOGS_EYE_VIEW:
                    tr = new GrayscaleTransformation();
                    break;
                case EFFECT_BONE:
                    tr = new VignetteFilterTransformation(c);
                    break;
                case EFFECT_PAWLERIZE:
                    tr = new ToonFilterTransformation(c);
                    break;
                case EFFECT_POOP:
                    tr = new SwirlFilterTransformation(c);
                    break;
            }
            return tr;
        }
    }
}
