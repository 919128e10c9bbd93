package com.dalverex.nebesht.model;

/**
 * abstraction of a media file
 *
 */

public class MediaFile {
    private long id;
    private long size;
    private String path;
    private String mimeType;
    private int width;
    private int height;
    private int rotation;

    public MediaFile(long id, long size, String path, String mimeType, int width, int height, int rotation) {
        this.id = id;
        this.size = size;
        this.path = path;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getWidth() {
        return width;
    }

    public String getPath() {
        return path;
    }

    public long getId() {
        return id;
    }

    public int getRotation() {
        return rotation;
    }

    public long getSize() {
        return size;
    }

    /**
     * Equality looks only at id, size, height and rotation; path, mimeType and width do not take
     * part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaFile)) return false;

        final MediaFile other = (MediaFile) o;
        if(id != other.id)
            return false;
        if(size != other.size)
            return false;
        if(height != other.height)
            return false;
        if(rotation != other.rotation)
            return false;

        return true;
    }

    public int getHeight() {
        return height;
    }

    public String getMimeType() {
        return mimeType;
    }
}
