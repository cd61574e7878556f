/*
 * Bridges a video player, a sync server and a Bluetooth LE light device. It checks that network,
 * Bluetooth and GPS are on, scans for the device and connects to it, fetches timed sync data over
 * HTTP, and writes the frame for the current playback position to the device. Connection steps go
 * through handleStatus, a recursive state machine that stores each status in connectionStatus and
 * reports it to the listener. pendingStatus names the step to resume after a passing device check
 * or after a ready connection ends. startSync fetches sync info and then sync data, and starts a
 * background thread. That thread reads the volatile playing and playbackPosition fields set by
 * onVideoStatusChanged and sends a frame whenever the sync index changes.
 */
package com.prilenex.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.prilenex.service.beatlight.classmodels.BeatlightInfo;
import com.prilenex.service.beatlight.interfaces.BeatlightControlInterface;
import com.prilenex.service.beatlight.interfaces.BeatlightScannerInterface;
import com.prilenex.service.beatlight.manager.BeatlightControlManager;
import com.prilenex.service.beatlight.manager.BeatlightScannerManager;
import com.prilenex.service.beatlight.scanner.Scanner;
import com.prilenex.service.beatlight.scanner.ScannerStateLiveData;
import com.prilenex.service.classmodels.ApiStatus;
import com.prilenex.service.classmodels.SyncData;
import com.prilenex.service.classmodels.SyncDataManager;
import com.prilenex.service.classmodels.SyncInfo;
import com.prilenex.service.utils.CheckUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import no.nordicsemi.android.ble.ConnectRequest;
import no.nordicsemi.android.ble.ReadRequest;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The control manager comes from the static BeatlightControlManager.instance and the scan lists
 * are static, so every instance shares them. Callbacks from the scanner, control and API layers
 * arrive through the three interfaces implemented here.
 */
public class BeatSyncServiceManager implements BeatlightScannerInterface, BeatlightControlInterface, BeatSyncApiInterface
{
	/**
	 * Passed to the listener by notifyError. During a device check, handleStatus raises
	 * ERROR_NETWORK_NOT_CONNECTED, ERROR_BLUETOOTH_DISABLE and ERROR_GPS_DISABLE, one for each
	 * failing part, and raises ERROR_OK when all three pass.
	 */
	public enum ErrorStatus {
		ERROR_OK , 
		ERROR_NETWORK_NOT_CONNECTED ,
		ERROR_BLUETOOTH_DISABLE ,
		ERROR_GPS_DISABLE ,
		ERROR_SCAN_DEVICE_NO ,
		ERROR_DEVICE_LOST ,
	}

	/**
	 * Held in connectionStatus by handleStatus. The NATIVE_ values cover the network, Bluetooth
	 * and GPS check; the DEVICE_ values cover scanning, connecting and disconnecting. Values whose
	 * case in handleStatus is empty, such as DEVICE_SCANNING, are only stored and reported.
	 */
	public enum ConnectionStatus {
		IDLE ,
		NATIVE_DEVICE_CHECK ,
		NATIVE_DEVICE_ERROR ,
		NATIVE_DEVICE_RESTORED ,
		DEVICE_SCAN_START ,
		DEVICE_SCANNING ,
		DEVICE_SCAN_DISCOVERED ,
		DEVICE_SCAN_STOP ,
		DEVICE_CONNECT_START ,
		DEVICE_CONNECTING ,
		DEVICE_CONNECTED ,
		DEVICE_DISCONNECT_START ,
		DEVICE_DISCONNECTING ,
		DEVICE_DISCONNECTED ,
		DEVICE_LOST ,
	}

	/**
	 * Raw lists shared by every instance. setScanFilters replaces them rather than editing them,
	 * and either one becomes null when setScanFilters is given null. DEVICE_SCAN_START hands both
	 * on to the scanner manager.
	 */
	public static ArrayList scanFilters = new ArrayList<>();
	public static ArrayList scanAddresses = new ArrayList<>();

	/**
	 * Set by readDeviceInfo and cleared by collectInfo once seven info callbacks have arrived. The
	 * callbacks count only while it is true.
	 */
	public boolean collectingInfo = false;
	public int infoReadCount = 0;
	public BeatlightInfo beatlightInfo;

	public final ContextWrapper context; 
	public BeatlightScannerManager scannerManager;
	public BeatlightControlManager controlManager;

	// Connection
	public ConnectionStatus connectionStatus;

	// Scanner
	public DiscoveredBluetoothDevice scannedDevice = null;

	// Control
	public DiscoveredBluetoothDevice connectTarget = null;
	public boolean connectTargetSet = false;

	// Listener
	public BeatSyncServiceInterface listener;
	public boolean deviceReady;
	/**
	 * The status that handleStatus runs next, both after a passing NATIVE_DEVICE_CHECK and after
	 * DEVICE_DISCONNECTED ends a ready connection. startScanByAddress sets it to
	 * DEVICE_SCAN_START. As a result, a scan requested while the check fails still starts later,
	 * once a receiver reruns the check and it passes.
	 */
	public ConnectionStatus pendingStatus = ConnectionStatus.IDLE;

	// Api
	public final BeatSyncApi api;
	/**
	 * Sent as the syncKey query parameter by requestSyncInfo. retryCount counts the extra requests
	 * shouldGiveUpSyncInfo has made, and startSync resets it to 0.
	 */
	public String syncKey;
	public int retryCount;

