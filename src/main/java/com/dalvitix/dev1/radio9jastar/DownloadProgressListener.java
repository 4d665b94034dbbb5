/*
 * Link between HttpHelper.download and FileDownloader. The download loop reads the volatile
 * cancelRequested between chunks, so a flag set on another thread is seen, and calls onProgress
 * after each write.
 */
package com.dalvitix.dev1.radio9jastar;

// Passes a download's progress on to FileDownloader; setting cancelRequested stops the download.
public class DownloadProgressListener {
	public volatile boolean cancelRequested;
	private final FileDownloader downloader;
	private final String uri;

	public DownloadProgressListener(FileDownloader downloader, String uri) {
		this.downloader = downloader;
		this.uri = uri;
	}

	void onProgress(long progressBytes, long totalBytes) {
		downloader.broadcastProgress(uri, progressBytes, totalBytes);
	}
}
