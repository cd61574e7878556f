/*
 * Runs a modal dialog that walks the user through choosing, searching for, confirming,
 * registering, editing, deleting or connecting a light device, using a string-keyed state machine.
 * setStatus stores the current status string and runs the work for each transition: scanning,
 * disconnecting, listener callbacks and closing the dialog. It then calls showLayoutForStatus,
 * which picks which of five stacked layouts is visible and refills the title, subtitle, icons and
 * buttons. Button taps in onClick and connection events from the shared service manager in
 * onConnectionStatusChanged are the two inputs that drive setStatus. The dialog registers as the
 * service manager's listener until it closes, and onStart applies the status given to the
 * constructor only once the views exist, so the first transition always has a layout to draw into.
 */
package com.prilenex.woodz.beatlight;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.prilenex.service.BeatSyncServiceInterface;
import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.DiscoveredBluetoothDevice;
import com.prilenex.service.beatlight.classmodels.BeatlightInfo;
import com.prilenex.woodz.MainApplication;
import com.prilenex.woodz.R;
import com.prilenex.woodz.adapter.DeviceManagerContainerViewAdapter;
import com.prilenex.woodz.classmodels.DataManagement;
import com.prilenex.woodz.classmodels.DeviceInfo;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

/**
 * Plays three callback roles: it receives service events, button taps and pager item selection.
 * Results go out through DeviceConnectionDialogListener, which is never null-checked here, so the
 * caller must set it before any cancel or terminal status is reached.
 */
public class DeviceConnectionDialog extends Dialog implements BeatSyncServiceInterface, View.OnClickListener, DeviceManagerContainerViewAdapter.OnItemSelectedInterface {
    public final Context context;
    public int countdownSeconds;
    /**
     * Holds one of the DM_STATUS_* strings. The value in place when a tap or service event arrives
     * decides what happens. setStatus resets any string it does not recognise to
     * DM_STATUS_SELECTOR.
     */
    public String status = "DM_STATUS_SELECTOR"; // 설정 모드에 따라 디자인을 바꾼다.
    /**
     * Set in the confirm step and read both by the delayed LED command and by the status bar
     * colour, so the device and the screen show the same colour. For example, index 2 sends
     * 0,0,255 to the LED and paints the bar "#0000FF".
     */
    public int randomColorIndex;
    /**
     * Created on the thread that builds the dialog. The countdown TimerTask runs on the Timer's
     * own thread and posts through this handler, so the text updates and the transition to
     * DM_STATUS_CONFIRM_CANCEL run on the dialog's thread.
     */
    public final Handler handler = new Handler();
    /**
     * Kept so that leaving the confirm step, either by cancelling or by moving to register, can
     * stop the running countdown.
     */
    public TimerTask countdownTask;
    /**
     * The index order matches the RGB switch in the confirm runnable, so a given randomColorIndex
     * means the same colour in both places.
     */
    public static final String[] HEX_COLORS = {"#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#FF00FF", "#00FFFF"};

    /**
     * Acts only when the service manager exists and reports deviceReady; otherwise it does
     * nothing. It sets pendingStatus to IDLE before announcing DEVICE_DISCONNECT_START. The IDLE
     * branch of onConnectionStatusChanged is where the deferred pendingSearch and cancelRequested
     * flags are handled.
     */
    public static void disconnectDevice() {
        // 연결 해제 동작 흐름
        if(MainApplication.beatSyncServiceManager != null && MainApplication.beatSyncServiceManager.deviceReady) {
            MainApplication.beatSyncServiceManager.connectionStatus.toString();
            MainApplication.beatSyncServiceManager.pendingStatus = BeatSyncServiceManager.ConnectionStatus.IDLE;
            MainApplication.beatSyncServiceManager.handleStatus(BeatSyncServiceManager.ConnectionStatus.DEVICE_DISCONNECT_START);
        }
    }

    /**
     * Copies field by field, so renaming currentDevice before a callback does not change the entry
     * held in the data list. src must not be null.
     */
    public static DeviceInfo copyDeviceInfo(DeviceInfo src) {
        DeviceInfo dest = new DeviceInfo();
        dest.setModelName(src.getModelName());
        dest.setAddress(src.getAddress());
        dest.setName(src.getName());
        dest.connected = src.connected;
        dest.registered = src.registered;
        dest.index = src.index;
        dest.firmwareVersion = src.firmwareVersion;
        dest.registeredTime = src.registeredTime;
        return dest;
    }

    public TextView textTitle;
    public ImageView imageDevice;
    public TextView textSubtitle;
    public Button buttonLeft;
    public Button buttonRight;

