/*
 * Maps a path to a file under the app's database folder for writing, dropping the leading path
 * segment and refusing any result that escapes that folder.
 */
package fr.dornerix.jembe.android.filemanager;

import fr.dornerix.jembe.android.JembeActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class JembeDbFileManager implements FileManager {
	
	JembeActivity activity;
	
	public JembeDbFileManager(JembeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public InputStream getFileForReading(String path) throws IOException {
		return null;
	}

	@Override
	public File getFileForWriting(String path) throws IOException {

		// Strips everything up to the first '/' found from index 1, so "/db/a/b.sqlite" gives
		// "a/b.sqlite"; if there is no such slash, indexOf is -1 and the whole path is kept.
		File file = resolve( activity.getDatabasePath( "." ), path.substring( path.indexOf( '/', 1)+1 ) );
		
		if( !file.getParentFile().exists() ) {
			file.getParentFile().mkdirs();
		}

		return file;
	}

	private static File resolve( File base, String relative ) throws IOException {
		File file = new File( base, relative );
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Canonical paths collapse "..", so "../x" lands outside the base and is rejected, while
		// the base itself is accepted.
		if( !filePath.equals( basePath ) && !filePath.startsWith( basePath + File.separator ) ) {
			throw new IOException( "Path outside of base folder: " + relative );
		}
		return file;
	}

}
