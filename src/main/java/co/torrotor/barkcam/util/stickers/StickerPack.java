/*
 * Gson fills one sticker pack entry from the JSON keys pack_name, pack_directory and
 * stickers_total; the count stays zero when its key is missing.
 */
package co.torrotor.barkcam.util.stickers;

import com.google.gson.annotations.SerializedName;

/**
 * A pack of stickers.
 */

public class StickerPack {
    @SerializedName("pack_name")
    private String packName;
    @SerializedName("pack_directory")
    private String packDirectory;
    @SerializedName("stickers_total")
    private int stickersTotal;

    public String getPackName() {
        return packName;
    }

    public String getPackDirectory() {
        return packDirectory;
    }

    public int getStickersTotal() {
        return stickersTotal;
    }
}
