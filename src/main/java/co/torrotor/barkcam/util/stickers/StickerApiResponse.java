/*
 * Gson fills this holder from the sticker service's JSON reply: a base URL string and a list of
 * sticker packs, each left null when its key is absent.
 */
package co.torrotor.barkcam.util.stickers;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Adapts the sticker service response to an object.
 */

public class StickerApiResponse {

    @SerializedName("baseURL")
    private String baseURL;
    @SerializedName("packs")
    private List<StickerPack> packs;

    public String getBaseURL() {
        return baseURL;
    }

    public List<StickerPack> getPacks() {
        return packs;
    }
}
