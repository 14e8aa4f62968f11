/*
 * Callbacks the socket client uses for received messages and connection loss.
 */
package fi.pridetra.taz.platform.socket.com;

import fi.pridetra.taz.platform.socket.com.TAZ.GameMessage;

public interface TAZCOMListener {

	public void handleGameMessage(GameMessage msg);

	public void connectionLost();
}
