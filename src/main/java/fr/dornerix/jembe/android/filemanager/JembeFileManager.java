/*
 * Dispatches file access to sub-managers registered under the first segment of the path. A single
 * shared instance serves all callers, and init must create it before getInstance returns non-null.
 */
package fr.dornerix.jembe.android.filemanager;

import android.util.Log;

import fr.dornerix.jembe.android.JembeActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class JembeFileManager implements FileManager {

	static JembeFileManager instance;
	
	public static JembeFileManager getInstance() {
		return instance;
	}

	JembeActivity activity;
	/**
	 * Keyed by the first path segment; registering the same key again replaces the earlier
	 * manager.
	 */
	Map<String,FileManager> managers = new HashMap<String,FileManager>();
	
	public static void init( JembeActivity activity ) {
		instance = new JembeFileManager(activity);
	}
	
	private JembeFileManager( JembeActivity activity ) {
		this.activity = activity;
	}
	
	public void registerFileManager( String type, FileManager fileManager ) {
		managers.put( type, fileManager );
	}
	
	@Override
	public InputStream getFileForReading(String path) throws IOException {

		int index = path.startsWith("/") ? 1 : 0 ;
		String[] parts = path.substring(index).split("/");
		
		// For "/local/a.txt" the key is "local", and the sub-manager still receives the full
		// original path.
		FileManager fm = managers.get( parts[0] );
		if( fm==null ) {
			// return default 
			return activity.getAssets().open("web/"+path.substring(index));
		} else {
			return fm.getFileForReading( path );
		}
	}

	@Override
	public File getFileForWriting(String path) throws IOException {

		int index = path.startsWith("/") ? 1 : 0 ;
		String[] parts = path.substring(index).split("/");
		
		FileManager fm = managers.get( parts[0] );
		// Unlike reading, writing has no fallback, so an unknown segment gives null to the caller.
		if( fm==null ) {
			Log.e( "Jembe", "No filemanager defined for "+parts[0] );
			return null;
		} else {
			return fm.getFileForWriting( path );
		}
	}

}
