package com.prilenex.service.beatlight.interfaces;

/**
 * Marks the receiver of the scanner's results (BeatlightScannerManager.syncServiceManager).
 */
public interface BeatlightScannerInterface {
}
