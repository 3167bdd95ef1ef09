/*
 * Holds one emoji: its description, file name and image; a blank description marks a padding entry
 * that the emoji pages ignore on click.
 */
package com.selsatec.chat.logic.chat_root.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class FaceEntity implements Serializable {
    /**
     * Expression description
     */
    private String desc;

    private String fileName;
    /**
     * Expression image
     */
    private Drawable image;

    /**
     * Leaves every field null.
     */
    public FaceEntity() {

    }

    public FaceEntity(String desc, String fileName, Drawable image) {
        this.desc = desc;
        this.fileName = fileName;
        this.image = image;
    }

    public String getDesc() {
        return desc;
    }

    public String getFileName() {
        return fileName;
    }

    public Drawable getImage() {
        return image;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

}
