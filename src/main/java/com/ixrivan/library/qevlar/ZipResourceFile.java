/*
 * Opens a zip archive by path once and hands out streams for its entries by name. The ZipFile
 * stays open for as long as this object is in use.
 */
package com.ixrivan.library.qevlar;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read access to the files of a bundle's images zip.
 */
public class ZipResourceFile {

	private final ZipFile zipFile;

	public ZipResourceFile(String path) throws IOException {
		// A missing file or a file that is not a zip makes this throw an IOException, so an
		// instance always holds an opened archive.
		zipFile = new ZipFile(path);
	}

	/**
	 * Returns null when the zip has no entry of that name.
	 */
	public InputStream getInputStream(String entryName) throws IOException {
		ZipEntry entry = zipFile.getEntry(entryName);
		return entry == null ? null : zipFile.getInputStream(entry);
	}
}
