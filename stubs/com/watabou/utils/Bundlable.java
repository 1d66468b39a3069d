// Stand-in for the engine's Bundlable: an object that can be written into a Bundle and read back.
package com.watabou.utils;

public interface Bundlable {

	void storeInBundle( Bundle bundle );

	void restoreFromBundle( Bundle bundle );
}
