/*
 * A PagerAdapter for a ViewPager with one page per StickerPack. Each page is a centred white
 * TextView showing the pack's name, added to the container when the pager asks for it and removed
 * when the pager drops it. The page view is itself the key object, so isViewFromObject compares by
 * identity. Subclasses reuse the context and the pack list through the protected fields.
 */
package co.torrotor.barkcam.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.torrotor.barkcam.util.stickers.StickerPack;

import java.util.List;

/**
 * One page per sticker pack, showing the pack's name.
 */
public class StickerPackPagerAdapter extends PagerAdapter {
    protected final Context mContext;
    /**
     * Held as given; getCount reads its size, so changes to the list need notifyDataSetChanged.
     */
    protected final List<StickerPack> mPacks;

    public StickerPackPagerAdapter(Context context, List<StickerPack> packs) {
        mContext = context;
        mPacks = packs;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView name = new TextView(mContext);
        name.setText(mPacks.get(position).getPackName());
        name.setTextColor(Color.WHITE);
        name.setGravity(Gravity.CENTER);
        container.addView(name);
        return name;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes whatever view instantiateItem returned, so it also serves subclasses whose pages
        // are other views.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mPacks.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
