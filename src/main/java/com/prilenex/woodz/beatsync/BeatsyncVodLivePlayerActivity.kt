/*
 * Plays the video named by the shared SyncPlayInfo in an embedded YouTube player and keeps the
 * app's beat-sync service told about playback. onCreate reads syncPlayInfo, binds the views and
 * builds the player with a listener. That listener turns each player state into
 * onVideoStatusChanged with a position in milliseconds. A fullscreen listener moves the player
 * view in and out of fullscreenContainer. The activity is also the sync service's listener:
 * onStart and onResume register it, onResume starts sync and onDestroy stops it, and its callbacks
 * show toasts, refresh the device icon and may open DeviceConnectionDialog. Pausing without
 * finishing or swiping down requests picture-in-picture, and orientation, fullscreen and
 * picture-in-picture changes all go through hideControls and showControls.
 */
package com.prilenex.woodz.beatsync

import android.Manifest
import android.annotation.SuppressLint
import android.app.PictureInPictureParams
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Rect
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.method.ScrollingMovementMethod
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle

import com.bumptech.glide.Glide
import com.prilenex.service.BeatSyncServiceInterface
import com.prilenex.service.BeatSyncServiceManager
import com.prilenex.service.beatlight.classmodels.BeatlightInfo
import com.prilenex.woodz.MainApplication
import com.prilenex.woodz.PreferenceManager
import com.prilenex.woodz.R
import com.prilenex.woodz.beatlight.DeviceConnectionDialog
import com.prilenex.woodz.classmodels.DeviceInfo
import com.prilenex.woodz.classmodels.SyncPlayInfo
import com.prilenex.woodz.interfaces.IOnNetworEventListener
import com.prilenex.woodz.interfaces.OnSwipeTouchListener
import com.prilenex.woodz.utils.Utils
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.loadOrCueVideo
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import org.apache.commons.lang3.StringEscapeUtils

/**
 * Most state is lateinit view fields bound in onCreate, so every method that touches them must run
 * after onCreate has bound them.
 */
