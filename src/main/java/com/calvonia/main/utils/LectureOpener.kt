/*
 * Resolves a lecture id to the right playback or detail screen and handles creating live lectures
 * and showing share dialogs. The `open` method routes by type: live lectures go straight to a
 * detail screen, and other types fetch classroom or lecture info from ApiService and then fill the
 * shared BgPlayerHelper and BgPlayerController singletons before playing. The companion's helpers
 * chain requests through small observer classes: user center, then start-time rounding, then
 * phone-binding check, then creation, then navigation. Each subscription made by an instance is
 * collected in one lazily created CompositeDisposable.
 */
package com.calvonia.main.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.calvonia.AnalyticsTracker
import com.calvonia.AppCache
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.XuanwuTracker
import com.calvonia.account.fragment.BindPhoneDialogCanCelableFragment
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.base.model.BaseAccountModel
import com.calvonia.base.model.BaseLectureModel
import com.calvonia.base.util.InviteParamsUtil
import com.calvonia.channel.model.ChannelCreatedResponseModel
import com.calvonia.classroom.activity.ClassroomActivity
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.lecture.activity.RecordLectureDetailActivity
import com.calvonia.lecture.helper.LectureActionHelper
import com.calvonia.lecture.model.ChannelLectureListModel
import com.calvonia.lecture.model.FirstCreateLectureModel
import com.calvonia.lecture.model.LectureAudioModel
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.main.model.BagsModel
import com.calvonia.main.model.FindRouterLectureModel
import com.calvonia.main.model.LearnShare
import com.calvonia.main.model.LearnStatModel
import com.calvonia.main.model.ReceiveLecture
import com.calvonia.main.model.UserCenterAPIModel
import com.calvonia.network.ApiService
import com.calvonia.network.HttpResult
import com.calvonia.network.LectureEventReporter
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.player.BgPlayerHelper
import com.calvonia.player.model.BgPlayerAudio
import com.calvonia.player.model.BgPlayerModel
import com.calvonia.share.activity.ShareCapturePicActivity
import com.calvonia.util.loadSimpleImage
import com.calvonia.util.powerOfThree
import com.util.display.DateUtil
import com.util.log.LogUtil
import com.util.string.SpanStringUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import com.calvonia.widget.view.CircleProgressView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import java.util.Calendar
import java.util.HashMap
import kotlin.math.ceil

/**
 * Instance methods share the background-player singletons, so a load started here changes the
 * current lecture, model and speed even when playback ends up not starting.
 */
