package co.torrotor.barkcam.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.torrotor.barkcam.R;

/**
 * Grid of bundled drawables, passed in as resource ids, that reports the tapped id.
 */
public class LocalClipartAdapter extends RecyclerView.Adapter<LocalClipartAdapter.ViewHolder> {
    /**
     * 11 bubble drawables, shown in array order.
     */
    public static final int[] SPEECH_BUBBLES = new int[] {
            R.drawable.cam_icon_textbubble1,
            R.drawable.cam_icon_textbubble2,
            R.drawable.cam_icon_textbubble3,
            R.drawable.cam_icon_textbubble4,
            R.drawable.cam_icon_textbubble5,
            R.drawable.cam_icon_textbubble6,
            R.drawable.cam_icon_textbubble7,
            R.drawable.cam_icon_textbubble8,
            R.drawable.cam_icon_textbubble9,
            R.drawable.cam_icon_textbubble10,
            R.drawable.cam_icon_textbubble11
    };

    /**
     * 12 entries, shown in array order: three shape drawables, then nine colour drawables.
     */
    public static final int[] MEME_COLORS = new int[] {
            R.drawable.cross,
            R.drawable.square,
            R.drawable.circle,
            R.drawable.black_drawable,
            R.drawable.red_drawable,
            R.drawable.yellow_drawable,
            R.drawable.green_drawable,
            R.drawable.blue_drawable,
            R.drawable.pink_drawable,
            R.drawable.dark_blue_drawable,
            R.drawable.teal_drawable,
            R.drawable.salmon_drawable
    };

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mRoot;
        public ImageView mImage;
        public ViewHolder(View v) {
            super(v);
            mRoot = v.findViewById(R.id.clipart_root);
            mImage = (ImageView) v.findViewById(R.id.clipart_image);
        }
    }

    public interface OnClipartClickedListener {
        void onClipartClicked(int imageResource);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public LocalClipartAdapter(int[] imageResources, OnClipartClickedListener listener) {
        // The array is kept, not copied. Writes to it show up on the next bind without a notify.
        mData = imageResources;
        mListener = listener;
    }

    private int[] mData;
    private OnClipartClickedListener mListener;

    // Create new views (invoked by the layout manager)
    @Override
    public LocalClipartAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_clipart, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final, so the click listener reports the resource bound to this row, even after the
        // holder is reused.
        final int imageResource = mData[position];
        holder.mImage.setImageResource(imageResource);
        holder.mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check.
                mListener.onClipartClicked(imageResource);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The item count is the array length, so an empty array shows no rows.
        return mData.length;
    }
}