    public LinearLayout layoutSelector;
    public DeviceManagerContainerViewAdapter pagerAdapter;
    public ViewPager pagerDevices;
    public CircleIndicator indicator;
    public ImageView imageArrowLeft;
    public ImageView imageArrowRight;

    public LinearLayout layoutSearching;
    public ImageView imageSearch;

    public LinearLayout layoutConfirm;
    public ImageView imageConfirm;
    public ImageView imageStatusBar; // 색깔 변경 가능
    public TextView textCountdown;

    public LinearLayout layoutRegister; // register, editor 화면에서 사용
    public ImageView imageRegister;
    public EditText editName;

    public ImageView imageConnecting;

    public LinearLayout layoutDeviceInfo; // delete, connector 화면에서 사용
    public ImageView imageDeviceLarge;
    public TextView textDeviceDetail; // 등록한 기기명

    /**
     * Taken from the device list size at construction. The last page, index deviceCount - 1, is
     * the slot that leads to a search instead of a connection.
     */
    public int deviceCount = 0;
    /**
     * Page index tracked by the pager listener in onStart. The right button and the arrow taps
     * compare it with deviceCount - 1.
     */
    public int currentPosition = 0;
    /**
     * Set by the register-cancel path. The dialog closes at once, but listener.onCancel runs only
     * when the service next reports IDLE.
     */
    public boolean cancelRequested = false;
    /**
     * Set by the confirm-cancel path so that, after the disconnect reaches IDLE, the dialog goes
     * back to searching instead of closing.
     */
    public boolean pendingSearch = false;

    /**
     * Chooses the first currentDevice by status and touches no views. SELECTOR copies the first
     * list entry, so the list must not be empty. SEARCH uses a placeholder whose two fields come
     * from the same string resource. CONNECTOR and every other status copy data.selectedDevice,
     * which must be set.
     */
    public DeviceConnectionDialog(Context _context, String _status, DataManagement data) {
        super(_context);
        context = _context;
        status = _status;

        deviceCount = data.deviceList.size();
        currentDevice = new DeviceInfo();

        switch(status) {
            case "DM_STATUS_SELECTOR":
                currentDevice = copyDeviceInfo((DeviceInfo) data.deviceList.get(0));
                break;
            case "DM_STATUS_CONNECTOR":
                currentDevice = copyDeviceInfo(data.selectedDevice);
                break;
            case "DM_STATUS_SEARCH":
                currentDevice = new DeviceInfo(context.getString(R.string.dm_new_device),
                        context.getString(R.string.dm_new_device));
                break;
            default:
                currentDevice = copyDeviceInfo(data.selectedDevice);
        }
    }

    public DeviceConnectionDialogListener listener;
    /**
     * Exactly one of these is called on each path that ends the dialog. Terminal statuses call the
     * matching on* method and then dismiss; cancel paths call onCancel.
     */
    public interface DeviceConnectionDialogListener {
        void onDeviceDeleted(DeviceInfo deviceInfo);
        void onDeviceEdited(DeviceInfo deviceInfo);
        void onDeviceRegistered(DeviceInfo deviceInfo);
        void onDeviceConnected(DeviceInfo deviceInfo);
        void onCancel();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_device_connection);
        // Non-cancelable, so the back key cannot close the dialog. Every exit goes through
        // setStatus, which stops scans, disconnects and tells the listener.
        setCancelable(false);

        // Clears the window background so only the layout's own drawables show behind the content.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 서비스 이벤트 수신 등록
        if(MainApplication.beatSyncServiceManager != null) {
            // If there is no manager, nothing is registered here, and onStart then dismisses the
            // dialog.
            MainApplication.beatSyncServiceManager.listener = this;
        }


        textTitle = findViewById(R.id.telLogin); // 상단 타이틀
        imageDevice = findViewById(R.id.imageDevice); // 엠블럼 or 장치아이콘(공통)

        textTitle.setText(R.string.dm_selector_title);

        textSubtitle = findViewById(R.id.textGuide); // 가이드 텍스트
        textSubtitle.setText(R.string.dm_selector_guide);

        buttonLeft = findViewById(R.id.buttonLeft); // modal left button
        buttonRight = findViewById(R.id.buttonRight);
        buttonLeft.setText(R.string.dm_button_cancel);
        buttonRight.setText(R.string.dm_button_ok);
        buttonLeft.setOnClickListener(this);
        buttonRight.setOnClickListener(this);

        layoutSelector = findViewById(R.id.layoutSelector);

