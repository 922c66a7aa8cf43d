/*
 * An immutable value: all three fields are final and are set once by the constructor.
 */
package com.velvino.lagunafflamaoffline;

/**
 * The end of one track's download: its URL, the cached file it went to, and whether it succeeded.
 */
final class DownloadResult {
    final String url;
    final String path;
    final boolean success;

    DownloadResult(String url, String path, boolean success) {
        this.url = url;
        this.path = path;
        this.success = success;
    }
}
