/*
 * Downloads one file over HTTP into a temporary file in a folder. It resumes from the bytes the
 * temp file already holds, fetches the rest in 10 MB Range requests, and renames the temp file to
 * the final name once it is complete. Callers set it up through the chained setters and then call
 * start(), which blocks: it works out the file size, runs downloadChunk() up to maxRetries times,
 * and reports every state change through dispatch() to the listener. cancel() may be called from
 * another thread, and the volatile flag is checked between buffer reads.
 */
package com.data.systemupdatelibrary.download;

import android.os.SystemClock;
import android.text.TextUtils;

import com.data.systemupdatelibrary.util.ApkUtils;
import com.data.systemupdatelibrary.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 下载器
 */

public class Downloader {
    private DownloadListener listener;

    private String url; // 下载地址
    /**
     * Paths are built by plain concatenation (folder + name), so the folder must end with a path
     * separator.
     */
    private String folder = "/sdcard/";
    private String tag;

    private String fileName;
    private String tempName; // 临时文件名
    private long fileSize; // 文件大小
    private long downloaded;// 已下载部分的大小

    private long rangeStart;
    private long rangeEnd;
    /**
     * Raw map whose entries are read as String pairs; a non-String entry throws ClassCastException
     * inside downloadChunk(), which reports it as code 3010.
     */
    private HashMap headers;

    /**
     * A 25 MB file is fetched as bytes 0 to 10M-1, then 10M to 20M-1, then 20M to 25M-1.
     */
    private long chunkSize = 10 * 1024 * 1024;// 分块下载的时候每块的长度
    private int maxRetries = 3;// 下载重试次数

