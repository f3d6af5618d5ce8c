/*
 * Stores download tasks for lecture audio and video in a local database and keeps their files in
 * nested folders for each account. The add methods build a save path in a randomly picked folder
 * and derive a download id from the url and that path. They insert a row only when no row yet
 * exists for that lecture and user. Queries match the current account id or a null userId, and
 * fall back to an empty list when the result is null or an exception is caught. Deletes remove
 * each saved file and its ".temp" sibling before the rows, and static helpers pre-create folders
 * on an io thread and report cache sizes.
 */
package com.calvonia.cache.base;

import android.text.TextUtils;
import android.util.Log;

import com.AppContextHolder;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.calvonia.AppCache;
import com.calvonia.cache.model.DownloadInfo;
import com.calvonia.cache.model.OfflineList;
import com.calvonia.channel.model.ChannelModel;
import com.calvonia.classroom.model.QCVideoFileModel;
import com.calvonia.lecture.model.LectureInfoModel;
import com.calvonia.network.GsonFactory;
import com.util.display.DateUtil;
import com.util.file.FileUtil;
import com.util.log.LogUtil;
import com.util.storage.CacheDirManager;
import com.util.storage.DirTypes;
import com.util.storage.StorageUtil;
import com.util.string.GsonKit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

import me.shetj.simxutils.ex.DbException;

import org.jetbrains.annotations.Nullable;

/**
 * Instance methods use only dbHelper and AppCache.getAccount(); most of them call getId() on the
 * account without checking it for null.
 */
@SuppressWarnings("unchecked")
public class DownloadCache {

    /**
     * Assigned once in the constructor, after the file move, and used by every instance method.
     */
    private me.shetj.simxutils.a dbHelper;
    DownloadCache() {
        try {
            // Move a database left in the app directory into the databases folder
            String dbPath = AppContextHolder.getAppDir()+ File.separator+"downloadInfo.db";
            // The copy runs only when the target is missing and the source exists, so an existing
            // database is never overwritten. The source is deleted only after the copy call
            // returns, and any exception is logged while construction goes on.
            if (!new File("/data/data/com.calvonia/databases/downloadInfo.db").exists()) {
                if (new File(dbPath).exists()) {
                    FileUtil.copyFile(new File(dbPath),new File("/data/data/com.calvonia/databases/downloadInfo.db"));
                    FileUtil.deleteRecursive(new File(dbPath));
                }
            }
        } catch (Exception e) {
            LogUtil.wtf("Exception", e.getMessage());
        }
        // This sits outside the try, so the helper is created even if the move failed.
        dbHelper = me.shetj.simxutils.b.a(DownloadInfo.class, "downloadInfo",2);
    }


