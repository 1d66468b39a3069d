// Stand-in for the engine's Signal: listeners that are told of each dispatched value.
package com.watabou.utils;

import java.util.concurrent.CopyOnWriteArrayList;

public class Signal<T> {

	public interface Listener<T> {
		// true stops the value from reaching later listeners
		boolean onSignal( T t );
	}

	private final CopyOnWriteArrayList<Listener<T>> listeners = new CopyOnWriteArrayList<>();

	public void add( Listener<T> listener ) {
		listeners.add( listener );
	}

	public void remove( Listener<T> listener ) {
		listeners.remove( listener );
	}

	public void dispatch( T t ) {
		for (Listener<T> listener : listeners) {
			if (listener.onSignal( t )) return;
		}
	}
}
