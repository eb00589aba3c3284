/*
 * Extends the pack pager so that each page is a horizontal RecyclerView of one pack's stickers,
 * built by CustomClipartAdapter. Tapping a sticker creates a ClipartView for that image URL and
 * adds it, centred, to the shared image frame above the frame's existing children. Page removal,
 * the page count and view matching come from StickerPackPagerAdapter; this works because the page
 * returned is the RecyclerView itself.
 */
package co.torrotor.barkcam.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import co.torrotor.barkcam.util.stickers.StickerPack;
import co.torrotor.barkcam.view.ClipartView;

import java.util.List;

/**
 * One page per sticker pack, as in StickerPackPagerAdapter, each page a row of the pack's
 * stickers. A tapped sticker is laid, centred, over the picture in the image frame.
 */
public class StickerPagerAdapter extends StickerPackPagerAdapter {
    /**
     * The frame that stickers are placed on; all pages share it.
     */
    private final RelativeLayout mImageFrame;

    public StickerPagerAdapter(Context context, RelativeLayout imageFrame, List<StickerPack> packs) {
        super(context, packs);
        mImageFrame = imageFrame;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RecyclerView stickers = new RecyclerView(mContext);
        // Horizontal and not reversed, so a pack's stickers run left to right in list order.
        stickers.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        stickers.setAdapter(new CustomClipartAdapter(mPacks.get(position),
                new CustomClipartAdapter.OnClipartClickedListener() {
                    @Override
                    public void onClipartClicked(String imageUrl) {
                        // A new view is made on every tap, so tapping the same sticker twice puts
                        // two copies on the frame.
                        ClipartView clipartView = new ClipartView(mContext, imageUrl);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        clipartView.setLayoutParams(layoutParams);
                        // Adding at index getChildCount appends the view last, so it is drawn over
                        // the picture and over earlier stickers.
                        mImageFrame.addView(clipartView, mImageFrame.getChildCount());
                    }
                }));
        container.addView(stickers);
        return stickers;
    }
}
