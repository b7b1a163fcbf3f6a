package com.telsatia.lib.utils;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers for bundled resources, downloaded packages and the cache.
 */
public final class FileUtils {

	private FileUtils() {}

	/**
	 * Reads a raw resource as UTF-8 text; null when it is missing or cannot be read.
	 */
	public static String raw2String(Resources res, int rawResId) {
		if (res == null || rawResId == 0) {
			return null;
		}
		InputStream is = null;
		try {
			is = res.openRawResource(rawResId);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4 * 1024];
			int count;
			while ((count = is.read(buffer)) != -1) {
				baos.write(buffer, 0, count);
			}
			return baos.toString("UTF-8");
		} catch (Resources.NotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes the data to the file at path, replacing it; true when all was written.
	 */
	public static boolean exportToFile(String path, byte[] data) {
		if (path == null || data == null) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			fos.write(data);
			fos.flush();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Deletes a file, or a directory with everything under it; true when it is gone.
	 */
	public static boolean deleteFile(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			File[] children = fileOrDirectory.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		return fileOrDirectory.delete();
	}

	/**
	 * Unpacks every entry of the zip stream under destDir. The caller closes the stream. True
	 * when all entries were written.
	 */
	public static boolean unzipFileByInputStream(InputStream zip, String destDir) {
		if (zip == null || destDir == null) {
			return false;
		}
		try {
			File dest = new File(destDir);
			ZipInputStream zis = new ZipInputStream(zip);
			byte[] buffer = new byte[8 * 1024];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(dest, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(out);
				try {
					int count;
					while ((count = zis.read(buffer)) != -1) {
						fos.write(buffer, 0, count);
					}
				} finally {
					fos.close();
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