        // init adapter
        DeviceManagerContainerViewAdapter pagerAdapter = new DeviceManagerContainerViewAdapter();
        pagerAdapter.dataManagement = new DataManagement();
        pagerAdapter.context = context;
        this.pagerAdapter = pagerAdapter;
        pagerAdapter.dataManagement = MainApplication.dataManagement;
        pagerAdapter.listener = this;
        // init pager view
        pagerDevices = findViewById(R.id.pagerDevices);
        pagerDevices.setAdapter(this.pagerAdapter);

        indicator = findViewById(R.id.indicator);

        // arrows
        imageArrowLeft = findViewById(R.id.imageArrowLeft);
        imageArrowRight = findViewById(R.id.imageArrowRight);


        layoutSearching = findViewById(R.id.layoutSearching);
        imageSearch = findViewById(R.id.imageSearch);

        loadImageResource(R.drawable.search_device, imageSearch);

        layoutConfirm = findViewById(R.id.layoutConfirm);
        imageConfirm = findViewById(R.id.imageConfirm);
        imageStatusBar = findViewById(R.id.imageStatusBar);
        textCountdown = findViewById(R.id.textCountdown);

        layoutRegister = findViewById(R.id.layoutRegister);
        imageRegister = findViewById(R.id.imageRegister);
        editName = findViewById(R.id.editName);

        imageConnecting = findViewById(R.id.imageConnecting);

        layoutDeviceInfo = findViewById(R.id.layoutDeviceInfo);
        imageDeviceLarge = findViewById(R.id.imageDeviceLarge);
        textDeviceDetail = findViewById(R.id.textDeviceDetail);

        // update layout states
        layoutSelector.setVisibility(View.VISIBLE);
        layoutSearching.setVisibility(View.INVISIBLE);
        layoutConfirm.setVisibility(View.INVISIBLE);
        layoutRegister.setVisibility(View.INVISIBLE);
        layoutDeviceInfo.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onSyncPlayerStatusChanged(BeatSyncServiceManager.SyncPlayerStatus status) {
        // syncplayer로부터의 상태 수신
        status.toString();
    }

    @Override
    public final void onButtonStatusChanged(int addr, BeatSyncServiceManager.ButtonStatus status) {
        // 디바이스에서 버튼 클릭 시 콜백
        String strStatus = status.toString();
        // 연결 확인 단계에서 버튼을 누른 경우, 등록화면으로 이동
        if(this.status.equals("DM_STATUS_CONFIRM") && strStatus.equals("BUTTON_PUSH") && addr == 1) {
            // Only during confirmation does a BUTTON_PUSH from addr 1 advance to registration.
            // showLayoutForStatus for REGISTER also cancels the countdown, so the timeout cannot
            // fire afterwards.
            setStatus("DM_STATUS_REGISTER");
        }
    }

    @Override
    public final void onDeviceMessage(String stringEvent) {
    }

    @Override
    public final void onBeatlightInfoChanged(BeatlightInfo message) {
    }

    @Override
    public final void onErrorStatusChanged(BeatSyncServiceManager.ErrorStatus status) {
        // 에러 상황 수신
        status.toString();
        status.ordinal();
    }

