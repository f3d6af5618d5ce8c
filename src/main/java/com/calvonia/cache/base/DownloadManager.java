/*
 * Keeps the app's course downloads as records in a DownloadCache store and an in-memory list, runs
 * a FileDownloader task for each, and rewrites each finished file into a ".s" copy that starts
 * with a fixed header. The one instance from getInstance prepares cache directories and loads the
 * user's stored records; the create methods add a record, append it to downloadInfos and build a
 * task cached in downloadTasks under its id. connectDownloader binds the download service and
 * subscribes to events. updateDownloadState receives a status for an id, saves it, and on
 * completion drops the entry, rewrites the file and posts an event. Starting and resuming follow
 * one network rule: Wi-Fi, or the "key_allow_mobile_data_download" preference.
 */
package com.calvonia.cache.base;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.AppContextHolder;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.calvonia.AnalyticsTracker;
import com.calvonia.MTA;
import com.calvonia.WeikeApplicationLike;
import com.calvonia.base.event.TaggedValuePair;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.cache.adapter.TaskItemViewHolder;
import com.calvonia.cache.manager.CacheManager;
import com.calvonia.cache.model.DownloadInfo;
import com.calvonia.cache.model.Downloading;
import com.calvonia.cache.model.OfflineList;
import com.calvonia.classroom.model.QCVideoFileModel;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.lecture.model.LectureInfoModel;
import com.calvonia.network.download.UserAgent;
import com.util.display.DateUtil;
import com.util.display.NetworkUtil;
import com.util.file.FileUtil;
import com.util.log.LogUtil;
import com.util.toast.ToastUtil;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 下载管理器
 */
public class DownloadManager {

  /**
   * Null until initDatabase succeeds, and again after reset; the query methods call initDatabase
   * first and return an empty list, zero or null while it stays null.
   */
  private DownloadCache database;

  /**
   * Kept so registerConnectionListener can remove the previous listener before adding a new one,
   * leaving only one installed after repeated connects.
   */
  private FileDownloadConnectListener downloadListener;

  /**
   * Failures are only logged. If prepareCacheDirs throws, initDatabase is skipped, database stays
   * null, and later callers of initDatabase try again.
   */
  private DownloadManager() {
    try {
      DownloadCache.prepareCacheDirs();
      initDatabase(false);
    } catch (Exception e) {
      LogUtil.info("Exception", "初始化异常2");
    }
  }

  private static DownloadManager instance;

  /**
   * 单例
   */
  public static DownloadManager getInstance() {
    // The outer check skips locking once the instance exists; the inner check stops two threads
    // that both saw null from each building an instance.
    if (instance == null) {
      synchronized (DownloadManager.class) {
        if (instance == null) {
          instance = new DownloadManager();
        }
      }
    }
    return instance;
  }

  /**
   * Builds the store lazily and loads the user's records; once database is set it does nothing, so
   * callers invoke it before every query. With showToast true, a failure tells the user that
   * storage permission is missing, and the store stays null so the next call retries.
   */
  public void initDatabase(boolean showToast) {
    if (database == null) {
      try {
        database = new DownloadCache();
        // This replaces the whole in-memory list; it runs only while database is null, that is on
        // first use or after reset.
        this.downloadInfos = database.getUserTasks();
      } catch (Exception e) {
        if (showToast) {
          ToastUtil.showError(WeikeApplicationLike.getContext(), "缺少存储权限，无法支持缓存课程");
        }

        e.printStackTrace();
        LogUtil.wtf("Exception", "初始化数据库问题\n" + e.getMessage() + "\n" + e.getLocalizedMessage());
      }
    }
  }

  public void connectDownloader() {
    // This runs only while the download service is not connected. It binds and installs the
    // connection listener, and subscribes this object to events unless it already is: a call may
    // come again before the binding has connected, or after the service went away.
    if (!isServiceConnected()) {
      if (!EventBus.getDefault().isRegistered(this)) {
        EventBus.getDefault().register(this);
      }
      FileDownloader.getImpl().bindService();
      registerConnectionListener();
    }
  }

