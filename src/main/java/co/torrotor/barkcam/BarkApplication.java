/*
 * Keeps the running Application in a static field, set in onCreate, so code that has no Context of
 * its own can reach one; it also loads sticker images through Picasso.
 */
package co.torrotor.barkcam;

import android.app.Application;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class BarkApplication extends Application {
    private static BarkApplication sInstance;

    /**
     * Null until onCreate has run.
     */
    public static BarkApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /**
     * Loads a sticker image from its URL into the view.
     */
    public void loadClipartImage(String url, ImageView view) {
        Picasso.with(this).load(url).into(view);
    }
}
