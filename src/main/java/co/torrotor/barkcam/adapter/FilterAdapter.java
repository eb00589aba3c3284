package co.torrotor.barkcam.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.torrotor.barkcam.R;
import co.torrotor.barkcam.util.EditImageUtil.Filter;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * One row per Filter constant, each showing the same source image with that filter applied.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mRoot;
        public ImageView mPreviewImage;
        public TextView mName;
        public Filter mCurrentFilter = Filter.EFFECT_NONE;
        public ViewHolder(View v) {
            super(v);
            mRoot = v.findViewById(R.id.filter_root);
            mPreviewImage = (ImageView) v.findViewById(R.id.filter_image);
            mName = (TextView) v.findViewById(R.id.filter_name);
            mPreviewImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public interface OnFilterClickedListener {
        void onFilterClicked(Filter filter);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public FilterAdapter(Context context, String path, OnFilterClickedListener listener) {
        mListener = listener;
        // Held weakly, so the adapter does not keep the context alive.
        mContext = new WeakReference<>(context);
        mPath = path;
    }

    private WeakReference<Context> mContext;
    private String mPath;
    private OnFilterClickedListener mListener;

    // Create new views (invoked by the layout manager)
    @Override
    public FilterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_filter, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The row position is the filter's ordinal, so rows follow the order of the Filter
        // constants.
        final Filter filter = Filter.values()[position];

        holder.mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, a tap does nothing.
                if (mListener != null) {
                    mListener.onFilterClicked(filter);
                }
            }
        });

        // Set on every bind, so a reused holder always names the filter it now shows.
        holder.mCurrentFilter = filter;

        // A null transformation means the filter has no preview effect, and the image loads
        // unchanged.
        Transformation transformation = filter.getTransformation(mContext.get());
        if (transformation != null) {
            // fit() waits until the view has been measured, then centerCrop fills it. Only the
            // transformation differs between rows; the file is the same for all.
            Picasso.with(mContext.get()).load(new File(mPath)).transform(transformation).fit().centerCrop().into(holder.mPreviewImage);
        } else {
            Picasso.with(mContext.get()).load(new File(mPath)).fit().centerCrop().into(holder.mPreviewImage);
        }

        holder.mName.setText(filter.nameResource);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Must match the position lookup in onBindViewHolder, or that lookup runs past the end of
        // values().
        return Filter.values().length;
    }
}
