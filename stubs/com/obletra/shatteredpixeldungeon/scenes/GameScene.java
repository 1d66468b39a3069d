// Stand-in for the game's play screen. It holds the cell and item selectors that items open,
// prints the heroes and whose turn it is, and maps typed commands to Multiplayer's submit calls.
package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.multiplayer.Multiplayer;
import com.obletra.shatteredpixeldungeon.multiplayer.MultiplayerCommand.WaitMode;
import com.obletra.shatteredpixeldungeon.multiplayer.MultiplayerEvent;
import com.obletra.shatteredpixeldungeon.ui.PartnerPane;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

public class GameScene extends PixelScene {

	private static IntConsumer cellSelector;
	private static Consumer<Item> itemSelector;

	// the state printed last, so it is printed again only when it changes
	private String shown;

	public static void selectCell( IntConsumer listener ) {
		// Only stores the listener for a later "target" command; the game's GameScene also puts a
		// prompt on screen asking for a cell.
		cellSelector = listener;
	}

	public static void selectItem( Consumer<Item> listener ) {
		// Only stores the listener for a later "select" command; the game's GameScene opens an
		// item window to choose from instead.
		itemSelector = listener;
	}

	public static boolean hasPendingCellSelector() {
		return cellSelector != null;
	}

	public static boolean hasPendingItemSelector() {
		return itemSelector != null;
	}

	public static boolean selectPendingCellFromCommand( int cell ) {
		IntConsumer listener = cellSelector;
		if (listener == null) return false;
		cellSelector = null;
		listener.accept( cell );
		return true;
	}

	public static boolean selectPendingItemFromCommand( Item item ) {
		Consumer<Item> listener = itemSelector;
		if (listener == null) return false;
		itemSelector = null;
		listener.accept( item );
		return true;
	}

	public static void cancelPendingCellSelectorFromCommand() {
		cellSelector = null;
	}

	public static void cancelPendingItemSelectorFromCommand() {
		itemSelector = null;
	}

	@Override
	public void create() {
		super.create();
		add( new PartnerPane() );
		System.out.println( "Commands: cell N, target N, wait, pickup, rest, search, resume, cancel,"
				+ " use ITEM_ID ACTION, select ITEM_ID, quickslot N, back" );
	}

	@Override
	public void update() {
		Multiplayer.pumpCommands();
		if (!Multiplayer.isGuest()) {
			Actor.process();
			String state = describe();
			if (!state.equals( shown )) System.out.println( shown = state );
		} else if (Multiplayer.hasPendingSnapshot()) {
			for (MultiplayerEvent event : Multiplayer.pendingEvents()) {
				if (event.type() == MultiplayerEvent.Type.LOG) GLog.i( event.text() );
				else System.out.println( event.type() + ": actor " + event.actorId()
						+ ", cells " + event.cellA() + " " + event.cellB() );
			}
			Multiplayer.applyPendingSnapshot();
			System.out.println( describe() );
		}
		super.update();
	}

	private static String describe() {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < Dungeon.heroes.size(); i++) {
			Hero hero = Dungeon.heroes.get( i );
			out.append( String.format( "player %d, %s: cell %d, HP %d/%d, items:",
					i, hero.className(), hero.pos, hero.HP, hero.HT ) );
			for (Item item : hero.belongings)
				out.append( ' ' ).append( item.id() ).append( ' ' ).append( item.name() ).append( item.actions( hero ) );
			out.append( '\n' );
		}
		if (Dungeon.level != null) {
			out.append( String.format( "rat: cell %d, HP %d; items lying on cells %s%n",
					Dungeon.level.rat.pos, Dungeon.level.rat.HP, Dungeon.level.heaps.keySet() ) );
		}
		int waiting = Multiplayer.waitingPlayer();
		if (waiting < 0) {
			out.append( "resolving" );
		} else if (waiting == Multiplayer.localPlayer()) {
			out.append( "your turn" );
			if (Multiplayer.hasPendingCellTarget()) out.append( ": choose a cell (target N)" );
			if (Multiplayer.hasPendingItemTarget()) out.append( ": choose an item (select ITEM_ID)" );
		} else {
			out.append( "player " ).append( waiting ).append( "'s turn" );
		}
		return out.toString();
	}

	@Override
	public boolean onInput( String line ) {
		String[] words = line.split( "\\s+" );
		boolean sent;
		try {
			switch (words[0]) {
				case "cell": sent = Multiplayer.submitCell( Integer.parseInt( words[1] ) ); break;
				case "target": sent = Multiplayer.submitTarget( Integer.parseInt( words[1] ) ); break;
				case "wait": sent = Multiplayer.submitWait( WaitMode.ONE_TURN ); break;
				case "pickup": sent = Multiplayer.submitWait( WaitMode.WAIT_OR_PICKUP ); break;
				case "rest": sent = Multiplayer.submitWait( WaitMode.REST_UNTIL_INTERRUPTED ); break;
				case "search": sent = Multiplayer.submitSearch(); break;
				case "resume": sent = Multiplayer.submitResume(); break;
				case "cancel": sent = Multiplayer.submitCancel(); break;
				case "use": sent = Multiplayer.submitItem( localItem( words[1] ), words[2].toUpperCase() ); break;
				case "select": sent = Multiplayer.submitItemSelection( localItem( words[1] ) ); break;
				case "quickslot": sent = Multiplayer.submitQuickslot( Integer.parseInt( words[1] ) ); break;
				default: return super.onInput( line );
			}
		} catch (RuntimeException e) {
			System.out.println( "usage: " + words[0] + " needs a number" + (words[0].equals( "use" ) ? " and an action" : "") );
			return true;
		}
		System.out.println( sent ? "sent" : "not sent" );
		return true;
	}

	private static Item localItem( String id ) {
		return Multiplayer.findItem( Dungeon.heroes.get( Multiplayer.localPlayer() ), Long.parseLong( id ) );
	}

	@Override
	protected void onBackPressed() {
		Multiplayer.leaveNetwork();
		ObleTraDungeon.switchScene( TitleScene.class );
	}
}
