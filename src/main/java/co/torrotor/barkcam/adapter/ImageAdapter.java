/*
 * Backs a gallery grid of thumbnails, each held as an AdapterImage with its file path, bitmap and
 * selected and caching flags. A tap on an unselected image loads a screen-width square copy
 * through Picasso, then opens ImagePreviewActivity with a shared-element pair for the image view.
 * A long press selects an image, and while any image is selected a tap toggles selection instead.
 * Edit mode is not stored; inEditMode derives it from the selected flags. mLoadTarget allows only
 * one preview load at a time and keeps the Picasso target strongly referenced until a callback
 * clears it.
 */
package co.torrotor.barkcam.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import co.torrotor.barkcam.R;
import co.torrotor.barkcam.activity.ImagePreviewActivity;
import co.torrotor.barkcam.util.BitmapUtil;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
    /**
     * A selected image is drawn at 0.8 scale, and unselecting animates by 1.25 from there, so 0.8
     * × 1.25 = 1.0 and the view ends at full size before the rebind sets scale 1.
     */
    private static final float SELECTION_SCALE_UP = 1.25f;
    private static final float SELECTION_SCALE_DOWN = 0.8f;

    private Activity mContext;
    private List<AdapterImage> mAdapterImages;
    private Target mLoadTarget;

    public ImageAdapter(Activity context) {
        this.mContext = context;
        // Each single get, add or remove on the list is synchronized, because add(String) fills
        // the list from a callback.
        mAdapterImages = Collections.synchronizedList(new ArrayList<AdapterImage>());
    }

    @Override
    public int getCount() {
        return mAdapterImages.size();
    }

    @Override
    public Bitmap getItem(int position) {
        return mAdapterImages.get(position).bitmap;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when add(String, Bitmap) inserts at index 0.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A null convertView gets a fresh row and its holder stored as the tag; recycled rows
        // reuse that tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_gallery, parent, false);
            holder.frame = convertView.findViewById(R.id.frame);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.progress = convertView.findViewById(R.id.progress);
            holder.mask = convertView.findViewById(R.id.loading_mask);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AdapterImage image = mAdapterImages.get(position);
        // An image still being cached shows the progress view and mask and cannot be opened.
        if (image.isCaching) {
            holder.progress.setVisibility(View.VISIBLE);
            holder.mask.setVisibility(View.VISIBLE);
        } else {
            holder.progress.setVisibility(View.GONE);
            holder.mask.setVisibility(View.GONE);
        }

        holder.image.setImageBitmap(image.bitmap);
        // A recycled row may still be running another item's scale animation, so it is cleared
        // before the new scale is set.
        holder.image.clearAnimation();

        // Scale animations do not persist, so the lasting size for selected items is set here on
        // every bind.
        if (image.selected) {
            holder.image.setScaleX(SELECTION_SCALE_DOWN);
            holder.image.setScaleY(SELECTION_SCALE_DOWN);
        } else {
            holder.image.setScaleX(1f);
            holder.image.setScaleY(1f);
        }

        holder.frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unselecting animates back up, and notifyDataSetChanged in onAnimationEnd rebinds
                // the row at scale 1.
                if (image.selected) {
                    image.selected = false;
                    Animation scale = new ScaleAnimation(1f, SELECTION_SCALE_UP, 1f, SELECTION_SCALE_UP, holder.image.getWidth() / 2, holder.image.getHeight() / 2);
                    scale.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    scale.setDuration(100);
                    holder.image.startAnimation(scale);

                    // Runs after selected is cleared, so the menu is refreshed only when this was
                    // the last selected image.
                    if (!inEditMode()) {
                        mContext.invalidateOptionsMenu();
                    }
                } else if (inEditMode()) {
                    selectImage(image, holder);
                } else if (mLoadTarget == null && !image.isCaching) {
                    // The frame stays disabled until a load callback fires, which blocks repeat
                    // taps.
                    v.setEnabled(false);
                    final List<Pair<View, String>> pairs = new ArrayList<Pair<View, String>>();
                    pairs.add(Pair.create((View) holder.image, "transition_image"));
                    if (!image.isCaching) {
                        image.isCaching = true;
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.mask.setVisibility(View.VISIBLE);

                        // Both callbacks clear mLoadTarget and isCaching, so the next tap can
                        // start a load; the loaded bitmap itself is not used.
                        mLoadTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                mLoadTarget = null;
                                image.isCaching = false;
                                holder.progress.setVisibility(View.GONE);
                                holder.mask.setVisibility(View.GONE);
                                // The activity is started through runOnUiThread.
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImagePreviewActivity.startActivity(mContext, image.path, pairs);
                                    }
                                });
                                v.setEnabled(true);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                mLoadTarget = null;
                                image.isCaching = false;
                                holder.progress.setVisibility(View.GONE);
                                holder.mask.setVisibility(View.GONE);
                                // A failed load still opens the preview with the file path.
                                ImagePreviewActivity.startActivity(mContext, image.path, pairs);
                                v.setEnabled(true);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        };
                        // The square is the screen width on each side; a 1080-pixel-wide screen
                        // gives a 1080 × 1080 centre crop.
                        int screenwidth = BitmapUtil.getScreenWidth(mContext);
                        Picasso.with(mContext)
                                .load(new File(image.path))
                                .resize(screenwidth, screenwidth)
                                .centerCrop()
                                .into(mLoadTarget);
                    } else {
                        ImagePreviewActivity.startActivity(mContext, image.path, pairs);
                        v.setEnabled(true);
                    }
                }
            }
        });

        // Long press selects and so enters edit mode; returning true consumes the event, so the
        // click listener does not also run.
        holder.frame.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!image.selected) {
                    selectImage(image, holder);
                    mContext.invalidateOptionsMenu();
                }
                return true;
            }
        });

        return convertView;
    }

    /**
     * Animates from 1 to 0.8; notifyDataSetChanged at the end rebinds the row, which then keeps
     * 0.8 through the selected branch of getView.
     */
    private void selectImage(final AdapterImage image, final ViewHolder holder) {
        image.selected = true;

        Animation scale = new ScaleAnimation(1f, SELECTION_SCALE_DOWN, 1f, SELECTION_SCALE_DOWN, holder.image.getWidth() / 2, holder.image.getHeight() / 2);
        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                notifyDataSetChanged();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        scale.setDuration(100);
        holder.image.startAnimation(scale);
    }

    /**
     * Scans every item and returns true at the first selected one; an empty list gives false.
     */
    public boolean inEditMode() {
        for (int i = 0; i < mAdapterImages.size(); i++) {
            if (mAdapterImages.get(i).selected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs paths and bitmaps by index and appends them in order, so bitmaps needs at least as
     * many entries as paths; these bitmaps are not rescaled.
     */
    public void add(List<String> paths, List<Bitmap> bitmaps) {
        for (int i = 0; i < paths.size(); i++) {
            AdapterImage image = new AdapterImage();
            image.path = paths.get(i);
            image.bitmap = bitmaps.get(i);
            mAdapterImages.add(image);
        }
        notifyDataSetChanged();
    }

    /**
     * Single images are rescaled to thumbnail size and inserted at the front, so the newest shows
     * first.
     */
    public void add(String path, Bitmap bitmap) {
        AdapterImage image = new AdapterImage();
        image.path = path;
        image.bitmap = BitmapUtil.rescaleToThumb(mContext, bitmap);
        mAdapterImages.add(0, image);
        notifyDataSetChanged();
    }

    /**
     * Clears the caching flag on the first item with this path and redraws; an unknown path
     * changes nothing.
     */
    public void onImageSaveFinished(String path) {
        for (int i = 0; i < mAdapterImages.size(); i++) {
            AdapterImage image = mAdapterImages.get(i);
            if (path.equals(image.path)) {
                image.isCaching = false;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Removes only the first item with a matching path, without touching the file.
     */
    public void remove(String path) {
        for (int i = 0; i < mAdapterImages.size(); i++) {
            AdapterImage image = mAdapterImages.get(i);
            if (path.equals(image.path)) {
                mAdapterImages.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Decodes the file through BitmapUtil and hands the result to add(String, Bitmap), which puts
     * it at the front.
     */
    public void add(final String path) {
        BitmapUtil.getImageFromPath(new WeakReference<>(mContext), path, new BitmapUtil.ImageListener() {
            @Override
            public void onImageReceived(Bitmap image) {
                add(path, image);
            }
        });
    }

    /**
     * Deletes each selected image's file and drops it from the list through the iterator, so
     * removal during the scan does not skip items.
     */
    public void deleteSelectedImages() {
        Iterator<AdapterImage> iter = mAdapterImages.iterator();
        while (iter.hasNext()) {
            AdapterImage image = iter.next();
            if (image.selected) {
                BitmapUtil.deleteImageFromPath(image.path);
                iter.remove();
            }
        }

        notifyDataSetChanged();
        mContext.invalidateOptionsMenu();
    }

    /**
     * Clearing every flag leaves edit mode, so the options menu is refreshed.
     */
    public void unselectAllImages() {
        for (int i = 0; i < mAdapterImages.size(); i++) {
            mAdapterImages.get(i).selected = false;
        }

        notifyDataSetChanged();
        mContext.invalidateOptionsMenu();
    }

    /**
     * Counts selected items by a full scan; zero means not in edit mode.
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < mAdapterImages.size(); i++) {
            if (mAdapterImages.get(i).selected) {
                count++;
            }
        }
        return count;
    }

    private static class ViewHolder {
        View frame;
        ImageView image;
        View progress;
        View mask;
    }

    private static class AdapterImage {
        public Bitmap bitmap;
        public String path;
        public boolean selected = false;
        public boolean isCaching = false;
    }
}
