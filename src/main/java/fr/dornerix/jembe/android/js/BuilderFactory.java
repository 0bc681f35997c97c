/*
 * Holds one process-wide map from plugin type name to builder; register replaces any earlier
 * builder of the same name, and getBuilder returns null for unknown names.
 */
package fr.dornerix.jembe.android.js;

import android.util.Log;

import fr.dornerix.jembe.android.js.action.ActionBuilder;

import java.util.HashMap;
import java.util.Map;

public class BuilderFactory {
	static Map<String,ActionBuilder> builders = new HashMap<String,ActionBuilder>();
	
	public static ActionBuilder getBuilder( String action ) {
		return builders.get( action );
	}
	
	public static void register( String plugin, ActionBuilder builder ) {
		Log.i("Jembe", "Registering plugin: "+plugin );
		builders.put( plugin, builder );
	}
}