	// Sync Thread
	public SyncInfo syncInfo = new SyncInfo();
	/**
	 * Shared with the sync thread. onSyncDataReceived replaces the list inside this object but
	 * never the object itself, so the thread always holds the current manager.
	 */
	public final SyncDataManager syncDataManager = new SyncDataManager();
	/**
	 * syncThread also serves as the stop signal: the runnable leaves once this field no longer
	 * points at its own thread. playing and playbackPosition are written by onVideoStatusChanged
	 * and read by that thread, and being volatile makes each write visible to it.
	 */
	public volatile Thread syncThread;
	public volatile boolean playing = false;
	public volatile long playbackPosition = 0;
	public volatile boolean syncRunning;

	/**
	 * Receivers registered without a handler run onReceive on the main thread. Each receiver
	 * follows one rule. Losing its resource starts NATIVE_DEVICE_CHECK, which fails and reports
	 * errors. Regaining the resource reruns the check only from NATIVE_DEVICE_ERROR, so any other
	 * status is left alone. The receivers are registered last, after every field they touch is
	 * set.
	 */
	public BeatSyncServiceManager(ContextWrapper context)
	{
		BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
		{
			@Override
			public final void onReceive(Context context, Intent intent) {
				ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				ConnectionStatus status = ConnectionStatus.NATIVE_DEVICE_CHECK;
				boolean available = false;

				if( networkInfo != null && networkInfo.isConnectedOrConnecting() ) {
					available = true;
				}

				if( available == false ) {
					handleStatus( status );
				} else {
					if( connectionStatus == ConnectionStatus.NATIVE_DEVICE_ERROR ) {
						handleStatus( status );
					}
				}
			}
		};

		BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
		{
			@Override
			public final void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if( action.equals( BluetoothAdapter.ACTION_STATE_CHANGED ) )
				{
					// A missing extra yields BluetoothAdapter.ERROR, which matches neither case.
					// The turning-on and turning-off states are ignored as well.
					final int state = intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR );

					ConnectionStatus status = ConnectionStatus.NATIVE_DEVICE_CHECK;

					switch( state )
					{
					case BluetoothAdapter.STATE_OFF :
						handleStatus( status );
						break ;

					case BluetoothAdapter.STATE_ON :
						if( connectionStatus == ConnectionStatus.NATIVE_DEVICE_ERROR ) {
							handleStatus( status );
						}
						break;
					}
				}
			}
		};

		BroadcastReceiver locationReceiver = new BroadcastReceiver()
		{
			@Override
			public final void onReceive(Context context, Intent intent) {
				boolean enabled = CheckUtils.isLocationEnabled(context);
				ConnectionStatus status = ConnectionStatus.NATIVE_DEVICE_CHECK;

				if( enabled == false ) {
					handleStatus( status );
				} else {
					if( connectionStatus == ConnectionStatus.NATIVE_DEVICE_ERROR ) {
						handleStatus( status );
					}
				}
			}
		};
		
		this.context = context;
		
		listener = null;

		connectionStatus = ConnectionStatus.IDLE;

		// In a new object both fields are still null, so both branches run. The control manager is
		// built only once and kept in the static instance for later objects.
		if( this.scannerManager == null ) {
			this.scannerManager = BeatlightScannerManager.getInstance( context );
		}

		if( this.controlManager == null ) {
			if( BeatlightControlManager.instance == null ) {
				BeatlightControlManager.instance = new BeatlightControlManager( context );
			}
			this.controlManager = BeatlightControlManager.instance;
		}

		this.api = new BeatSyncApi();
		new OkHttpClient();
		this.api.listener = this;
		context.registerReceiver( connectivityReceiver, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
		context.registerReceiver( bluetoothReceiver, new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED ) );
		context.registerReceiver( locationReceiver, new IntentFilter( LocationManager.MODE_CHANGED_ACTION ) );
	}

	/**
	 * Each non-null input is copied into a fresh list, so later edits to the caller's list do not
	 * reach the scan. A null input sets the matching static list to null instead of emptying it.
	 * The new lists take effect at the next DEVICE_SCAN_START, which copies them into
	 * BeatlightScannerManager.
	 */
	public static void setScanFilters( ArrayList inputScanFilters, ArrayList inputScanAddresses )
	{
		if( inputScanFilters != null )
		{
			BeatSyncServiceManager.scanFilters = new ArrayList();
			BeatSyncServiceManager.scanFilters.clear();
			BeatSyncServiceManager.scanFilters.addAll( inputScanFilters );
		} else {
			BeatSyncServiceManager.scanFilters = null;
		}
		
		if( inputScanAddresses != null )
		{
			BeatSyncServiceManager.scanAddresses = new ArrayList();
			BeatSyncServiceManager.scanAddresses.clear();
			BeatSyncServiceManager.scanAddresses.addAll( inputScanAddresses );
		} else {
			BeatSyncServiceManager.scanAddresses = null;
		}
	}

	/**
	 * writeCommand drops the data unless deviceReady is set and the hex decodes to 20 bytes. The
	 * listener gets the same string whether or not it was written.
	 */
	public final void sendSyncData(String sendingData) {

		writeCommand( sendingData );

		BeatSyncServiceInterface listener = this.listener;
		if (listener != null) {
			listener.onDeviceMessage( sendingData );
		}
	}

	public final void notifyPlayerStatus( SyncPlayerStatus playerStatus )
	{
		BeatSyncServiceInterface listener = this.listener;
		if (listener != null) {
			listener.onSyncPlayerStatusChanged( playerStatus );
		}
	}
	
	/**
	 * The CUED, BUFFERING, PAUSED and ENDED cases send the frame for playedTime at once through
	 * seekTo, so the light matches a position that the thread is not sending while playing is
	 * false. An empty frame is skipped. VIDEO_PLAYER_VIDEO_ID has no case here and only updates
	 * playbackPosition.
	 */
	public final void onVideoStatusChanged(VideoPlayerStatus videoStatus, long playedTime)
	{
		SyncDataManager syncDataManager;
		SyncData syncData;

		this.playbackPosition = playedTime;
		

		switch( videoStatus )
		{
		case VIDEO_PLAYER_CUED :
			syncDataManager = this.syncDataManager;
			syncData = syncDataManager.seekTo( this.playbackPosition );
			if( syncData.getData().length() > 0 )
			{
				sendSyncData( syncData.getData() );
			}
			break;

		case VIDEO_PLAYER_BUFFERING :
			this.playing = false;

			syncDataManager = this.syncDataManager;
			if( syncDataManager != null )
			{
				syncData = syncDataManager.seekTo( playedTime );
				if( syncData.getData().length() > 0 )
				{
					sendSyncData( syncData.getData() );
				}
			}
			break;

		case VIDEO_PLAYER_PLAYING :
			// The thread takes over from here on its next pass, sending a frame only when the sync
			// index differs from the last one it sent.
			this.playing = true;
			this.playbackPosition = playedTime;
			break;

		case VIDEO_PLAYER_PAUSED :

			this.playing = false;

			syncDataManager = this.syncDataManager;
			if( syncDataManager != null )
			{
				syncData = syncDataManager.seekTo( playedTime );
				if( syncData.getData().length() > 0 )
				{
					sendSyncData( syncData.getData() );
				}
			}
			break;

		case VIDEO_PLAYER_ENDED :

			this.playbackPosition = playedTime;
			this.playing = false;

			syncDataManager = this.syncDataManager;
			if( syncDataManager != null )
			{
				syncData = syncDataManager.seekTo( playedTime );
				if( syncData.getData().length() > 0 )
				{
					sendSyncData( syncData.getData() );
				}
			}
			break;

		case VIDEO_PLAYER_UNSTARTED :
			this.playing = false;
			break;

		case VIDEO_PLAYER_ERROR :
			this.playing = false;
			break;
			
		case VIDEO_PLAYER_NONE :
			this.playing = false;
			break;
		}
	}

	/**
	 * Narrows the scan to one address with no scan filters, then runs the device check with
	 * DEVICE_SCAN_START pending. If network, Bluetooth and GPS are on, the scan starts at once;
	 * otherwise it starts when a receiver reruns the check from NATIVE_DEVICE_ERROR and the check
	 * passes.
	 */
	public final void startScanByAddress( String addressString )
	{
		ArrayList<String> addresses = new ArrayList<String>();

		this.connectionStatus.toString();

		addresses.clear();
		addresses.add( addressString );

		setScanFilters( null, addresses );

		this.pendingStatus = ConnectionStatus.DEVICE_SCAN_START;
		handleStatus( ConnectionStatus.NATIVE_DEVICE_CHECK );
	}

	/**
	 * requestSyncInfo only enqueues an HTTP call, so the thread starts before any data is loaded.
	 * It idles in 100 ms sleeps until syncDataManager.loaded and playing are both true. A second
	 * call while a thread runs keeps that thread, resets the key and retry count, and requests the
	 * info again.
	 */
	public final void startSync( String inputSyncKey )
	{
		notifyPlayerStatus( SyncPlayerStatus.SYNC_PLAYER_INIT );
		
		this.syncKey = inputSyncKey;
		this.retryCount = 0;
		requestSyncInfo();

		this.syncRunning = true;

		notifyPlayerStatus( SyncPlayerStatus.SYNC_PLAYER_STARTED );

		if (syncThread == null) {
			syncThread = new Thread(new SyncPlayerRunnable());
			syncThread.start();
		}
	}

	/**
	 * Clearing syncThread makes the runnable leave at its next check, and the interrupt cuts any
	 * sleep short. The two fixed commands go through sendSyncData, so they reach the device only
	 * while deviceReady is true, but they reach the listener either way.
	 */
	public final void stopSync()
	{
		this.syncRunning = false;

		notifyPlayerStatus( SyncPlayerStatus.SYNC_PLAYER_STOPPED );

		if (syncThread != null) {
			syncThread.interrupt();
			syncThread = null;
		}

		sendSyncData("0100000000000000000000000000000000000000");
		sendSyncData("1300000000000000000000000000000000000000");
		
	}
	
	/**
	 * Each pass with data loaded and playing true asks the manager for the frame at
	 * playbackPosition. The frame is sent only when its sync index differs from the last one sent.
	 * index starts at -1, so a first frame with any other index is sent. A new thread starts again
	 * from -1.
	 */
	public class SyncPlayerRunnable implements Runnable 
	{
		@Override
		public final void run() 
		{
			int counter = 0;
			int index = -1;

			while (true) 
			{
				// A stopped sync, or a thread that stopSync has let go, waits 100 ms more and
				// leaves, so a quick startSync never finds two threads running.
				if( syncRunning == false || syncThread != Thread.currentThread() ) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					break;
				}

				// Any exception in a pass is swallowed and the loop goes on. This includes an
				// interrupt from stopSync during a sleep and a missing sync type. Only the check
				// above ends the loop.
				try {
					SyncDataManager syncDataManager = BeatSyncServiceManager.this.syncDataManager;

					if( syncDataManager.loaded == true && playing == true ) {
						SyncData syncData = syncDataManager.updateCurrentData( playbackPosition );
						if( syncData.getData().length() > 0 ) {
							if( index != syncData.getSync() ) {
								index = syncData.getSync();
								sendSyncData( syncData.getData() );
							}
						}
						// Passes are at least 10 ms apart, and 1 s more while no device is
						// connected. The refresh counters below advance only on connected passes.
						Thread.sleep( 10 );

						if( connectionStatus != ConnectionStatus.DEVICE_CONNECTED ) {
							Thread.sleep( 1000 );
							continue ;
						}
						
						// Periodically refresh the sync data from the server
						if( syncInfo.getSyncType().equals( "REALTIME" ) ) {
							// counter++ >= 10 first holds on the 11th connected pass, when counter
							// is 10, so REALTIME data is requested again about every 11 passes, at
							// least 110 ms apart. LIVE waits 1001 passes, which is at least about
							// 10 s.
							if( counter++ >= 10 ) {
								requestSyncData( syncInfo.getSyncPath() );
								counter = 0;
							}
						}
						
						if( syncInfo.getSyncType().equals( "LIVE" ) )
						{
							if( counter++ >= 1000 ) {
								requestSyncData( syncInfo.getSyncPath() );
								counter = 0;
							}
						}
					} else {
						Thread.sleep( 100 );
					}
				} catch(Exception e) { 

				}
			}
		}
	}

	/**
	 * Maps the control layer's codes 0 to 3 onto connecting, connected, disconnecting and
	 * disconnected. Any other code is ignored and leaves connectionStatus as it is.
	 */
	public final void onConnectionStateChanged(int state)
	{
		switch( state ) {
		case 0 :
			handleStatus( ConnectionStatus.DEVICE_CONNECTING );
			break;

		case 1 :
			handleStatus( ConnectionStatus.DEVICE_CONNECTED );
			break;

		case 2 :
			handleStatus( ConnectionStatus.DEVICE_DISCONNECTING );
			break;

		case 3 :
			handleStatus( ConnectionStatus.DEVICE_DISCONNECTED );
			break;
		}
	}

	public final void onDeviceLost() {
		handleStatus( ConnectionStatus.DEVICE_LOST );
	}

	/**
	 * Starts a fresh BeatlightInfo filled with empty strings and queues seven characteristic
	 * reads. The callbacks below each count one result while collectingInfo is set, whichever
	 * callback it comes from, and collectInfo reports the info at the seventh. If fewer than seven
	 * arrive, collection stays open and nothing is reported until a later call restarts the count.
	 */
	public final void readDeviceInfo()
	{
		BeatlightControlManager controlManager = this.controlManager;

		if( controlManager != null )
		{
			BeatlightInfo beatlightInfo = new BeatlightInfo();

			beatlightInfo.name = new String();
			beatlightInfo.address = new String();
			beatlightInfo.rssi = new String();
			new String();
			new String();
			beatlightInfo.firmwareRevision = new String();
			beatlightInfo.modelName = new String();
			beatlightInfo.serialNumber = new String();
			new String();

			this.beatlightInfo = beatlightInfo;
			this.collectingInfo = true;
			this.infoReadCount = 0;

			ReadRequest request = controlManager.readCharacteristic( controlManager.batteryLevelCharacteristic );
			request.with( controlManager.batteryLevelCallback );
			request.enqueue();
			request = controlManager.readCharacteristic( controlManager.manufactureNameCharacteristic );
			request.with( controlManager.manufactureNameCallback );
			request.enqueue();
			request = controlManager.readCharacteristic( controlManager.modelNameCharacteristic );
			request.with( controlManager.modelNameCallback );
			request.enqueue();
			request = controlManager.readCharacteristic( controlManager.serialNumberCharacteristic );
			request.with( controlManager.serialNumberCallback );
			request.enqueue();
			request = controlManager.readCharacteristic( controlManager.hardwareRevisionCharacteristic );
			request.with( controlManager.hardwareRevisionCallback );
			request.enqueue();
			request = controlManager.readCharacteristic( controlManager.firmwareRevisionCharacteristic );
			request.with( controlManager.firmwareRevisionCallback );
			request.enqueue();
			request = controlManager.readCharacteristic( controlManager.softwareRevisionCharacteristic );
			request.with( controlManager.softwareRevisionCallback );
			request.enqueue();
		}
	}

	/**
	 * The name and manufacturer values are not stored here; collectInfo takes the name and address
	 * from the BluetoothDevice instead.
	 */
	@Override
	public final void onNameRead(BluetoothDevice device, String name)
	{
		if( this.collectingInfo ) {
			this.infoReadCount++;
			collectInfo(device);
		}
	}

	@Override
	public final void onManufacturerRead(BluetoothDevice device, String name)
	{
		if( this.collectingInfo ) {
			this.infoReadCount++;
			collectInfo(device);
		}
	}

	@Override
	public final void onModelRead(BluetoothDevice device, String name)
	{
		if( this.collectingInfo ) {
			BeatlightInfo beatlightInfo = this.beatlightInfo;
			beatlightInfo.modelName = name;
			this.infoReadCount++;
			collectInfo(device);
		}
	}

	@Override
	public final void onHardwareRead(BluetoothDevice device, String name)
	{
		if( this.collectingInfo ) {
			this.infoReadCount++;
			collectInfo(device);
		}
	}

	@Override
	public final void onFirmwareRead(BluetoothDevice device, String name)
	{
		if( this.collectingInfo ) {
			BeatlightInfo beatlightInfo = this.beatlightInfo;
			beatlightInfo.firmwareRevision = name; 
			this.infoReadCount++;
			collectInfo(device);
		}
	}

	@Override
	public final void onSerialRead(BluetoothDevice device, String name)
	{
		if( this.collectingInfo ) {
			BeatlightInfo beatlightInfo = this.beatlightInfo;
			beatlightInfo.serialNumber = name;
			this.infoReadCount++;
			collectInfo(device);
		}
	}

	/**
	 * The RSSI is stored as a decimal string, so -67 becomes "-67". It counts like the reads, so a
	 * signal report during collection moves the count toward seven.
	 */
	@Override
	public final void onSignalStrength(BluetoothDevice device, int rssiStrength)
	{
		String strength = Integer.toString( rssiStrength );
		if( this.collectingInfo ) {
			BeatlightInfo beatlightInfo = this.beatlightInfo;
			beatlightInfo.rssi = strength;
			this.infoReadCount++;
			collectInfo(device);
		}
	}

	/**
	 * data[0] is passed on as the button id, and data[1] picks the status: 0 release, 1 push, 11
	 * click, 12 double click, 13 long push. Any other code keeps the BUTTON_RELEASE default, so
	 * data {2, 5} reports button 2 released. data needs at least two elements and a listener must
	 * be set.
	 */
	@Override
	public final void onButtonEvent(BluetoothDevice device, int[] data) {
		int buttonId = data[0];
		int buttonEvent = data[1];
		ButtonStatus buttonStatus = ButtonStatus.BUTTON_RELEASE;

		switch( buttonEvent )
		{
		case 0 :
			buttonStatus = ButtonStatus.BUTTON_RELEASE;
			break;

		case 1 :
			buttonStatus = ButtonStatus.BUTTON_PUSH;
			break;

		case 11 :
			buttonStatus = ButtonStatus.BUTTON_CLICK;
			break;

		case 12 :
			buttonStatus = ButtonStatus.BUTTON_DOUBLE_CLICK;
			break;

		case 13 :
			buttonStatus = ButtonStatus.BUTTON_LONG_PUSH;
			break;
		}

		this.listener.onButtonStatusChanged( buttonId, buttonStatus );
	}

	/**
	 * This callback and the raw-packet callbacks below are accepted and do nothing.
	 */
	@Override
	public final void onFlagRead(BluetoothDevice device, boolean flag) {

	}

	@Override
	public final void onRawPacket(BluetoothDevice device, byte[] data) {

	}

	@Override
	public final void onRawWrite(BluetoothDevice device, byte[] data) {

	}

	@Override
	public final void onRawNotify(BluetoothDevice device, byte[] data) {

	}

	@Override
	public final void onRawIndicate(BluetoothDevice device, byte[] data) {

	}

	/**
	 * Forwards the error to the listener when one is set. The switch that follows takes no action
	 * for any value.
	 */
	public final void notifyError( ErrorStatus errorStatus )
	{
		BeatSyncServiceInterface beatSyncServiceInterface = this.listener;

		errorStatus.toString();

		if( beatSyncServiceInterface != null ) {
			beatSyncServiceInterface.onErrorStatusChanged( errorStatus );
		}

		switch( errorStatus )
		{
		case ERROR_OK :
			break ;

		case ERROR_NETWORK_NOT_CONNECTED :
			break ;

		case ERROR_BLUETOOTH_DISABLE :
			break ;

		case ERROR_GPS_DISABLE :
			break ;

		case ERROR_SCAN_DEVICE_NO :
			break ;

		case ERROR_DEVICE_LOST :
			break ;
		}
	}

	/**
	 * Statuses are stored and reported only after the switch, so nested calls finish first and the
	 * outermost status is the one left in connectionStatus. For example, a passing
	 * NATIVE_DEVICE_CHECK with pendingStatus DEVICE_SCAN_START reports NATIVE_DEVICE_RESTORED,
	 * DEVICE_SCANNING, DEVICE_SCAN_START, then NATIVE_DEVICE_CHECK.
	 * A failing check is the exception: it ends in NATIVE_DEVICE_ERROR and is not reported itself.
	 */
	public final void handleStatus(ConnectionStatus status)
	{
		status.toString();

		switch( status )
		{
		case IDLE :
			break ;

		case NATIVE_DEVICE_CHECK :
			{
				// Each failing part is reported on its own before the outcome is decided, so a
				// listener may see up to three errors for one check.
				ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				boolean available = false;

				if( networkInfo != null && networkInfo.isConnectedOrConnecting() ) {
					available = true;
				}

				if( available == false ) {
					notifyError( ErrorStatus.ERROR_NETWORK_NOT_CONNECTED );
				}

				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				boolean bluetooth = false;

				if( bluetoothAdapter != null && bluetoothAdapter.isEnabled() ) {
					bluetooth = true;
				}

				if( bluetooth == false ) {
					notifyError( ErrorStatus.ERROR_BLUETOOTH_DISABLE );
				}

				LocationManager locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
				boolean gps = false;

				// Only the GPS provider counts, so location that relies only on other providers
				// still fails the check with ERROR_GPS_DISABLE.
				if( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
					gps = true;
				}

				if( gps == false ) {
					notifyError( ErrorStatus.ERROR_GPS_DISABLE );
				}

				if( available == true && bluetooth == true && gps == true )
				{
					handleStatus( ConnectionStatus.NATIVE_DEVICE_RESTORED );
					// pendingStatus runs before ERROR_OK is sent, so a scan it starts has already
					// been reported when the listener learns the check passed.
					handleStatus( this.pendingStatus );
					notifyError( ErrorStatus.ERROR_OK );
				} else {
					handleStatus( ConnectionStatus.NATIVE_DEVICE_ERROR );
					// A failing check ends in NATIVE_DEVICE_ERROR, from which the receivers rerun it.
					return ;
				}
				
			}
			break ;

		case NATIVE_DEVICE_ERROR :
			break ;

		case NATIVE_DEVICE_RESTORED :
			break ;

		case DEVICE_SCAN_START :
			{
				ArrayList scanFilters = BeatSyncServiceManager.scanFilters;
				ArrayList scanAddresses = BeatSyncServiceManager.scanAddresses;

				BeatlightScannerManager scannerManager = this.scannerManager;
				if( scannerManager != null )
				{
					Scanner scanner = scannerManager.scanner;
					// A scan that is already running is left as it is, with its filters unchanged,
					// and only DEVICE_SCANNING is reported.
					boolean scanning = (scanner != null && scanner.stateLiveData != null) ? scanner.stateLiveData.scanning : false;
					ConnectionStatus nextStatus = ConnectionStatus.DEVICE_SCANNING;

					if( scanning == true ) 
					{
						handleStatus( nextStatus );
					} else {

						this.scannedDevice = null;

						// DEVICE_SCAN_STOP sets this static reference back to null.
						BeatlightScannerManager.syncServiceManager = this;

						BeatlightScannerManager manager = this.scannerManager;
						Objects.toString( scanFilters );
						Objects.toString( scanAddresses );

						scanner = manager.scanner;
						scanning = (scanner != null && scanner.stateLiveData != null) ? scanner.stateLiveData.scanning : false;

						if( scanning == false ) {
							BeatlightScannerManager.scanFilters = scanFilters;
							BeatlightScannerManager.scanAddresses = scanAddresses;

							// Scan timeout after 10 seconds
							manager.handler.sendEmptyMessageDelayed( 1000, 10000L );
							manager.deviceFound = false;
							manager.discoveredDevice = null;

							// The scanner being replaced stops taking broadcasts.
							if( scanner != null ) {
								Scanner.appContext.unregisterReceiver( scanner.stateReceiver );
								Scanner.appContext.unregisterReceiver( scanner.locationReceiver );
							}
							Scanner newScanner = new Scanner( BeatlightScannerManager.context, BeatlightScannerManager.scanFilters, BeatlightScannerManager.scanAddresses );
							manager.scanner = newScanner;

							ScannerStateLiveData scannerState = newScanner.stateLiveData;
							if( scannerState == null || scannerState.scanning == false ) {
								// The scan uses low latency, a 100 ms report delay and no hardware
								// batching. startScan gets an empty filter list, so the scan
								// itself is unfiltered and the two lists reach only the Scanner
								// constructor.
								ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
								settingsBuilder.setScanMode( ScanSettings.SCAN_MODE_LOW_LATENCY );
								settingsBuilder.setReportDelay( 100L );
								settingsBuilder.setUseHardwareBatchingIfSupported( false );
								ScanSettings settings = settingsBuilder.build();

								BluetoothLeScannerCompat bluetoothScanner = BluetoothLeScannerCompat.getScanner();
								ScanCallback scanCallback = newScanner.scanCallback;
								if( scanCallback == null ) {
									throw new IllegalArgumentException( "callback is null" );
								}
								// Scan callbacks are delivered on the main thread.
								Handler handler = new Handler( Looper.getMainLooper() );
								bluetoothScanner.startScan( Collections.EMPTY_LIST, settings, scanCallback, handler );

								scannerState.scanning = true;
								scannerState.postValue( scannerState );
							}

							manager.scanner.managerRef = manager;
						}

						handleStatus( nextStatus );
					}
				}
			}
			break ;

		case DEVICE_SCANNING :

			break ;

		case DEVICE_SCAN_DISCOVERED : 

			// Trace: DEVICE_SCAN_DISCOVERED reports IDLE, then DEVICE_SCAN_STOP, then itself, and
			// connectionStatus ends as DEVICE_SCAN_DISCOVERED.
			handleStatus( ConnectionStatus.DEVICE_SCAN_STOP );
			break ;

		case DEVICE_SCAN_STOP : 
			{
				BeatlightScannerManager scannerManager = this.scannerManager;
				if( scannerManager != null )
				{
					BeatlightScannerManager.syncServiceManager = null;
					scannerManager.stopScan();
				}

				handleStatus( ConnectionStatus.IDLE );
			}
			break ;

		case DEVICE_CONNECT_START : 

			{
				// scannedDevice must be set before this status is handled. The connect request is
				// queued, not awaited, and is retried once after 100 ms.
				BeatlightControlManager controlManager = this.controlManager;

				DiscoveredBluetoothDevice scannedDevice = this.scannedDevice;

				if( controlManager != null )
				{
					controlManager.syncServiceManager = this;
					scannedDevice.device.getAddress();

					BluetoothDevice device = controlManager.device = scannedDevice.device;
					ConnectRequest request = controlManager.connect( device );
					request.retry( 1, 100 );
					request.enqueue();
				}
			}

			break ;

		case DEVICE_CONNECTING : 

			break ;

		case DEVICE_CONNECTED : 

			// deviceReady gates every write in sendLedColor and writeCommand. DEVICE_DISCONNECTED,
			// DEVICE_LOST and resetConnectTarget clear it.
			// The connection waited for is made, so a link loss hands on IDLE, not a reconnection.
			this.connectTarget = this.scannedDevice;
			this.deviceReady = true;
			this.pendingStatus = ConnectionStatus.IDLE;

			break ;

		case DEVICE_DISCONNECT_START : 
			{
				BeatlightControlManager controlManager = this.controlManager;
				if( controlManager != null )
				{
					Objects.toString( controlManager.device );
					// This only queues the disconnect. deviceReady stays true until
					// DEVICE_DISCONNECTED or DEVICE_LOST is handled.
					controlManager.disconnect().enqueue();
				}
			}
			break ;

		case DEVICE_DISCONNECTING : 

			break ;

		case DEVICE_DISCONNECTED : 
			{
				// The end of a ready connection hands on the status that waits for it, such as
				// the IDLE that disconnectDevice sets. A repeated report finds deviceReady false.
				boolean handOn = this.deviceReady;

				this.connectTarget = null;
				this.deviceReady = false;

				if( handOn ) {
					handleStatus( this.pendingStatus );
				}
			}

			break ;

		case DEVICE_LOST : 
			{
				// Unlike DEVICE_DISCONNECTED, a loss does not hand on pendingStatus. It queues a
				// disconnect and clears the target and readiness at once.
				BeatlightControlManager controlManager = this.controlManager;
				if( controlManager != null )
				{
					Objects.toString( controlManager.device );
					controlManager.disconnect().enqueue();
				}
			}

			connectTarget = null;
			deviceReady = false;

			break ;
		}

		status.toString();

		this.connectionStatus = status;
		BeatSyncServiceInterface beatSyncServiceInterface = this.listener;

		if( beatSyncServiceInterface != null ) {
			beatSyncServiceInterface.onConnectionStatusChanged( status );
		}
	}

	/**
	 * Stops device writes without sending a disconnect and without running pendingStatus. A later
	 * DEVICE_DISCONNECTED then finds deviceReady false and hands nothing on.
	 */
	public final void resetConnectTarget()
	{
		this.connectTarget = null;
		this.deviceReady = false;
	}

	/**
	 * Writes an 8-byte packet to the control characteristic: 1, 0, 0, red, green, blue, 0, 0. Each
	 * colour keeps only its low 8 bits, so 255 is sent as 0xFF and 256 as 0. Nothing is written
	 * while deviceReady is false.
	 */
	public final void sendLedColor( int red, int green, int blue)
	{
		BeatlightControlManager controlManager = this.controlManager;

		if( controlManager != null && this.deviceReady == true ) {
			byte[] reserved = new byte[2];
			byte[] data = new byte[8];

			reserved[0] = (byte)0;
			reserved[1] = (byte)0;

			data[0] = (byte)1;
	        data[1] = (byte)0;
	        data[2] = (byte)0;
	        data[3] = (byte)red;
	        data[4] = (byte)green;
	        data[5] = (byte)blue;
	        data[6] = (byte)reserved[0];
	        data[7] = (byte)reserved[1];
			
			controlManager.writeCharacteristic( controlManager.controlCharacteristic, data ).enqueue();
		}
	}

	/**
	 * Decodes the hex string and writes it to ver2Characteristic only when it yields exactly 20
	 * bytes. Any other length is dropped without notice.
	 */
	public final void writeCommand(String command)
	{
		BeatlightControlManager controlManager = this.controlManager;

		if( controlManager != null && this.deviceReady == true ) {
			byte[] serial = BeatlightControlManager.hexToBytes( command );

			if( serial.length == 20 ) {
				controlManager.writeCharacteristic( controlManager.ver2Characteristic, serial ).enqueue();
			}

			BeatlightControlManager.bytesToHex( serial );
		}
	}

	/**
	 * Called after each counted callback. On the first count, when infoReadCount is 1, it fills
	 * the name and address from the device. At 7 it reports the info and ends collection. Counts 2
	 * to 6 change nothing here.
	 */
	public final void collectInfo( BluetoothDevice device )
	{
		if( this.infoReadCount < 2 ) 
		{
			this.beatlightInfo.name = device.getName();
			this.beatlightInfo.address = device.getAddress();
		}
		
		else if( this.infoReadCount == 7 )
		{
			this.listener.onBeatlightInfoChanged( this.beatlightInfo );

			this.collectingInfo = false;
		}
	}

	/**
	 * Adds syncKey as a query parameter, so key k1 gives the base URL followed by ?syncKey=k1. It
	 * then resets api.syncInfoStatus and enqueues the call, and OkHttp runs SyncInfoCallback on
	 * its own thread. A base URL that HttpUrl cannot parse throws inside the try; the exception is
	 * printed and no request goes out.
	 */
	public final void requestSyncInfo()
	{
		BeatSyncApi api = this.api;

		if( api != null )
		{
			String baseUrl = syncBaseUrl();
			String key = this.syncKey;

			try {
				okhttp3.HttpUrl.Builder urlBuilder = HttpUrl.get( baseUrl ).newBuilder();
				urlBuilder.addQueryParameter("syncKey", key);
				HttpUrl url = urlBuilder.build();
				String urlString = url.toString();
				api.syncInfoStatus = new ApiStatus( "syncInfo" );
				okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
				builder.url( urlString );
				okhttp3.Request request = builder.build();
				OkHttpClient client = new OkHttpClient();
				client.newCall( request ).enqueue( api.new SyncInfoCallback() );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes another info request and returns false while retryCount is at most 10, then returns
	 * true. Counting from 0 after startSync, calls 1 to 11 each retry, leaving the count at 11,
	 * and the 12th call gives up.
	 */
	public final boolean shouldGiveUpSyncInfo()
	{
		if( this.retryCount <= 10 ) 
		{
			this.retryCount++;
			requestSyncInfo();
		}

		else return true;

		return false;
	}

	/**
	 * The sync server's base URL: the system property beatsync.sync.url, so that a run can point
	 * it at another server, or else the production address.
	 */
	public static String syncBaseUrl()
	{
		return System.getProperty( "beatsync.sync.url", "https://api.remote-service.example/" );
	}

	/**
	 * Keeps the info the sync thread reads for its sync type and refresh path, then fetches the
	 * data at syncPath.
	 */
	@Override
	public final void onSyncInfoReceived( SyncInfo syncInfo )
	{
		this.syncInfo = syncInfo;
		notifyPlayerStatus( SyncPlayerStatus.SYNC_PLAYER_DATA_LOADING );
		requestSyncData( syncInfo.getSyncPath() );
	}

	/**
	 * Swaps the new list into the same manager object the sync thread holds, then reports
	 * SYNC_PLAYER_DATA_READY.
	 */
	@Override
	public final void onSyncDataReceived( ArrayList syncDataList )
	{
		this.syncDataManager.replaceSyncDataList( syncDataList );
		notifyPlayerStatus( SyncPlayerStatus.SYNC_PLAYER_DATA_READY );
	}

	/**
	 * The id is appended to the base URL as it stands, so id abc gives the base URL followed by
	 * abc, and a null id appends the text null. The sync thread also calls this for its periodic
	 * refresh, so it runs on that thread as well.
	 */
	public final void requestSyncData( String id )
	{
		BeatSyncApi api = this.api;

		if( api != null )
		{
			String baseUrl = syncBaseUrl();

			try {
				baseUrl += id;

				HttpUrl url = HttpUrl.get( baseUrl ).newBuilder().build();
				String urlString = url.toString();
				api.syncDataStatus = new ApiStatus( "syncData" );
				okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
				builder.url( urlString );
				okhttp3.Request request = builder.build();
				OkHttpClient client = new OkHttpClient();
				client.newCall( request ).enqueue( api.new SyncDataCallback() );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public enum SyncPlayerStatus {
		SYNC_PLAYER_INIT ,
		SYNC_PLAYER_DATA_LOADING ,
		SYNC_PLAYER_ERROR_SERVER ,
		SYNC_PLAYER_ERROR_KEY ,
		SYNC_PLAYER_ERROR_DATA ,
		SYNC_PLAYER_DATA_READY ,
		SYNC_PLAYER_STARTED ,
		SYNC_PLAYER_PAUSED ,
		SYNC_PLAYER_STOPPED ,
		;
	}
	
	public enum VideoPlayerStatus {
		VIDEO_PLAYER_NONE ,
		VIDEO_PLAYER_ERROR ,
		VIDEO_PLAYER_VIDEO_ID ,
		VIDEO_PLAYER_UNSTARTED ,
		VIDEO_PLAYER_CUED ,
		VIDEO_PLAYER_BUFFERING ,
		VIDEO_PLAYER_PLAYING ,
		VIDEO_PLAYER_PAUSED ,
		VIDEO_PLAYER_ENDED ,
		;
	}

	/**
	 * onButtonEvent maps the device event codes 0, 1, 11, 12 and 13 onto these values in order.
	 */
	public enum ButtonStatus {
		BUTTON_RELEASE ,
		BUTTON_PUSH ,
		BUTTON_CLICK ,
		BUTTON_DOUBLE_CLICK ,
		BUTTON_LONG_PUSH ,
		;
	}
	
}
