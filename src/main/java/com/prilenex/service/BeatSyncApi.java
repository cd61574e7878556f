package com.prilenex.service;

import com.google.gson.Gson;
import com.prilenex.service.classmodels.ApiStatus;
import com.prilenex.service.classmodels.SyncDataManager;
import com.prilenex.service.classmodels.SyncInfo;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Reads the sync server's answers and hands them to the listener: the SyncInfo of a key, then the
 * sync entries at its path.
 */
public class BeatSyncApi {
    public BeatSyncApiInterface listener;
    public ApiStatus syncInfoStatus;
    public ApiStatus syncDataStatus;

    /** The answer's JSON as a T, or null when the server refused the request or the JSON can't be read. */
    public static <T> T readAnswer(Response response, Class<T> type) throws IOException {
        try (Response answer = response) {
            return answer.isSuccessful() ? new Gson().fromJson(answer.body().string(), type) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A failed request retries until shouldGiveUpSyncInfo gives up, then reports a server error. A
     * key that the server refuses, or an answer with no path, reports a key error.
     */
    public class SyncInfoCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (listener.shouldGiveUpSyncInfo()) {
                listener.notifyPlayerStatus(BeatSyncServiceManager.SyncPlayerStatus.SYNC_PLAYER_ERROR_SERVER);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            SyncInfo syncInfo = readAnswer(response, SyncInfo.class);
            if (syncInfo == null || syncInfo.getSyncPath() == null || syncInfo.getSyncPath().isEmpty()) {
                listener.notifyPlayerStatus(BeatSyncServiceManager.SyncPlayerStatus.SYNC_PLAYER_ERROR_KEY);
                return;
            }
            listener.onSyncInfoReceived(syncInfo);
        }
    }

    /**
     * The entries come as {"syncDataList": [{"sync": ms, "data": hex}, ...]}. No answer reports a
     * server error, an answer that can't be read a data error.
     */
    public class SyncDataCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            listener.notifyPlayerStatus(BeatSyncServiceManager.SyncPlayerStatus.SYNC_PLAYER_ERROR_SERVER);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            SyncDataManager entries = readAnswer(response, SyncDataManager.class);
            if (entries == null || entries.getSyncDataList() == null) {
                listener.notifyPlayerStatus(BeatSyncServiceManager.SyncPlayerStatus.SYNC_PLAYER_ERROR_DATA);
                return;
            }
            listener.onSyncDataReceived(entries.getSyncDataList());
        }
    }
}
