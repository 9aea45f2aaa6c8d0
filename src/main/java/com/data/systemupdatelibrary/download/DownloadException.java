/*
 * Checked exception that carries a numeric error code next to its message; Downloader reports each
 * kind of failure with a code from 3006 to 3010.
 */
package com.data.systemupdatelibrary.download;

/**
 * 下载异常类
 */

@SuppressWarnings("serial")
public class DownloadException extends Exception {
	private int code;
	private String message;

	public DownloadException(int code, String message) {
		super(message);
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
