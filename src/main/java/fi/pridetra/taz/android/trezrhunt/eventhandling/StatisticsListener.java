/*
 * Statistics callbacks: TrezrEventSource forwards raw TrezrCom data to statisticsReceived, and
 * statisticsReady takes a Statistics object.
 */
package fi.pridetra.taz.android.trezrhunt.eventhandling;

import fi.pridetra.taz.android.trezrhunt.Statistics;
import fi.pridetra.taz.trezrhunt.socket.com.TrezrCom;

public interface StatisticsListener {

    public void statisticsReceived(TrezrCom.GameSpecificStatisticsData stats);

    public void statisticsReady(Statistics statistics);
}