    @Override
    public final void onConnectionStatusChanged(BeatSyncServiceManager.ConnectionStatus status) {
        // 장치 연결 흐름
        status.toString();
        // The search path goes scan, then DEVICE_SCAN_DISCOVERED (which starts the connection),
        // DEVICE_CONNECTING (animation), DEVICE_CONNECTED, then confirmation. The connector path
        // goes from DEVICE_CONNECTED straight to DM_STATUS_CONNECTED, which reports
        // onDeviceConnected and dismisses.
        switch(status) {
            case DEVICE_SCAN_DISCOVERED: {
                // 장치를 찾은 후, 연결을 시작한 시점
                MainApplication.beatSyncServiceManager.scannedDevice.device.getAddress();
                if(MainApplication.beatSyncServiceManager != null) {
                    MainApplication.beatSyncServiceManager.connectionStatus.toString();
                    // Starts the connection to the device just found, with pendingStatus set to
                    // the same value it announces.
                    MainApplication.beatSyncServiceManager.pendingStatus = BeatSyncServiceManager.ConnectionStatus.DEVICE_CONNECT_START;
                    MainApplication.beatSyncServiceManager.handleStatus(BeatSyncServiceManager.ConnectionStatus.DEVICE_CONNECT_START);
                }
                // In search mode, the scanned device's name and address become currentDevice's
                // model name and address. They later pick the icons and supply the default
                // registration name.
                if (this.status.equals("DM_STATUS_SEARCH"))
                {
                    DiscoveredBluetoothDevice scannedDevice = MainApplication.beatSyncServiceManager.scannedDevice;
                    String deviceName = scannedDevice.name;
                    String deviceAddress = scannedDevice.device.getAddress();
                    currentDevice.setModelName(deviceName);
                    currentDevice.setAddress(deviceAddress);
                }
                break;
            }
            case DEVICE_CONNECTING: {
                // 연결 애니메이션을 수행한다.
                imageConnecting.setBackgroundResource(R.drawable.connecting);
                // Get the background, which has been compiled to an AnimationDrawable object.
                animation = (AnimationDrawable) imageConnecting.getBackground();
                // Start the animation (looped playback by default).
                animation.setEnterFadeDuration(10);
                // Fade times between frames are in milliseconds: a 10 ms fade in and a 500 ms fade
                // out.
                animation.setExitFadeDuration(500);
                animation.start();
                break;
            }
            case DEVICE_CONNECTED: {
                // 장치가 연결된 시점
                // 애니메이션을 중단하고 다음 플로우로
                MainApplication.beatSyncServiceManager.connectTarget.device.getAddress();
                // animation is null if no DEVICE_CONNECTING event came first. After stopping, the
                // animated background is replaced with plain white.
                if(animation != null) {
                    animation.stop();
                    imageConnecting.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

                // Only connector and search modes react to a completed connection. In any other
                // status the event only stops the animation.
                if(this.status.equals("DM_STATUS_CONNECTOR")) {
                    setStatus("DM_STATUS_CONNECTED");
                }
                else if(this.status.equals("DM_STATUS_SEARCH")) {
                    // 검색으로 찾은 장치는 확인 단계로 이동
                    setStatus("DM_STATUS_CONFIRM");
                }
                break;
            }
            case IDLE:
                // cancelRequested is set by DM_STATUS_REGISTER_CANCEL, which has already cancelled
                // the dialog. This is where the listener finally hears onCancel, once.
                if(cancelRequested) {
                    cancelRequested = false;
                    // 완전 종료 (멈춤)
                    listener.onCancel();
                    this.cancel();
                }
                // The flag is cleared before the transition, so a later IDLE event does not
                // restart the search a second time.
                if(pendingSearch) {
                    pendingSearch = false;
                    setStatus("DM_STATUS_SEARCH");
                }
                break;
        }
    }

    /**
     * Loads a drawable resource through Glide, which loads it asynchronously. The call does
     * nothing when context or target is null.
     */
    public final void loadImageResource(Integer resId, ImageView target) {
        if(context == null || target == null) { return; }
        Glide.with(context).load(resId).into(target);
    }

    /**
     * Also skips an empty URL, leaving the previous image in place. url itself must not be null,
     * because equals is called on it.
     */
    public final void loadImage(String url, ImageView target) {
        if(context == null || target == null) { return; }
        if(url.equals("")) { return; }
        Glide.with(context).load(url).into(target);
    }

    /**
     * The device the dialog is currently working on. Page changes replace it in selector mode, a
     * scan fills it in search mode, and it is renamed just before the register or edit callbacks.
     */
    public DeviceInfo currentDevice;
    public AnimationDrawable animation;

    /**
     * The status is stored before the switch, so events and taps that arrive during or after the
     * transition see the new value. Display statuses only redraw and start scans. *_CANCEL
     * statuses stop or disconnect, then close or defer. REGISTERED, EDITED, CONNECTED and DELETED
     * call the listener and dismiss.
     */
    public final void setStatus(String inputStatus) {
        status = inputStatus;
        switch(inputStatus) {
            case "DM_STATUS_SELECTOR":
                showLayoutForStatus("DM_STATUS_SELECTOR");
                break;
            case "DM_STATUS_SEARCH_CANCEL":
                if(MainApplication.beatSyncServiceManager != null) {
                    MainApplication.beatSyncServiceManager.connectionStatus.toString();
                    MainApplication.beatSyncServiceManager.pendingStatus = BeatSyncServiceManager.ConnectionStatus.IDLE;
                    // Stops scanning with pendingStatus set to IDLE, using the same
                    // target-then-announce pattern as disconnectDevice.
                    MainApplication.beatSyncServiceManager.handleStatus(BeatSyncServiceManager.ConnectionStatus.DEVICE_SCAN_STOP);
                }
                listener.onCancel();
                this.cancel();
                break;
            case "DM_STATUS_CONNECTOR_CANCEL":
                if(MainApplication.beatSyncServiceManager != null) {
                    MainApplication.beatSyncServiceManager.connectionStatus.toString();
                    MainApplication.beatSyncServiceManager.pendingStatus = BeatSyncServiceManager.ConnectionStatus.IDLE;
                    MainApplication.beatSyncServiceManager.handleStatus(BeatSyncServiceManager.ConnectionStatus.DEVICE_SCAN_STOP);
                }
                // Connector cancel both stops the address scan and disconnects, in case the
                // connection finished before the tap. disconnectDevice does nothing if the device
                // is not ready.
                disconnectDevice();
                listener.onCancel();
                this.cancel();
                break;
            case "DM_STATUS_CONFIRM_CANCEL":
                // Does not close the dialog. It marks a pending search and disconnects, so the
                // IDLE event brings the search screen back. It also stops the countdown so it
                // cannot fire again.
                pendingSearch = true;
                disconnectDevice();
                // 타이머 관련 설정 회수
                if(countdownTask != null) {
                    countdownTask.cancel();
                }
                break;
            case "DM_STATUS_REGISTER_CANCEL":
                // Closes the dialog at once but defers listener.onCancel to the IDLE branch
                // through cancelRequested.
                cancelRequested = true;
                disconnectDevice();
                this.cancel();
                break;
            case "DM_STATUS_EDITOR_CANCEL":
                listener.onCancel();
                this.cancel();
                break;
            case "DM_STATUS_SELECTOR_CANCEL":
                listener.onCancel();
                this.cancel();
                break;
            case "DM_STATUS_DELETE_CANCEL":
                // Disconnects only when the device shown is marked connected; otherwise cancelling
                // just closes.
                if(currentDevice.connected) {
                    disconnectDevice();
                }
                listener.onCancel();
                this.cancel();
                break;
            case "DM_STATUS_SEARCH":
                // Disconnects first so the manager is free to scan. The scan is filtered by the
                // "WOODZ" service list. If that list is empty, or there is no manager or data, no
                // scan starts and the search layout stays up until the user cancels.
                showLayoutForStatus("DM_STATUS_SEARCH");
                // 연결된 장치가 있으면 해제
                disconnectDevice();

                if(MainApplication.beatSyncServiceManager != null) {
                    ArrayList<DiscoveredBluetoothDevice> deviceInfoList = new ArrayList<>();
                    // 서비스 목록을 받아 스캐닝을 시작한다.
                    DataManagement dataManagement = MainApplication.dataManagement;
                    if(dataManagement != null) {
                        ArrayList reqServices = dataManagement.serviceTable.getServices("WOODZ");
                        if(reqServices.size() > 0) {
                            MainApplication.beatSyncServiceManager.connectionStatus.toString();
                            BeatSyncServiceManager.setScanFilters(reqServices, null);
                            // Sets pendingStatus to DEVICE_SCAN_START and reports NATIVE_DEVICE_CHECK
                            // to the manager.
                            MainApplication.beatSyncServiceManager.pendingStatus = BeatSyncServiceManager.ConnectionStatus.DEVICE_SCAN_START;
                            MainApplication.beatSyncServiceManager.handleStatus(BeatSyncServiceManager.ConnectionStatus.NATIVE_DEVICE_CHECK);
                            reqServices.toString();
                        }
                    }
                }
                break;
            case "DM_STATUS_CONNECTOR":
                showLayoutForStatus("DM_STATUS_CONNECTOR");

                disconnectDevice();

                // The filter address comes from currentDevice, which in selector mode is the list
                // entry on the current page.
                String reqFilterAddress = currentDevice.getAddress();

                if(MainApplication.beatSyncServiceManager != null) {
                    // 접속을 위해 기기 주소로 스캔을 요청한다.
                    MainApplication.beatSyncServiceManager.startScanByAddress(reqFilterAddress);
                }
                break;
            case "DM_STATUS_CONFIRM":
                // 색상 리스트 중 하나 랜덤으로 넣는다.
                randomColorIndex = new Random().nextInt(6);

                // When the device is not ready, this branch only picks the colour; no LED command
                // is sent and no layout change is made.
                if(MainApplication.beatSyncServiceManager != null && MainApplication.beatSyncServiceManager.deviceReady) {
                    // 2초 후 명령 실행
                    int sleepTime = 2 * 1000;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is sent or shown once the user has left the confirm step.
                        if(!status.equals("DM_STATUS_CONFIRM")) {
                            return;
                        }
                        // Green is the fallback if the index matches no case.
                        int red = 0; int green = 255; int blue = 0;
                        switch (randomColorIndex) {
                            case 0: red = 255; green = 0; blue = 0; break;
                            case 1: red = 0; green = 255; blue = 0; break;
                            case 2: red = 0; green = 0; blue = 255;break;
                            case 3: red = 255; green = 255; blue = 0; break;
                            case 4: red = 255; green = 0; blue = 255; break;
                            case 5: red = 0; green = 255; blue = 255; break;
                        }
                        // led color 변화
                        MainApplication.beatSyncServiceManager.sendLedColor(red, green, blue);
                        // layout 변화
                        showLayoutForStatus("DM_STATUS_CONFIRM");
                    }
                }, sleepTime);

                }