class BeatsyncVodLivePlayerActivity : AppCompatActivity(), IOnNetworEventListener,
    BeatSyncServiceInterface {


    /**
     * Non-null only from onCreate on, and read only by loadImage.
     */
    var activity: BeatsyncVodLivePlayerActivity? = null
    /**
     * Taken from MainApplication.appData once in onCreate. Its videoId feeds the player, its
     * syncId feeds startSync, and its text fields fill the info panel.
     */
    lateinit var syncPlayInfo: SyncPlayInfo

    lateinit var backButton: ImageView

    lateinit var artistImage: ImageView
    lateinit var deviceImage: ImageView

    lateinit var albumImage: ImageView

    lateinit var titleView: TextView
    lateinit var artistNameView: TextView
    lateinit var albumNameView: TextView
    lateinit var genreView: TextView
    lateinit var releaseDateView: TextView
    lateinit var durationView: TextView
    lateinit var descriptionView: TextView

    /**
     * Zero-saturation filter that updateDeviceImageState applies for the disconnected look. It is
     * built once and reused on every state change.
     */
    lateinit var grayscaleFilter: ColorMatrixColorFilter

    var deviceConnectionDialog: DeviceConnectionDialog? = null
    /**
     * Set when the check in onResume opened a settings screen or request, so the resume on coming
     * back from it does not check again.
     */
    var checkedOnResume: Boolean = false

    lateinit var youTubePlayerView: YouTubePlayerView
    /**
     * Null until the player listener's onReady stores it. While it is null, getPlaybackTimeMillis
     * reports PLAYER_NOT_USED_POSITION, and onDestroy sets it back to null.
     */
    var youTubePlayer: YouTubePlayer? = null
    /**
     * Created in onCreate before the listener object exists, so the playerTracker!! inside onReady finds
     * it set.
     */
    var playerTracker: YouTubePlayerTracker? = null
    lateinit var playerOptions: IFramePlayerOptions
    lateinit var youTubePlayerListener: YouTubePlayerListener
    lateinit var fullscreenListener: FullscreenListener
    /**
     * Set true by the fullscreen listener's onEnterFullscreen and false by its onExitFullscreen.
     */
    var isFullscreen: Boolean = false

    lateinit var fullscreenHiddenTopLayout: LinearLayout
    lateinit var fullscreenHiddenBottomLayout: LinearLayout
    lateinit var fullscreenContainer: FrameLayout
    lateinit var controlsLayout: LinearLayout

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to come before setContentView, because the framework rejects
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Keeps the screen on while this activity lives; onDestroy clears the same flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // SENSOR lets the device rotate freely. The fullscreen listener narrows this to landscape
        // and later sets it back to SENSOR.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        setContentView(R.layout.activity_beatsync_vod_live_player)
        // Must come before the loadImage calls below, because loadImage does nothing while
        // activity is null.
        activity = this

        syncPlayInfo = MainApplication.appData.syncPlayInfo

        // Two fixed 40-character command strings are written in this order, but only when the
        // service reports deviceReady; otherwise nothing is sent.
        MainApplication.beatSyncServiceManager?.apply {
            if (deviceReady)
            {
                writeCommand("F100000000000000000000000000000000000000")
                writeCommand("0100000000000000000000000000000000000000")
            }
        }

        findViewById<TextView>(R.id.tv_vod_video_title)

        backButton = findViewById(R.id.image_view_back)
        artistImage = findViewById(R.id.image_view_artist)
        deviceImage = findViewById(R.id.image_view_device)
        deviceImage.setOnClickListener {
            showDeviceConnectionDialog()
        }

        // Must be built before updateDeviceImageState runs below. Its disconnected branch reads
        // this lateinit field, which would throw if it were still unset.
        grayscaleFilter = ColorMatrixColorFilter(
            ColorMatrix().apply {
                setSaturation(0f) // 채도를 0으로 만들어 완전히 회색
            }
        )

        // Starts the device icon in color or gray from the master device's stored connection flag;
        // connectToMasterDevice later refreshes it from the service.
        updateDeviceImageState(MainApplication.appData.selectedDevice.isConnected)

        // Both URLs come from preferences. An empty string makes loadImage skip the load and
        // leaves the layout's own image.
        val artistImageUrl = PreferenceManager.getString(this, "SHARED_KEY_MASTER_ARTIST_IMAGE_HORIZONTAL")
        val deviceImageUrl = PreferenceManager.getString(this, "SHARED_KEY_MASTER_DEVICE_IMAGE")

        PreferenceManager.getString(this, "SHARED_KEY_MASTER_DEVICE_ADDRESS")

        loadImage(artistImageUrl, artistImage)
        loadImage(deviceImageUrl, deviceImage)

        backButton.setOnClickListener {
            onBackPressed()
        }

        // 플레이어 화면 처리
        albumImage = findViewById(R.id.image_view_cover)
        titleView = findViewById(R.id.text_view_title)
        artistNameView = findViewById(R.id.text_view_artist_name)
        albumNameView = findViewById(R.id.text_view_album_name)
        genreView = findViewById(R.id.text_view_genre)
        durationView = findViewById(R.id.text_view_duration)
        releaseDateView = findViewById(R.id.text_view_release_date)
        descriptionView = findViewById(R.id.text_view_description)

        fullscreenHiddenTopLayout = findViewById<LinearLayout>(R.id.fullscreen_hidden_top_layout)
        fullscreenHiddenBottomLayout = findViewById<LinearLayout>(R.id.fullscreen_hidden_bottom_layout)
        fullscreenContainer = findViewById<FrameLayout>(R.id.fullscreen_container)

        youTubePlayerView = findViewById(R.id.youtube_player_view)
        playerTracker = YouTubePlayerTracker()
        PlayerConstants.PlayerState.UNKNOWN
        // The builder receives the value 1 for the IFrame parameters controls and fs before the
        // options object is built from it.
        val builder = IFramePlayerOptions.Builder()
        builder.controls(1)
        builder.fullscreen(1)
        playerOptions = builder.build()
        lifecycle.addObserver(youTubePlayerView)

        // Maps player callbacks onto the sync service. Everything it reports goes through
        // MainApplication.beatSyncServiceManager.onVideoStatusChanged, with a position in
        // milliseconds.
        youTubePlayerListener = object : AbstractYouTubePlayerListener() {
            // Passes the lifecycle, which loads the video when RESUMED and only cues it otherwise,
            // videoId and a start of 0f to loadOrCueVideo. Only then is the player stored, so positions read before this
            // runs come back as PLAYER_NOT_USED_POSITION. Finally it adds playerTracker to the
            // player and plays.
            override fun onReady(youTubePlayer: YouTubePlayer) {
                val videoId = syncPlayInfo.videoId
                youTubePlayer.loadOrCueVideo(lifecycle, videoId, 0f)
                this@BeatsyncVodLivePlayerActivity.youTubePlayer = youTubePlayer
                youTubePlayer.addListener(playerTracker!!)
                youTubePlayer.play()
            }

            // Each known state is reported with the matching VideoPlayerStatus and the position
            // from getPlaybackTimeMillis. UNKNOWN and any other state return without telling the
            // service.
            override fun onStateChange(youTubePlayer: YouTubePlayer, playerState: PlayerConstants.PlayerState) {
                when(playerState) {
                    PlayerConstants.PlayerState.BUFFERING -> {
                        MainApplication.beatSyncServiceManager.onVideoStatusChanged(BeatSyncServiceManager.VideoPlayerStatus.VIDEO_PLAYER_BUFFERING, this@BeatsyncVodLivePlayerActivity.getPlaybackTimeMillis())
                    }
                    PlayerConstants.PlayerState.PLAYING -> {
                        MainApplication.beatSyncServiceManager.onVideoStatusChanged(BeatSyncServiceManager.VideoPlayerStatus.VIDEO_PLAYER_PLAYING, this@BeatsyncVodLivePlayerActivity.getPlaybackTimeMillis())
                    }
                    PlayerConstants.PlayerState.PAUSED -> {
                        MainApplication.beatSyncServiceManager.onVideoStatusChanged(BeatSyncServiceManager.VideoPlayerStatus.VIDEO_PLAYER_PAUSED, this@BeatsyncVodLivePlayerActivity.getPlaybackTimeMillis())
                    }
                    PlayerConstants.PlayerState.ENDED -> {
                        MainApplication.beatSyncServiceManager.onVideoStatusChanged(BeatSyncServiceManager.VideoPlayerStatus.VIDEO_PLAYER_ENDED, this@BeatsyncVodLivePlayerActivity.getPlaybackTimeMillis())
                        // Runs only after ENDED has been reported, so the service sees the final
                        // position before the stored player is paused.
                        this@BeatsyncVodLivePlayerActivity.youTubePlayer!!.pause()
                    }
                    PlayerConstants.PlayerState.UNSTARTED -> {
                        MainApplication.beatSyncServiceManager.onVideoStatusChanged(BeatSyncServiceManager.VideoPlayerStatus.VIDEO_PLAYER_UNSTARTED, this@BeatsyncVodLivePlayerActivity.getPlaybackTimeMillis())
                    }
                    PlayerConstants.PlayerState.VIDEO_CUED -> {
                        MainApplication.beatSyncServiceManager.onVideoStatusChanged(BeatSyncServiceManager.VideoPlayerStatus.VIDEO_PLAYER_CUED, this@BeatsyncVodLivePlayerActivity.getPlaybackTimeMillis())
                    }
                    PlayerConstants.PlayerState.UNKNOWN -> {
                        return
                    }
                    else -> {
                        return
                    }
                }
            }

            override fun onApiChange(youTubePlayer: YouTubePlayer) {
            }

            // Always reports PLAYING, whatever state e last received, using v times 1000 truncated
            // to a Long. For example, v = 12.3456 gives 12345, and any v under 0.001 gives 0.
            override fun onCurrentSecond(youTubePlayer: YouTubePlayer, v: Float) {
                MainApplication.beatSyncServiceManager.onVideoStatusChanged(BeatSyncServiceManager.VideoPlayerStatus.VIDEO_PLAYER_PLAYING, (v * 1000).toLong())
            }


            override fun onPlaybackRateChange(youTubePlayer: YouTubePlayer, playbackRate: PlayerConstants.PlaybackRate) {
                when (playbackRate) {
                    PlayerConstants.PlaybackRate.UNKNOWN -> {

                    }
                    PlayerConstants.PlaybackRate.RATE_0_25 -> {

                    }
                    PlayerConstants.PlaybackRate.RATE_0_5 -> {

                    }
                    PlayerConstants.PlaybackRate.RATE_1 -> {

                    }
                    PlayerConstants.PlaybackRate.RATE_1_5 -> {

                    }
                    PlayerConstants.PlaybackRate.RATE_2 -> {

                    }
                    else -> {

                    }
                }

            }

            override fun onPlaybackQualityChange(youTubePlayer: YouTubePlayer, playbackQuality: PlayerConstants.PlaybackQuality) {
                when (playbackQuality) {
                    PlayerConstants.PlaybackQuality.SMALL -> {

                    }
                    PlayerConstants.PlaybackQuality.MEDIUM -> {

                    }
                    PlayerConstants.PlaybackQuality.LARGE -> {

                    }
                    PlayerConstants.PlaybackQuality.HD720 -> {

                    }
                    PlayerConstants.PlaybackQuality.HD1080 -> {

                    }
                    PlayerConstants.PlaybackQuality.HIGH_RES -> {

                    }
                    PlayerConstants.PlaybackQuality.DEFAULT -> {

                    }
                    PlayerConstants.PlaybackQuality.UNKNOWN -> {

                    }
                }
            }

            override fun onError(youTubePlayer: YouTubePlayer, playerError: PlayerConstants.PlayerError) {
                when (playerError) {
                    PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST -> {
                    }
                    PlayerConstants.PlayerError.HTML_5_PLAYER -> {
                    }
                    PlayerConstants.PlayerError.VIDEO_NOT_FOUND -> {
                    }
                    PlayerConstants.PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER -> {
                    }
                    PlayerConstants.PlayerError.UNKNOWN -> {
                    }
                }
            }

            override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {
            }

            override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
            }
        }

        // Moves the player between the normal layout and fullscreenContainer; entering and exiting
        // undo each other's visibility, container and orientation changes.
        fullscreenListener = object : FullscreenListener {
            @SuppressLint("SourceLockedOrientationActivity")
            override fun onEnterFullscreen(fullscreenView: View, exitFullscreen: () -> Unit) {
                isFullscreen = true
                fullscreenHiddenTopLayout.setVisibility(View.GONE)
                fullscreenHiddenBottomLayout.setVisibility(View.GONE)
                fullscreenContainer.setVisibility(View.VISIBLE)
                fullscreenContainer.addView(fullscreenView)
                if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
                hideControls()
            }

            @SuppressLint("SourceLockedOrientationActivity")
            override fun onExitFullscreen() {
                isFullscreen = false
                fullscreenHiddenTopLayout.setVisibility(View.VISIBLE)
                fullscreenHiddenBottomLayout.setVisibility(View.VISIBLE)
                fullscreenContainer.setVisibility(View.GONE)
                fullscreenContainer.removeAllViews()
                if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }
                showControls()
            }
        }

        // Automatic initialization is turned off so the player is set up here with playerOptions.
        // The check below throws IllegalStateException if automatic initialization is still on,
        // before any listener is attached.
        youTubePlayerView.enableAutomaticInitialization = false
        // Manual initialization of the player view
        if (youTubePlayerView.enableAutomaticInitialization) {
            throw IllegalStateException("YouTubePlayerView: If you want to initialize this view manually, you need to set 'enableAutomaticInitialization' to false.")
        }
        // Hands the listener, true, playerOptions and null to youTubePlayerView.initialize. The cast
        // holds because the object built above extends AbstractYouTubePlayerListener.
        youTubePlayerView.initialize(youTubePlayerListener as AbstractYouTubePlayerListener, true, playerOptions, null)
        // Adds fullscreenListener to the view's fullscreen listeners, so the listener must already
        // be built at this point.
        youTubePlayerView.addFullscreenListener(fullscreenListener)

        controlsLayout = findViewById<LinearLayout>(R.id.llControls)
        // A swipe down on the controls requests picture-in-picture through the same method onPause
        // uses; left and right swipes do nothing.
        controlsLayout.setOnTouchListener(object: OnSwipeTouchListener(this@BeatsyncVodLivePlayerActivity) {
            override fun onSwipeDown() {
                enterPictureInPicture()
            }

            override fun onSwipeLeft() {
            }

            override fun onSwipeRight() {
            }

        })



        // Makes a description longer than its view scrollable by touch.
        descriptionView.movementMethod = ScrollingMovementMethod()
        titleView.isSelected = true

        // An oval background plus clipToOutline clips the cover image to an ellipse fitted to the
        // view's bounds, which is a circle when the view is square.
        albumImage.background = ShapeDrawable(OvalShape())
        albumImage.clipToOutline = true

        // Title, artist name and description have their HTML entities unescaped, while
        // album, genre, duration and release date are shown exactly as stored.
        syncPlayInfo?.apply {
            loadImage(coverImageUrl, albumImage)

            titleView.text = StringEscapeUtils.UNESCAPE_HTML4.translate(trackTitle)
            artistNameView.text = StringEscapeUtils.UNESCAPE_HTML4.translate(artistName)
            albumNameView.text = albumName
            genreView.text = genre
            durationView.text = duration
            releaseDateView.text = releaseDate
            descriptionView.text = StringEscapeUtils.UNESCAPE_HTML4.translate(description)
        }

        // Controls start visible; later orientation, fullscreen and picture-in-picture changes
        // toggle them.
        showControls()
    }

    /**
     * Stops the sync session that onResume started and drops the player reference, so
     * getPlaybackTimeMillis falls back to PLAYER_NOT_USED_POSITION. It also closes an open device
     * dialog and clears keep-screen-on.
     */
    override fun onDestroy() {
        super.onDestroy()
        MainApplication.beatSyncServiceManager?.stopSync()
        deviceConnectionDialog?.dismiss()
        youTubePlayer?.apply {
            youTubePlayer = null
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Every pause that does not finish the screen requests picture-in-picture, so leaving the
     * screen keeps the video visible. enterPictureInPicture does nothing on devices without the
     * feature.
     */
    override fun onPause() {
        super.onPause()
        if (!isFinishing) enterPictureInPicture()
    }

    /**
     * Runs on every resume, including returns from the settings screens that
     * checkBluetoothAndLocation opens. It registers the listener again, reloads the cover and
     * checks Bluetooth and location again, except on the return from a screen that the previous
     * check opened, so leaving a setting off there does not reopen it. It then calls
     * startSync with syncId, so startSync can run several times for the one stopSync in onDestroy.
     */
    override fun onResume() {
        super.onResume()
        MainApplication.beatSyncServiceManager?.listener = this
        loadImage(syncPlayInfo.coverImageUrl, albumImage)
        checkedOnResume = if (checkedOnResume) false else !checkBluetoothAndLocation()
        syncPlayInfo?.also {
            MainApplication.beatSyncServiceManager?.startSync(it.syncId)
        }
    }

    /**
     * Registers early so service callbacks also arrive between onStart and onResume; onResume and
     * the dialog's onDeviceConnected register again.
     */
    override fun onStart() {
        super.onStart()
        MainApplication.beatSyncServiceManager?.listener = this
    }



    override fun onSyncPlayerStatusChanged(status: BeatSyncServiceManager.SyncPlayerStatus?) {
        status.toString()

    }

    override fun onBeatlightInfoChanged(beatlightInfo: BeatlightInfo?) {

    }

    override fun onButtonStatusChanged(index: Int, value: BeatSyncServiceManager.ButtonStatus?) {

    }

    override fun onDeviceMessage(message: String?) {

    }

    /**
     * ERROR_NETWORK_NOT_CONNECTED shows the connection error, and ERROR_BLUETOOTH_DISABLE and
     * ERROR_GPS_DISABLE show their toasts and also run checkBluetoothAndLocation again. Other
     * values are ignored, and a null status throws at the !!.
     */
    override fun onErrorStatusChanged(errorStatus: BeatSyncServiceManager.ErrorStatus?) {
        errorStatus.toString()
        when(errorStatus!!)
        {
            BeatSyncServiceManager.ErrorStatus.ERROR_NETWORK_NOT_CONNECTED -> {
                Toast.makeText(this, R.string.error_websocket_connection_error, Toast.LENGTH_SHORT).show()
            }
            BeatSyncServiceManager.ErrorStatus.ERROR_BLUETOOTH_DISABLE -> {
                Toast.makeText(this, R.string.error_bluetooth_required, Toast.LENGTH_SHORT).show()
                checkBluetoothAndLocation()
            }
            BeatSyncServiceManager.ErrorStatus.ERROR_GPS_DISABLE -> {
                Toast.makeText(this, R.string.error_gps_required, Toast.LENGTH_SHORT).show()
                checkBluetoothAndLocation()
            }
            else -> {
            }
        }
    }

    /**
     * DEVICE_CONNECTED shows the connected toast and refreshes the icon. DEVICE_DISCONNECTED pauses
     * any existing player, refreshes the icon and opens the connection dialog. DEVICE_LOST only
     * shows the disconnected toast, and other statuses are ignored.
     */
    override fun onConnectionStatusChanged(connectionStatus: BeatSyncServiceManager.ConnectionStatus?) {
        connectionStatus.toString()
        when(connectionStatus!!)
        {
            BeatSyncServiceManager.ConnectionStatus.DEVICE_CONNECTED -> {
                Toast.makeText(this, R.string.status_connected, Toast.LENGTH_SHORT).show()
                connectToMasterDevice()
            }
            BeatSyncServiceManager.ConnectionStatus.DEVICE_DISCONNECTED -> {
                Toast.makeText(this, R.string.status_connector_disconnected, Toast.LENGTH_SHORT).show()
                youTubePlayer?.apply {
                    pause()
                }
                connectToMasterDevice()
                showDeviceConnectionDialog()
            }
            BeatSyncServiceManager.ConnectionStatus.DEVICE_LOST -> {
                Toast.makeText(this, R.string.status_connector_disconnected, Toast.LENGTH_SHORT).show()
            }
            else -> {
            }
        }
    }

    /**
     * Only event code 0 has an effect, showing the connection error toast.
     */
    override fun onSyncEventCode(eventCode: Int) {
        when(eventCode)
        {
            0 -> {
                Toast.makeText(this, R.string.error_websocket_connection_error, Toast.LENGTH_SHORT).show()
            }
            else -> {

            }
        }
    }



    inner class VideoPlayerRunnable : Runnable {
        override fun run() {
            throw NullPointerException()
        }
    }


    /**
     * Opens the dialog only when the service has no ready device and both Bluetooth and location
     * are on. The && short-circuits, so with a ready device checkBluetoothAndLocation is never
     * called and no settings screen opens. With no ready device and location off, the settings
     * screen opens and no dialog is shown.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    fun showDeviceConnectionDialog() {
        if (!MainApplication.beatSyncServiceManager.deviceReady && checkBluetoothAndLocation())
        {
            deviceConnectionDialog?.dismiss()
            deviceConnectionDialog = DeviceConnectionDialog(this, "DM_STATUS_CONNECTOR", MainApplication.appData)
            // Dims the activity behind the dialog.
            deviceConnectionDialog!!.window!!.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            deviceConnectionDialog!!.listener = object : DeviceConnectionDialog.DeviceConnectionDialogListener {

                // Registers this activity as the service listener again, plays the player if
                // one exists, then refreshes the stored address and icon from the service.
                override fun onDeviceConnected(deviceInfo: DeviceInfo?) {

                    MainApplication.beatSyncServiceManager?.listener = this@BeatsyncVodLivePlayerActivity

                    youTubePlayer?.play()

                    connectToMasterDevice()
                }

                override fun onDeviceRegistered(deviceInfo: DeviceInfo?) {

                }

                override fun onDeviceDeleted(deviceInfo: DeviceInfo?) {

                }

                override fun onDeviceEdited(deviceInfo: DeviceInfo?) {

                }

                // Canceling registers this activity as the service listener again and refreshes
                // the icon, so it reflects whatever state the service reached while the dialog
                // was open.
                override fun onCancel() {
                    MainApplication.beatSyncServiceManager?.listener = this@BeatsyncVodLivePlayerActivity
                    connectToMasterDevice()
                }

            }
            deviceConnectionDialog!!.show()

        }

    }
    /**
     * Returns true only when both Bluetooth and location are enabled, and prompts for each one
     * that is off. For example, Bluetooth on and location off opens location settings, shows the
     * GPS toast and returns false. With Bluetooth off, the enable request starts only if Bluetooth
     * is available and, from Android 12 on, BLUETOOTH_CONNECT is granted, but the toast shows
     * either way.
     */
    fun checkBluetoothAndLocation(): Boolean {
        var bluetoothOk = false
        var locationOk = false
        /// 블루투스가 켜졌는지 확인
        if (Utils.isBluetoothEnabled()) bluetoothOk = true else {
            if (Utils.isBluetoothAvailable(this)) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                /// 권한 확인 (BLUETOOTH_CONNECT exists from Android 12 on)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                {
                    /// 권한 있으면
                    startActivity(enableBtIntent)
                }
            }
            Toast.makeText(this, getString(R.string.error_bluetooth_required), Toast.LENGTH_SHORT).show()
        }

        /// 위치 서비스 확인
        if (Utils.isLocationEnabled(this)) locationOk = true else {
            val dlg2Intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            dlg2Intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(dlg2Intent)
            Toast.makeText(this, getString(R.string.error_gps_required), Toast.LENGTH_SHORT).show()
        }

        return bluetoothOk && locationOk
    }
    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
    }

    /**
     * Landscape hides the controls and system bars, and portrait shows them; any other orientation
     * value leaves them as they are.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideControls()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            showControls()
        }
    }

    /**
     * In picture-in-picture the player fills the whole window and the controls are hidden. Leaving
     * it returns the player to full width with wrapped height and shows the controls. The params
     * object is changed and assigned back so the view lays out again.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)

        var youTubeLayoutParams: ViewGroup.LayoutParams? = null

        if (isInPictureInPictureMode) {
            youTubeLayoutParams = youTubePlayerView.layoutParams
            youTubeLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            youTubeLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            youTubePlayerView.layoutParams = youTubeLayoutParams
            hideControls()
        } else {
            youTubeLayoutParams = youTubePlayerView.layoutParams
            youTubeLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            youTubeLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            youTubePlayerView.layoutParams = youTubeLayoutParams
            showControls()
        }
    }

    /**
     * Acts only on devices reporting FEATURE_PICTURE_IN_PICTURE. The aspect ratio comes from the
     * player view's current size, so 1080 by 608 gives Rational(1080, 608), and its visible
     * on-screen rectangle is the source hint. These params are set only on API S and up, while
     * enterPictureInPictureMode is called on every supporting device.
     */
    fun enterPictureInPicture() {
        val apiLevel = Build.VERSION.SDK_INT
        val packageManager = this.packageManager
        val supportsPip = packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        if (supportsPip) {
            val videoViewRect = Rect()
            val ratio = Rational(youTubePlayerView.width, youTubePlayerView.height)
            youTubePlayerView.getGlobalVisibleRect(videoViewRect)
            if (apiLevel >= Build.VERSION_CODES.S) {
                setPictureInPictureParams(
                    PictureInPictureParams.Builder()
                            .setAspectRatio(ratio)
                            .setSourceRectHint(videoViewRect)
                            .build()
                )
            }
            enterPictureInPictureMode()
        }
    }

    /**
     * Hides the controls layout and both system bars with sticky immersive flags; both SDK
     * branches set the same flags.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    fun hideControls() {
        controlsLayout.visibility = View.GONE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    /**
     * Shows the controls. From VANILLA_ICE_CREAM on, the status bar stays hidden while navigation
     * returns. Below that only LAYOUT_STABLE is kept, so both bars come back.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    fun showControls() {
        controlsLayout.visibility = View.VISIBLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    /**
     * Loads url into imageView with Glide tied to activity. It does nothing when activity or
     * imageView is null or url is empty, leaving the previous image in place.
     */
    fun loadImage(url: String, imageView: ImageView?) {
        activity?.also { nonNullActivity ->
            imageView?.also { nonNullImageView ->
                if (!url.equals("")) {
                    Glide.with(nonNullActivity).load(url).into(nonNullImageView)
                }
            }
        }
    }

    /**
     * Connected shows the icon unfiltered at full alpha; disconnected applies grayscaleFilter and
     * alpha 128 out of 255.
     */
    fun updateDeviceImageState(isConnected: Boolean) {
        deviceImage?.apply {
            if (isConnected) {
                // 컬러 버전 (기기 색상)
                colorFilter = null // 기존 필터 제거
                imageAlpha = 255 // 투명도를 원래 상태로 되돌립니다.
            } else {
                // 그레이스케일 버전 (기기 회색)
                colorFilter = grayscaleFilter // 저장해 둔 회색 필터 적용
                imageAlpha = 128 // 투명도를 50%로 설정
            }
        }
    }
    /**
     * Copies the service's deviceReady into appData and the icon. When ready, it stores the
     * connect target's Bluetooth address and colors the icon; otherwise it stores null and grays
     * it. Nothing changes if the service is null.
     */
    fun connectToMasterDevice() {
        if (MainApplication.beatSyncServiceManager != null) {
            if (MainApplication.beatSyncServiceManager.deviceReady) {
                MainApplication.appData.setConnectedDeviceAddress(MainApplication.beatSyncServiceManager.connectTarget.device.address)
                updateDeviceImageState(true)
            } else {
                MainApplication.appData.setConnectedDeviceAddress(null)
                updateDeviceImageState(false) // 연결 끊김 시에도 회색으로 표시
            }
        }

    }

    /**
     * Declared as an extension on this class, so it reads this instance's fields. It returns
     * playerTracker's currentSecond times 1000, truncated, so 42.75 gives 42750. Before onReady stores the player,
     * or after onDestroy, it returns PLAYER_NOT_USED_POSITION.
     */
    private fun BeatsyncVodLivePlayerActivity.getPlaybackTimeMillis(): Long {
        return if (youTubePlayer != null && playerTracker != null)
            (playerTracker!!.currentSecond * 1000).toLong()
        else
            PLAYER_NOT_USED_POSITION.toLong()
    }

    companion object {
        // 플레이어를 사용하지 않을 때 시작 위치
        const val PLAYER_NOT_USED_POSITION = 0

    }
}
