/*
 * Extracts a zip file into a directory, creating the directory and any missing folders as it goes.
 * Each entry's path is joined to the target and resolved canonically, and entries that would land
 * outside the target are logged and skipped. Any failure stops extraction and leaves files already
 * written in place. After a failure it calls the handleError hook and logs. Stream creation, file
 * writing and logging are protected, so a subclass can replace them.
 */
package com.pelviza.dimensions.enterprise.util;

import com.pelviza.dimensions.enterprise.logging.WFDLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper {

	public void unzipTo(String zipName, String intoPath) {

		try {

			log("Will unzip: " + zipName + " to " + intoPath);

			makeDirIfNecessary(intoPath);

			try (ZipInputStream zipis = createZipStream(zipName)) {
				ZipEntry ze = zipis.getNextEntry();

				while (ze != null) {
					log("zip entry: " + ze.getName());
					String entryName = intoPath + File.separator + ze.getName();
					// Example: with target "/a", entry "../b" resolves to "/b", which lacks the
					// "/a/" prefix and is skipped; getCanonicalPath also resolves symlinks.
					if (!isInsideTarget(intoPath, entryName)) {
						log("skipping zip entry outside target: " + ze.getName());
					} else if (ze.isDirectory()) {
						makeDirIfNecessary(entryName);
					} else {
						// An archive need not hold an entry for each folder of a file.
						makeDirIfNecessary(new File(entryName).getParent());
						extractFile(zipis, entryName);
					}

					// closeEntry skips any unread bytes, so the next getNextEntry starts at the
					// following entry.
					zipis.closeEntry();
					ze = zipis.getNextEntry();
				}
			}
		} catch (Exception e) {
			// The exception is not rethrown, so callers learn of a failure only through the
			// handleError hook and the log.
			handleError();
			logE("Error extracting zip file: " + zipName, e);
		}

	}

	// Entries must resolve to a path below the target directory
	private boolean isInsideTarget(String intoPath, String entryName) throws IOException {
		// The trailing separator stops a sibling such as "/ab" passing for "/a"; an entry naming
		// the target itself resolves to "/a" without the separator and is skipped.
		String target = new File(intoPath).getCanonicalPath() + File.separator;
		return new File(entryName).getCanonicalPath().startsWith(target);
	}

	/**
	 * mkdirs creates the missing parent directories too.
	 */
	protected void makeDirIfNecessary(String intoPath) {
		File f = new File(intoPath);
		if (!f.exists())
			f.mkdirs();
	}

	protected void extractFile(ZipInputStream zipis, String entryName)
			throws IOException {
		try (BufferedOutputStream fos = new BufferedOutputStream(
				new FileOutputStream(entryName))) {
			// Copies in 2048-byte chunks; ZipInputStream.read returns -1 at the end of the current
			// entry, not of the archive.
			byte[] buf = new byte[2048];
			int read = 0;
			while ((read = zipis.read(buf)) != -1) {
				fos.write(buf, 0, read);
			}
		}
	}

	protected ZipInputStream createZipStream(String zipName)
			throws FileNotFoundException {
		// The FileInputStream is closed through this ZipInputStream by the try-with-resources in
		// unzipTo.
		return new ZipInputStream(new FileInputStream(zipName));
	}

	protected void log(String s) {
		WFDLog.i("Unzipper::" + s);
	}

	protected void logE(String s, Throwable e) {
		WFDLog.e("Unzipper::" + s, e);
	}

	/**
	 * Hook for subclasses to react to an extraction error.
	 */
	protected void handleError() {
	}
}
