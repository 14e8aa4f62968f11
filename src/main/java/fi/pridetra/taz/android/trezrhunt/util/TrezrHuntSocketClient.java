/*
 * Extends MobileSocketClient with one send method per game request. Each method builds its message
 * with a MobileEventParser builder and passes it to addToSendBuffer. Seven of the nine methods
 * catch the builder's IOException and only print it, so the caller gets no sign of failure.
 * sendCreateGame and sendStartGame throw the IOException to their caller instead.
 */
package fi.pridetra.taz.android.trezrhunt.util;

import java.io.IOException;

import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntSettings;
import fi.pridetra.taz.android.trezrhunt.eventhandling.MobileEventParser;
import fi.pridetra.taz.platform.socket.com.MobileSocketClient;
import fi.pridetra.taz.platform.socket.com.TAZ;

/**
 * The game's client for the master and game servers: each call builds its message with
 * MobileEventParser and queues it for the sender thread.
 */
public class TrezrHuntSocketClient extends MobileSocketClient {

	/**
	 * The id goes straight to MobileSocketClient, and nothing here stops two clients from sharing
	 * one value.
	 */
	public TrezrHuntSocketClient(long imei) {
		super(imei);
	}

	/**
	 * This overload looks games up by position; the one below looks them up by name.
	 */
	public void sendGameListRequest(Location clientLocation) {
		try {
			addToSendBuffer(MobileEventParser.buildGameListRequest(clientLocation));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendGameListRequest(String gameName) {
		try {
			addToSendBuffer(MobileEventParser.buildGameListRequest(gameName));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendJoinGame(int gameId, String name) {
		try {
			addToSendBuffer(MobileEventParser.buildJoinGameMessage(gameId, name));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A failure to build the message reaches the caller, unlike in the catching senders.
	 */
	public void sendCreateGame(TrezrhuntSettings ts, Location creatorLocation, String gameName,
			TAZ.CreateGameData.GameVisibility gameVisibility, String coopTeamName) throws IOException {
		addToSendBuffer(MobileEventParser.buildCreateGameMessage(ts, creatorLocation, gameName,
				gameVisibility, coopTeamName));
	}

	public void sendStartGame() throws IOException {
		addToSendBuffer(MobileEventParser.buildStartGameMessage());
	}

	public void sendCancelGame() {
		try {
			addToSendBuffer(MobileEventParser.buildCancelGameMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendQuitGame() {
		try {
			addToSendBuffer(MobileEventParser.buildQuitGameMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The location's game object id tells the receiver whose position this is.
	 */
	public void sendPlayerLocationUpdate(Location location) {
		try {
			addToSendBuffer(MobileEventParser.buildPlayerLocationUpdateMessage(location));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendSetMineMessage() {
		try {
			addToSendBuffer(MobileEventParser.buildSetMineMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
