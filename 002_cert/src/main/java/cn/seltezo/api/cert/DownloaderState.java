/*
 * Four states a downloader can be in.
 */
package cn.seltezo.api.cert;

enum DownloaderState {
    DOWNLOADER_STATE_RUNNING,
    DOWNLOADER_STATE_STOP,
    DOWNLOADER_STATE_WAITING,
    DOWNLOADER_STATE_ERROR,
}
