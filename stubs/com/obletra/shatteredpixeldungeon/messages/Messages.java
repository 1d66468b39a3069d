// Stand-in for the game's Messages: looks "classname.key" up in messages.properties, lower case,
// and formats it with the arguments.
package com.obletra.shatteredpixeldungeon.messages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final ResourceBundle strings =
			ResourceBundle.getBundle( "com.obletra.shatteredpixeldungeon.messages.messages" );

	public static String get( Class<?> c, String key, Object... args ) {
		String fullKey = c.getSimpleName().toLowerCase() + "." + key;
		try {
			return String.format( strings.getString( fullKey ), args );
		} catch (MissingResourceException e) {
			return "!!!" + fullKey + "!!!";
		}
	}
}
