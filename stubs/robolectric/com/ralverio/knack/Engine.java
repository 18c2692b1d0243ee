/*
 * Stand-in for the native engine libRmzJni (not here, and not rebuilt): the state behind the
 * Robolectric shadows of the classes with native methods. It records every native call, name and
 * arguments, in one log; answers the settings (system properties) and the item table that the
 * caller fills; and keeps the engine loop of JniRmzSystemRun running until the exit is requested.
 */
package com.ralverio.knack;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayList;
import java.util.List;

@DoNotInstrument
public class Engine {
	public static final String CLIENT_ID = "knack.clientId";
	public static final String CLIENT_SECRET = "knack.clientSecret";
	public static final String SERVER_URL = "knack.serverUrl";

	/** One row of the item table: id, type (0 jewel, 1 card) and the count not yet sent. */
	public static class Item {
		public final String id;
		public final int type;
		public int unsent;

		public Item(String id, int type, int unsent) {
			this.id = id;
			this.type = type;
			this.unsent = unsent;
		}
	}

	public static final List<Item> items = new ArrayList<Item>();
	public static volatile boolean updateItemListAnswer = false;
	public static volatile boolean decodeFileAnswer = true;

	private static final List<String> sLog = new ArrayList<String>();
	private static boolean sExit = false;

	static synchronized void call(String name, Object... args) {
		StringBuilder entry = new StringBuilder(name);
		for ( Object arg : args ) {
			entry.append(' ').append(arg);
		}
		sLog.add(entry.toString());
	}

	/** A copy of the log, oldest call first. */
	public static synchronized List<String> log() {
		return new ArrayList<String>(sLog);
	}

	static synchronized void create() {
		sLog.clear();
		sExit = false;
	}

	static synchronized void requestExit() {
		sExit = true;
		Engine.class.notifyAll();
	}

	static synchronized void runUntilExit() {
		while ( !sExit ) {
			try {
				Engine.class.wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static synchronized Item item(int index) {
		return (index < items.size()) ? items.get(index) : null;
	}

	static synchronized int unsent(int type) {
		int num = 0;
		for ( Item item : items ) {
			num += (item.type == type) ? item.unsent : 0;
		}
		return num;
	}

	static synchronized void sent(int type) {
		for ( Item item : items ) {
			if ( item.type == type ) {
				item.unsent = 0;
			}
		}
	}
}
