/*
 * Gson-mapped description of one effect: an id, an integer version, a name, and string references
 * for the effect, magic effect, thumbnail and sticker.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EffectRowModel {

    @SerializedName("id")
    @Expose
    private String id;
    /**
     * Boxed Integer that is null when absent; unboxing null throws, and == on two Integers
     * compares references outside the small cached range, so compare versions with equals or after
     * a null check.
     */
    @SerializedName("version")
    @Expose
    private Integer version;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * effect, magicEffect, thumbnail and sticker are kept exactly as the JSON strings, and nothing
     * here resolves or checks them.
     */
    @SerializedName("effect")
    @Expose
    private String effect;
    @SerializedName("magicEffect")
    @Expose
    private String magicEffect;
    @SerializedName("thumbnail")
    @Expose
    private String thumbnail;
    @SerializedName("sticker")
    @Expose
    private String sticker;

    public String getSticker() {
        return sticker;
    }

    public String getId() {
        return id;
    }


    public Integer getVersion() {
        return version;
    }



    public String getName() {
        return name;

    }

    public String getEffect() {
        return effect;

    }

    public String getMagicEffect() {
        return magicEffect;

    }

    public String getThumbnail() {
        return thumbnail;

    }

}
