/*
 * Packs a folder's files into a zip stream and unpacks zip data into folders, using java.util.zip
 * and one shared buffer size. toZipSync adds only the top-level regular, readable files, each
 * under its bare name. The three extraction methods read entries one at a time and pass every
 * entry name through entryFile, which resolves the canonical target path and rejects names that
 * land outside the destination folder. Most methods rethrow failures as RuntimeException, but
 * unZipSync(String, InputStream) lets its checked exception through.
 */
package com.meldeza.pf.utils;

import android.util.Log;

import com.meldeza.pf.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipManager {
	/**
	 * Byte count used for the copy buffers and for the BufferedInputStream wrapped around each
	 * source file.
	 */
	private static final int BUFFER = 80000; 

	/**
	 * Архивирует все файлы из папки.
	 * 
	 * @param path чьи файлы будем сжимать
	 * @param out куда записываем сжатые данные
	 */
	public static void toZipSync(String path, OutputStream out) {
		ZipOutputStream zout = null;
		try {
			zout = new ZipOutputStream(
					new BufferedOutputStream(out));
			zout.setMethod(ZipOutputStream.DEFLATED);
			byte data[] = new byte[BUFFER];

			// listFiles returns only direct children, so subfolders are never entered or archived;
			// entries that fail isFile or canRead are reported through App.SystemErr and skipped.
			File list[] = new File(path).listFiles();
			for (int i = 0; i < list.length; i++) {
				if (list[i].isFile() && list[i].canRead()) {
					String filePath = list[i].getAbsolutePath();
					Log.v("Compress", "Adding: " + 
							list[i].getAbsolutePath());
					FileInputStream fi = new FileInputStream(filePath);
					BufferedInputStream origin = new BufferedInputStream(
							fi, BUFFER);
					try {
						// The entry name is the text after the last "/", so "/data/app/base.db" is
						// stored as "base.db" and the archive has no folder structure.
						ZipEntry entry = new ZipEntry(
								filePath.substring(filePath.lastIndexOf("/") + 1));
						zout.putNextEntry(entry);
						int count;
						while ((count = origin.read(data, 0, BUFFER)) != -1) {
							zout.write(data, 0, count);
						}
					} finally {
						origin.close();
					}
				} else {
					String s = "Не могу прочитать файл: " + list[i].getAbsolutePath();
					App.SystemErr(s);
				}
			}
			zout.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (zout != null) {
				try {
					zout.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Разархивирует полученные данные.
	 * 
	 * @param what данные для разархивации
	 * @param where куда разархивировать
	 * @throws Exception
	 */
	public static void unZipSync(String where,
			InputStream what) throws Exception {
		ZipInputStream in = new ZipInputStream(what);
		ZipEntry e;
		int count;
		byte data[];

		try {
			while ((e = in.getNextEntry()) != null) {
				// Appending "/" makes entryFile check against where itself, so an entry named
				// "../x" resolves outside it and fails with IOException before any file is opened.
				OutputStream out = new FileOutputStream(entryFile(where + "/", e.getName()));
				try {
					data = new byte[BUFFER];
					// A read returns -1 at the end of the current entry, not of the whole archive,
					// so closeEntry follows before getNextEntry moves on.
					while ((count = in.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
					in.closeEntry();
					out.flush();
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	public static void unZipSync(final String where, String name) {
	    try {
			ZipInputStream zin = new ZipInputStream(
					new FileInputStream(where + "/" + name));
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				BufferedOutputStream writer = 
						new BufferedOutputStream(new FileOutputStream(entryFile(where + "/", entry.getName())));
				int i = 0;
				while (true) {
					i = zin.read();
					if (i != -1) {
						writer.write(i);
					} else {
						break;
					}
				}
				zin.closeEntry();
				writer.close();
			}

			zin.close();			
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }

	}
	
	public void unzip(String zipFile, String location) {
		String unzipLocation = location;

		// Creates the destination and any missing parents if it is not already a directory;
		// directory entries below are handled the same way.
		dirChecker(location);
		try {
			FileInputStream fin = new FileInputStream(zipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					dirChecker(entryFile(unzipLocation, ze.getName()).getPath());
				} else {
					FileOutputStream fout = new FileOutputStream(entryFile(unzipLocation,
							ze.getName()));

					for (int c = zin.read(); c != -1; c = zin.read()) {
						fout.write(c);
					}

					zin.closeEntry();
					fout.close();
				}

			}
			zin.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	private static File entryFile(String prefix, String name) throws IOException {
		File target = new File(prefix + name).getCanonicalFile();
		// With a trailing "/" the prefix itself is the allowed base; without one, its parent is,
		// so prefix "/data/out" with name "a" gives target "/data/outa", which is checked against
		// "/data".
		File base = (prefix.isEmpty() || prefix.endsWith("/"))
				? new File(prefix).getCanonicalFile()
				: new File(prefix).getCanonicalFile().getParentFile();
		if (base == null) {
			return target;
		}
		String basePath = base.getPath();
		String targetPath = target.getPath();
		// A target equal to the base passes; any other target must start with the base plus a
		// separator, so "/data/outx" does not count as inside "/data/out/".
		if (!targetPath.equals(basePath)) {
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (!targetPath.startsWith(basePath)) {
				throw new IOException("Zip entry is outside of the target folder: " + name);
			}
		}
		return target;
	}

	private static void dirChecker(String dir) {
		File f = new File(dir);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
