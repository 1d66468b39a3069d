// Stand-in for the engine's Bundle: keyed values kept in an org.json object. Bundlables are
// written with their class name and restored through it.
package com.watabou.utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

public class Bundle {

	private static final String CLASS_NAME = "__className";

	private final JSONObject data;

	public Bundle() {
		this( new JSONObject() );
	}

	private Bundle( JSONObject data ) {
		this.data = data;
	}

	public boolean contains( String key ) {
		return data.has( key );
	}

	public int getInt( String key ) {
		return data.optInt( key );
	}

	public long getLong( String key ) {
		return data.optLong( key );
	}

	public boolean getBoolean( String key ) {
		return data.optBoolean( key );
	}

	// null when the key is missing
	public String getString( String key ) {
		// The engine's Bundle gives an empty string for a missing key instead.
		return data.optString( key, null );
	}

	// Entries that cannot be restored are left out.
	public Collection<Bundlable> getCollection( String key ) {
		ArrayList<Bundlable> list = new ArrayList<>();
		JSONArray array = data.optJSONArray( key );
		for (int i = 0; array != null && i < array.length(); i++) {
			Bundlable object = restore( array.optJSONObject( i ) );
			if (object != null) list.add( object );
		}
		return list;
	}

	public void put( String key, long value ) {
		data.put( key, value );
	}

	public void put( String key, boolean value ) {
		data.put( key, value );
	}

	public void put( String key, String value ) {
		data.put( key, value );
	}

	public void put( String key, Collection<? extends Bundlable> collection ) {
		JSONArray array = new JSONArray();
		for (Bundlable object : collection) {
			Bundle bundle = new Bundle();
			bundle.data.put( CLASS_NAME, object.getClass().getName() );
			object.storeInBundle( bundle );
			array.put( bundle.data );
		}
		data.put( key, array );
	}

	private static Bundlable restore( JSONObject json ) {
		if (json == null) return null;
		try {
			Bundlable object = Class.forName( json.getString( CLASS_NAME ) )
					.asSubclass( Bundlable.class ).getDeclaredConstructor().newInstance();
			object.restoreFromBundle( new Bundle( json ) );
			return object;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Reads plain JSON text only; the engine's Bundle also detects and reads gzip-compressed data.
	 */
	public static Bundle read( InputStream stream ) throws IOException {
		return new Bundle( new JSONObject( new JSONTokener(
				new InputStreamReader( stream, StandardCharsets.UTF_8 ) ) ) );
	}

	/**
	 * Writes uncompressed JSON; the engine's Bundle compresses with gzip by default.
	 */
	public static void write( Bundle bundle, OutputStream stream ) throws IOException {
		Writer writer = new OutputStreamWriter( stream, StandardCharsets.UTF_8 );
		bundle.data.write( writer );
		writer.flush();
	}
}