  /**
   * 下载服务是否已连接
   */
  public boolean isServiceConnected() {
    return FileDownloader.getImpl().isServiceConnected();
  }

  /////// --------------------------- 状态——监听 ----------------------------------///

  private boolean pausedForNetwork = false;

  /**
   * The flag is set only when something was running, so resumeIfNetworkAllowed acts only after a
   * pause made here, and repeated calls do not pause again.
   */
  public void pauseAllForNetwork() {
    if (isAnyDownloading() && !pausedForNetwork) {
      pausedForNetwork = true;
      DownloadManager.getInstance().pauseAll();
    }
  }

  /**
   * The flag is cleared only when resuming is allowed; on mobile data without the preference it
   * stays set, so a later call can still resume.
   */
  public void resumeIfNetworkAllowed() {
    boolean startIfNetworkConstraintMet = NetworkUtil.isWifi(AppContextHolder.getContext())
        || PreferenceHelper.getBoolean("key_allow_mobile_data_download", false);
    if (pausedForNetwork && startIfNetworkConstraintMet) {
      pausedForNetwork = false;
      resumeAll();
    }
  }

  /////// --------------------------- 绑定Task与ViewHolder，绑定Listener---------------------------------------///

  private SparseArray<BaseDownloadTask> downloadTasks = new SparseArray<>();

  /**
   * 新启动一个Task后放置缓存
   * 这里的downloadTasks为sparseMap，它是用来缓存downloadTask,id相同后者直接覆盖前者
   */
  public void addTask(BaseDownloadTask task) {
    // getTask finds this task only when task.getId() equals the record's downloadId, since both
    // use the same key.
    downloadTasks.put(task.getId(), task);
  }

  void removeTask(int downloadId) {
    downloadTasks.remove(downloadId);
  }

  /**
   * 绑定一个Task，给Task添加ViewHolder，给Task设置Listener
   */
  public void bindTaskViewHolder(int downloadId, TaskItemViewHolder vh, FileDownloadListener listener) {
    // Records whose task was not created in this process have no cached task, so the holder and
    // listener are not attached.
    BaseDownloadTask task = downloadTasks.get(downloadId);
    if (task == null) {
      return;
    }
    // The listener given here replaces the DownloadTaskListener that startDownload installed.
    task.setTag(vh).setListener(listener);
  }

  /**
   * 下载信息列表
   */
  private List<DownloadInfo> downloadInfos = new ArrayList<>();

  /**
   * 是否有下载任务
   */
  public boolean hasDownloads() {
    List<DownloadInfo> downloadInfos = getDownloadInfos();
    if (downloadInfos == null) {
      return false;
    } else {
      return getDownloadInfos().size() > 0;
    }
  }

  /**
   * 是否正在下载
   */
  @NotNull
  public Boolean isAnyDownloading() {
    // Only entries with a cached task can count; a record with no task created in this process
    // counts as not downloading.
    for (DownloadInfo downloadInfo : downloadInfos) {
      BaseDownloadTask task = getTask(downloadInfo);
      if (task != null && task.isUsing()) {
        return true;
      }
    }
    return false;
  }

  /**
   * 返回下载记录个数
   */
  @NotNull
  public int getDownloadCount() {
    // Counts every stored record, including completed ones that updateDownloadState already
    // removed from the in-memory list.
    initDatabase(false);
    if (database != null) {
      return database.getAllTasks().size();
    } else {
      return 0;
    }
  }

