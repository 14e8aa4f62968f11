/*
 * Callback that signals a calibration buffer has become ready.
 */
package fi.pridetra.taz.android.trezrhunt;

public interface CalibrationCallback {

	void calibrationBufferReady();

}
