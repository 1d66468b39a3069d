// Stand-in for the game's Talent: the two talents the waiting commands look at.
package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;

public enum Talent {
	HOLD_FAST,
	PATIENT_STRIKE;

	// remembers the cell the hero waited on
	public static class PatientStrikeTracker extends Buff {
		public int pos = -1;
	}
}
