/*
 * Fetches URLs over HttpURLConnection, either as text or streamed to a file. downFile deletes any
 * existing file and opens the stream through getInputStreamFromURL, which records the content
 * length in fileLength. It reports that length to the watcher, then hands the stream and watcher
 * to FileManager.write2SDFromInput to write the file.
 */
package com.lorredor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {
	/**
	 * Set from the Content-Length header on each getInputStreamFromURL call. HttpURLConnection
	 * gives -1 when the length is unknown.
	 */
	public int fileLength = 0;

	/**
	 * 读取url返回的文本
	 * 
	 * @param urlStr
	 * @return 返回的文本，出错时为已读取的部分
	 */
	public String download(String urlStr) {

		StringBuffer sb = new StringBuffer();

		String line = null;

		BufferedReader buffer = null;

		try {

			// 创建一个url对象

			URL url = new URL(urlStr);

			// 创建一个http连接

			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

			// 使用IO流读取数据

			buffer = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));

			// readLine strips line terminators, so the lines are joined with no separators. After
			// an error, the text read so far is returned.
			while ((line = buffer.readLine()) != null) {

				sb.append(line);

			}

		} catch (Exception e) {

			e.printStackTrace();
		} finally {

			try {

				if (buffer != null) {
					buffer.close();
				}

			} catch (IOException e) {

				e.printStackTrace();

			}

		}

		return sb.toString();

	}

	/**
	 * 
	 * 
	 * @param urlStr
	 * @return InputStream
	 */

	public InputStream getInputStreamFromURL(String urlStr) {

		HttpURLConnection urlConn = null;
		InputStream inputStream = null;

		try {

			URL url = new URL(urlStr);

			urlConn = (HttpURLConnection) url.openConnection();
			fileLength = urlConn.getContentLength();
			inputStream = urlConn.getInputStream();

		} catch (MalformedURLException e1) {

			e1.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}

		// This is null when the URL is malformed or the connection fails, so callers must check
		// it.
		return inputStream;

	}

	/**
	 * 下载文件
	 * 
	 * @param urlStr
	 * @param filename
	 *            保存的文件路径
	 * @param watcher
	 * @return 成功返回0，失败返回-1
	 */
	public int downFile(String urlStr, String filename, DownloadWatcher watcher) {

		InputStream inputStream = null;

		File file = new File(filename);
		// Any earlier file at this path is removed first, so it is gone even if the download then
		// fails.
		if (file.exists()) {
			file.delete();
		}
		try {
			inputStream = getInputStreamFromURL(urlStr);
			if (inputStream == null) {
				// This is the only path in downFile that calls watcher.onFailed. The other
				// failures just return -1.
				watcher.onFailed();
				return -1;
			}
			watcher.onGetLength(fileLength);
			File resultFile = FileManager.write2SDFromInput(filename,
					inputStream, watcher);

			if (resultFile == null) {

				return -1;

			}

		} catch (Exception e) {

			e.printStackTrace();

			return -1;

		} finally {

			try {

				// The stream is closed on every path after the try, including the early returns.
				inputStream.close();

			} catch (IOException e) {

				e.printStackTrace();

			} catch (Exception e) {

				e.printStackTrace();
			}

		}

		return 0;

	}

}
