/*
 * Reads and writes files under the app's private files folder, using the path that follows an
 * 11-character prefix and refusing any path that resolves outside that folder. A path shorter than
 * 11 characters makes substring throw.
 */
package fr.dornerix.jembe.android.filemanager;

import fr.dornerix.jembe.android.JembeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JembeLocalFileManager implements FileManager {
	
	JembeActivity activity;
	
	public JembeLocalFileManager(JembeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public InputStream getFileForReading(String path) throws IOException {

		// strip the 11-character path prefix
		File file = resolve( activity.getFilesDir(), path.substring( 11 ) );
		
		// The caller owns the returned stream and must close it; a missing file throws
		// FileNotFoundException.
		return new FileInputStream( file );
	}

	@Override
	public File getFileForWriting(String path) throws IOException {

		// strip the 11-character path prefix
		File file = resolve( activity.getFilesDir(), path.substring( 11 ) );
		
		// Parent folders are created so the caller can open the returned file for writing at once.
		if( !file.getParentFile().exists() ) {
			file.getParentFile().mkdirs();
		}

		return file;
	}

	private static File resolve( File base, String relative ) throws IOException {
		File file = new File( base, relative );
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if( !filePath.equals( basePath ) && !filePath.startsWith( basePath + File.separator ) ) {
			throw new IOException( "Path outside of base folder: " + relative );
		}
		return file;
	}

}
