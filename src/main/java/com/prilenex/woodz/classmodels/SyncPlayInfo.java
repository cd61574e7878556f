package com.prilenex.woodz.classmodels;

/**
 * The track that the player shows and syncs: its video, its sync key and its text.
 */
public class SyncPlayInfo {
    public String videoId = "";
    public String syncId = "";
    public String coverImageUrl = "";
    public String trackTitle = "";
    public String artistName = "";
    public String albumName = "";
    public String genre = "";
    public String duration = "";
    public String releaseDate = "";
    public String description = "";
}