                break;
            case "DM_STATUS_REGISTER":
                showLayoutForStatus("DM_STATUS_REGISTER");

                break;
            case "DM_STATUS_REGISTERED":
                // editName 값을 currentDevice에 반영
                String deviceName = editName.getText().toString();
                // A blank name falls back to the device address, so a registered device always has
                // a non-empty name as long as it has an address.
                if(deviceName == null || deviceName.length() == 0) {
                    deviceName = currentDevice.getAddress(); // 이름이 없으면 기기 주소를 사용한다.
                }
                currentDevice.setName(deviceName);
                // delegate to
                listener.onDeviceRegistered(currentDevice);
                this.dismiss();
                break;
            case "DM_STATUS_EDITOR":
                showLayoutForStatus("DM_STATUS_EDITOR");
                break;
            // Unlike registration, editing stores the field exactly as typed, including an empty
            // string.
            case "DM_STATUS_EDITED":
                // editName 값을 currentDevice에 반영
                currentDevice.setName(editName.getText().toString());
                // delegate to
                listener.onDeviceEdited(currentDevice);
                this.dismiss();
                break;
            case "DM_STATUS_CONNECTED":
                // delegate to
                listener.onDeviceConnected(currentDevice);
                this.dismiss();
                break;
            case "DM_STATUS_DELETE":
                showLayoutForStatus("DM_STATUS_DELETE");
                break;
            case "DM_STATUS_DELETED":
                // Disconnects only if the device being deleted is marked connected. The listener
                // gets the device after that.
                if(currentDevice.connected) {
                    // 접속 중인 경우에는 연결 해제
                    disconnectDevice();
                }
                listener.onDeviceDeleted(currentDevice);
                this.dismiss();
                break;
            default:
                showLayoutForStatus("DM_STATUS_SELECTOR");
                status = "DM_STATUS_SELECTOR";
                break;
        }
    }

    /**
     * Hides all five layouts, then shows the one for inputStatus. Unlisted statuses leave
     * everything hidden. Besides drawing, CONFIRM starts the countdown timer and REGISTER cancels
     * it.
     */
    public final void showLayoutForStatus(String inputStatus) {
        layoutSelector.setVisibility(View.INVISIBLE);
        layoutSearching.setVisibility(View.INVISIBLE);
        layoutConfirm.setVisibility(View.INVISIBLE);
        layoutRegister.setVisibility(View.INVISIBLE);
        layoutDeviceInfo.setVisibility(View.INVISIBLE);
        switch(inputStatus) {
            case "DM_STATUS_SELECTOR": {
                layoutSelector.setVisibility(View.VISIBLE);
                textTitle.setText(R.string.dm_selector_title);
                textSubtitle.setText(R.string.dm_selector_guide);
                textSubtitle.setTextColor(Color.BLACK);
                String deviceType = currentDevice.getModelName();
                // The icon URL comes from the shared data, keyed by the model name. An empty URL
                // leaves the current image unchanged.
                loadImage(MainApplication.dataManagement.getIconUrl(0, deviceType), imageDevice); // 아이콘 등록
                buttonLeft.setVisibility(View.VISIBLE);
                buttonRight.setVisibility(View.VISIBLE);
                break;
            }
            case "DM_STATUS_SEARCH": {
                layoutSearching.setVisibility(View.VISIBLE);
                textTitle.setText(R.string.dm_search_title);
                textSubtitle.setText(R.string.dm_search_guide);
                textSubtitle.setTextColor(Color.RED);
                loadImageResource(R.drawable.search_device, imageSearch);
                buttonLeft.setVisibility(View.VISIBLE);
                // The search and connector screens have no forward action, so the right button is
                // removed from the layout rather than just hidden.
                buttonRight.setVisibility(View.GONE);
                break;
            }
            case "DM_STATUS_DELETE": {
                layoutDeviceInfo.setVisibility(View.VISIBLE);
                textTitle.setText(R.string.dm_delete_title);
                textSubtitle.setText(R.string.dm_delete_guide);
                textSubtitle.setTextColor(Color.RED);
                String deviceType = currentDevice.getModelName();
                loadImage(MainApplication.dataManagement.getIconUrl(0, deviceType), imageDevice); // 아이콘 등록
                loadImage(MainApplication.dataManagement.getLargeIconUrl(0, deviceType), imageDeviceLarge); // 아이콘 등록 (large)
                String deviceName = currentDevice.getName(); // 등록되지 않은 장치 or 장치명
                textDeviceDetail.setText(deviceName);
                buttonLeft.setVisibility(View.VISIBLE);
                buttonRight.setVisibility(View.VISIBLE);
                break;
            }
            case "DM_STATUS_CONNECTOR": {
                layoutDeviceInfo.setVisibility(View.VISIBLE);
                textTitle.setText(R.string.dm_connector_title);
                textSubtitle.setText(R.string.dm_connector_guide);
                textSubtitle.setTextColor(Color.RED);
                String deviceType = currentDevice.getModelName();
                loadImage(MainApplication.dataManagement.getIconUrl(0, deviceType), imageDevice); // 아이콘 등록
                loadImage(MainApplication.dataManagement.getLargeIconUrl(0, deviceType), imageDeviceLarge); // 아이콘 등록 (large)
                String deviceName = currentDevice.getName(); // 등록되지 않은 장치 or 장치명
                textDeviceDetail.setText(deviceName);
                buttonLeft.setVisibility(View.VISIBLE);
                buttonRight.setVisibility(View.GONE);
                break;
            }
            case "DM_STATUS_EDITOR": {
                layoutRegister.setVisibility(View.VISIBLE);
                textTitle.setText(R.string.dm_editor_title);
                textSubtitle.setText(R.string.dm_editor_guide);
                textSubtitle.setTextColor(Color.BLACK);
                String deviceType = currentDevice.getModelName();
                loadImage(MainApplication.dataManagement.getIconUrl(0, deviceType), imageDevice); // 아이콘 등록
                loadImage(MainApplication.dataManagement.getLargeIconUrl(0, deviceType), imageRegister); // 아이콘 등록 (large)
                String deviceName = currentDevice.getName(); // 등록되지 않은 장치 or 장치명
                // The editor is pre-filled with the current name. The register screen clears the
                // field instead.
                editName.setText(deviceName);
                buttonLeft.setVisibility(View.VISIBLE);
                buttonRight.setVisibility(View.VISIBLE);
                break;
            }
            case "DM_STATUS_CONFIRM": {
                layoutConfirm.setVisibility(View.VISIBLE);
                textTitle.setText(R.string.dm_confirm_title);
                textSubtitle.setText(R.string.dm_confirm_guide);
                imageConfirm.setImageResource(R.drawable.confirm_device);
                textCountdown.setTextColor(Color.RED);
                // set background
                int color;
                // The colour is chosen by the same randomColorIndex that set the LED, so the bar
                // matches the light on the device.
                color = Color.parseColor(randomColorIndex >= 0 && randomColorIndex <= 5 ? HEX_COLORS[randomColorIndex] : "00FF00");
                imageStatusBar.setBackgroundColor(color);
                buttonLeft.setVisibility(View.VISIBLE);
                buttonRight.setVisibility(View.GONE);
                // set countdown
                countdownSeconds = 10;
                textCountdown.setText(context.getResources().getString(R.string.dm_confirm_countdown) + " "
                        + countdownSeconds + context.getResources().getString(R.string.dm_confirm_countdown_unit));
                final Timer timer = new Timer();
                countdownTask = new TimerTask() {
                    // Cancelling the countdown also ends its Timer's thread.
                    @Override
                    public boolean cancel() {
                        timer.cancel();
                        return super.cancel();
                    }

                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                Context c = context;
                                if(countdownSeconds > 0) {
                                    textCountdown.setText(c.getResources().getString(R.string.dm_confirm_countdown) + " "
                                            + countdownSeconds + c.getResources().getString(R.string.dm_confirm_countdown_unit));
                                }
                                else {
                                    // 타이머 중지하고 서치 단계로 이동함
                                    setStatus("DM_STATUS_CONFIRM_CANCEL");
                                    if(countdownTask != null) {
                                        countdownTask.cancel();
                                    }
                                }
                                countdownSeconds--;
                            }
                        });
                    }
                };
                // countdown start
                // Each entry to the confirm screen creates a new Timer that first fires at once
                // and then every 1000 ms.
                timer.schedule(countdownTask, 0, 1000);
                break;
            }
            case "DM_STATUS_REGISTER": {
                layoutRegister.setVisibility(View.VISIBLE);
                textTitle.setText(R.string.dm_register_title);
                textSubtitle.setText(R.string.dm_register_guide);
                textSubtitle.setTextColor(Color.BLACK);
                String deviceType = currentDevice.getModelName();
                loadImage(MainApplication.dataManagement.getIconUrl(0, deviceType), imageDevice); // 아이콘 등록
                loadImage(MainApplication.dataManagement.getLargeIconUrl(0, deviceType), imageRegister); // 아이콘 등록 (large)
                // Clears the name and focuses the field. The back button is hidden here, so the
                // only ways out are the right button or a service event.
                editName.setText("");
                editName.requestFocus();
                buttonLeft.setVisibility(View.GONE);
                buttonRight.setVisibility(View.VISIBLE);
                // 타이머 관련 설정 회수
                if(countdownTask != null) {
                    countdownTask.cancel();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onClick(View view) {
        // The left button is cancel for whatever the current status is, and the right button is
        // the forward action. Statuses not listed under a button ignore that tap.
        switch (view.getId()) {
            case R.id.buttonLeft:
                switch (status) {
                    case "DM_STATUS_SELECTOR":
                        setStatus("DM_STATUS_SELECTOR_CANCEL");
                        break;
                    case "DM_STATUS_CONFIRM":
                        setStatus("DM_STATUS_CONFIRM_CANCEL");
                        break;
                    case "DM_STATUS_REGISTER":
                        setStatus("DM_STATUS_REGISTER_CANCEL");
                        break;
                    case "DM_STATUS_SEARCH":
                        setStatus("DM_STATUS_SEARCH_CANCEL");
                        break;
                    case "DM_STATUS_CONNECTOR":
                        setStatus("DM_STATUS_CONNECTOR_CANCEL");
                        break;
                    case "DM_STATUS_EDITOR":
                        setStatus("DM_STATUS_EDITOR_CANCEL");
                        break;
                    case "DM_STATUS_DELETE":
                        setStatus("DM_STATUS_DELETE_CANCEL");
                        break;
                }
                break;
            case R.id.buttonRight:
                switch (status) {
                    case "DM_STATUS_SELECTOR":
                        // The last page is the slot for a new device. For example, with
                        // deviceCount 3, pages 0 and 1 connect to their devices and page 2 starts
                        // a search.
                        if(currentPosition == (deviceCount - 1)) {
                            setStatus("DM_STATUS_SEARCH");
                        }
                        else {
                            setStatus("DM_STATUS_CONNECTOR");
                        }
                        break;
                    case "DM_STATUS_REGISTER":
                        setStatus("DM_STATUS_REGISTERED");
                        break;
                    case "DM_STATUS_EDITOR":
                        setStatus("DM_STATUS_EDITED");
                        break;
                    case "DM_STATUS_DELETE":
                        setStatus("DM_STATUS_DELETED");
                        break;
                }
                break;
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Without a service manager none of the flows can run, so the dialog closes right away.
        if(MainApplication.beatSyncServiceManager == null) {
            this.dismiss();
            return;
        }
        MainApplication.beatSyncServiceManager.listener = this;

        // Applies the status passed to the constructor now that onCreate has created the views.
        setStatus(status);

        // arrows setup
        if(pagerDevices != null) {
            indicator.setViewPager(pagerDevices);
            loadImageResource(R.drawable.new_device, imageDevice);
            pagerDevices.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
                @Override
                public void onPageSelected(int pos) {
                    // onPageSelected receives the new page index. The dialog tracks it and swaps currentDevice
                    // and the header icon to match that page.
                    currentPosition = pos; // current tracking
                    if(currentPosition == (deviceCount - 1)) {
                        // The last page gets the same placeholder device used for search mode in
                        // the constructor.
                        currentDevice = new DeviceInfo(context.getString(R.string.dm_new_device),
                                context.getString(R.string.dm_new_device));
                        loadImageResource(R.drawable.new_device, imageDevice);
                    }
                    else {
                        // Uses the list entry directly, without copyDeviceInfo. Its model name
                        // picks the header icon.
                        currentDevice = (DeviceInfo) MainApplication.dataManagement.deviceList.get(currentPosition);
                        loadImage(MainApplication.dataManagement.getIconUrl(0, currentDevice.getModelName()), imageDevice);
                    }
                }
                @Override
                public void onPageScrollStateChanged(int state) { }
            });

            // arrow buttons
            imageArrowLeft.setOnClickListener(new View.OnClickListener() {
                // The left arrow goes back one page and stops at page 0.
                @Override
                public void onClick(View view) { if(currentPosition != 0) { pagerDevices.setCurrentItem((currentPosition - 1)); } }
            });
            imageArrowRight.setOnClickListener(new View.OnClickListener() {
                // The right arrow goes forward one page and stops at the last page, deviceCount -
                // 1.
                @Override
                public void onClick(View view) { if(currentPosition < (deviceCount - 1)) { pagerDevices.setCurrentItem((currentPosition + 1)); } }
            });

        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // A closed dialog takes no more service events, except the IDLE that a register cancel
        // still waits for.
        if(!cancelRequested && MainApplication.beatSyncServiceManager != null && MainApplication.beatSyncServiceManager.listener == this) {
            MainApplication.beatSyncServiceManager.listener = null;
        }
    }

}
