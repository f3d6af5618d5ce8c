/*
 * Tracks, per account, which record ids have been sent to which lecture ids, through a lazily
 * created singleton database handle. save first calls isSave and goes on only when no entry
 * matches the same record id, current account id and lecture id. getSendList returns, for one
 * lecture id, a map from record id to lecture id. DbException is caught and printed throughout,
 * and a failed lookup counts as not saved.
 */
package com.calvonia.record.model;

import com.AppContextHolder;
import com.calvonia.AppCache;
import com.util.string.GsonKit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.shetj.simxutils.a;
import me.shetj.simxutils.ex.DbException;

import com.util.log.LogUtil;

public class SendRecordDbUtils {

    private static volatile SendRecordDbUtils instance;
    private a dbManager;
    public static SendRecordDbUtils getInstance(){
        if(instance == null){
            synchronized (SendRecordDbUtils.class){
                if(instance == null){
                    instance = new SendRecordDbUtils();
                }
            }
        }
        return instance;
    }

    private SendRecordDbUtils(){
        try {
            dbManager = me.shetj.simxutils.b.a("SendRecord", AppContextHolder.getAppDirs(),1);
        } catch (Exception e) {
            LogUtil.wtf("Exception", e.getMessage());
        }
    }

    public void save(SendRecord sendRecord){
        // If isSave hits a DbException it returns false, so save then proceeds.
        if(!isSave(sendRecord)){
        try{
            dbManager.b(sendRecord);
            }catch(DbException e){
            e.printStackTrace();
            }
        }
    }
    public boolean isSave(SendRecord sendRecord) {
        SendRecord record;
        try{
            // user_id is compared as the text form of the current account id, built by string
            // concatenation, while the other two conditions use the SendRecord's own values.
            record = dbManager.b(SendRecord.class).a("recordId","=",sendRecord.getRecord_id()).b("user_id","=",""+AppCache.getAccount().getId()).b("lectureId","=",sendRecord.getLectureId()).f();
            if (record != null) {
                 return true;
            }
        }catch(DbException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Keys are record ids, so two entries with the same record id collapse into one key holding
     * the later value. The map is empty, never null, when nothing matches or the query fails.
     */
    public Map<String, String> getSendList(String lid) {
        List<SendRecord> list;
        Map<String,String> is_sends = new HashMap<>();

        try{
            list = dbManager.b(SendRecord.class).a("lectureId","=",lid).b("user_id","=",""+AppCache.getAccount().getId()).g();

            if (list != null) {
                // Logs the whole matched list as JSON before the map is built.
                LogUtil.info("getSendList", GsonKit.objectToJson(list));
                for(SendRecord record:list){
                    is_sends.put(record.getRecord_id(),record.getLectureId());
                }
                return is_sends;
            }
        }catch(DbException e){
            e.printStackTrace();
        }
        return is_sends;
    }
    public void clear() {
        try {
            dbManager.a(SendRecord.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
