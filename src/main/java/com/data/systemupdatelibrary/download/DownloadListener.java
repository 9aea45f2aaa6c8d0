/*
 * Callbacks a Downloader fires for the download named by tag: start, byte progress, finish, cancel
 * and error.
 */
package com.data.systemupdatelibrary.download;

/**
 * 下载监听
 */

public interface DownloadListener {
    void onStart(String tag);

    void onFinish(String tag, String file);

    void onCancel(String tag, String file);

    void onProgress(String tag, long total, long progress);

    void onError(String tag, int code, String message);
}