class LectureOpener {
    /**
     * Picks the route from the type string alone. For example, "live_v" opens
     * LectureDetailActivity without a request, "default" loads classroom info, and any other
     * value, including unknown ones, goes through the lecture-info path.
     */
    fun open(context: Context, id: Int,type:String){
        when (type) {
            "live_v" -> LectureDetailActivity.start(context, id)
            "default" -> loadClassroomAndPlay(context, id)
            else -> loadLectureAndPlay(context, id)
        }
    }
    /**
     * Stays null until the first subscription is added. After that it holds the disposables from
     * every request this instance starts.
     */
    private var disposables: CompositeDisposable? = null
    fun addDisposable(d: Disposable) {
        if (this.disposables == null) {
            this.disposables = CompositeDisposable()
        }

        disposables!!.add(d)
    }
    /**
     * Playback starts only if the request succeeds. On success the classroom is handed to
     * playClassroom. On any failure the controller is stopped, so a stale lecture is not left
     * playing.
     */
    private fun loadClassroomAndPlay(context: Context,id: Int) {

        // The controller's inviter id is sent with the request as it stands, with no -1 check.
        ApiService.getInstance().getClassroomInfo( id,BgPlayerController.getInstance().inviterId).subscribe((object:LoadingObserver<ClassroomInfo>(context,false,false){
            override fun onSuccess(t: ClassroomInfo) {
                playClassroom(context,t)
            }
            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                addDisposable(d)
            }
            // A 404 shows the "deleted" toast and skips the base handling. Every other code shows
            // the "cannot play" toast and then also runs the base onFailure.
            override fun onFailure(e: ApiException) {
                when (e.code) {
                    404 -> ToastUtil.showError(context, "课程被删除了~")
                    else -> {
                        ToastUtil.showError(context, "该课程暂时无法播放~")
                        super.onFailure(e)
                    }
                }
                BgPlayerController.getInstance().stop()
            }

        }))

    }

    /**
     * Always writes the new lecture, model and play mode into BgPlayerHelper first. Queuing and
     * playing happen only when the controller's current model already refers to the same lecture.
     */
    private fun playClassroom(context: Context,info: ClassroomInfo) {
        val model=LectureActionHelper.buildBgPlayerModel(info)
        val lecture=LectureActionHelper.buildLectureAudioModel(info)
        BgPlayerHelper.getInstance().setPlayMode(7)
        BgPlayerHelper.getInstance().setCurrentLecture(lecture)
        BgPlayerHelper.getInstance().setCurrentModel(model)
        // Re-applies the helper's current speed to the new lecture. The false argument is passed
        // through unchanged to setPlaySpeedRate.
        BgPlayerHelper.getInstance().setPlaySpeedRate(BgPlayerHelper.getInstance().playSpeed, false)
            // If the controller has no current model, or it points at a different lecture id,
            // nothing is queued or played, and only the helper state above changes.
            if (BgPlayerController.getInstance().currentModel != null && BgPlayerController.getInstance().currentModel?.listen_lecture_id == model?.lectureId) {
                if(info.channel==null){
                    queueModel(model)
                }else{
                // With a channel, the whole channel list is fetched in the background and the
                // channel id is recorded. Playback below does not wait for that list to arrive.
                loadChannelLectures(context, info.channel.id,false)
                BgPlayerController.getInstance().channelId = info.channel.id
                }
               BgPlayerHelper.getInstance().playLecture(context, model)
            }
        }


    /**
     * Mirrors loadClassroomAndPlay for non-classroom lectures, but sends the inviter through a
     * parameter map instead of a plain id.
     */
    private fun loadLectureAndPlay(context: Context, lectureId: Int) {
        var params: HashMap<String, Any> = HashMap<String, Any>()
        // With inviter id -1 the request goes out with an empty parameter map.
        if (BgPlayerController.getInstance().inviterId != -1) {
            params = InviteParamsUtil.buildInviterParams(BgPlayerController.getInstance().inviterId)
        }
        ApiService.getInstance().getLectureInfo( lectureId ,params).subscribe((object :
            LoadingObserver<LectureInfoModel>(context,false) {
            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)

                addDisposable(d)
            }

            override fun onSuccess(t: LectureInfoModel) {
                playLectureInfo(context,t)
            }

            override fun onFailure(e: ApiException) {
                when (e.code) {
                    404 -> ToastUtil.showError(context, "课程被删除了~")
                    else -> {
                        ToastUtil.showError(context, "该课程暂时无法播放~")
                        super.onFailure(e)
                    }
                }
                BgPlayerController.getInstance().stop()
            }
        }))
    }

    /**
     * Refuses lectures with no usable media before touching player state. Otherwise it updates the
     * helper and then either hands video to its own screen or plays audio in the background.
     */
    private fun playLectureInfo(context: Context, lectureInfo: LectureInfoModel) {
        val audioEmpty = !hasAudio(lectureInfo)
        val videoEmpty = !hasVideo(lectureInfo)
        // Both checks also require lecture_mode to match. For example, an "audio" lecture with an
        // empty audio_url and a "normal" video is rejected here, because hasVideo needs mode
        // "video".
        if (audioEmpty && videoEmpty) {
            ToastUtil.showError(context, "该课程暂时无法播放~")
            BgPlayerController.getInstance().stop()
            return
        }
        val model=toBgPlayerModel(lectureInfo)
        val lecture=toLectureAudioModel(lectureInfo)
        BgPlayerHelper.getInstance().setCurrentLecture(lecture)
        BgPlayerHelper.getInstance().setCurrentModel(model)
        BgPlayerHelper.getInstance().setPlaySpeedRate(BgPlayerHelper.getInstance().playSpeed, false)
        // Same gate as in playClassroom: the controller must already hold a model whose
        // listen_lecture_id equals this lecture's id.
        if (BgPlayerController.getInstance().currentModel != null && BgPlayerController.getInstance().currentModel?.listen_lecture_id == lectureInfo.lecture.id) {
            if(lectureInfo.channel==null){
                queueModel(model)
            }else{
                loadChannelLectures(context, lectureInfo.channel.id,false)
                BgPlayerController.getInstance().channelId = lectureInfo.channel.id
            }
            // Video lectures are not played in the background. They open
            // RecordLectureDetailActivity, and the background player is stopped so audio and video
            // do not overlap.
            if (lectureInfo.lecture.lecture_mode == "video") {

                // An inviter id of -1 means no inviter parameters are passed on.
                if (BgPlayerController.getInstance().inviterId == -1) {
                    RecordLectureDetailActivity.start(context, lectureInfo.lecture.id)
                } else {
                    val params = InviteParamsUtil.buildInviterParams(BgPlayerController.getInstance().inviterId)
                    RecordLectureDetailActivity.start(context, lectureInfo.lecture.id, params)
                }
                BgPlayerController.getInstance().stop()
            } else {

                BgPlayerHelper.getInstance().playLecture(context, model)
            }
        }


    }

    /**
     * A null model, which toBgPlayerModel returns when lecture is null, leaves the helper's queue
     * untouched.
     */
    private fun queueModel(model: BgPlayerModel?) {
        if (model == null) {
            return
        }
        BgPlayerHelper.getInstance().setCurrentLectureModel(model)
    }

    /**
     * An empty list is ignored, so the helper keeps its previous queue. Otherwise the list and the
     * given id are forwarded as received.
     */
    private fun queueLectures(list:List<BaseLectureModel>, lastLectureId: Int) {
        if (list.size == 0) {
            return
        }
        BgPlayerHelper.getInstance().setLectureList(list, lastLectureId)
    }

    /**
     * Sends an empty parameter map. No onFailure override exists, so failures fall to
     * LoadingObserver's default handling and the queue keeps its previous contents.
     */
    private fun loadChannelLectures(context: Context, channelId: Int, showDialog: Boolean) {
        val param = HashMap<String, Any>()

        ApiService.getInstance().getChannelLectures(channelId, param).subscribe(object :
            LoadingObserver<ChannelLectureListModel>(context, showDialog) {
            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)

                addDisposable(d)
            }

            // The channel id is passed on as the second argument of queueLectures.
            override fun onSuccess(t: ChannelLectureListModel) {
                val list = t.getLectures()
                queueLectures(list, channelId)
            }


        })
    }

    /**
     * True only when video info and lecture are both present, the mode is "video", the cloud file
     * id is non-empty, and the status is "normal". A missing file id alone makes it false.
     */
    private fun hasVideo(data: LectureInfoModel): Boolean {
        return data.video_info != null && data.lecture != null
                && "video" == data.lecture.lecture_mode
                && !TextUtils.isEmpty(data.video_info.qcloud_video_file_id)
                && "normal" == data.video_info.status
    }

    /**
     * The audio counterpart of hasVideo: it needs mode "audio", a non-empty audio_url and an
     * audio_status of "normal".
     */
    private fun hasAudio(data: LectureInfoModel): Boolean {
        return data.audio_info != null && data.lecture != null
                && "audio" == data.lecture.lecture_mode
                && !TextUtils.isEmpty(data.audio_info.audio_url)
                && "normal" == data.audio_info.audio_status
    }
    /**
     * Returns null when lecture is missing. Otherwise it copies the display fields and stamps ts
     * with the current time, so each build carries a fresh timestamp.
     */
    protected fun toBgPlayerModel(lectureInfo: LectureInfoModel): BgPlayerModel? {
        if (lectureInfo.lecture == null) {
            return null
        }
        val model = BgPlayerModel()
        val lecture = lectureInfo.lecture
        val audioInfo = lectureInfo.audio_info
        model.lectureName = lecture.name
        model.lectureId = lecture.id
        model.cover = lecture.cover_url
        model.ts =System.currentTimeMillis()
        model.lectureType = lecture.lecture_type
        model.lectureMode = lecture.lecture_mode
        model.imageMode = lecture.image_mode
        // Missing audio info still yields a BgPlayerAudio, with an empty URL and a length of 0.
        model.audio = BgPlayerAudio(lecture.id, if (audioInfo == null) "" else audioInfo.audio_url,
                audioInfo?.audio_length ?: 0)
        // Both lists are reset to null explicitly, so the model describes a single audio only.
        model.audioList = null
        model.liveAudio = null
        return model
    }
    /**
     * Copies access, role, share and resell data from the info response. The audios list gets
     * exactly one entry when audio_info exists and none when it does not.
     */
    private fun toLectureAudioModel(model: LectureInfoModel): LectureAudioModel {
        val lectureAudioModel = LectureAudioModel()
        lectureAudioModel.lecture = model.lecture
        lectureAudioModel.channel_access = model.channel_access
        lectureAudioModel.lecture_access = model.lecture_access
        lectureAudioModel.role = model.role
        lectureAudioModel.share_info = model.share_info
        lectureAudioModel.resell = model.resell
        val audioInfo = model.audio_info

        val list = mutableListOf<BgPlayerAudio>()
        if (audioInfo != null) {
            list.add(BgPlayerAudio(model.lecture.id, audioInfo.audio_url, audioInfo.audio_length))
        }

        lectureAudioModel.audios = list
        return lectureAudioModel
    }
  companion object {
      /**
       * The lookup request carries an empty map. The caller's params are not sent with it; they
       * are forwarded only to the activity that RouterLectureObserver opens.
       */
      @JvmStatic
      fun openLectureRoute(context: Context, id: Int, params: HashMap<String, Any>) {
          ApiService.getInstance().getRouterLecture(id, HashMap())
                  .subscribe(RouterLectureObserver(context, id, params, context))
      }
      /**
       * The response map goes to the callback unchanged. A null callback makes the request with no
       * effect on success, and failures show a toast.
       */
      @JvmOverloads
      @JvmStatic
      fun fetchAndCallback(context: Context, callback: ((HashMap<String, Any>?) -> Unit)? = null) {
          ApiService.getInstance().checkHasLiveroom()
                  .subscribe(MapResultObserver(context, callback, context))
      }
      /**
       * Reads the cached account before the request, so the account used is the one in AppCache at
       * call time. The user center response then drives startLiveRoom.
       */
      @JvmOverloads
      @JvmStatic
      fun createLiveForUser(context: Context, title: String? = null) {
          val account = AppCache.getAccount()
          ApiService.getInstance().getUserCenter(HashMap<String, Any>())


                  .subscribe(UserCenterObserver(context, account, title, context))
      }

      /**
       * The positive button always shares the achievement, and the negative button only closes the
       * dialog.
       */
      @JvmOverloads
      fun showLevelDialog(context: Context, url: String = "https://cdn.example/media/levelrule.png", levelInfo: LearnStatModel) {
          CustomDialog.Builder(context)
                  .setType(CustomDialog.Builder.DIALOG_TYPE_CUSTOM)
                  .setCustomView(R.layout.dialog_user_level, LevelDialogBinder(url, levelInfo, context))
                  .setNegativeText("关闭")
                  .setPositiveText("分享成就")
                  .setPositiveListener(LevelDialogClickListener(context))
                  .show()
      }

      /**
       * Looks up the fragment by a fixed tag and shows the existing instance if one is found, so
       * repeated calls reuse a single fragment object.
       */
      private fun showBindPhone(activity: FragmentActivity) {
          val fragmentManager = activity.supportFragmentManager
          val oldDialogFragment = fragmentManager.findFragmentByTag("BindPhoneDialogFragment") as BindPhoneDialogCanCelableFragment?
          if (oldDialogFragment == null) {
              BindPhoneDialogCanCelableFragment().show(fragmentManager, "BindPhoneDialogFragment")
          } else {
              oldDialogFragment.show(fragmentManager, "BindPhoneDialogFragment")
          }
      }

      /**
       * Builds a title, a start time and a permission flag from the user center data, then
       * delegates to createLiveLecture.
       */
      private fun startLiveRoom(userCenter: UserCenterAPIModel, account: BaseAccountModel, context: Context, title: String?) {
          // -1 means the user has no liveroom. That later sends creation through
          // createFirstLecture.
          val liveroomId: Int = userCenter.my_liveroom?.id ?: -1
          val nickname = account.nickname
          val defaultTitle = DateUtil.formatNow("M月d日 HH:mm:ss")
          // An explicit title, even an empty one, wins over the generated nickname-and-time title.
          val lectureTitle = title ?: "$nickname 在 $defaultTitle 的直播课"
          val startTime = Calendar.getInstance()
          // Rounds the current minute up to the next quarter hour. For example, at 10:07, 7/15 is
          // about 0.47, which ceils to 1, so the start is 10:15:00. At 10:50, 50/15 is about 3.33,
          // which ceils to 4, giving 60.
          val mintues = startTime.get(Calendar.MINUTE)
          val percent = mintues / 15f
          val count = ceil(percent.toDouble()).toInt()
          val startTimeMin = 15 * count
          // A result of 60 means the next hour. Calendar.add carries over into the day, so 23:50
          // becomes 00:00 of the next day.
          if (startTimeMin == 60) {
              startTime.add(Calendar.HOUR, 1)
          }
          startTime.set(Calendar.MINUTE, if (startTimeMin == 60) 0 else startTimeMin)
          startTime.set(Calendar.SECOND, 0)
          startTime.set(Calendar.MILLISECOND, 0)
          // Guarantees at least two minutes of lead time. For example, at 10:14:30 the rounded
          // 10:15:00 is only 30 s away, so the start becomes 10:30:00. At 10:00:20 minute 0 stays
          // 0, the start time is in the past, and it becomes 10:15:00.
          if (startTime.time.time - System.currentTimeMillis() < 120000) {
              startTime.add(Calendar.MINUTE, 15)
          }
          val startTimeMills = startTime.time.time
          // Only a liveroom whose is_pass is true counts as bound.
          val hasBindLiveroom: Boolean = userCenter.my_liveroom != null && userCenter.my_liveroom.is_pass


          // A validated phone or a passed liveroom both allow creation without the bind-phone
          // step.
          createLiveLecture(context, liveroomId, lectureTitle, startTimeMills, userCenter.account.telephone_validate || hasBindLiveroom)
      }

      /**
       * Called by both creation observers once the server returns the new lecture id.
       */
      private fun onLiveCreated(context: Context, lectureId: Int) {
          // Tracking errors are caught and printed, so a failing tracker cannot block the
          // navigation that follows.
          try {
              val params = HashMap<String, String>()
              params["lecture_type"] = "live"
              params["lecture_id"] = Integer.toString(lectureId)
              AnalyticsTracker.trackEvent("create_lubo_lecture_success", params)
              MTA.trackCreateLecture(params)

          } catch (e: Exception) {
              e.printStackTrace()
          }
          LectureDetailActivity.start(context, lectureId, false)
          // Requires context to be an Activity; any other Context throws ClassCastException here.
          // Both activities are started, the classroom one last.
          ClassroomActivity.start(context as Activity, lectureId, null, true)
          // The caller's class name is reported as the source of the creation.
          val from = context.javaClass.simpleName
          LectureEventReporter.reportLectureCreated(lectureId, "live", from)
          ToastUtil.showSuccess(context, "开课成功！", Toast.LENGTH_SHORT)
      }
      /**
       * Creates a free open lecture with no channel. Users who already have a liveroom need a
       * validated phone first; users without one go through first-lecture creation.
       */
      @JvmStatic
      fun createLiveLecture(context: Context, liveroomId: Int, title: String, startTime: Long, telephoneValidate: Boolean) {
          // The price, resell and password fields are fixed, so every lecture created here is
          // free, not resellable and has no password.
          val param = ApiService.CreateLectureParams().apply {
              lecture_mode = "default"
              this.liveroom_id = liveroomId
              channel_id = -1
              lecture_type = "open_lecture"
              name = title
              this.start_time = DateUtil.formatIso(startTime)
              price = 0
              resell_enabled = false
              resell_percent = 0
              password = ""
          }
          val service = ApiService.getInstance()
          // Any positive id counts as an existing liveroom. The -1 from startLiveRoom takes the
          // else branch.
          if (param.liveroom_id > 0) {
              // Without phone validation nothing is created. The context must be a
              // FragmentActivity for the bind-phone dialog.
              if (!telephoneValidate) {
                  showBindPhone(context as FragmentActivity)
                  return
              }
              service.createLecture(param)
                      .subscribe(ChannelCreateObserver(context, context, true, false))
          } else {
              // The first-lecture response also carries the new liveroom id, which
              // FirstLectureCreateObserver uses.
              service.createFirstLecture(param)
                      .subscribe(FirstLectureCreateObserver(context, context, true, false))

          }
      }

    /**
     * context is kept for navigation, while dialogContext goes to the loading base class; callers pass
     * the same object for both.
     */
    class RouterLectureObserver(private val context: Context, private val lectureId: Int, private val params: HashMap<String, Any>, dialogContext: Context) : LoadingObserver<FindRouterLectureModel>(dialogContext) {
        /**
         * Only the modes "default" and "live_v" open the live detail screen. Every other mode,
         * including null, opens the recorded detail screen.
         */
        override fun onSuccess(model: FindRouterLectureModel) {
            if ("default" != model.lecture_info.lecture_mode && "live_v" != model.lecture_info.lecture_mode) {
                RecordLectureDetailActivity.start(context, lectureId, params)
            } else {
                LectureDetailActivity.start(context, lectureId, params)
            }
        }
    }

    /**
     * Passes the success map to the optional callback and turns failures into an error toast with
     * the server message.
     */
    class MapResultObserver(private val context: Context, private val callback: ((HashMap<String, Any>?) -> Unit)?, dialogContext: Context) : ToastDialogObserver<HashMap<String, Any>>(dialogContext) {
        override fun onFailure(e: ApiException) {
            ToastUtil.showError(context, "创建失败：${e.msg}")
        }

        override fun onSuccess(model: HashMap<String, Any> ) {
          callback?.invoke(model)
        }
    }

    /**
     * Continues the live-creation chain once user center data arrives. A failure ends the chain
     * with a toast.
     */
    class UserCenterObserver(private val context: Context, private val account: BaseAccountModel, private val title: String?, dialogContext: Context) : ToastDialogObserver<UserCenterAPIModel>(dialogContext) {
        override fun onSuccess(model: UserCenterAPIModel) {
            startLiveRoom(model, account, context, title)
        }

        override fun onFailure(e: ApiException) {
            ToastUtil.showError(context, "创建失败：${e.msg}")
        }
    }

    /**
     * Completes the path for users who already have a liveroom by opening the new lecture.
     */
    class ChannelCreateObserver(private val context: Context, dialogContext: Context, showDialog: Boolean, cancelable: Boolean) : LoadingObserver<ChannelCreatedResponseModel>(dialogContext, showDialog, cancelable) {
        override fun onSuccess(t: ChannelCreatedResponseModel) {
            onLiveCreated(context, t.lecture.id)
        }

        override fun onFailure(e: ApiException) {
            // The base handling runs first and the error toast is shown after it.
            super.onFailure(e)
            ToastUtil.showError(context, "创建失败：${e.msg}")
        }
    }

    /**
     * Completes the first-lecture path. It tracks the new liveroom, announces it on EventBus and
     * then opens the lecture.
     */
    class FirstLectureCreateObserver(private val context: Context, dialogContext: Context, showDialog: Boolean, cancelable: Boolean) : LoadingObserver<FirstCreateLectureModel>(dialogContext, showDialog, cancelable) {
        override fun onSuccess(model: FirstCreateLectureModel) {
            // Tracking failures are swallowed, so the event post and navigation still happen.
            try {
                MTA.trackCreateLiveroom(model.liveroom_id, "record", false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The new liveroom id is posted on the default EventBus, wrapped in a TaggedValueSlot
            // with the tag shown.
            EventBus.getDefault().post(TaggedValueSlot(1541, model.liveroom_id))
            onLiveCreated(context, model.lecture_id)
        }

        override fun onFailure(e: ApiException) {
            ToastUtil.showError(context, "创建失败：${e.msg}")
        }
    }

    /**
     * Fills the level dialog's views from the learning stats when CustomDialog builds its custom
     * view.
     */
    class LevelDialogBinder(private val url: String, private val levelInfo: LearnStatModel, private val context: Context) : CustomDialog.CustomViewCallback {
        override fun onCustomView(dialog: CustomDialog, view: View) {
            val levelDes = view.findViewById<ImageView>(R.id.iv_level_des)
            levelDes.loadSimpleImage(url)
            val levelInfo = levelInfo
            // The days needed for the next level are taken from powerOfThree() on the current
            // level. The days left are that value minus the consecutive days.
            val totalDays = levelInfo.level.powerOfThree()
            val leftDays = totalDays - levelInfo.consecutive_days

            val levelInfoView = view.findViewById<TextView>(R.id.tv_level_info)
            // The remaining-days number is highlighted in orange inside the sentence.
            levelInfoView.text = SpanStringUtil.highlight(context, "距下一等级还需坚持学习${leftDays}天", leftDays.toString(), R.color.orange)
            view.findViewById<TextView>(R.id.tv_level_name)?.apply {
                text = String.format("LV %s", levelInfo.level)
            }
            view.findViewById<CircleProgressView>(R.id.progress_level)?.apply {
                // Uses integer percent. For example, with 27 total days and 9 consecutive days,
                // 900/27 gives 33.
                setProgress(levelInfo.consecutive_days * 100 / totalDays)
            }
        }

    }

    /**
     * Attached only as the positive-button listener, so its click always starts an achievement
     * share.
     */
    class LevelDialogClickListener(private val context: Context) : CustomDialog.ButtonClickListener {
        override fun onClick(dialog: CustomDialog, text: String) {
            shareAchievement(context)
        }

    }

    /**
     * Opens the share-image screen for the achievement URL once the share data arrives.
     */
    class LearnShareObserver(private val context: Context, dialogContext: Context, showDialog: Boolean) : ToastDialogObserver<LearnShare>(dialogContext, showDialog) {
        override fun onSuccess(t: LearnShare) {
            XuanwuTracker.trackStartLearning("sl_ach_cr")
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context, and
            // SINGLE_TOP avoids stacking a second copy.
            context.startActivity(ShareCapturePicActivity.newIntent(context, t.share_url, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, "sl_ach_sh"))
        }

        /**
         * Failures are only logged and show no toast, so the user gets no visible error.
         */
        override fun onFailure(e: ApiException?) {
            LogUtil.info("onNetworkError", e?.msg.toString())
        }
    }

    /**
     * Same flow as LearnShareObserver, for a medal, with its own tracking and share keys.
     */
    class MedalShareObserver(private val context: Context, dialogContext: Context, showDialog: Boolean) : ToastDialogObserver<LearnShare>(dialogContext, showDialog) {
        override fun onSuccess(t: LearnShare) {
            XuanwuTracker.trackStartLearning("sl_medalC_cr")
            context.startActivity(ShareCapturePicActivity.newIntent(context, t.share_url, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, "sl_medalC_sh"))
        }

        override fun onFailure(e: ApiException?) {
            LogUtil.info("onNetworkError", e?.msg.toString())
        }
    }
    /**
     * Requests the achievement share for the cached account with flag "1". No loading dialog is
     * shown.
     */
    fun shareAchievement(context: Context) {
        ApiService.getInstance().getLearnShareV2(AppCache.getAccount().id, hashMapOf<String, Any>("flag" to "1"))
                .subscribe(LearnShareObserver(context, context, false))
    }
    /**
     * Sends only the medal id. The account is not part of the request.
     */
    fun shareMedal(context: Context, medalId: Int) {

        ApiService.getInstance().getLearnShare(hashMapOf<String, Any>("medal_id" to medalId)).subscribe(MedalShareObserver(context, context, false))
    }
    /**
     * Claims a new-user gift in two requests: it posts the choice and, if that succeeds, reads the
     * received lecture to hand its inviter id to onSuccess.
     */
    @JvmStatic
    fun receiveBonus(context: Context, receiveBean: BagsModel.CanReceiveBean, onSuccess: (inviterId: Int) -> Unit) {
        val params = hashMapOf<String, Any>()
        params.put("sign_text", receiveBean.sign_text)
        params.put("receive_type", receiveBean.receive_type)
        params.put("lecture_id", receiveBean.lecture.id)
        params.put("channel_id", receiveBean.lecture.channel_id)
        ApiService.getInstance().postNewPeopleChoice(AppCache.getAccount().id, params)
                .subscribe(object : ToastDialogObserver<HttpResult<Any>>(context) {
                    override fun onSuccess(t: HttpResult<Any>) {
                        // A transport success can still carry a failed result. In that case the
                        // server message is shown as a toast and the second request is skipped.
                        if (t.isSuccess) {
                            ApiService.getInstance().getReceiveLecture(AppCache.getAccount().id)
                                    .subscribe(object : ToastDialogObserver<ReceiveLecture>(context) {
                                        override fun onSuccess(t: ReceiveLecture) {
                                            // The callback runs only after both requests succeed.
                                            onSuccess.invoke(t.inviter_id)
                                        }

                                        override fun onFailure(e: ApiException?) {
                                            ToastUtil.showError(context, "领取失败：${e?.msg}")
                                        }
                                    })
                        } else {
                            ToastUtil.showError(context, "领取失败：${t.msg}")
                        }
                    }

                    override fun onFailure(e: ApiException?) {
                        ToastUtil.showError(context, "领取失败：${e?.msg}")
                    }
                })
    }

  }

}
