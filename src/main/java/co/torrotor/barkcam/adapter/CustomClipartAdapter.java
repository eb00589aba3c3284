package co.torrotor.barkcam.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.torrotor.barkcam.BarkApplication;
import co.torrotor.barkcam.R;
import co.torrotor.barkcam.util.stickers.StickerPack;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one row per sticker in a pack and reports the tapped sticker's image URL, loaded from the
 * sticker image host (the barkcam.stickers.images setting).
 */
public class CustomClipartAdapter extends RecyclerView.Adapter<CustomClipartAdapter.ViewHolder> {

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        public View mRoot;
        public ImageView mImage;
        public ViewHolder(View v) {
            super(v);
            mRoot = v.findViewById(R.id.clipart_root);
            mImage = (ImageView) v.findViewById(R.id.clipart_image);
        }
    }

    public interface OnClipartClickedListener {
        void onClipartClicked(String imageUrl);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public CustomClipartAdapter(StickerPack stickerpack, OnClipartClickedListener listener) {
        mListener = listener;
        String directory = stickerpack.getPackDirectory();
        int total = stickerpack.getStickersTotal();
        mData = new ArrayList<String>(total);
        // Sticker files are numbered from 1, not 0: a total of 3 gives 1.png, 2.png and 3.png
        // inside the pack directory.
        for (int i = 1; i <= stickerpack.getStickersTotal(); i++)
            mData.add(System.getProperty("barkcam.stickers.images", "https://s3.amazonaws.com/barkcam") + "/" + directory + "/" + i + ".png");
    }

    private List<String> mData;
    private OnClipartClickedListener mListener;

    // Create new views (invoked by the layout manager)
    @Override
    public CustomClipartAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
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
        // Final, so the click listener reports the URL this row was bound with, even after the
        // holder is reused.
        final String imageUrl = mData.get(position);
        BarkApplication.getInstance().loadClipartImage(imageUrl, holder.mImage);
        holder.mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check.
                mListener.onClipartClicked(imageUrl);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mData.size();
    }
}
