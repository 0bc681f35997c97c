/*
 * Contract for path-based file access that gives an InputStream for reading or a File to write
 * into.
 */
package fr.dornerix.jembe.android.filemanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface FileManager {
	
	public InputStream getFileForReading(String path) throws IOException;
	public File getFileForWriting(String path) throws IOException;
	
}