    private boolean running;
    /**
     * Volatile because cancel() runs on another thread while start() is polling this flag.
     */
    private volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }

    /**
     * Maps an event code to a listener callback: 1000 start, 2000 progress, 1001 finish, 3000
     * error, 3001 cancel. Any other code, or a null listener, does nothing.
     */
    private void dispatch(int what, int errorCode, String errorMsg) {
        if (listener != null) {
            switch (what) {
                case 1000: // start
                    listener.onStart(tag);
                    break;
                case 2000: // progress
                    listener.onProgress(tag, fileSize, downloaded);
                    break;
                case 3000: // error
                    listener.onError(tag, errorCode, errorMsg);
                    break;
                case 1001: // finished
                    listener.onFinish(tag, folder + fileName);
                    break;
                case 3001: // cancelled
                    listener.onCancel(tag, folder + fileName);
                    break;
                default:
                    break;
            }
        }
    }

    // 下载文件的分块
    private boolean downloadChunk() throws DownloadException {
        // Each pass sends one Range request that starts at the bytes already saved, so a call made
        // after a failure resumes where the last one stopped.
        while (downloaded < fileSize) {
            InputStream in = null;
            FileOutputStream out = null;
            try {
                // 设置HttpUrlConnection
                URL u = new URL(url);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(3000);
                c.setRequestProperty(
                        "User-Agent",
                        "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");

                if (headers != null) {
                    Set<Map.Entry<String, String>> entrys = headers.entrySet();
                    for (Map.Entry<String, String> entry : entrys) {
                        c.setRequestProperty(entry.getKey(), entry.getValue());
                    }

                }

                rangeStart = downloaded;
                // The last chunk is cut at fileSize-1. For example, with fileSize 25M and
                // rangeStart 20M, 25M-20M-10M is not above zero, so rangeEnd is 25M-1.
                rangeEnd = (fileSize - rangeStart - chunkSize > 0) ? (rangeStart + chunkSize - 1)
                        : fileSize - 1;
                // 设置断点续传的开始和中止位置
                c.setRequestProperty("Range", "bytes=" + rangeStart + "-"
                        + rangeEnd);
                // 获得输入流
                byte[] buffer = new byte[8192];
                int cnt = 0;
                in = c.getInputStream();
                // A server that ignores Range answers 200 with the whole file: it replaces the
                // part already saved.
                boolean wholeFile = c.getResponseCode() == HttpURLConnection.HTTP_OK;
                if (wholeFile) {
                    downloaded = 0;
                }
                out = new FileOutputStream(new File(folder + tempName), !wholeFile);
                long lastUpdate = 0;
                // Returning true on cancel leaves the partial temp file in place, so a later
                // start() resumes from its length.
                while ((cnt = in.read(buffer)) > 0) {
                    if (cancelled) {
                        return true;
                    }
                    out.write(buffer, 0, cnt);
                    downloaded += cnt;
                    long now = System.currentTimeMillis();
                    // lastUpdate starts at 0, so the first read always reports; after that,
                    // progress is reported at most once every 600 ms.
                    if (now - lastUpdate >= 600) {
                        dispatch(2000, 0, null);
                        lastUpdate = now;
                    }
                }

                out.flush();
                out.close();
                in.close();
                // If the chunk ends short of fileSize, the outer loop requests the next range; the
                // final progress event and the rename happen only on an exact match.
                if (downloaded == fileSize) {
                    moveFile(folder + fileName);
                    dispatch(2000, 0, null);
                    dispatch(1001, 0, "");
                    return true;
                }
            } catch (UnknownHostException e) {
                throw new DownloadException(3006, e.getMessage());
            } catch (MalformedURLException e) {
                throw new DownloadException(3007, e.getMessage());
            } catch (IOException e) {
                throw new DownloadException(3008, e.getMessage());
            } catch (IllegalArgumentException e) {
                throw new DownloadException(3009, e.getMessage());
            } catch (Exception e) {
                throw new DownloadException(3010, e.getMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Reached only when downloaded ends above fileSize without ever equalling it; start()
        // counts that as a failed attempt.
        return false;

    }

    /**
     * Renames the temp file to the given path; an empty path leaves the temp file where it is.
     */
    private void moveFile(String file) {
        if (!TextUtils.isEmpty(file)) {
            ApkUtils.renameFile(folder + tempName, file);
        }
    }

    // 获取下载文件大小

    private long fetchContentLength(String url) {
        // Returns -1 if the request fails or the Content-Length header is missing, because
        // parseLong(null) throws and the catch swallows it; start() treats -1 as an unknown size.
        long length = -1;
        try {
            URL u = new URL(url);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            // Read as a long: getContentLength() is an int, -1 past 2 GB.
            String contentLength = c.getHeaderField("Content-Length");
            c.disconnect();
            length = Long.parseLong(contentLength);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return length;
    }

    public Downloader setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public Downloader setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public Downloader setUrl(String url) {
        // Clearing the flag here lets a cancelled Downloader be reused for a new URL.
        cancelled = false;
        this.url = url;
        return this;
    }

    public boolean start() {
        // fileSize is cached between calls and fetched only while it is not above 0, so a size
        // from an earlier call is reused.
        File saveDir = new File(folder);
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        // 判断是否下载完成
        if (!TextUtils.isEmpty(fileName)
                && new File(folder + fileName).exists()) {
            // The final file already existing counts as finished, and no request is made.
            dispatch(1001, 0, "");
            return true;
        }

        File file = new File(folder + tempName);
        long fileLen = file.exists() ? file.length() : 0;

        // fileLen > 0 guards the first call, where fileSize is still 0 and an empty or missing
        // temp file would otherwise match it.
        if (fileLen > 0 && fileLen == fileSize) {
            dispatch(1001, 0, "");
            return true;
        }

        if (fileSize <= 0) {
            fileSize = fetchContentLength(url);
        }

        if (fileSize <= 0) {
            // An unknown size is reported as an error with code 0 and an empty message.
            dispatch(3000, 0, "");
            return false;
        }

        if (fileSize > 0 && fileSize == fileLen) {
            if (!TextUtils.isEmpty(fileName)) {
                moveFile(folder + fileName);
            }
            dispatch(1001, 0, "");
            return true;
        }

        // Resumes from the temp file's length, which the Range start in downloadChunk() then uses.
        downloaded = fileLen;

        if (TextUtils.isEmpty(fileName)) {
            // Without a final name, the download finishes under the temp name, and the rename then
            // targets the same path.
            fileName = tempName;
        }
        running = true;
        dispatch(1000, 0, "");
        int retries = 0;
        // Up to three attempts, with 1.5 s between them. Only the failure of the last attempt
        // reaches the listener, carrying that attempt's code and message.
        while (retries < maxRetries) {
            try {
                if (cancelled) {
                    dispatch(3001, 0, "");
                    break;
                }

                retries++;
                if (downloadChunk()) {
                    if (cancelled) {
                        dispatch(3001, 0, "");
                    }
                    break;
                }
            } catch (DownloadException ex) {
                if (retries < maxRetries) {
                    SystemClock.sleep(1500);
                } else {
                    dispatch(3000, ex.getCode(),
                            ex.getMessage());
                }
            }
        }
        running = false;
        cancelled = false;
        // True only if every byte arrived; a cancel or an exhausted retry count returns false.
        return downloaded == fileSize;
    }

    public Downloader setFolder(String folder) {
        this.folder = folder;
        Logger.log("setDownloadFolder", "download_dir==" + this.folder);
        return this;
    }

    public Downloader setTempName(String tempName) {
        this.tempName = tempName;
        return this;
    }

    public Downloader setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }
}
