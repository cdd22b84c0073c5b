/*
 * A stored podcast episode with its id, URL, title and playlist id. Queries match it by the field
 * names podcastURL and playlistId, so renaming those fields breaks the lookups. The empty
 * constructor is the one Realm uses when it creates objects.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Podcast extends RealmObject {

    private String podcastId;
    private String podcastURL;
    private String title;
    private String playlistId;

    public Podcast() {
    }

    public Podcast(String podcastId, String podcastURL, String title, String playlistId) {
        this.podcastId = podcastId;
        this.podcastURL = podcastURL;
        this.title = title;
        this.playlistId = playlistId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public String getTitle() {
        return title;
    }
}
