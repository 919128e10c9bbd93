package com.dalverex.nebesht.model;

import com.dalverex.nebesht.util.CommonUtils;

/**
 * Class that contains information about a track
 *
 */

public class Track {
    private long trackId;
    private long albumId;
    private long duration;
    private int rating;
    private int bitrate;
    private int year;

    private String title;
    private String artist;
    private String album;

   private int trackNumber;

    /**
     * The constructor stores every value as given with no range or null checks, so callers own
     * validation.
     */
    public Track(long trackId, long albumId, long duration, int rating, int bitrate, int year,String title, String artist, String album,int trackNumber) {
        this.trackId = trackId;
        this.albumId = albumId;
        this.duration = duration;
        this.rating = rating;
        this.bitrate = bitrate;
        this.year = year;

        this.title = title;
        this.artist = artist;
        this.album = album;

        this.trackNumber = trackNumber;

    }

    public int getRating() {
        return rating;
    }

    public long getTrackId() {
        return trackId;
    }

    public long getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public int getYear() {
        return year;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getArtist() {
        return artist;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public String getAlbum() {
        return album;
    }

    /**
     * Rating is left out of the comparison, so two tracks that differ only in rating are equal;
     * setRating never changes equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Track)) return false;

        final Track other = (Track) o;

        if(trackId != other.trackId)
            return false;
        if(albumId != other.albumId)
            return false;
        if(duration != other.duration)
            return false;
        if(bitrate != other.bitrate)
            return false;
        if(year != other.year)
            return false;
        // String fields go through CommonUtils.contentEquals so null titles, artists or albums are
        // compared without a direct call on a null reference.
        if(!CommonUtils.contentEquals(title, other.title))
            return false;
        if(!CommonUtils.contentEquals(artist, other.artist))
            return false;
        if(!CommonUtils.contentEquals(album, other.album))
            return false;
        if(trackNumber != other.trackNumber)
            return false;

        return true;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

}
