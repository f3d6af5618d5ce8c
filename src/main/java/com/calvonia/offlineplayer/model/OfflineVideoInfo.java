package com.calvonia.offlineplayer.model;

import me.shetj.simxutils.db.annotation.Column;
import me.shetj.simxutils.db.annotation.Table;

/**
 * The last play position of one offline file, keyed by its url; a row of the local database that
 * OfflineProgressStore reads and writes. A new row gets its id from SQLite, so a later save of the
 * same row replaces it.
 */
@Table(name = "offlineVideoInfo")
public class OfflineVideoInfo {

    @Column(name = "id", isId = true)
    private int id;

    @Column(name = "url")
    private String url;

    @Column(name = "position")
    private long position;

    public OfflineVideoInfo() {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