    /**
     * Passes state "<>" "-3" plus the userId condition on the current account id or null. A null
     * result, a DbException or a NullPointerException (for example from a null account) all give
     * an empty list.
     */
    List<DownloadInfo> getUserTasks() {
        try {
            List<DownloadInfo> actualResults = dbHelper
                    .b(DownloadInfo.class)
                    .a("state", "<>", "-3")
                    .a(me.shetj.simxutils.db.sqlite.c.a("userId", "=", String.valueOf(AppCache.getAccount().getId()))
                            .c("userId", "=", null))
                    .g();
            if (actualResults != null) {
                return actualResults;
            }
        } catch (DbException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * The select list holds channelId, count(channelId) aliased count, rawJson, sum(totalBytes)
     * aliased sum, createTime, liveRoomId and url. It filters on channelId "<>" null with the
     * usual userId condition and passes channelId last in the chain. Any Throwable gives an empty
     * list.
     */
    List<me.shetj.simxutils.db.b.d> getChannelGroups() {
        try {
            List<me.shetj.simxutils.db.b.d> typeList = dbHelper
                    .b(DownloadInfo.class)
                    .a("channelId", "count(channelId) as count", "rawJson", "sum(totalBytes) as sum", "createTime", "liveRoomId", "url")
                    .a("channelId", "<>", null)
                    .b("state", "=", "-3")
                    .a(me.shetj.simxutils.db.sqlite.c.a("userId", "=", String.valueOf(AppCache.getAccount().getId()))
                            .c("userId", "=", null))
                    .a("createTime", true)
                    .a("channelId")
                    .a();

            if (typeList != null) {
                // Serializes the whole result to JSON just for the log, so the cost grows with the
                // row count.
                LogUtil.info("cache", "getTypeList = \n" + GsonFactory.createGson().toJson(typeList));
                return typeList;
            }
        } catch (DbException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Uses channelId "=" null, the counterpart of getChannelGroups' channelId "<>" null, so rows
     * without a channel are returned here instead.
     */
    List<DownloadInfo> getSingleClassTasks() {
        try {
            List<DownloadInfo> singleList = dbHelper
                    .b(DownloadInfo.class)
                    .a("channelId", "=", null)
                    .b("state", "=", "-3")
                    .a(me.shetj.simxutils.db.sqlite.c.a("userId", "=", String.valueOf(AppCache.getAccount().getId()))
                            .c("userId", "=", null))
                    .a("createTime", true)
                    .g();

            if (singleList != null) {
                LogUtil.info("cache", "getSingleClass = \n" + GsonFactory.createGson().toJson(singleList));
                return singleList;
            }
        } catch (DbException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Passes lectureId with false for ordering. Only DbException is caught, so a
     * NullPointerException from a null account reaches the caller, including deleteByChannel.
     */
    List<DownloadInfo> getTasksByChannel(String channelId) {
        try {
            List<DownloadInfo> cache = dbHelper
                    .b(DownloadInfo.class)
                    .a("channelId", "=", channelId)
                    .b("state", "=", "-3")
                    .a(me.shetj.simxutils.db.sqlite.c.a("userId", "=", String.valueOf(AppCache.getAccount().getId()))
                            .c("userId", "=", null))
                    .a("lectureId",false)
                    .g();

            if (cache != null) {
                LogUtil.info("getTasksByChannel",GsonKit.objectToJson(cache));
                return cache;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * This is the only query that checks the account for null; with no account, null is the value
     * compared against userId.
     */
    List<DownloadInfo> getTasksByLecture(String lectureId) {
        try {
            List<DownloadInfo> cache = dbHelper
                    .b(DownloadInfo.class)
                    .a("lectureId", "=", lectureId)
                    .a(me.shetj.simxutils.db.sqlite.c.a("userId", "=", AppCache.getAccount() != null ? String.valueOf(AppCache.getAccount().getId()) : null)
                            .c("userId", "=", null))
                    .g();

            if (cache != null) {
                return cache;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }


    /**
     * Returns null when the model has no audio info, when the audio url is empty, or when
     * insertTask adds nothing.
     */
    DownloadInfo addLectureAudio(LectureInfoModel model, boolean isAudio) {
        if (model.getAudio_info() != null) {
            String audio_url = model.getAudio_info().getAudio_url();
            String filePath = buildFilePath(audio_url);
            if (filePath == null) return null;
            return insertTask(model, isAudio, audio_url, filePath);
        }
        return null;
    }

    /**
     * qcVideoFileModel is dereferenced at once, so it must be non-null; its play url then takes
     * the same path and insert steps as audio.
     */
    DownloadInfo addLectureVideo(LectureInfoModel model, boolean isAudio, QCVideoFileModel qcVideoFileModel) {
        String play_url = qcVideoFileModel.getPlay_url();
        String filePath = buildFilePath(play_url);
        if (filePath == null) return null;
        return insertTask(model, isAudio, play_url, filePath);
    }

    @Nullable
    private DownloadInfo insertTask(LectureInfoModel model, boolean isAudio, String play_url, String filePath) {
        String absolutePath = new File(filePath).getAbsolutePath();
        String lectureId = String.valueOf(model.getLecture().getId());
        // The id comes from both url and save path. Because buildFilePath picks random folders,
        // two adds of the same url usually get different paths and ids, so duplicates are checked
        // by lectureId instead.
        int downloadId = FileDownloadUtils.generateId(play_url, filePath);

        try {
            DownloadInfo downloadInfo =dbHelper.b(DownloadInfo.class)
                    .a("lectureId", "=", lectureId)
                    .a(me.shetj.simxutils.db.sqlite.c.a("userId", "=", String.valueOf(AppCache.getAccount().getId()))
                            .c("userId", "=", null))
                    .f();

            if (downloadInfo == null) {
                downloadInfo = new DownloadInfo();
                // The same value serves as row id and download id, which ties the row to the
                // downloader task.
                downloadInfo.setId(downloadId);
                downloadInfo.setDownloadId(downloadId);
                downloadInfo.setAudio(isAudio);
                downloadInfo.setState(FileDownloadStatus.started);
                downloadInfo.setUserId(String.valueOf(AppCache.getAccount().getId()));
                if (model.getChannel() != null) {
                    downloadInfo.setChannelId(String.valueOf(model.getChannel().getId()));
                } else {
                    downloadInfo.setSingClass(true);
                }
                if (model.getLiveroom() != null) {
                    downloadInfo.setLiveRoomId(String.valueOf(model.getLiveroom().getId()));
                }
                // With no channel, Gson writes the text null here.
                downloadInfo.setRawJson(GsonFactory.createGson().toJson(model.getChannel()));
                downloadInfo.setLectureId(lectureId);
                downloadInfo.setUrl(model.getLecture().getCover_url());
                downloadInfo.setLabel(model.getLecture().getName());
                downloadInfo.setAudio_length(String.valueOf(model.getLecture().getAudio_length()));
                downloadInfo.setDownloadUrl(play_url);
                downloadInfo.setFileSavePath(absolutePath);
                downloadInfo.setCreateTime(DateUtil.nowMillis());
                dbHelper.a(downloadInfo);
                return downloadInfo;
            }
        } catch (DbException e) {
            e.printStackTrace();
            Log.e("cache", "添加失败~");
        }
        return null;
    }

    /**
     * Failures are only logged, so callers cannot tell whether the write happened.
     */
    void saveTask(DownloadInfo task) {
        try {
            dbHelper.a(task);
        } catch (DbException e) {
            LogUtil.info("cache", e.getMessage());
        }
    }

    void deleteTask(DownloadInfo downloadInfo) {
        try {
            dbHelper.c(downloadInfo);
        } catch (DbException e) {
            LogUtil.wtf("cache", e.getMessage());
        }
    }

    /**
     * getTasksByChannel never returns null, so the check always passes. Files go first, then all
     * rows are deleted in one call; if that call throws, the files are already gone.
     */
    void deleteByChannel(String channelId) {
        try {
            List<DownloadInfo> channelList =getTasksByChannel(channelId);
            if (channelList!=null) {
                for (DownloadInfo downloadInfo : channelList) {
                    String tempPath = downloadInfo.getFileSavePath() + ".temp";
                    FileDownloadUtils.deleteTaskFiles(downloadInfo.getFileSavePath(), tempPath);
                }
                dbHelper.c(channelList);
                LogUtil.info("cache", "delete size = " + channelList.size());
            }
        }catch (DbException e){
            LogUtil.wtf("cache", e.getMessage());
        }
    }

    /**
     * Works like deleteByChannel, but through getTasksByLecture, which tolerates a null account.
     */
    void deleteByLecture(String lectureId) {
        try {
            List<DownloadInfo> lectureList =getTasksByLecture(lectureId);
            if (lectureList!=null) {
                for (DownloadInfo downloadInfo : lectureList) {
                    String tempPath = downloadInfo.getFileSavePath() + ".temp";
                    FileDownloadUtils.deleteTaskFiles(downloadInfo.getFileSavePath(), tempPath);
                }
                dbHelper.c(lectureList);
                LogUtil.info("cache", "delete size = " + lectureList.size());
            }
        }catch (DbException e){
            LogUtil.wtf("cache", e.getMessage());
        }
    }

    void deleteTasks(List<DownloadInfo> actualResults) {
        try {
            dbHelper.c(actualResults);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    DownloadInfo addOfflineLecture(OfflineList.LecturesBean lecturesBean) {
        DownloadInfo downloadInfo;
        // Any type other than "audio" is stored as video.
        boolean isAudio = lecturesBean.getLla_type().equals("audio");
        String lla_url = lecturesBean.getLla_url();
        String filePath = buildFilePath(lla_url);
        if (filePath == null) return null;
        String absolutePath = new File(filePath).getAbsolutePath();
        String lectureId = String.valueOf(lecturesBean.getId());
        int downloadId = FileDownloadUtils.generateId(lla_url, filePath);

        try {
            downloadInfo = dbHelper.b(DownloadInfo.class)
                    .a("lectureId", "=", lectureId)
                    .a(me.shetj.simxutils.db.sqlite.c.a("userId", "=", String.valueOf(AppCache.getAccount().getId()))
                            .c("userId", "=", null))
                    .f();
            if (downloadInfo == null) {
                downloadInfo = new DownloadInfo();
                downloadInfo.setId(downloadId);
                downloadInfo.setDownloadId(downloadId);
                downloadInfo.setAudio(isAudio);
                downloadInfo.setState(FileDownloadStatus.started);
                downloadInfo.setChannelId(String.valueOf(lecturesBean.getChannelId()));
                downloadInfo.setLiveRoomId(String.valueOf(lecturesBean.getLiveRoomId()));
                downloadInfo.setUserId(String.valueOf(AppCache.getAccount().getId()));
                // A small channel record is built from the list entry's own fields and saved as
                // rawJson, where insertTask saves the model's channel.
                ChannelModel channelModel = new ChannelModel();
                channelModel.setId(Integer.parseInt(lecturesBean.getChannelId()));
                channelModel.setCover_url(lecturesBean.getCover());
                channelModel.setChannel_lecture_count(lecturesBean.getTotal());
                channelModel.setName(lecturesBean.getChannelName());
                downloadInfo.setRawJson(GsonFactory.createGson().toJson(channelModel));
                downloadInfo.setLectureId(lectureId);
                downloadInfo.setLabel(lecturesBean.getTitle());
                downloadInfo.setUrl(lecturesBean.getCover_url());
                // Length in minutes, at least 1
                int audioLength = lecturesBean.getAdvance_length() / 60;
                // Integer division drops the remainder, e.g. advance_length 45 gives 45/60 = 0, so
                // "1" is stored; 150 gives 2.
                downloadInfo.setAudio_length(String.valueOf(audioLength == 0 ? 1 : audioLength));
                downloadInfo.setDownloadUrl(lla_url);
                downloadInfo.setFileSavePath(absolutePath);
                downloadInfo.setCreateTime(DateUtil.nowMillis());
                dbHelper.a(downloadInfo);
                return downloadInfo;
            }
        } catch (DbException e) {
            e.printStackTrace();
            Log.e("cache", "添加失败~");
        }
        return null;
    }

    /**
     * The result looks like
     * root/.download/<accountId>/.download<N>/.download_cache<M>/.<accountId><generated name>.
     * Callers treat null as "do not add".
     */
    private String buildFilePath(String url) {
        if (TextUtils.isEmpty(url)) return null;
        // The file name starts with "." and the account id, followed by what generateFileName
        // returns for the url.
        return getCacheDirectory() + File.separator + "." + AppCache.getAccount().getId() + FileDownloadUtils.generateFileName(url);
    }


    /**
     * Has no user filter, so rows of every account are returned.
     */
    List<DownloadInfo> getAllTasks() {
        try {
            List<DownloadInfo> actualResults = dbHelper.b(DownloadInfo.class).g();
            if (actualResults != null) {
                return actualResults;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    // Picks a random nested cache folder for the current user
    private static String getCacheDirectory() {
        // Each Math.random()*50 cast to int gives 0 to 49. For example, 0.734 * 50 = 36.7 becomes
        // 36, giving .download36, and two draws allow 2500 folder pairs per account.
        String sdRoot = FileDownloadUtils.getDefaultSaveRootPath();
        String customCacheDir = sdRoot + File.separator + ".download";
        String folderCacheDir = customCacheDir + File.separator + AppCache.getAccount().getId() + File.separator + ".download" + ((int) (Math.random() * 50)) +
                File.separator + ".download_cache" + ((int) (Math.random() * 50));
        FileUtil.createParentDirs(folderCacheDir);
        return folderCacheDir;
    }

    /**
     * Returns at once; the loop runs on an io scheduler thread. It walks i 0 to 9 and j 0 to 29
     * (up to 300 folders), which covers only part of the 0 to 49 range getCacheDirectory draws
     * from.
     */
    public static void prepareCacheDirs() {
        Schedulers.io().scheduleDirect(() -> {
            try {
                String sdRoot = FileDownloadUtils.getDefaultSaveRootPath();
                String customCacheDir = sdRoot + File.separator + ".download";
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 30; j++) {
                        String folderCacheDir = customCacheDir + File.separator + AppCache.getAccount().getId() + File.separator + ".download" + i +
                                File.separator + ".download_cache" + j;
                        File dir = new File(folderCacheDir);
                        // This return leaves the whole task, not just the inner loop. Once
                        // .download0/.download_cache0 exists, later runs create nothing.
                        if (dir.exists() && dir.isDirectory()) return;
                        dir.mkdirs();
                    }
                }
            } catch (Exception e) {
                LogUtil.info("create", e.getMessage());
            }
        });
    }

    /**
     * Always fills "availableExternalSize"; "totalCacheSize" is 0 with no account.
     */
    public static HashMap<String, Long> getCacheStats() {
        HashMap<String, Long> sizeMap = new HashMap<>();
        sizeMap.put("availableExternalSize", CacheDirManager.getInstance().getAvailableSize());
        if (AppCache.getAccount() != null) {
            String sdRoot = FileDownloadUtils.getDefaultSaveRootPath();
            String customCacheDir = sdRoot + File.separator + ".download";
            String folderCacheDir = customCacheDir + File.separator + String.valueOf(AppCache.getAccount().getId());
            long accountFolderSize = FileUtil.getSize(new File(folderCacheDir));
            // The total adds this account's folder under the download root to the shared
            // DOWNLOAD_CACHE folder.
            long sharedCacheSize = FileUtil.getSize(new File(StorageUtil.getDirPath(DirTypes.DOWNLOAD_CACHE)));
            sizeMap.put("totalCacheSize", accountFolderSize + sharedCacheSize);
        } else {
            sizeMap.put("totalCacheSize", 0L);
        }
        return sizeMap;
    }

}
