/*
 * Holds a list of SyncData entries and, given a playback position, picks the entry in effect at
 * that point. replaceSyncDataList loads the entries and resets the position state.
 * updateCurrentData is called repeatedly with reported positions and fills the gaps between
 * changes with elapsed uptime, while seekTo jumps straight to a position. Both lookups return the
 * last entry whose sync is not greater than the current position, assuming entries are sorted by
 * ascending sync.
 */
package com.prilenex.service.classmodels;

import android.os.SystemClock;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SyncDataManager {
    @SerializedName("syncDataList")
    private ArrayList<SyncData> syncDataList = new ArrayList();

    public final ArrayList getSyncDataList() {
        return syncDataList;
    }

    /**
     * Copies the entries into the existing list, caches their count and marks the data loaded;
     * lookups scan only the first count entries, so later edits through getSyncDataList do not
     * change that range.
     */
    public final void replaceSyncDataList(ArrayList list) {
        syncDataList.clear();
        syncDataList.addAll(list);
        this.count = syncDataList.size();
        this.loaded = true;
        this.needsBaseTime = true;
        this.lastPosition = 0L;
        this.baseUptime = 0L;
        this.currentPosition = 0L;
    }

    public int count = 0;
    public boolean loaded = false;

    public boolean needsBaseTime = true;
    public long lastPosition = 0L;
    public long baseUptime = 0L;
    public long currentPosition = 0L;
    public SyncData currentData;

    // 같은 위치가 반복해서 들어오면 경과 시간을 더해 현재 위치를 추정한다.
    public final SyncData updateCurrentData(long position){
        this.currentData = new SyncData();
        // A new position is used as given. When the same position comes again, the first repeat
        // records the base uptime and later repeats add the milliseconds since then: 5000, then
        // 5000 again (result 5000), then 5000 once more 300 ms later gives 5300.
        if (lastPosition == position) {
            if (this.needsBaseTime) {
                this.baseUptime = SystemClock.uptimeMillis();
                this.needsBaseTime = false;
            }
            long delta = SystemClock.uptimeMillis() - this.baseUptime;
            this.currentPosition = delta + this.lastPosition;
        } else {
            this.lastPosition = position;
            this.currentPosition = this.lastPosition;
            this.needsBaseTime = true;
        }
        if (!this.loaded) {
            return this.currentData;
        }

        if (this.syncDataList == null) {
            return this.currentData;
        }

        // Stops at the first sync above the position: with syncs [0, 1000, 2500] and position 1800
        // it stops at 2500 with _index 1. A position below the first sync leaves _index at -1, and
        // the blank SyncData is returned.
        int _index = -1;
        for(int j = 0; j < this.count; ++j) {
            SyncData data = (SyncData)this.syncDataList.get(j);
            if ((long)data.getSync() > this.currentPosition) { // 현재 위치 이하인 sync 값 중 마지막 항목까지 진행한다.
                break;
            }
            _index++;
        }
        if (_index >= 0 && _index < this.count) {
            SyncData o = (SyncData)this.syncDataList.get(_index);
            this.currentData = o;
        }
        return this.currentData;
    }

    // 지정한 위치로 이동하고 그 위치의 데이터를 돌려준다.
    public final SyncData seekTo(long progress) {
        // Sets the position directly; a repeat of it then takes a new base uptime.
        this.currentData = new SyncData();
        this.lastPosition = progress;
        this.currentPosition = this.lastPosition;
        this.needsBaseTime = true;

        if (!this.loaded) {
            return this.currentData;
        }

        if (this.syncDataList == null) {
            return this.currentData;
        }

        int _index = -1;
        for(int j = 0; j < this.count; ++j) {
            SyncData data = (SyncData)this.syncDataList.get(j);
            if ((long)data.getSync() > this.currentPosition) { // 현재 위치 이하인 sync 값 중 마지막 항목까지 진행한다.
                break;
            }
            _index++;
        }
        if (_index >= 0 && _index < this.count) {
            SyncData o = (SyncData)this.syncDataList.get(_index);
            this.currentData = o;
        }
        return this.currentData;
    }
}