  public List<DownloadInfo> getInfosByChannelId(int channelId) {
    initDatabase(false);
    if (database != null) {
      return database.getTasksByChannel(String.valueOf(channelId));
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * completed carries a FileDownloadStatus value. Only ids in the in-memory list are updated; an
   * unknown id is logged and ignored.
   */
  public void updateDownloadState(final int downloadId, final int completed) {
    DownloadInfo downloadInfo = findDownloadInfo(downloadId);
    if (downloadInfo == null) {
      LogUtil.wtf("cache", "downloadId = " + downloadId + "   completed  = " + completed + "downloadInfo == null");
      return;
    }
    // Once a record is stored as completed, a later status does not overwrite it.
    if (downloadInfo.getState() != FileDownloadStatus.completed) {
      downloadInfo.setState(completed);
    }
    // If the total size is still unknown (0), the downloader's total for the id is stored.
    if (downloadInfo.getTotalBytes() == 0) {
      downloadInfo.setTotalBytes(getTotalBytes(downloadId));
    }
    // Saved before the removal below, so the record stays in the store with its final state after
    // leaving the active list.
    database.saveTask(downloadInfo);

    // On completion the entry leaves the active list, so summaries, pauseAll and resumeAll stop
    // seeing it; then the file rewrite starts in the background, an event tagged 1792 carries the
    // record, and the lecture id and type go to both analytics trackers.
    if (completed == FileDownloadStatus.completed) {
      downloadInfos.remove(downloadInfo);
      encryptDownloadFile(downloadInfo);
      EventBus.getDefault().post(new TaggedValuePair(1792, downloadInfo));

      HashMap<String, String> tags = new HashMap<>();
      tags.put("lecture_id", downloadInfo.getLectureId());
      tags.put("lecture_type", downloadInfo.isAudio() ? "audio_record" : "video_record");
      AnalyticsTracker.trackEvent("download_cache_android", tags);
      MTA.trackEventWithParams("download_cache_android", tags);
    }

  }

  /**
   * A single Downloading is kept and handed new values through setInfo on each call to
   * getDownloadingSummary.
   */
  private Downloading summary = new Downloading();
  @NotNull
  public Downloading getDownloadingSummary() {
    // Speed is summed only over entries with a cached task, but byte counts are summed for
    // every entry. For example, 2 MB of 5 MB plus 1 MB of 3 MB gives bytesSoFar 3 MB and
    // totalBytes 8 MB.
    int speed = 0;
    long bytesSoFar = 0;
    long totalBytes = 0;
    // count is the number of in-memory entries, paused ones included, since completed entries are
    // already removed.
    int count = downloadInfos.size();

    for (int i = 0; i < downloadInfos.size(); i++) {
      DownloadInfo downloadInfo = downloadInfos.get(i);
      int downloadId = downloadInfo.getDownloadId();
      BaseDownloadTask task = getTask(downloadInfo);
      if (task != null) {
        speed += task.getSpeed();
      }
      totalBytes = totalBytes + getTotalBytes(downloadId);
      bytesSoFar = bytesSoFar + getSoFarBytes(downloadId);
    }
    return summary.setInfo(speed, totalBytes, count, bytesSoFar);
  }

  public List<DownloadInfo> getDownloadInfos() {
    return downloadInfos;
  }

  /**
   * For each entry: pause a running task, drop the cached task, and ask FileDownloader to clear
   * the id and its save path; then every listed record is deleted from the store before the list
   * is emptied, since deleteTasks is given that list.
   */
  public void stopAndClearAll() {
    for (int i = 0; i < downloadInfos.size(); i++) {
      DownloadInfo downloadInfo = downloadInfos.get(i);
      BaseDownloadTask task = getTask(downloadInfo);
      if (task != null && task.isUsing()) {
        task.pause();
      }
      removeTask(downloadInfo.getDownloadId());
      String path = downloadInfo.getFileSavePath();
      FileDownloader.getImpl().clear(downloadInfo.getDownloadId(), path);
    }
    database.deleteTasks(downloadInfos);
    downloadInfos.clear();
  }

  public void pauseTask(DownloadInfo downloadInfo) {
    // Pauses by id through FileDownloader, so it does not depend on a cached task.
    FileDownloader.getImpl().pause(downloadInfo.getDownloadId());
  }

  public void pauseAll() {
    for (DownloadInfo downloadInfo : downloadInfos) {
      pauseTask(downloadInfo);
    }
  }

  public void resumeAll() {
    // An entry without a cached task gets a new one, started only when the network rule allows. An
    // existing task is restarted only when task.isUsing() is false.
    for (DownloadInfo downloadInfo : downloadInfos) {
      BaseDownloadTask task = getTask(downloadInfo);
      // The network rule is read again for each entry.
      boolean startIfNetworkConstraintMet = NetworkUtil.isWifi(AppContextHolder.getContext())
          || PreferenceHelper.getBoolean("key_allow_mobile_data_download", false);
      if (task == null) {
        startDownload(downloadInfo, startIfNetworkConstraintMet);
      } else {
        try {
          if (!task.isUsing() && startIfNetworkConstraintMet) {
            task.start();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Returns null when no task was created for this record in this process, or after removeTask.
   */
  public BaseDownloadTask getTask(DownloadInfo downloadInfo) {
    return downloadTasks.get(downloadInfo.getDownloadId());
  }

  public DownloadInfo getDownloadInfoAt(int position) {
    return downloadInfos.get(position);
  }

  /**
   * Searches only the in-memory list, so ids of completed or removed entries give null.
   */
  DownloadInfo findDownloadInfo(int downloadId) {
    for (DownloadInfo downloadInfo : downloadInfos) {
      if (downloadInfo.getDownloadId() == downloadId) {
        return downloadInfo;
      }
    }
    return null;
  }

  /**
   * Returns the first stored record for the lecture, in the store's order; isLectureCached is true
   * for any stored record, finished or not.
   */
  public DownloadInfo getFirstInfoOfLecture(int lectureId) {
    initDatabase(false);
    if (database != null) {
      List<DownloadInfo> infos = database.getTasksByLecture(String.valueOf(lectureId));
      if (infos.size() > 0) {
        return infos.get(0);
      }
    }
    return null;
  }

  public boolean isLectureCached(int lectureId) {
    return getFirstInfoOfLecture(lectureId) != null;
  }

  /**
   * 传入专栏id获取下载列表，内部调用过程报错会影响界面显示
   */
  public List<DownloadInfo> queryInfos(@Nullable String channelId) {
    // showToast is true here, so a failed store setup tells the user about the missing storage
    // permission.
    initDatabase(true);
    if (database != null) {
      return database.getTasksByChannel(channelId);
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * 获取下载列表，内部调用过程报错会影响界面显示
   */
  public List<DownloadInfo> getAllInfos() {
    initDatabase(true);
    if (database != null) {
      return database.getSingleClassTasks();
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * 更新下载进度
   */
  public void updateProgress(final int lectureId, final int progress) {
    // Flowable.just(0) moved onto the io scheduler runs the block once in the background; a
    // progress of 0 or less is ignored, otherwise the lecture's first record is updated, saved,
    // and announced with an event tagged 1796.
    Flowable.just(0)
        .observeOn(Schedulers.io())
        .doOnNext(
            integer -> {
              DownloadInfo downloadInfo = getFirstInfoOfLecture(lectureId);
              if (downloadInfo != null && progress > 0) {
                downloadInfo.setProgress(progress);
                database.saveTask(downloadInfo);
                EventBus.getDefault().post(new TaggedValuePair(1796, downloadInfo));
              }
            })
        .subscribe();
  }

  /**
   * 保存下载项
   */
  public void saveInfo(DownloadInfo info) {
    // The write runs on the io scheduler, so this returns before the record is saved.
    Flowable.just(0)
        .observeOn(Schedulers.io())
        .doOnNext(
            integer -> {
              database.saveTask(info);
            })
        .subscribe();
  }

  /**
   * 删除同一个lecutureId的数据
   */
  public void deleteInfosByLectureId(String lectureId) {
    Flowable.just(0)
        .observeOn(Schedulers.io())
        .doOnNext(
            integer -> {
              database.deleteByLecture(lectureId);
            })
        .subscribe();
  }

  /**
   * 删除同一专栏的数据
   */
  public void deleteInfosByChannelId(String channelId) {
    Flowable.just(0)
        .observeOn(Schedulers.io())
        .doOnNext(
            integer -> {
              database.deleteByChannel(channelId);
            })
        .subscribe();
  }

  /**
   * 删除
   */
  public void removeInfo(DownloadInfo info) {
    // Removes the entry from the in-memory list and the store on the io scheduler; it neither
    // pauses the task nor removes it from downloadTasks.
    Flowable.just(0)
        .observeOn(Schedulers.io())
        .doOnNext(
            integer -> {
              getDownloadInfos().remove(info);
              database.deleteTask(info);
            })
        .subscribe();
  }

  /**
   * 获取课程列表
   */
  public List<me.shetj.simxutils.db.b.d> getAllDbRecords() {
    // Returns the store's channel groups, or an empty list when the store cannot be opened.
    initDatabase(true);
    if (database != null) {
      return database.getChannelGroups();
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * For a slot with index 512 every download is paused, but only while the network rule is met;
   * other indexes are ignored.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(TaggedValueSlot taggedValueSlot) {
    if (taggedValueSlot.getIndex() == 512) {
      boolean startIfNetworkConstraintMet = NetworkUtil.isWifi(AppContextHolder.getContext())
          || PreferenceHelper.getBoolean("key_allow_mobile_data_download", false);
      if (startIfNetworkConstraintMet) {
        pauseAll();
      }
    }
  }

  /**
   * 将downloadInfo的任务添加到downloadTasks里面，同时为初始化地址，监听
   */
  private BaseDownloadTask startDownload(DownloadInfo downloadInfo, boolean shouldBeAutoStart) {
    // Builds a task for the record's URL and save path with up to 5 automatic retries, up to 100
    // progress callbacks, a DownloadTaskListener, and Referer and User-Agent headers.
    BaseDownloadTask downloadTask = FileDownloader.getImpl()
        .create(downloadInfo.getDownloadUrl())
        .setPath(downloadInfo.getFileSavePath())
        .setAutoRetryTimes(5)
        .setCallbackProgressTimes(100)
        .setListener(new DownloadTaskListener())
        .addHeader("Referer", "https://m.example")
        .addHeader("User-Agent", UserAgent.USER_AGENT);
    // The task is cached whether or not it starts, so resumeAll later finds and starts it instead
    // of creating a second one.
    addTask(downloadTask);
    if (shouldBeAutoStart) {
      downloadTask.start();
    }
    return downloadTask;
  }

  /**
   * 创建音频下载项
   */
  public DownloadInfo createDownload(Context context, LectureInfoModel lectureInfo, boolean isAudio) {
    // The store builds the record; a null record means nothing is listed or started. Under the
    // network rule the task starts now, otherwise it waits for resumeAll.
    initDatabase(true);
    if (database != null) {
      boolean startIfNetworkConstraintMet = NetworkUtil.isWifi(context) || PreferenceHelper.getBoolean("key_allow_mobile_data_download", false);
      DownloadInfo downloadInfo = database.addLectureAudio(lectureInfo, isAudio);
      if (downloadInfo != null) {
        downloadInfos.add(downloadInfo);
        startDownload(downloadInfo, startIfNetworkConstraintMet);
      }
      return downloadInfo;
    }
    return null;
  }

  /**
   * Same steps as createDownload, with the record built from an offline lecture entry.
   */
  public DownloadInfo createDownloadFromOffline(Context context, OfflineList.LecturesBean offline) {
    initDatabase(true);
    if (database != null) {
      boolean startIfNetworkConstraintMet = NetworkUtil.isWifi(context) || PreferenceHelper.getBoolean("key_allow_mobile_data_download", false);
      DownloadInfo downloadInfo = database.addOfflineLecture(offline);
      if (downloadInfo != null) {
        downloadInfos.add(downloadInfo);
        startDownload(downloadInfo, startIfNetworkConstraintMet);
      }
      return downloadInfo;
    }
    return null;
  }

  /**
   * 创建视频下载项
   */
  public DownloadInfo createVideoDownload(Context context, LectureInfoModel lectureInfo, boolean isAudio,
                                          QCVideoFileModel videoFileModel) {
    // Same steps as createDownload, with the record built from the lecture and its video file
    // model.
    initDatabase(true);
    if (database != null) {
      boolean startIfNetworkConstraintMet = NetworkUtil.isWifi(context) || PreferenceHelper.getBoolean("key_allow_mobile_data_download", false);
      DownloadInfo downloadInfo = database.addLectureVideo(lectureInfo, isAudio, videoFileModel);
      if (downloadInfo != null) {
        downloadInfos.add(downloadInfo);
        startDownload(downloadInfo, startIfNetworkConstraintMet);
      }
      return downloadInfo;
    }
    return null;
  }

  public boolean isCompleted(int status) {
    return status == FileDownloadStatus.completed;
  }

  public int getFileStatus(int downloadId, String path) {
    return FileDownloader.getImpl().getStatus(downloadId, path);
  }

  /**
   * Reads the downloader's total for the id; updateDownloadState stores it when the record's own
   * total is still 0.
   */
  public long getTotalBytes(int downloadId) {
    return FileDownloader.getImpl().getTotal(downloadId);
  }

  public long getSoFarBytes(int downloadId) {
    return FileDownloader.getImpl().getSoFar(downloadId);
  }

  /**
   * Removes the previous connection listener, if any, before adding the new one; on connect it
   * posts a slot tagged 1792 with a null value.
   */
  private void registerConnectionListener() {
    if (downloadListener != null) {
      FileDownloader.getImpl().removeServiceConnectListener(downloadListener);
    }

    downloadListener = new FileDownloadConnectListener() {
      @Override
      public void connected() {
        EventBus.getDefault().post(new TaggedValueSlot(1792, null));
      }

      @Override
      public void disconnected() {
        Log.i("cache", "disconnected");
      }
    };
    FileDownloader.getImpl().addServiceConnectListener(downloadListener);
  }

  /**
   * 加密文件：写入头部标识后另存为 .s 文件，并删除原文件
   */
  public void encryptDownloadFile(DownloadInfo info) {
    // On the io scheduler, writes the header and then the file's bytes into path + ".s", deletes
    // the original, and saves the record with the new path. For example, a 1000-byte file becomes
    // 11 + 1000 = 1011 bytes. On an IOException the trace is printed and the record keeps its old
    // path.
    final String originalFilePath = info.getFileSavePath();
    Flowable.just(originalFilePath)
        .observeOn(Schedulers.io())
        .doOnNext(
            _unused -> {
              try {
                LogUtil.info("开始加密", "" + DateUtil.getCurrentSeconds());
                InputStream in = new BufferedInputStream(new FileInputStream(originalFilePath));
                File newFile = new File(originalFilePath + ".s");
                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(newFile));
                // 增加头文件标识
                String secureHeader = "zxcvbnmasdf";
                outputStream.write(secureHeader.getBytes());

                int read;
                // Copies in 512-byte chunks, writing only the count each read returned, so the
                // last partial chunk is not padded.
                byte[] buff = new byte[512];
                while ((read = in.read(buff, 0, buff.length)) != -1) {
                  outputStream.write(buff, 0, read);
                }
                in.close();
                outputStream.close();
                // The original is deleted only after both streams are closed, and the new path is
                // stored afterwards through saveInfo, which writes asynchronously.
                FileUtil.deleteFile(originalFilePath);
                info.setFileSavePath(originalFilePath + ".s");
                saveInfo(info);

              } catch (IOException e) {
                e.printStackTrace();
              }
            })
        .subscribe();
  }

  /**
   * Each call starts CacheManager on a new thread; stopCacheThread calls stop on the caller's
   * thread.
   */
  public void startCacheThread() {
    new Thread(() -> {
      CacheManager.getInstance().start();
    }).start();
  }

  public void stopCacheThread() {
    CacheManager.getInstance().stop();
  }

  /**
   * Pauses everything, empties the list and drops the store so the next initDatabase reloads it;
   * cached tasks in downloadTasks are kept.
   */
  public void reset() {
    pauseAll();
    getDownloadInfos().clear();
    this.database = null;
  }

  /**
   * Undoes reset(): reloads the stored tasks and resumes them, each only where the network rule
   * (Wi-Fi, or mobile data when allowed) permits.
   */
  public void release() {
    // Reloads only because reset left database null; without a prior reset it keeps the current
    // list and just resumes.
    initDatabase(false);
    resumeAll();
  }
}
