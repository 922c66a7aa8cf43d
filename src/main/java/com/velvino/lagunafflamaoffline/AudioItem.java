/*
 * A track's four strings; path is the URL that downloads and cache lookups are keyed by.
 */
package com.velvino.lagunafflamaoffline;

import java.io.Serializable;

/** One track of a playlist; path is the track's URL. */
public class AudioItem implements Serializable {
    public String title, path, description, trackType;
}
