/*
 * Callback that receives each batch of client events Game collected during one step.
 */
package fi.pridetra.taz.android.platform;

import fi.pridetra.taz.android.platform.events.ClientEvent;

import java.util.ArrayList;

public interface ClientEventListener {
    public void handleClientEvents(ArrayList<ClientEvent> clientEvents);
}
