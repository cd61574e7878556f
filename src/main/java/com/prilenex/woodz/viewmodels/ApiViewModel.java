/*
 * Sends backend requests on a background task and spreads the JSON replies across app-wide
 * LiveData holders. updateUserDevice builds a query-string URL and hands the request name and URL
 * to an OkHttpPostHandler. Its doInBackground fetches the body, and its onPostExecute passes that
 * body to handleResponse on the main thread. handleResponse reads the reply's "resType", decodes
 * the matching wrapper with Gson, stores its resContext in the matching static LiveData, then
 * posts the ApiStatus. All holders are static, so every instance and observer shares them.
 * PropertyMarshallerAbstractTask is a separate Gson adapter that tags objects with their class
 * name so they can be rebuilt as that class.
 */
package com.prilenex.woodz.viewmodels;

import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.prilenex.woodz.classmodels.ApiStatus;
import com.prilenex.woodz.classmodels.ConcertListInfo;
import com.prilenex.woodz.classmodels.ConcertListInfoObject;
import com.prilenex.woodz.classmodels.ConcertTicketListInfo;
import com.prilenex.woodz.classmodels.ConcertTicketListInfoObject;
import com.prilenex.woodz.classmodels.CouponInfo;
import com.prilenex.woodz.classmodels.CouponInfoObject;
import com.prilenex.woodz.classmodels.DeviceFirmwareInfo;
import com.prilenex.woodz.classmodels.DeviceFirmwareInfoObject;
import com.prilenex.woodz.classmodels.DeviceInfo;
import com.prilenex.woodz.classmodels.HelpListInfo;
import com.prilenex.woodz.classmodels.HelpListInfoObject;
import com.prilenex.woodz.classmodels.NoticeListInfo;
import com.prilenex.woodz.classmodels.NoticeListInfoObject;
import com.prilenex.woodz.classmodels.PopupMessageInfo;
import com.prilenex.woodz.classmodels.PopupMessageInfoObject;
import com.prilenex.woodz.classmodels.ProgramInfo;
import com.prilenex.woodz.classmodels.ProgramInfoObject;
import com.prilenex.woodz.classmodels.SeatRangeInfo;
import com.prilenex.woodz.classmodels.SeatRangeInfoObject;
import com.prilenex.woodz.classmodels.SyncPlayApprovalInfo;
import com.prilenex.woodz.classmodels.SyncPlayApprovalInfoObject;
import com.prilenex.woodz.classmodels.SyncPlayListInfo;
import com.prilenex.woodz.classmodels.SyncPlayListInfoObject;
import com.prilenex.woodz.classmodels.ThemeMemberList;
import com.prilenex.woodz.classmodels.ThemeMemberListObject;
import com.prilenex.woodz.classmodels.ThemePackage;
import com.prilenex.woodz.classmodels.ThemePackageObject;
import com.prilenex.woodz.classmodels.ThemeVersion;
import com.prilenex.woodz.classmodels.ThemeVersionObject;
import com.prilenex.woodz.classmodels.UserAccountStatus;
import com.prilenex.woodz.classmodels.UserAccountStatusObject;
import com.prilenex.woodz.classmodels.UserAuthInfo;
import com.prilenex.woodz.classmodels.UserAuthInfoObject;
import com.prilenex.woodz.classmodels.UserCouponListInfo;
import com.prilenex.woodz.classmodels.UserCouponListInfoObject;
import com.prilenex.woodz.classmodels.UserDeviceListInfo;
import com.prilenex.woodz.classmodels.UserDeviceListInfoObject;
import com.prilenex.woodz.classmodels.UserInfo;
import com.prilenex.woodz.classmodels.UserInfoObject;
import com.prilenex.woodz.classmodels.UserMobileListInfo;
import com.prilenex.woodz.classmodels.UserMobileListInfoObject;
import com.prilenex.woodz.classmodels.UserProfileInfo;
import com.prilenex.woodz.classmodels.UserProfileInfoObject;
import com.prilenex.woodz.classmodels.UserSyncPlayListInfo;
import com.prilenex.woodz.classmodels.UserSyncPlayListInfoObject;
import com.prilenex.woodz.classmodels.UserTicketListInfo;
import com.prilenex.woodz.classmodels.UserTicketListInfoObject;
import com.google.gson.FormattingStyle;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.Strictness;
import com.google.gson.internal.Streams;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonWriter;

