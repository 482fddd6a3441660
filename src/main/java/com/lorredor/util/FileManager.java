package com.lorredor.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 存储卡上的文件读写
 */
public class FileManager {

	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * 把输入流写到文件中，每写一段通知watcher
	 * 
	 * @return 写好的文件，失败时为null
	 */
	public static File write2SDFromInput(String path, InputStream input, DownloadWatcher watcher) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		OutputStream output = null;
		try {
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int length;
			while ((length = input.read(buffer)) != -1) {
				output.write(buffer, 0, length);
				watcher.onGetBytes(length);
			}
			output.close();
			watcher.onCompleted();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			watcher.onFailed();
			return null;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
