/*
 * Bundles four parts of a room's info: the room model, share info, stats info and a role model.
 * Each part is a separate object stored by reference and null until its setter runs. Callers must
 * null-check each part on its own.
 */
package com.calvonia.room.model;

import com.calvonia.base.model.BaseShareInfoModel;

public class LiveroomInfoModel {

    private LiveroomLiveroomModel liveroom;
    private BaseShareInfoModel share_info;
    private LiveroomStatsInfoModel stats_info;
    private LiveroomRoleModel role;

    public LiveroomLiveroomModel getLiveroom() {
        return liveroom;
    }

    public void setLiveroom(LiveroomLiveroomModel liveroom) {
        this.liveroom = liveroom;
    }

    public BaseShareInfoModel getShare_info() {
        return share_info;
    }

    public void setShare_info(BaseShareInfoModel share_info) {
        this.share_info = share_info;
    }

    public LiveroomStatsInfoModel getStats_info() {
        return stats_info;
    }

    public void setStats_info(LiveroomStatsInfoModel stats_info) {
        this.stats_info = stats_info;
    }

    public LiveroomRoleModel getRole() {
        return role;
    }

    public void setRole(LiveroomRoleModel role) {
        this.role = role;
    }

}