import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ApiViewModel extends ViewModel {

    /**
     * Static, so there is one holder per process, shared by all ApiViewModel instances and
     * outliving any one of them. It receives an ApiStatus after each request that handleResponse
     * finishes or that fails, and that status's resType tells observers which reply just arrived.
     */
    public static MutableLiveData<ApiStatus> status = new MutableLiveData<>();
    /**
     * The data holders below are filled by handleResponse with setValue, so they change on the
     * main thread and before the matching status is posted.
     */
    public static MutableLiveData<ThemeVersion> themeVersion = new MutableLiveData<>();
    public static MutableLiveData<ThemePackage> themePackage = new MutableLiveData<>();
    public static MutableLiveData<DeviceFirmwareInfo> deviceFirmwareInfo = new MutableLiveData<>();
    public static MutableLiveData<ThemeMemberList> themeMemberList = new MutableLiveData<>();
    public static MutableLiveData<UserAccountStatus> userAccountStatus = new MutableLiveData<>();
    public static MutableLiveData<UserInfo> userInfo = new MutableLiveData<>();
    public static MutableLiveData<UserAuthInfo> userAuth = new MutableLiveData<>();
    public static MutableLiveData<UserProfileInfo> userProfile = new MutableLiveData<>();
    public static MutableLiveData<UserDeviceListInfo> userDeviceList = new MutableLiveData<>();
    public static MutableLiveData<UserMobileListInfo> userMobile = new MutableLiveData<>();
    public static MutableLiveData<UserSyncPlayListInfo> userSyncPlayList = new MutableLiveData<>();
    public static MutableLiveData<UserTicketListInfo> userTicketList = new MutableLiveData<>();
    public static MutableLiveData<UserCouponListInfo> userCouponList = new MutableLiveData<>();
    public static MutableLiveData<SyncPlayListInfo> syncPlayList = new MutableLiveData<>();
    public static MutableLiveData<SyncPlayApprovalInfo> syncPlayApproval = new MutableLiveData<>();
    public static MutableLiveData<ConcertListInfo> concertList = new MutableLiveData<>();
    public static MutableLiveData<SeatRangeInfo> seatRangeInfo = new MutableLiveData<>();
    /**
     * Six reply types write this holder: ticket_register_by_seat, ticket_register_by_code,
     * ticket_delete, stamp_register, concert_ticket_list and mapping_device_register. Observers
     * need status.resType to know which one produced the current value.
     */
    public static MutableLiveData<ConcertTicketListInfo> concertTicketList = new MutableLiveData<>();
    public static MutableLiveData<CouponInfo> coupon = new MutableLiveData<>();
    public static MutableLiveData<PopupMessageInfo> popupMessage = new MutableLiveData<>();
    public static MutableLiveData<NoticeListInfo> noticeList = new MutableLiveData<>();
    public static MutableLiveData<HelpListInfo> helpList = new MutableLiveData<>();
    public static MutableLiveData<ProgramInfo> programInfo = new MutableLiveData<>();

    /**
     * Returns the raw MutableLiveData type, so callers get no generic type check. The declaration
     * already initializes the field, so the null branch only recreates the holder if the field has
     * since been set to null.
     */
    public static MutableLiveData getStatus() {

        if (status == null) {
            status = new MutableLiveData();
        }

        return status;
    }

    /**
     * Same lazy null guard as getStatus, for the holder written by sign-in, sign-out and closure
     * replies.
     */
    public static MutableLiveData getUserAccountStatus() {

        if (userAccountStatus == null) {
            userAccountStatus = new MutableLiveData();
        }

        return userAccountStatus;
    }

    /**
     * Same guard for the holder written by the user_device_update, user_device_delete and
     * user_device_list replies.
     */
    public static MutableLiveData getUserDeviceList() {

        if (userDeviceList == null) {
            userDeviceList = new MutableLiveData();
        }

        return userDeviceList;
    }

    /**
     * Must be called on the main thread, because AsyncTask.execute requires it. The outcome
     * arrives later through handleResponse and the static holders, not as a return value. For
     * example, userId "u1" and a device named "Lamp" give a URL ending in
     * ?req=user_device_update&userId=u1&...&deviceAlias=Lamp, with each value percent-encoded by
     * HttpUrl.
     */
    public final void updateUserDevice(String userId, DeviceInfo deviceInfo) {

        // procName goes into the req query parameter and also into the task's first argument,
        // where it becomes the provisional ApiStatus.resType. That value is what gets reported if
        // the call fails before any reply is parsed.
        String procName = "user_device_update";
        // The system property woodz.api.url points the app at another backend.
        String url = System.getProperty("woodz.api.url", "https://api.app-backend.example/");
        // HttpUrl.get throws IllegalArgumentException for a string that is not an http or https
        // URL, and it does so here on the caller's thread, before any task starts.
        HttpUrl.Builder httpBuider = HttpUrl.get(url).newBuilder();
        httpBuider.addQueryParameter("req", procName);
        httpBuider.addQueryParameter("userId", userId);
        httpBuider.addQueryParameter("deviceName", deviceInfo.getModelName());
        httpBuider.addQueryParameter("deviceAddress", deviceInfo.getAddress());
        httpBuider.addQueryParameter("deviceAlias", deviceInfo.getName());
        // The arguments are positional: index 0 is the request name and index 1 the finished URL,
        // in the order doInBackground reads them.
        new OkHttpPostHandler().execute(procName, httpBuider.build().toString());
    }

    /**
     * An inner, non-static class, so creating one needs an enclosing ApiViewModel instance. It
     * writes a "CLASS_TYPE" member and reads it back, so a value declared through a general or
     * abstract type is rebuilt as its concrete class.
     */
    public class PropertyMarshallerAbstractTask implements JsonSerializer<Object>, JsonDeserializer<Object> {
        /**
         * Serializes the object and records its concrete class name under "CLASS_TYPE".
         */
        @Override public final JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            // A fresh default Gson is used instead of the serialization context. This Gson does
            // not have this adapter, so src is not routed back into serialize and the call cannot
            // recurse, but src's fields are written with default Gson settings.
            Gson gson = new Gson();

            // The object is first written to a text buffer that is not used afterwards
            StringBuilder jsonText = new StringBuilder();
            Writer writer = Streams.writerForAppendable(jsonText);
            JsonWriter jsonWriter = new JsonWriter(writer);
            jsonWriter.setFormattingStyle(FormattingStyle.COMPACT);
            jsonWriter.setHtmlSafe(gson.htmlSafe());
            jsonWriter.setStrictness(Strictness.LEGACY_STRICT);
            jsonWriter.setSerializeNulls(false);
            gson.toJson(src, src.getClass(), jsonWriter);

            // Extracts the concrete type from an abstract reference
            String clazz = (src.getClass()).getName();
            // The tree form is what gets tagged and returned. For example, a DeviceInfo instance
            // becomes its field object plus "CLASS_TYPE":
            // "com.prilenex.woodz.classmodels.DeviceInfo".
            JsonTreeWriter treeWriter = new JsonTreeWriter();
            gson.toJson(src, src.getClass(), treeWriter);
            // get() throws IllegalStateException unless the writer holds exactly one element.
            JsonElement element = treeWriter.get();
            // getAsJsonObject throws IllegalStateException when src serializes to a primitive, an
            // array or null, so only values that become JSON objects can pass through this
            // adapter.
            element.getAsJsonObject().add("CLASS_TYPE", clazz == null ? JsonNull.INSTANCE : new JsonPrimitive(clazz));
            return element;
        }

        /**
         * Deserializes into the concrete class named under "CLASS_TYPE".
         */
        @Override public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // retrieve the concrete type by the "CLASS_TYPE" attribute
            JsonElement prim = json.getAsJsonObject().get("CLASS_TYPE");

            // If the member is absent, prim is null and this line throws NullPointerException. A
            // member holding an object or an array makes getAsString throw instead.
            String clazz = prim.getAsString();
            Class<?> klass = null;

            try {
                // Resolves the binary name that serialize wrote back into a Class. Class.forName
                // also initializes that class if it has not been initialized yet.
                klass = Class.forName( clazz );
            } catch (ClassNotFoundException e) {
                throw new JsonParseException( e );
            }

            // deserialize the concrete type
            return context.deserialize( json, klass );
        }
    }

    /**
     * Each instance runs one request. execute(name, url) runs doInBackground off the main thread,
     * then runs onPostExecute on the main thread with its return value. An AsyncTask instance can
     * be executed only once.
     */
    public class OkHttpPostHandler extends AsyncTask<String, Void, String> {

        /**
         * Inside this class, status means this field, not the outer static LiveData. It carries
         * the request's ApiStatus from doInBackground to onPostExecute.
         */
        public ApiStatus status;

        /**
         * Each task builds its own OkHttpClient, so requests share no connection pool or cache.
         */
        public final OkHttpClient client = new OkHttpClient();

        @Override
        public final String doInBackground(String... patam) {

            // patam needs at least two elements, or this line and the URL read below throw
            // ArrayIndexOutOfBoundsException outside the try block.
            String procStatus = patam[0];

            ApiStatus apiStatus = new ApiStatus();
            apiStatus.resType = procStatus;

            // Stored before the network call, so both the catch below and onPostExecute report
            // under the request name even when no reply is parsed.
            status = apiStatus;

            String reqUrl = patam[1];

            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(reqUrl);
            // No method is set, so OkHttp sends a GET with all parameters in the query string.
            Request req = reqBuilder.build();
            String result = null;
            try {
                // execute blocks this background thread. HTTP error codes do not throw, so a 4xx
                // or 5xx body is returned like any other and left for handleResponse to interpret.
                Response response = client.newCall(req).execute();
                ResponseBody body = response.body();
                // string() reads the whole body into memory. A missing body makes this throw
                // NullPointerException, which the catch handles like a network failure.
                result = body.string();
            } catch (Exception e) {

                e.printStackTrace();

                String exception = e.toString();

                ApiStatus apiStatusException = status;
                apiStatusException.exception = exception;

                // postStatus uses postValue, which is allowed from this background thread.
                // Returning null then makes onPostExecute call handleResponse with a null result,
                // and that call posts this same status object once more.
                postStatus(apiStatusException);

                return null;

            }

            return result;
        }

        @Override
        public final void onPostExecute(String result) {

            super.onPostExecute(result);

            try {
                // Runs on the main thread, which handleResponse relies on because it uses
                // setValue. Any exception it throws is caught below and reported as the status
                // with the exception text. Examples are a Gson syntax error or a missing
                // resContext in the help_list case.
                handleResponse(status, result);
            } catch (Exception e) {

                e.printStackTrace();

                String exception = e.toString();

                ApiStatus apiStatus = status;
                apiStatus.exception = exception;

                postStatus(apiStatus);

            }
        }
    }

    /**
     * apiStatus is the request's status, and result is the raw body or null. Every failure and
     * every reply with a known resType posts apiStatus. A reply whose resType matches no case
     * posts nothing and leaves all holders untouched.
     */
    public void handleResponse(ApiStatus apiStatus, String result) {

        String procName = new String("");

        // A null result means doInBackground failed and already recorded the exception text, so
        // the status is passed on as it is.
        if (result == null) {

            ApiStatus apiStatusNull = apiStatus;

            postStatus(apiStatusNull);

            return;

        } else {

            try {
                // org.json is used only to choose the branch. Text that is not a JSON object, or
                // an object with no "resType" member, throws here, and the status is then posted
                // unchanged. For example, "{}" has length 0, so procName stays "" and no case
                // below matches.
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.length() > 0) {
                    procName = jsonObject.getString("resType");
                }

            } catch (Exception e) {

                ApiStatus apiStatusException = apiStatus;

                postStatus(apiStatusException);

                return;
            }
        }

        // Each case below has the same shape. It decodes the whole body into the wrapper type for
        // that resType, stores its resContext with setValue, copies the reply's resType into
        // apiStatus and posts the status. setValue notifies active observers at once, while
        // postValue delivers later on the main thread, so status observers run after the data
        // holder already has the new value.
        Gson gson = new Gson();

        switch (procName) {

            case "sync_play_list":

                SyncPlayListInfoObject syncPlayListInfoObject = (SyncPlayListInfoObject) gson.fromJson(result, SyncPlayListInfoObject.class);

                if (syncPlayListInfoObject != null) {

                    SyncPlayListInfo syncPlayListInfo = syncPlayListInfoObject.resContext;
                    // If the reply omits resContext, the field decodes as null and the holder is
                    // set to null rather than left alone.
                    syncPlayList.setValue(syncPlayListInfo);
                    // This overwrites the request name that doInBackground stored with the reply's
                    // own resType.
                    apiStatus.resType = syncPlayListInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "device_firmware_info":

                DeviceFirmwareInfoObject deviceFirmwareInfoObject = (DeviceFirmwareInfoObject) gson.fromJson(result, DeviceFirmwareInfoObject.class);

                if (deviceFirmwareInfoObject != null) {

                    DeviceFirmwareInfo deviceFirmwareInfoPackage = deviceFirmwareInfoObject.resContext;
                    deviceFirmwareInfo.setValue(deviceFirmwareInfoPackage);
                    apiStatus.resType = deviceFirmwareInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

            // Both the info and the reject replies feed popupMessage, and status.resType tells
            // them apart.
            case "popup_message_info":
            case "popup_message_reject":

                PopupMessageInfoObject popupMessageInfoObject = (PopupMessageInfoObject) gson.fromJson(result, PopupMessageInfoObject.class);

                if (popupMessageInfoObject != null) {

                    PopupMessageInfo popupMessageInfo = popupMessageInfoObject.resContext;
                    popupMessage.setValue(popupMessageInfo);
                    apiStatus.resType = popupMessageInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

            // Sign-in, sign-out and closure replies all land in userAccountStatus.
            case "user_account_sign_in":
            case "user_account_sign_out":
            case "user_account_closure":

                UserAccountStatusObject userAccountStatusObject = (UserAccountStatusObject) gson.fromJson(result, UserAccountStatusObject.class);

                if (userAccountStatusObject != null) {

                    UserAccountStatus userAccountStatusPackage = userAccountStatusObject.resContext;
                    userAccountStatus.setValue(userAccountStatusPackage);
                    apiStatus.resType = userAccountStatusObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "theme_package":

                ThemePackageObject themePackageObject = (ThemePackageObject) gson.fromJson(result, ThemePackageObject.class);

                if (themePackageObject != null) {

                    ThemePackage themePackagePackage = themePackageObject.resContext;
                    themePackage.setValue(themePackagePackage);
                    apiStatus.resType = themePackageObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "theme_version":

                ThemeVersionObject themeVersionObject = (ThemeVersionObject) gson.fromJson(result, ThemeVersionObject.class);

                if (themeVersionObject != null) {

                    ThemeVersion themeVersionPackage = themeVersionObject.resContext;
                    themeVersion.setValue(themeVersionPackage);
                    apiStatus.resType = themeVersionObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "theme_member_list":

                ThemeMemberListObject themeMemberListObject = (ThemeMemberListObject) gson.fromJson(result, ThemeMemberListObject.class);

                if (themeMemberListObject != null) {

                    ThemeMemberList themeMemberListPackage = themeMemberListObject.resContext;
                    themeMemberList.setValue(themeMemberListPackage);
                    apiStatus.resType = themeMemberListObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "user_info":

                UserInfoObject userInfoObject = (UserInfoObject) gson.fromJson(result, UserInfoObject.class);

                if (userInfoObject != null) {

                    UserInfo userInfoPackage = userInfoObject.resContext;
                    userInfo.setValue(userInfoPackage);
                    apiStatus.resType = userInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

            // Updates and reads of the auth data share one wrapper type and one holder.
            case "user_auth_update":
            case "user_auth_info":

                UserAuthInfoObject userAuthInfoObject = (UserAuthInfoObject) gson.fromJson(result, UserAuthInfoObject.class);

                if (userAuthInfoObject != null) {

                    UserAuthInfo userAuthInfo = userAuthInfoObject.resContext;
                    userAuth.setValue(userAuthInfo);
                    apiStatus.resType = userAuthInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "user_profile_update":
            case "user_profile_info":

                UserProfileInfoObject userProfileObject = (UserProfileInfoObject) gson.fromJson(result, UserProfileInfoObject.class);

                if (userProfileObject != null) {

                    UserProfileInfo userProfile = userProfileObject.resContext;
                    // The local variable shadows the static field, so this.userProfile is needed
                    // to reach the holder. It is still the static field, reached through the
                    // instance.
                    this.userProfile.setValue(userProfile);
                    apiStatus.resType = userProfileObject.resType;

                }

                postStatus(apiStatus);

                break;

            // Updates, deletions and full listings all replace userDeviceList with the device list
            // carried in the reply.
            case "user_device_update":
            case "user_device_delete":
            case "user_device_list":

                UserDeviceListInfoObject userDeviceListObject = (UserDeviceListInfoObject) gson.fromJson(result, UserDeviceListInfoObject.class);

                if (userDeviceListObject != null) {

                    UserDeviceListInfo userDeviceListPackage = userDeviceListObject.resContext;
                    userDeviceList.setValue(userDeviceListPackage);
                    apiStatus.resType = userDeviceListObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "user_mobile_update":
            case "user_mobile_info":

                UserMobileListInfoObject userMobileListObject = (UserMobileListInfoObject) gson.fromJson(result, UserMobileListInfoObject.class);

                if (userMobileListObject != null) {

                    UserMobileListInfo userMobileListPackage = userMobileListObject.resContext;
                    userMobile.setValue(userMobileListPackage);
                    apiStatus.resType = userMobileListObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "seat_range_info":

                SeatRangeInfoObject seatRangeInfoObject = (SeatRangeInfoObject) gson.fromJson(result, SeatRangeInfoObject.class);

                if (seatRangeInfoObject != null) {

                    SeatRangeInfo seatRangeInfoPackage = seatRangeInfoObject.resContext;
                    seatRangeInfo.setValue(seatRangeInfoPackage);
                    apiStatus.resType = seatRangeInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "user_coupon_list":

                UserCouponListInfoObject userCouponListInfoObject = (UserCouponListInfoObject) gson.fromJson(result, UserCouponListInfoObject.class);

                if (userCouponListInfoObject != null) {

                    UserCouponListInfo userCouponListInfo = userCouponListInfoObject.resContext;
                    userCouponList.setValue(userCouponListInfo);
                    apiStatus.resType = userCouponListInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

            // Registering by serial or by code both decode to CouponInfo and replace the coupon
            // holder.
            case "coupon_register_by_serial":
            case "coupon_register_by_code":

                CouponInfoObject couponInfoObject = (CouponInfoObject) gson.fromJson(result, CouponInfoObject.class);

                if (couponInfoObject != null) {

                    CouponInfo couponInfo = couponInfoObject.resContext;
                    coupon.setValue(couponInfo);
                    apiStatus.resType = couponInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "user_ticket_list":

                UserTicketListInfoObject userTicketListInfoObject = (UserTicketListInfoObject) gson.fromJson(result, UserTicketListInfoObject.class);

                if (userTicketListInfoObject != null) {

                    UserTicketListInfo userTicketListInfo = userTicketListInfoObject.resContext;
                    userTicketList.setValue(userTicketListInfo);
                    apiStatus.resType = userTicketListInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

            // These two cases, like ticket_delete, stamp_register, concert_ticket_list and
            // mapping_device_register, decode ConcertTicketListInfoObject and overwrite
            // concertTicketList.
            case "ticket_register_by_seat":
            case "ticket_register_by_code":

                ConcertTicketListInfoObject concertTicketListInfoObject = (ConcertTicketListInfoObject) gson.fromJson(result, ConcertTicketListInfoObject.class);

                if (concertTicketListInfoObject != null) {

                    ConcertTicketListInfo concertTicketListInfo = concertTicketListInfoObject.resContext;
                    concertTicketList.setValue(concertTicketListInfo);
                    apiStatus.resType = concertTicketListInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "ticket_delete":

                ConcertTicketListInfoObject concertTicketListDeleteObject = (ConcertTicketListInfoObject) gson.fromJson(result, ConcertTicketListInfoObject.class);

                if (concertTicketListDeleteObject != null) {

                    ConcertTicketListInfo concertTicketListDeleteInfo = concertTicketListDeleteObject.resContext;
                    concertTicketList.setValue(concertTicketListDeleteInfo);
                    apiStatus.resType = concertTicketListDeleteObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "stamp_register":

                ConcertTicketListInfoObject stampRegisterObject = (ConcertTicketListInfoObject) gson.fromJson(result, ConcertTicketListInfoObject.class);

                if (stampRegisterObject != null) {

                    ConcertTicketListInfo stampRegisterInfo = stampRegisterObject.resContext;
                    concertTicketList.setValue(stampRegisterInfo);
                    apiStatus.resType = stampRegisterObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "user_sync_play_list":

                UserSyncPlayListInfoObject userSyncPlayListInfoObject = (UserSyncPlayListInfoObject) gson.fromJson(result, UserSyncPlayListInfoObject.class);

                if (userSyncPlayListInfoObject != null) {

                    UserSyncPlayListInfo userSyncPlayListInfo = userSyncPlayListInfoObject.resContext;
                    userSyncPlayList.setValue(userSyncPlayListInfo);
                    apiStatus.resType = userSyncPlayListInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "sync_play_approval":

                SyncPlayApprovalInfoObject syncPlayApprovalInfoObject = (SyncPlayApprovalInfoObject) gson.fromJson(result, SyncPlayApprovalInfoObject.class);

                if (syncPlayApprovalInfoObject != null) {

                    SyncPlayApprovalInfo syncPlayApprovalInfo = syncPlayApprovalInfoObject.resContext;
                    syncPlayApproval.setValue(syncPlayApprovalInfo);
                    apiStatus.resType = syncPlayApprovalInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "concert_list":

                ConcertListInfoObject concertListInfoObject = (ConcertListInfoObject) gson.fromJson(result, ConcertListInfoObject.class);

                if (concertListInfoObject != null) {

                    ConcertListInfo concertListInfo = concertListInfoObject.resContext;
                    concertList.setValue(concertListInfo);
                    apiStatus.resType = concertListInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "concert_ticket_list":

                ConcertTicketListInfoObject concertTicketListObject = (ConcertTicketListInfoObject) gson.fromJson(result, ConcertTicketListInfoObject.class);

                if (concertTicketListObject != null) {

                    ConcertTicketListInfo concertTicketList = concertTicketListObject.resContext;
                    // The local variable on the line above shadows the static holder, so this. is
                    // needed to reach the static field.
                    this.concertTicketList.setValue(concertTicketList);
                    apiStatus.resType = concertTicketListObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "notice_list":

                NoticeListInfoObject noticeListInfoObject = (NoticeListInfoObject) gson.fromJson(result, NoticeListInfoObject.class);

                if (noticeListInfoObject != null) {

                    NoticeListInfo noticeListInfo = noticeListInfoObject.resContext;
                    noticeList.setValue(noticeListInfo);
                    apiStatus.resType = noticeListInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

            case "help_list":

                HelpListInfoObject helpListInfoObject = (HelpListInfoObject) gson.fromJson(result, HelpListInfoObject.class);

                if (helpListInfoObject != null) {

                    // The result is discarded. When resContext is absent, this throws
                    // NullPointerException before helpList is set, and the catch in onPostExecute
                    // then posts the status with that exception text.
                    helpListInfoObject.resContext.toString();

                    HelpListInfo helpListInfo = helpListInfoObject.resContext;
                    helpList.setValue(helpListInfo);
                    apiStatus.resType = helpListInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

            // Device-mapping replies also refresh the concert ticket list, in the same holder the
            // ticket cases use.
            case "mapping_device_register":

                ConcertTicketListInfoObject mappingDeviceRegisterObject = (ConcertTicketListInfoObject) gson.fromJson(result, ConcertTicketListInfoObject.class);

                if (mappingDeviceRegisterObject != null) {

                    ConcertTicketListInfo mappingDeviceRegisterInfo = mappingDeviceRegisterObject.resContext;
                    concertTicketList.setValue(mappingDeviceRegisterInfo);
                    apiStatus.resType = mappingDeviceRegisterObject.resType;

                }

                postStatus(apiStatus);

                break;

            // The last handled type. Any resType not listed in this switch falls through with no
            // default branch, so no status is posted for it.
            case "program_info":

                ProgramInfoObject programInfoObject = (ProgramInfoObject) gson.fromJson(result, ProgramInfoObject.class);

                if (programInfoObject != null) {

                    ProgramInfo programInfoPackage = programInfoObject.resContext;
                    programInfo.setValue(programInfoPackage);
                    apiStatus.resType = programInfoObject.resType;

                }

                postStatus(apiStatus);

                break;

        }
    }

    /**
     * postValue may be called from any thread. If several posts happen before the main thread
     * runs, observers see only the last value posted.
     */
    public static void postStatus(ApiStatus apiStatus) {
        status.postValue(apiStatus);
    }
}
