package com.calvonia.network;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.calvonia.AppCache;
import com.calvonia.account.model.LoginModel;
import com.calvonia.account.model.PersonalModel;
import com.calvonia.base.model.BaseAccountModel;
import com.calvonia.base.model.BaseShareInfoModel;
import com.calvonia.cache.model.OfflineList;
import com.calvonia.channel.model.AppAcceptCouponModel;
import com.calvonia.channel.model.ChannelBasicListModel;
import com.calvonia.channel.model.ChannelCreatedResponseModel;
import com.calvonia.channel.model.ChannelInfoModel;
import com.calvonia.channel.model.ChannelListModel;
import com.calvonia.channel.model.ChannelStudyListModel;
import com.calvonia.channel.model.ChannelSubscribeModel;
import com.calvonia.channel.model.ChannelUserInfoModel;
import com.calvonia.channel.model.PushStateModel;
import com.calvonia.classroom.model.CardInfo;
import com.calvonia.classroom.model.CheckInfo;
import com.calvonia.classroom.model.CheckinListInfo;
import com.calvonia.classroom.model.ClassroomInfo;
import com.calvonia.classroom.model.CreateNote;
import com.calvonia.classroom.model.CreateNoteParameter;
import com.calvonia.classroom.model.DiscussMsgList;
import com.calvonia.classroom.model.LiveCardInfoModel;
import com.calvonia.classroom.model.LiveMessageModel;
import com.calvonia.classroom.model.MaterialInfo;
import com.calvonia.classroom.model.MaterialSign;
import com.calvonia.classroom.model.NoteDeleteModel;
import com.calvonia.classroom.model.NoteListModel;
import com.calvonia.classroom.model.NoteUnreadCountModel;
import com.calvonia.classroom.model.NoteUnreadListModel;
import com.calvonia.classroom.model.OptionsModel;
import com.calvonia.classroom.model.PPTS;
import com.calvonia.classroom.model.QCVideoFileModel;
import com.calvonia.classroom.model.SendMessageModel;
import com.calvonia.classroom.model.StudyNoteMsgList;
import com.calvonia.classroom.model.VoiceToMsgModel;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.feedback.model.FeedBackModel;
import com.calvonia.lecture.model.ChannelLectureListModel;
import com.calvonia.lecture.model.DiscussModel;
import com.calvonia.lecture.model.FirstCreateLectureModel;
import com.calvonia.lecture.model.LectureAccessModel;
import com.calvonia.lecture.model.LectureAudioModel;
import com.calvonia.lecture.model.LectureDiscussModel;
import com.calvonia.lecture.model.LectureDiscussModelV2;
import com.calvonia.lecture.model.LectureInfoModel;
import com.calvonia.lecture.model.LiveRecommendModel;
import com.calvonia.lecture.model.LiveResult;
import com.calvonia.lecture.model.LiveVideoSetting;
import com.calvonia.lecture.model.LiveroomCouponModel;
import com.calvonia.lecture.model.PlayUrlModel;
import com.calvonia.main.model.AppConfigModel;
import com.calvonia.main.model.AppOperationModel;
import com.calvonia.main.model.AppVersionModel;
import com.calvonia.main.model.BagsModel;
import com.calvonia.main.model.DeleteLectureModel;
import com.calvonia.main.model.FeedCategoryModel;
import com.calvonia.main.model.FindModel;
import com.calvonia.main.model.FindRouterLectureModel;
import com.calvonia.main.model.FirstCategoryModel;
import com.calvonia.main.model.HistoryLecturesModel;
import com.calvonia.main.model.HomeInfo;
import com.calvonia.main.model.LearnShare;
import com.calvonia.main.model.LearnStatModel;
import com.calvonia.main.model.MyLecturesModel;
import com.calvonia.main.model.PayInvoiceRecordModel;
import com.calvonia.main.model.PlaySelfModel;
import com.calvonia.main.model.ReceiveLecture;
import com.calvonia.main.model.RecentStudyLectureListModel;
import com.calvonia.main.model.SecondCategoryModel;
import com.calvonia.main.model.SecondStartingModel;
import com.calvonia.main.model.SecondSubjectModel;
import com.calvonia.main.model.UserCenterAPIModel;
import com.calvonia.network.audio.ApiConfig;
import com.calvonia.network.audio.ApiService2;
import com.calvonia.network.download.OkHttpClients;
import com.calvonia.network.exception.ServerException;
import com.calvonia.network.observer.DownloadObserver;
import com.calvonia.order.model.CouponsModel;
import com.calvonia.order.model.Recommends;
import com.calvonia.pay.model.WechatPayInfo;
import com.calvonia.player.model.FavouriteModel;
import com.calvonia.record.model.EditLectureInfo;
import com.calvonia.record.model.LectureInfo;
import com.calvonia.record.model.LiveRoom;
import com.calvonia.record.model.Music;
import com.calvonia.record.model.UploadSign;
import com.calvonia.redpacket.model.RedpacketInfo;
import com.calvonia.redpacket.model.RedpacketListInfo;
import com.calvonia.room.model.BoxListModel;
import com.calvonia.room.model.BoxShowListModel;
import com.calvonia.room.model.DiscussCountModel;
import com.calvonia.room.model.DiyInfoModel;
import com.calvonia.room.model.LectureListModel;
import com.calvonia.room.model.LiveroomBannerEditModel;
import com.calvonia.room.model.LiveroomBannerListModel;
import com.calvonia.room.model.LiveroomCommentListModel;
import com.calvonia.room.model.LiveroomConfigChannelListModel;
import com.calvonia.room.model.LiveroomConfigLectureListModel;
import com.calvonia.room.model.LiveroomDataCenterModel;
import com.calvonia.room.model.LiveroomEditObjectModel;
import com.calvonia.room.model.LiveroomInfoModel;
import com.calvonia.room.model.RefundCountModel;
import com.calvonia.room.model.RefundListModel;
import com.calvonia.search.model.SearchResultModel;
import com.calvonia.share.model.ShareCardInfo;
import com.calvonia.utils.livepush.LivePushManager;
import com.tencent.live.utils.Constant;
import com.util.string.GsonKit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.a.e;
import io.reactivex.h;
import io.reactivex.k;
import okhttp3.aa;
import okhttp3.ab;
import okhttp3.ac;
import okhttp3.t;
import okhttp3.v;
import okhttp3.w;
import okhttp3.x;
import okhttp3.z;

public class ApiService {

  /**
   * Runs once, through SingletonHolder. The api built here, with the client from createClient()
   * and the Gson from GsonFactory, is shared by every method of this class.
   */
  private ApiService() {
    // Records which ApiConfig.API_HOST this instance was built against, at info level under the
    // tag "ApiService".
    Log.i("ApiService", ApiConfig.API_HOST);
    api = new retrofit2.m.a()
        .a(createClient())
        .a(retrofit2.a.a.a.a(GsonFactory.createGson()))
        .a(retrofit2.adapter.rxjava2.g.a())
        .a(ApiConfig.API_HOST)
        .a()
        .a(ApiService2.class);

  }

  /**
   * Holder idiom: the JVM initializes SingletonHolder, and so builds the single ApiService, on the
   * first getInstance() call. Class initialization makes this thread-safe without explicit
   * locking.
   */
  private static class SingletonHolder {
    private static final ApiService INSTANCE = new ApiService();
  }

  public static ApiService getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * Assigned only in the constructor; every request method below goes through it.
   */
  private ApiService2 api;

  /**
   * Unwraps the payload. A successful HttpResult yields only getData(), which may be null.
   * Anything else becomes ServerException with the server's code and message.
   */
  private class HttpResultDataMapper<T> implements e<HttpResult<T>, T> {
    @Override
    public T a(HttpResult<T> raw) throws Exception {
      if (raw.isSuccess()) {
        return raw.getData();
      } else {
        throw new ServerException(raw.getCode(), raw.getMsg());
      }
    }
  }

  /**
   * Keeps the whole PackAudioResult on success, so callers can read fields beyond the payload.
   * Failures still become ServerException.
   */
  private class PackAudioMapper<T> implements e<PackAudioResult<T>, PackAudioResult<T>> {
    @Override
    public PackAudioResult<T> a(PackAudioResult<T> raw) throws Exception {
      if (raw.isSuccess()) {
        return raw;
      } else {
        throw new ServerException(raw.getCode(), raw.getMsg());
      }
    }
  }

  /**
   * Passes every HttpResult through, failed ones included. Nothing here throws, so callers of the
   * methods that use it must check isSuccess() themselves.
   */
  private class HttpResultMapper<T> implements e<HttpResult<T>, HttpResult<T>> {
    @Override
    public HttpResult<T> a(HttpResult<T> raw) throws Exception {
      return raw;
    }
  }

  /**
   * Ignores any success flag and never throws. The provider comes from raw.message and the text
   * from raw.translation, and either may be null.
   */
  private class VoiceToMsgMapper<T> implements e<TranslationResult<T>, T>{
    @Override
    public T a(TranslationResult<T> raw) throws Exception {
      VoiceToMsgModel msgModel = new VoiceToMsgModel();
      msgModel.provider = raw.message;
      msgModel.translation = raw.translation;
      // Unchecked cast. T must be VoiceToMsgModel, or the caller hits ClassCastException when it
      // reads the value.
      return (T) msgModel;
    }
  }

  /**
   * Same contract as HttpResultDataMapper, applied to the LiveResult wrapper that the live-stream
   * lookups return.
   */
  private class LiveResultMapper<T> implements e<LiveResult<T>, T> {
    @Override
    public T a(LiveResult<T> raw) throws Exception {
      if (raw.isSuccess()) {
        return raw.getData();
      } else {
        throw new ServerException(raw.getCode(), raw.getMsg());
      }
    }
  }

  /**
   * Called from the constructor, so it runs once and its client carries every request made through
   * api. trackLongestLearnTime does not use it and builds its own client.
   */
  public x createClient() {
    return OkHttpClients.createDefaultClient();
  }

  public h<LoginModel> login(Map<String, Object> params) {
    return api.login(params)
        .c(new HttpResultDataMapper<LoginModel>())
        .d(new ErrorResumeFunction<LoginModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  /**
   * Failures are returned as HttpResult values, not errors.
   */
  public h<HttpResult<Object>> submitForm(Map<String, Object> params) {
    return api.submitForm(params)
        .c(new HttpResultMapper<Object>())
        .d(new ErrorResumeFunction<HttpResult<Object>>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<LoginModel> loginWithBody(String platform, aa body) {
    return api.loginWithBody(platform, body)
            .c(new HttpResultDataMapper<LoginModel>())
            .d(new ErrorResumeFunction<LoginModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Unlike the typed calls, this response is read as a plain Map and checked by hand. Code 0 is
   * success, and any other code becomes a ServerException carrying "msg".
   */
  public h<String> fetchAccessToken() {
    return api.fetchAccessToken()
        .c(new e<Map, String>() {
          @Override
          public String a(Map raw) throws Exception {
            // Gson reads numbers in a raw Map as Double, so the code is parsed from its text form
            // and cast back. A JSON 0 arrives as "0.0" and becomes 0, and 401 arrives as "401.0"
            // and becomes 401. A missing "code" key throws NullPointerException here instead of
            // ServerException.
            int code = (int) Double.parseDouble(raw.get("code").toString());
            if (code != 0) {
              // "msg" is read only on failure. A failure response without it throws
              // NullPointerException rather than ServerException.
              String msg = raw.get("msg").toString();
              throw new ServerException(code, msg);
            }
            // On success the token is taken with toString(), so a missing "access_token" key
            // throws NullPointerException.
            return raw.get("access_token").toString();
          }
        })
        .d(new ErrorResumeFunction<String>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  /**
   * Writes the token into the caller's map under "token" when it arrives, so the map must be
   * mutable and keeps the token afterwards. No mapper runs here, so a failure code in the response
   * does not become ServerException.
   */
  public h<UploadSign> getUploadSign(final Map<String, Object> params) {
    return TokenManager.getInstance().getToken().b(new e<String, k<? extends UploadSign>>() {
      @Override
      public k<? extends UploadSign> a(String token) throws Exception {
        params.put("token", token);
        return api.getUploadSign(params)
            .d(new ErrorResumeFunction<UploadSign>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
      }
    });
  }

  public h<FindModel> getFindModel(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getFindModel(params)
        .c(new HttpResultDataMapper<FindModel>())
        .d(new ErrorResumeFunction<FindModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<FindModel> getFindModelByPost(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getFindModelByPost(params)
            .c(new HttpResultDataMapper<FindModel>())
            .d(new ErrorResumeFunction<FindModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<FindRouterLectureModel> getRouterLecture(int routerId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getRouterLecture(routerId, params)
            .c(new HttpResultDataMapper<FindRouterLectureModel>())
            .d(new ErrorResumeFunction<FindRouterLectureModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<List<Music>> getMusicList(String params) {
    return api.getMusicList(params)
            .c(new HttpResultDataMapper<List<Music>>())
            .d(new ErrorResumeFunction<List<Music>>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<LiveroomInfoModel> getLiveroomInfo(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getLiveroomInfo(liveroomId, params)
        .c(new HttpResultDataMapper<LiveroomInfoModel>())
        .d(new ErrorResumeFunction<LiveroomInfoModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  /**
   * The callback returns the request alone, and the mapper, error handler and trailing steps
   * follow the token step, so they also cover whatever the token step yields. getChannelBasicList
   * instead attaches them to the request inside the callback.
   */
  public h<ChannelListModel> getChannelList(final int liveroomId, final Map<String, Object> params) {
    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k>() {
          @Override
          public k a(String token) throws Exception {
            return api.getChannelList(liveroomId, token, params);
          }
        })
        .c(new HttpResultDataMapper<ChannelListModel>())
        .d(new ErrorResumeFunction<ChannelListModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  /**
   * The mapper and error handler sit inside the callback and apply to the request only, unlike in
   * getChannelList.
   */
  public h<ChannelBasicListModel> getChannelBasicList(final int liveroomId, final Map<String, Object> params) {
    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k<? extends ChannelBasicListModel>>() {
          @Override
          public k<? extends ChannelBasicListModel> a(String token) throws Exception {
            return api.getChannelBasicList(liveroomId, token, params)
                .c(new HttpResultDataMapper<ChannelBasicListModel>())
            .d(new ErrorResumeFunction<ChannelBasicListModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
          }
        });
  }


  /**
   * Arranged like getChannelList: mapping and error handling follow the token step.
   */
  public h<LectureListModel> getLectureList(final int channelId, final Map<String, Object> params) {
    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k>() {
          @Override
          public k a(String token) throws Exception {
            return api.getLectureList(channelId, token, params);
          }
        })
        .c(new HttpResultDataMapper<LectureListModel>())
        .d(new ErrorResumeFunction<LectureListModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<DiyInfoModel> getDiyInfo(final int liveroomId) {
    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k<? extends DiyInfoModel>>() {
          @Override
          public k<? extends DiyInfoModel> a(String token) throws Exception {
            return api.getDiyInfo(liveroomId, token)
                .c(new HttpResultDataMapper<DiyInfoModel>())
                .d(new ErrorResumeFunction<DiyInfoModel>())
                .b(io.reactivex.d.a.b())
                .c(io.reactivex.d.a.b())
                .a(io.reactivex.android.b.a.a());
          }
        });
  }

  public h<BoxShowListModel> getBoxShowList(final int liveroomId, final Map<String, Object> params) {
    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k<? extends BoxShowListModel>>() {
          @Override
          public k<? extends BoxShowListModel> a(String token) throws Exception {
            return api.getBoxShowList(liveroomId, token, params)
                .c(new HttpResultDataMapper<BoxShowListModel>())
                .d(new ErrorResumeFunction<BoxShowListModel>())
                .b(io.reactivex.d.a.b())
                .c(io.reactivex.d.a.b())
                .a(io.reactivex.android.b.a.a());
          }
        });
  }

  public h<BoxListModel> getBoxList(final int liveroomId, final int boxId, final Map<String, Object> params) {
    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k<? extends BoxListModel>>() {
          @Override
          public k<? extends BoxListModel> a(String token) throws Exception {
            return api.getBoxList(liveroomId, boxId, token, params)
                .c(new HttpResultDataMapper<BoxListModel>())
                .d(new ErrorResumeFunction<BoxListModel>())
                .b(io.reactivex.d.a.b())
                .c(io.reactivex.d.a.b())
                .a(io.reactivex.android.b.a.a());
          }
        });
  }

  public h<LiveroomDataCenterModel> getDataCenter(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getDataCenter(liveroomId, params)
        .c(new HttpResultDataMapper<LiveroomDataCenterModel>())
        .d(new ErrorResumeFunction<LiveroomDataCenterModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<RefundListModel> getRefundList(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getRefundList(liveroomId, params)
        .c(new HttpResultDataMapper<RefundListModel>())
        .d(new ErrorResumeFunction<RefundListModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<RefundListModel> getRefundHistory(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getRefundHistory(liveroomId, params)
        .c(new HttpResultDataMapper<RefundListModel>())
        .d(new ErrorResumeFunction<RefundListModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> updateLectureStatus(int lectureId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.updateLectureStatus(lectureId, params)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> updateLectureInfo(int lectureId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.updateLectureInfo(lectureId, params)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<RefundCountModel> getRefundCount(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getRefundCount(liveroomId, params)
        .c(new HttpResultDataMapper<RefundCountModel>())
        .d(new ErrorResumeFunction<RefundCountModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<DiscussCountModel> getDiscussCount(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getDiscussCount(liveroomId, params)
        .c(new HttpResultDataMapper<DiscussCountModel>())
        .d(new ErrorResumeFunction<DiscussCountModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<LiveroomCommentListModel> getCommentList(int liveRoomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getCommentList(liveRoomId, params)
        .c(new HttpResultDataMapper<LiveroomCommentListModel>())
        .d(new ErrorResumeFunction<LiveroomCommentListModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Map> getRawMap(int liveRoomId, Map<String, Object> params) {
    return api.getRawMap(liveRoomId, params)
            .c(new HttpResultDataMapper<Map>())
            .d(new ErrorResumeFunction<Map>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Uses SchedulerTransformer for the trailing steps instead of writing them inline.
   */
  public h<LiveroomBannerListModel> getBannerList(final int liveroomId) {
    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k<? extends LiveroomBannerListModel>>() {
          @Override
          public k<? extends LiveroomBannerListModel> a(String token) throws Exception {
            return api.getBannerList(liveroomId, token)
                .c(new HttpResultDataMapper<LiveroomBannerListModel>())
                .d(new ErrorResumeFunction<LiveroomBannerListModel>())
                .a(new SchedulerTransformer<LiveroomBannerListModel>());
          }
        });
  }

  public h<LiveroomConfigChannelListModel> getConfigChannelList(final int liveroomId) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends LiveroomConfigChannelListModel>>() {
              @Override
              public k<? extends LiveroomConfigChannelListModel> a(String token) throws Exception {
                return api.getConfigChannelList(liveroomId, token)
                        .c(new HttpResultDataMapper<LiveroomConfigChannelListModel>())
                        .d(new ErrorResumeFunction<LiveroomConfigChannelListModel>())
                        .a(new SchedulerTransformer<LiveroomConfigChannelListModel>());
              }
            });
  }

  public h<LiveroomConfigLectureListModel> getConfigLectureList(final int liveroomId) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends LiveroomConfigLectureListModel>>() {
              @Override
              public k<? extends LiveroomConfigLectureListModel> a(String token) throws Exception {
                return api.getConfigLectureList(liveroomId, token)
                        .c(new HttpResultDataMapper<LiveroomConfigLectureListModel>())
                        .d(new ErrorResumeFunction<LiveroomConfigLectureListModel>())
                        .a(new SchedulerTransformer<LiveroomConfigLectureListModel>());
              }
            });
  }

  public h<Object> setStatus(final int liveroomId, final int bannerId) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends Object>>() {
              @Override
              public k<? extends Object> a(String token) throws Exception {
                return api.setStatus(liveroomId, bannerId, token)
                        .c(new HttpResultDataMapper<Object>())
                        .d(new ErrorResumeFunction<Object>())
                        .a(new SchedulerTransformer<Object>());
              }
            });
  }

  public h<LiveroomEditObjectModel>
  editLiveroomObject(final int liveroomId, final int[] ids, final String objectName) {
    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k<? extends LiveroomEditObjectModel>>() {
          @Override
          public k<? extends LiveroomEditObjectModel> a(String token) throws Exception {
            return api.editLiveroomObject(liveroomId, token, objectName, ids)
                .c(new HttpResultDataMapper<LiveroomEditObjectModel>())
                .d(new ErrorResumeFunction<LiveroomEditObjectModel>())
                .a(new SchedulerTransformer<LiveroomEditObjectModel>());
          }
        });
  }

  /**
   * sid is sent only when non-empty, since TextUtils.isEmpty treats null and "" alike. The other
   * three keys are always present, even when null.
   */
  public h<LiveroomBannerEditModel>
  editBanner(final int liveroomId, final int bannerId, final String url, final String objectId, final String objectName, final String sid) {
    final HashMap<String, Object> body = new HashMap<>();
    body.put("cover_url", url);
    body.put("link_object_id", objectId);
    body.put("link_type", objectName);
    if (!TextUtils.isEmpty(sid)) {
      body.put("sid", sid);
    }
    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k<? extends LiveroomBannerEditModel>>() {
          @Override
          public k<? extends LiveroomBannerEditModel> a(String token) throws Exception {
            return api.editBanner(liveroomId, bannerId, token, body)
                .c(new HttpResultDataMapper<LiveroomBannerEditModel>())
                .d(new ErrorResumeFunction<LiveroomBannerEditModel>())
                .a(new SchedulerTransformer<LiveroomBannerEditModel>());
          }
        });
  }


  /**
   * Builds the JSON body eagerly, before the token step, so later changes to lectureParams don't
   * reach it. Only liveroom_id is read again, inside the callback.
   */
  public h<ChannelCreatedResponseModel> createLecture(final CreateLectureParams lectureParams) {
    final HashMap<String, String> body = new HashMap<>();
    body.put("title", lectureParams.name);
    body.put("start_time", lectureParams.start_time);
    body.put("lecture_mode", lectureParams.lecture_mode);
    // Duration is sent as text, so the default 90 goes out as "90".
    body.put("duration", String.valueOf(lectureParams.duration));
    body.put("lecture_type", lectureParams.lecture_type);
    if ("live_v".equals(lectureParams.lecture_mode)) {
      // The remark value is itself JSON text kept as a string. For example, duration 90 gives
      // {"duration":90,"max_online":10000}, which sits as an escaped string inside the outer body,
      // not as a nested object.
      body.put("remark", "{\"duration\":"+ lectureParams.duration + ",\"max_online\":10000}");
    }
    // The "channel" key is sent only for a positive id. A null, zero or negative id leaves it out.
    if (lectureParams.channel_id != null && lectureParams.channel_id > 0) {
      body.put("channel", lectureParams.channel_id.toString());
    }

    // Switching on a null lecture_type throws NullPointerException. "open_lecture" (the default)
    // and any unlisted type add no extra keys.
    switch (lectureParams.lecture_type) {
      case "pay_lecture":
        // For "pay_lecture", price must be non-null. resell_enabled is unboxed and must not be
        // null, and resell_percent must be non-null whenever resell_enabled is true.
        body.put("price", lectureParams.price.toString());
        if (lectureParams.resell_enabled) {
          body.put("resell_open", "true");
          body.put("resell_percent", lectureParams.resell_percent.toString());
        }
        break;
      case "password_lecture":
        body.put("password", lectureParams.password);
        break;
    }
    String bodyStr = GsonKit.objectToJson(body);
    aa requestBody = aa.create(
        v.b("application/json; charset=utf-8"), bodyStr);

    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k<? extends ChannelCreatedResponseModel>>() {
          @Override
          public k<? extends ChannelCreatedResponseModel> a(String token) throws Exception {
            return api.createLecture(lectureParams.liveroom_id, "app", token, requestBody)
                .c(new HttpResultDataMapper<ChannelCreatedResponseModel>())
                .d(new ErrorResumeFunction<ChannelCreatedResponseModel>())
                .b(io.reactivex.d.a.b())
                .c(io.reactivex.d.a.b())
                .a(io.reactivex.android.b.a.a());
          }
        });
  }

  /**
   * Uses the same keys and rules as createLecture. The map is handed to the api as it is rather
   * than serialized to JSON here, and liveroom_id and channel_id are read only when the token
   * arrives.
   */
  public h<ChannelCreatedResponseModel> createChannelLecture(final CreateLectureParams lectureParams) {
    final HashMap<String, Object> body = new HashMap<>();
    body.put("title", lectureParams.name);
    body.put("start_time", lectureParams.start_time);
    body.put("lecture_mode", lectureParams.lecture_mode);
    body.put("duration", String.valueOf(lectureParams.duration));
    body.put("lecture_type", lectureParams.lecture_type);
    if ("live_v".equals(lectureParams.lecture_mode)) {
      body.put("remark", "{\"duration\":"+ lectureParams.duration + ",\"max_online\":10000}");
    }
    if (lectureParams.channel_id != null && lectureParams.channel_id > 0) {
      body.put("channel", lectureParams.channel_id.toString());
    }

    switch (lectureParams.lecture_type) {
      case "pay_lecture":
        body.put("price", lectureParams.price.toString());
        if (lectureParams.resell_enabled) {
          body.put("resell_open", "true");
          body.put("resell_percent", lectureParams.resell_percent.toString());
        }
        break;
      case "password_lecture":
        body.put("password", lectureParams.password);
        break;
    }
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends ChannelCreatedResponseModel>>() {
              @Override
              public k<? extends ChannelCreatedResponseModel> a(String token) throws Exception {
                return api.createChannelLecture(lectureParams.liveroom_id, lectureParams.channel_id, token, body)
                        .c(new HttpResultDataMapper<ChannelCreatedResponseModel>())
                        .d(new ErrorResumeFunction<ChannelCreatedResponseModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }


  /**
   * Unlike createLecture, the body is built inside the token callback, so it reflects params at
   * that moment. It never carries "channel" or "remark".
   */
  public h<FirstCreateLectureModel> createFirstLecture(final CreateLectureParams params) {
    return TokenManager.getInstance().getToken()
        .b(new e<String, k<? extends FirstCreateLectureModel>>() {
          @Override
          public k<? extends FirstCreateLectureModel> a(String token) throws Exception {
            final HashMap<String, String> body = new HashMap<>();
            body.put("title", params.name);
            body.put("start_time", params.start_time);
            body.put("lecture_type", params.lecture_type);
            body.put("lecture_mode", params.lecture_mode);
            body.put("duration", String.valueOf(params.duration));
            switch (params.lecture_type) {
              case "pay_lecture":
                body.put("price", params.price.toString());
                if (params.resell_enabled) {
                  body.put("resell_open", "true");
                  body.put("resell_percent", params.resell_percent.toString());
                }
                break;
              case "password_lecture":
                body.put("password", params.password);
                break;
            }
            // Uses a plain Gson, whose default drops null map values. A null title or start_time
            // is omitted rather than sent as null.
            String bodyStr = new Gson().toJson(body);
            aa requestBody = aa.create(v.b("application/json; charset=utf-8"), bodyStr);
            return api.createFirstLecture(token, requestBody, "app")
                    .c(new HttpResultDataMapper<FirstCreateLectureModel>())
                    .d(new ErrorResumeFunction<FirstCreateLectureModel>())
                    .b(io.reactivex.d.a.b())
                    .c(io.reactivex.d.a.b())
                    .a(io.reactivex.android.b.a.a());
          }
        });
  }

  /**
   * Each picture goes in its own part under the repeated name "pictures[]", labelled with the
   * file's name. A null list adds none. category is always "media_play", since FeedbackParams has
   * no setter for it.
   */
  public h<FeedBackModel> submitFeedback(FeedbackParams params) {
    w.a bodyBuilder = new w.a();
    bodyBuilder.a(w.e);
    bodyBuilder.a("reason", params.reason);
    bodyBuilder.a("category", params.category);
    bodyBuilder.a("link", params.link);
    bodyBuilder.a("mobile", params.mobile);
    if (params.pictures != null) {
      for (File p: params.pictures) {
        aa requestFile = aa.create(v.b("image/*"), p);
        bodyBuilder.a("pictures[]", p.getName(), requestFile);
      }
    }
    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k<? extends FeedBackModel>>() {
          @Override
          public k<? extends FeedBackModel> a(String token) throws Exception {
            // bodyBuilder is read only when the token arrives, so it must not be changed after
            // this method returns.
            return api.submitFeedback(token, bodyBuilder.a())
                .c(new HttpResultDataMapper<FeedBackModel>())
                .d(new ErrorResumeFunction<FeedBackModel>())
                .b(io.reactivex.d.a.b())
                .c(io.reactivex.d.a.b())
                .a(io.reactivex.android.b.a.a());
          }
        });
  }

  /**
   * Sends startDate instead of lectureParams.start_time, and sends no duration. The "channel" key
   * is always present, as an empty object when lectureParams.channel is null.
   */
  public h<FirstCreateLectureModel> createLectureWithStart(final CreateLectureParams lectureParams, final String startDate) {
    return TokenManager.getInstance().getToken()
        .b(new e<String, k<? extends FirstCreateLectureModel>>() {
          @Override
          public k<? extends FirstCreateLectureModel> a(String token) throws Exception {
            final HashMap<String, Object> body = new HashMap<>();
            final HashMap<String, Object> channelParams = new HashMap<>();
            // The channel field defaults to a fresh ChannelParams, so this branch runs unless a
            // caller set it to null. Its title defaults to null and Gson then omits it.
            if (lectureParams.channel != null) {
              channelParams.put("title", lectureParams.channel.title);
              channelParams.put("channel_type", lectureParams.channel.channelType);
              channelParams.put("price", lectureParams.channel.price);
              channelParams.put("resell_open", lectureParams.channel.resellOpen);
            }
            body.put("channel", channelParams);
            body.put("title", lectureParams.name);
            body.put("lecture_type", lectureParams.lecture_type);
            body.put("start_time", startDate);
            body.put("lecture_mode", lectureParams.lecture_mode);

            switch (lectureParams.lecture_type) {
              case "pay_lecture":
                body.put("price", lectureParams.price.toString());
                if (lectureParams.resell_enabled) {
                  body.put("resell_open", "true");
                  body.put("resell_percent", lectureParams.resell_percent.toString());
                }
                break;
              case "password_lecture":
                body.put("password", lectureParams.password);
                break;
            }
            String bodyStr = new Gson().toJson(body);
            aa requestBody = aa.create(v.b("application/json; charset=utf-8"), bodyStr);
            return api.createFirstLecture(token, requestBody, "app")
                    .c(new HttpResultDataMapper<FirstCreateLectureModel>())
                    .d(new ErrorResumeFunction<FirstCreateLectureModel>())
                    .b(io.reactivex.d.a.b())
                    .c(io.reactivex.d.a.b())
                    .a(io.reactivex.android.b.a.a());
          }
        });
  }

  /**
   * The JSON text is sent as given, with no validation here.
   */
  public h<Object> postJson(final int lectureId, final String json) {
    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k<? extends Object>>() {
          @Override
          public k<? extends Object> a(String token) throws Exception {
            aa requestBody = aa.create(
                v.b("application/json; charset=utf-8"), json);
            return api.postJson(lectureId, token, requestBody)
                .c(new HttpResultDataMapper<Object>())
                .d(new ErrorResumeFunction<Object>())
                .b(io.reactivex.d.a.b())
                .c(io.reactivex.d.a.b())
                .a(io.reactivex.android.b.a.a());
          }
        });
  }

  /**
   * The token is stored in the caller's map under "jwt", not "token", before addCommonParams. The
   * raw HttpResult is returned, failures included.
   */
  public h<HttpResult<LiveRoom>> getLiveRoom(Map<String, Object> params) {
    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k<? extends HttpResult<LiveRoom>>>() {
          @Override
          public k<? extends HttpResult<LiveRoom>> a(String token) throws Exception {
            params.put("jwt", token);
            Map<String, Object> bodyParams = addCommonParams(params);
            return api.getLiveRoom(bodyParams)
                .c(new HttpResultMapper<LiveRoom>())
                .d(new ErrorResumeFunction<HttpResult<LiveRoom>>())
                .b(io.reactivex.d.a.b())
                .c(io.reactivex.d.a.b())
                .a(io.reactivex.android.b.a.a());
          }
        });

  }

  /**
   * Returns null, not a failing result, when either id is 0, which is the int default in
   * ChannelLectureParams. Callers must null-check before using the result.
   */
  public h<ChannelCreatedResponseModel> createLectureWithParams(ChannelLectureParams params) {
    if (params.channelId == 0 || params.liveroomId == 0) {
      return null;
    }
    final Map<String, Object> body = new HashMap<>();
    body.put("title", params.title);
    body.put("start_time", params.startTime);
    body.put("lecture_mode", params.lectureMode);
    body.put("image_mode", params.imageMode);
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends ChannelCreatedResponseModel>>() {
              @Override
              public k<? extends ChannelCreatedResponseModel> a(String token) throws Exception {
                return api.createChannelLecture(params.liveroomId, params.channelId, token, body)
                        .c(new HttpResultDataMapper<ChannelCreatedResponseModel>())
                        .d(new ErrorResumeFunction<ChannelCreatedResponseModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * money is sent only with needMoney, and resell_percent only with resellEnabled. All four flags
   * are always sent. The body is fixed before the token step, and only liveroomId is read later.
   */
  public h<Object> updateLectureFinance(MoneySettings settings) {
    Map<String, Object> body = new HashMap<>();
    if (settings.needMoney) {
      body.put("money", settings.money);
    }
    // resellEnabled has no default and is unboxed here, so leaving it null throws
    // NullPointerException before any request is made.
    if (settings.resellEnabled) {
      body.put("resell_percent", settings.resellPercent);
    }
    body.put("resell_enabled", settings.resellEnabled);
    body.put("need_money", settings.needMoney);
    body.put("need_pay_channel", settings.needPayChannel);
    body.put("need_password", settings.needPassword);

    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends Object>>() {
              @Override
              public k<? extends Object> a(String token) throws Exception {
                return api.updateLectureFinance(settings.liveroomId, token, body)
                        .c(new HttpResultDataMapper<Object>())
                        .d(new ErrorResumeFunction<Object>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  public h<Object> uploadRecording(UploadParams params) {
    Map<String, Object> body = new HashMap<>();
    body.put("act", params.act);
    body.put("has_ppt", params.hasPpt);
    body.put("file_format", params.fileFormat);
    body.put("audio_url", params.audioUrl);

    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends Object>>() {
              @Override
              public k<? extends Object> a(String token) throws Exception {
                return api.uploadRecording(params.lectureId, params.roomId, params.userId, token, body)
                        .c(new HttpResultDataMapper<Object>())
                        .d(new ErrorResumeFunction<Object>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  public h<Object> removeLecture(int lectureId) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends Object>>() {
              @Override
              public k<? extends Object> a(String token) throws Exception {
                return api.removeLecture(lectureId, token)
                        .c(new HttpResultDataMapper<Object>())
                        .d(new ErrorResumeFunction<Object>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * json is sent as given. The raw HttpResult is returned, so callers check isSuccess()
   * themselves.
   */
  public h<HttpResult<List<LectureInfo>>>
  getLectureInfoList(final int recordId, final int userId, final String json) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends HttpResult<List<LectureInfo>>>>() {
              @Override
              public k<? extends HttpResult<List<LectureInfo>>> a(String token) throws Exception {
                aa requestBody = aa.create(
                        v.b("application/json; charset=utf-8"), json);
                return api.getLectureInfoList(recordId, userId, token, requestBody)
                        .c(new HttpResultMapper<List<LectureInfo>>())
                        .d(new ErrorResumeFunction<HttpResult<List<LectureInfo>>>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * Same contract as getLectureInfoList: a verbatim body and a raw HttpResult.
   */
  public h<HttpResult<EditLectureInfo>> getEditLectureInfo(final int userNo, final int recordId, final String json) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends HttpResult<EditLectureInfo>>>() {
              @Override
              public k<? extends HttpResult<EditLectureInfo>> a(String token) throws Exception {
                aa requestBody = aa.create(
                        v.b("application/json; charset=utf-8"), json);
                return api.getEditLectureInfo(userNo, recordId, token, requestBody)
                        .c(new HttpResultMapper<EditLectureInfo>())
                        .d(new ErrorResumeFunction<HttpResult<EditLectureInfo>>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * inviteId -1 means "no inviter" and leaves "inviter_id" out. Any other value, 0 included, is
   * sent.
   */
  public h<ClassroomInfo> getClassroomInfo(int lectureId, int inviteId) {
    Map<String, Object> params = new HashMap<>();
    if (inviteId != -1) {
      params.put("inviter_id", inviteId);
    }
    return TokenManager.getInstance().getToken()
        .b(new e<String, k<? extends ClassroomInfo>>() {
          @Override
          public k<? extends ClassroomInfo> a(String token) throws Exception {
            return api.getClassroomInfo(lectureId, params)
                    .c(new HttpResultDataMapper<ClassroomInfo>())
                    .d(new ErrorResumeFunction<ClassroomInfo>())
                    .b(io.reactivex.d.a.b())
                    .c(io.reactivex.d.a.b())
                    .a(io.reactivex.android.b.a.a());
          }
        });
  }

  /**
   * Equivalent to getVideoFileWithFlag(videoId, false).
   */
  public h<QCVideoFileModel> getVideoFile(String videoId){
      return getVideoFileWithFlag(videoId, false);
  }

  /**
   * new_classroom is sent only as true. When the flag is false the key is absent, not false.
   */
  public h<QCVideoFileModel> getVideoFileWithFlag(String videoId, boolean newClassroom){
    Map<String, Object> params = new HashMap<>();
    if (newClassroom){
      params.put("new_classroom", true);
    }
    params = addCommonParams(params);
    return api.getVideoFile(videoId, params)
            .c(new HttpResultDataMapper<QCVideoFileModel>())
            .d(new ErrorResumeFunction<QCVideoFileModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * No mapper and no ErrorResumeFunction, so the response text arrives unchecked and errors skip
   * ApiExceptionMapper.
   */
  public h<String> getRawString(Map<String, Object> params) {
    return api.getRawString(params)
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  /**
   * Returns the raw HttpResult, unlike updateSettingsV2, which unwraps the payload and turns
   * failures into errors.
   */
  public h<HttpResult<Object>> updateSettings(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.updateSettings(liveroomId, params)
        .c(new HttpResultMapper<Object>())
        .d(new ErrorResumeFunction<HttpResult<Object>>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> updateSettingsV2(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.updateSettingsV2(liveroomId, params)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> deleteSettings(int lectureId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.deleteSettings(lectureId, params)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> submitAction(int lectureId, int subId, Map<String, Object> params) {
    params = addCommonParams(params);

    return api.submitAction(lectureId, subId, params)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> uploadFiles(final int lectureId, final Map<String, aa> param) {
    return TokenManager.getInstance().getToken()
        .b(new e<String, k<? extends Object>>() {
          @Override
          public k<? extends Object> a(String token) throws Exception {
            return api.uploadFiles(lectureId, token, param)
                    .c(new HttpResultDataMapper<Object>())
                    .d(new ErrorResumeFunction<Object>())
                    .b(io.reactivex.d.a.b())
                    .c(io.reactivex.d.a.b())
                    .a(io.reactivex.android.b.a.a());
          }
        });
  }

  /**
   * Passes -1, the value getClassroomInfo reads as "no inviter".
   */
  public h<ClassroomInfo> getClassroomInfoDefault(int lectureId) {
    return getClassroomInfo(lectureId, -1);
  }

  /**
   * Sends withoutbody=1 and skips the token step, unlike getClassroomInfo.
   */
  public h<ClassroomInfo> getClassroomInfoWithoutBody(int lectureId) {
    Map<String, Object> params = new HashMap<>();
    params.put("withoutbody", 1);
    return api.getClassroomInfo(lectureId, params)
            .c(new HttpResultDataMapper<ClassroomInfo>())
            .d(new ErrorResumeFunction<ClassroomInfo>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * No token step; json is passed as it is.
   */
  public h<Object> postAction(int liveroomId, int userId, String json) {
    return api.postAction(liveroomId, userId, json)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> postActionSimple(int lectureId, int userId) {
    return TokenManager.getInstance().getToken()
        .b(new e<String, k<? extends Object>>() {
          @Override
          public k<? extends Object> a(String token) throws Exception {
            return api.postActionSimple(lectureId, userId)
                .c(new HttpResultDataMapper<Object>())
                .d(new ErrorResumeFunction<Object>())
                .b(io.reactivex.d.a.b())
                .c(io.reactivex.d.a.b())
                .a(io.reactivex.android.b.a.a());
          }
        });
  }

  /**
   * addCommonParams runs before the token step, and the token goes as a separate argument rather
   * than a map entry. Failures are returned as values.
   */
  public h<HttpResult<Object>> postSignedForm(int lectureId, Map<String, Object> form) {
    Map<String, Object> params = addCommonParams(form);
    return TokenManager.getInstance().getToken()
        .b(new e<String, k<? extends HttpResult<Object>>>() {
          @Override
          public k<? extends HttpResult<Object>> a(String token) throws Exception {
            return api.postSignedForm(lectureId, params, token)
                .c(new HttpResultMapper<Object>())
                .d(new ErrorResumeFunction<HttpResult<Object>>())
                .b(io.reactivex.d.a.b())
                .c(io.reactivex.d.a.b())
                .a(io.reactivex.android.b.a.a());
          }
        });
  }

  /**
   * Writes new_classroom=1 and is_reverse=0 into the caller's map, replacing whatever it held. An
   * unmodifiable map throws UnsupportedOperationException here.
   */
  public h<LiveMessageModel> getLiveMessages(int liveroomId, Map<String, Object> params) {
    params.put("new_classroom", 1);
    params.put("is_reverse", 0);
    return TokenManager.getInstance().getToken()
        .b(new e<String, k<? extends LiveMessageModel>>() {
          @Override
          public k<? extends LiveMessageModel> a(String token) throws Exception {
            return api.getLiveMessages(liveroomId, params)
                .c(new HttpResultDataMapper<LiveMessageModel>())
                .d(new ErrorResumeFunction<LiveMessageModel>())
                .b(io.reactivex.d.a.b())
                .c(io.reactivex.d.a.b())
                .a(io.reactivex.android.b.a.a());
          }

        });


  }

  public h<SendMessageModel> sendMessage(int liveroomId, Map<String, aa> params) {
    return api.sendMessage(liveroomId, params)
        .c(new HttpResultDataMapper<SendMessageModel>())
        .d(new ErrorResumeFunction<SendMessageModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<HashMap<String, Object>> getDefaultParams() {
    return api.getDefaultParams()
        .c(new HttpResultDataMapper<HashMap<String, Object>>())
        .d(new ErrorResumeFunction<HashMap<String, Object>>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<LectureDiscussModel> getLectureDiscuss(final int liveroomId, final Map<String, Object> params) {
    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k<? extends LectureDiscussModel>>() {
          @Override
          public k<? extends LectureDiscussModel> a(String token) throws Exception {
            return api.getLectureDiscuss(liveroomId, params)
                .c(new HttpResultDataMapper<LectureDiscussModel>())
                .d(new ErrorResumeFunction<LectureDiscussModel>())
                .b(io.reactivex.d.a.b())
                .c(io.reactivex.d.a.b())
                .a(io.reactivex.android.b.a.a());
          }
        });
  }

  public h<LectureDiscussModelV2> getLectureDiscussV2(final int liveroomId, final Map<String, Object> params) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends LectureDiscussModelV2>>() {
              @Override
              public k<? extends LectureDiscussModelV2> a(String token) throws Exception {
                return api.getLectureDiscussV2(liveroomId, params)
                        .c(new HttpResultDataMapper<LectureDiscussModelV2>())
                        .d(new ErrorResumeFunction<LectureDiscussModelV2>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * The body is a fixed JSON literal, {"action":"like"} or {"action":"unlike"}, built before the
   * token step.
   */
  public h<Object> setLike(int lectureId, int userId, boolean like) {
    StringBuilder msg = new StringBuilder();
    if (like) {
      msg.append("{\"action\":\"like\"}");
    } else {
      msg.append("{\"action\":\"unlike\"}");
    }

    final aa requestBody = aa.create(
        v.b("application/json; charset=utf-8"), msg.toString());
    return TokenManager.getInstance().getToken()
        .b(new e<String, k<? extends Object>>() {
          @Override
          public k<? extends Object> a(String token) throws Exception {
            return api.setLike(lectureId, userId, token, requestBody)
                .c(new HttpResultDataMapper<Object>())
                .d(new ErrorResumeFunction<Object>())
                .b(io.reactivex.d.a.b())
                .c(io.reactivex.d.a.b())
                .a(io.reactivex.android.b.a.a());
          }
        });
  }

  /**
   * The action is "mark" or "unmark", sent as a map rather than the JSON body setLike uses.
   */
  public h<Object> setMark(int roomId, int lectureId, boolean mark) {
    HashMap<String, Object> params = new HashMap<>();
    if (mark) {
      params.put("action", "mark");
    } else {
      params.put("action", "unmark");
    }
    return TokenManager.getInstance().getToken()
        .b(new e<String, k<? extends Object>>() {
          @Override
          public k<? extends Object> a(String token) throws Exception {
            return api.setMark(roomId, lectureId, token, params)
                    .c(new HttpResultDataMapper<Object>())
                    .d(new ErrorResumeFunction<Object>())
                    .b(io.reactivex.d.a.b())
                    .c(io.reactivex.d.a.b())
                    .a(io.reactivex.android.b.a.a());
          }
        });
  }

  // Hook for shared request parameters; currently returns the map unchanged.
  private Map<String, Object> addCommonParams(Map<String, Object> params) {
    return params;
  }

  public h<VoiceToMsgModel> getVoiceToMessage(Map<String, Object> params) {
    Map<String, Object> bodyParams = addCommonParams(params);
    return api.getVoiceToMessage(bodyParams)
            .c(new VoiceToMsgMapper<VoiceToMsgModel>())
            .d(new ErrorResumeFunction<VoiceToMsgModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<SendMessageModel> sendMultipart(int liveroomId, w.b part, Map<String, aa> params) {
    return api.sendMultipart(liveroomId, part, params)
        .c(new HttpResultDataMapper<SendMessageModel>())
        .d(new ErrorResumeFunction<SendMessageModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<MaterialInfo> getMaterialInfo(int lectureId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getMaterialInfo(lectureId, params)
            .c(new HttpResultDataMapper<MaterialInfo>())
            .d(new ErrorResumeFunction<MaterialInfo>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<Object> getMaterialMeta(int lectureId, int businessId, Map<String, Object> params) {
    return api.getMaterialMeta(lectureId, businessId, params)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  /**
   * Puts the token into the caller's map under "token", as getUploadSign does. This chain ends
   * with io.reactivex.d.a.b(), not the io.reactivex.android.b.a.a() step the other methods end
   * with.
   */
  public h<MaterialSign> getMaterialSign(final int lectureId, final Map<String, Object> params) {
    return TokenManager.getInstance().getToken()
        .b(new e<String, k<? extends MaterialSign>>() {
          @Override
          public k<? extends MaterialSign> a(String token) throws Exception {
            params.put("token", token);
            return api.getMaterialSign(lectureId, params)
                .c(new HttpResultDataMapper<MaterialSign>())
                .d(new ErrorResumeFunction<MaterialSign>())
                .b(io.reactivex.d.a.b())
                .a(io.reactivex.d.a.b());
          }
        });
  }

  public h<MaterialInfo> getMaterialList(int lectureId, int businessId, Map<String, Object> params) {
    return api.getMaterialList(lectureId, businessId, params)
        .c(new HttpResultDataMapper<MaterialInfo>())
        .d(new ErrorResumeFunction<MaterialInfo>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<MaterialInfo.Material> getMaterial(int businessId, int id, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getMaterial(businessId, id, params)
            .c(new HttpResultDataMapper<MaterialInfo.Material>())
            .d(new ErrorResumeFunction<MaterialInfo.Material>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Unlike HttpResultMapper, this inline mapper throws ServerException on failure, yet on success
   * returns the whole HttpResult, so callers see the code and message alongside the MaterialInfo.
   */
  public h<HttpResult<MaterialInfo>> uploadMaterial(int id, w.b part, Map<String, aa> map) {
    return api.uploadMaterial(id, part, map)
        .c(new e<HttpResult<MaterialInfo>, HttpResult<MaterialInfo>>() {
          @Override
          public HttpResult<MaterialInfo> a(HttpResult<MaterialInfo> raw) throws Exception {
            if (raw.isSuccess()) {
              return raw;
            } else {
              throw new ServerException(raw.getCode(), raw.getMsg());
            }
          }
        })
        .d(new ErrorResumeFunction<HttpResult<MaterialInfo>>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<MaterialInfo> submitMaterial(int liveroomId, w.b part, Map<String, aa> params) {
    return api.submitMaterial(liveroomId, part, params)
        .c(new HttpResultDataMapper<MaterialInfo>())
        .d(new ErrorResumeFunction<MaterialInfo>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }


  public h<MaterialInfo> getMaterialV2(int liveroomId, Map<String, Object> params) {
    return api.getMaterialV2(liveroomId, params)
        .c(new HttpResultDataMapper<MaterialInfo>())
        .d(new ErrorResumeFunction<MaterialInfo>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<MaterialInfo> getMaterialV3(int lectureId, Map<String, Object> params) {
    return api.getMaterialV3(lectureId, params)
            .c(new HttpResultDataMapper<MaterialInfo>())
            .d(new ErrorResumeFunction<MaterialInfo>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<MaterialInfo.Material> getMaterialItem(int itemId, Map<String, Object> map) {
    return api.getMaterialItem(itemId, map)
        .c(new HttpResultDataMapper<MaterialInfo.Material>())
        .d(new ErrorResumeFunction<MaterialInfo.Material>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> updateMaterial(int liveroomId, int materialId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.updateMaterial(liveroomId, materialId, params)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> deleteMaterial(int liveroomId, int materialId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.deleteMaterial(liveroomId, materialId, params)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<PPTS> uploadPpt(int itemId, w.b part, Map<String, aa> params) {
    return api.uploadPpt(itemId, part, params)
        .c(new HttpResultDataMapper<PPTS>())
        .d(new ErrorResumeFunction<PPTS>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> updateLectureMeta(Map<String, Object> params) {
    Map<String, Object> newParams = addCommonParams(params);
    return api.updateLectureMeta(newParams)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> deleteLectureMeta(Map<String, Object> params) {
    Map<String, Object> newParams = addCommonParams(params);
    return api.deleteLectureMeta(newParams)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<CardInfo> getCard(int liveroomId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getCard(liveroomId, params)
        .c(new HttpResultDataMapper<CardInfo>())
        .d(new ErrorResumeFunction<CardInfo>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> deleteCard(int liveroomId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.deleteCard(liveroomId, params)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> pushCard(int liveroomId, Map<String, Object> map) {
    return api.pushCard(liveroomId, map)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<CheckInfo> getCheckInfo(int lectureId, int studentId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getCheckInfo(lectureId, studentId, params)
        .c(new HttpResultDataMapper<CheckInfo>())
        .d(new ErrorResumeFunction<CheckInfo>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<CheckinListInfo> getCheckinList(int lectureId, int webinarId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getCheckinList(lectureId, webinarId, params)
        .c(new HttpResultDataMapper<CheckinListInfo>())
        .d(new ErrorResumeFunction<CheckinListInfo>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<PPTS> getPpts(int lectureId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getPpts(lectureId, params)
            .c(new HttpResultDataMapper<PPTS>())
            .d(new ErrorResumeFunction<PPTS>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<Object> updateCheckin(int checkinId, int userId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.updateCheckin(checkinId, userId, params)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  /**
   * Returns the raw HttpResult, unlike updateCheckin, so a failure code is not an error here.
   */
  public h<HttpResult<Object>> postCheckin(int lectureId, int studentId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.postCheckin(lectureId, studentId, params)
        .c(new HttpResultMapper<Object>())
        .d(new ErrorResumeFunction<HttpResult<Object>>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> getNoteMeta(int liveroomId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getNoteMeta(liveroomId, params)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<DiscussMsgList> getDiscussMsgList(int lectureId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getDiscussMsgList(lectureId, params)
        .c(new HttpResultDataMapper<DiscussMsgList>())
        .d(new ErrorResumeFunction<DiscussMsgList>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> updateDiscuss(int lectureId, int discussId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.updateDiscuss(lectureId, discussId, params)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  /**
   * score is passed as given; no range is enforced here.
   */
  public h<Object> setRating(int lectureId, int userId, int score) {
    return api.setRating(lectureId, userId, score)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<OptionsModel> getOptions(int liveroomId, Map<String, Object> map) {
    return api.getOptions(liveroomId, map)
        .c(new HttpResultDataMapper<OptionsModel>())
        .d(new ErrorResumeFunction<OptionsModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<DiscussMsgList> getDiscussMsgListSimple(int lectureId, int discussId) {
    return api.getDiscussMsgListSimple(lectureId, discussId)
        .c(new HttpResultDataMapper<DiscussMsgList>())
        .d(new ErrorResumeFunction<DiscussMsgList>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  /**
   * Only valid for T = RedpacketInfo, because both branches cast to it. Any other T fails with
   * ClassCastException.
   */
  private class RedpacketMapper<T> implements e<HttpResult<T>, T> {
    @Override
    public T a(HttpResult<T> raw) throws Exception {
      // Codes 0 and 3 both count as carrying data. Every other code is turned into an empty
      // RedpacketInfo instead of an error, so this mapper never throws for a server code and
      // callers must check getCode() themselves.
      int code = raw.getCode();
      if (code == 0 || code == 3) {
        T data = raw.getData();
        // When the code is 0 or 3 the payload must be non-null, otherwise setCode throws
        // NullPointerException.
        RedpacketInfo t = (RedpacketInfo) data;
        t.setCode(raw.getCode());
        t.setMsg(raw.getMsg());
        return (T) t;
      } else {
        RedpacketInfo info = new RedpacketInfo();
        info.setCode(raw.getCode());
        info.setMsg(raw.getMsg());
        return (T)info;
      }
    }
  }

  public h<RedpacketInfo> getRedpacket(int lectureId, int redpacketId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getRedpacket(lectureId, redpacketId, params)
        .c(new RedpacketMapper<RedpacketInfo>())
        .d(new ErrorResumeFunction<RedpacketInfo>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<RedpacketListInfo> getRedpacketList(int liveroomId, int id, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getRedpacketList(liveroomId, id, params)
        .c(new HttpResultDataMapper<RedpacketListInfo>())
        .d(new ErrorResumeFunction<RedpacketListInfo>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> getRedpacketMeta(int liveroomId, Map<String, Object> map) {
    return api.getRedpacketMeta(liveroomId, map)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> updateRedpacket(int redpacketId, Map<String, Object> map) {
    return api.updateRedpacket(redpacketId, map)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> deleteRedpacket(int redpacketId, Map<String, Object> map) {
    return api.deleteRedpacket(redpacketId, map)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<FavouriteModel> getFavourite(Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getFavourite(params)
        .c(new HttpResultDataMapper<FavouriteModel>())
        .d(new ErrorResumeFunction<FavouriteModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> updateFavourite(Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.updateFavourite(params)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> getCouponMeta(int businessId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getCouponMeta(businessId, params)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<ShareCardInfo> getShareCard(final int lectureId, final Map<String, Object> params) {
      return TokenManager.getInstance()
              .getToken()
              .b(new e<String, k<? extends ShareCardInfo>>() {
                  @Override
                  public k<? extends ShareCardInfo> a(String token) throws Exception {
                      return api.getShareCard(lectureId, params, token)
                              .c(new HttpResultDataMapper<ShareCardInfo>())
                              .d(new ErrorResumeFunction<ShareCardInfo>())
                              .b(io.reactivex.d.a.b())
                              .c(io.reactivex.d.a.b())
                              .a(io.reactivex.android.b.a.a());
                  }
              });
  }

  public h<ShareCardInfo> getShareCardV2(int liveroomId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getShareCardV2(liveroomId, params)
        .c(new HttpResultDataMapper<ShareCardInfo>())
        .d(new ErrorResumeFunction<ShareCardInfo>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<ShareCardInfo> getShareCardV3(int lectureId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getShareCardV3(lectureId, params)
        .c(new HttpResultDataMapper<ShareCardInfo>())
        .d(new ErrorResumeFunction<ShareCardInfo>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<ShareCardInfo> uploadShareCard(int lectureId, w.b file, Map<String, aa> map) {
    return api.uploadShareCard(lectureId, file, map)
      .c(new HttpResultDataMapper<ShareCardInfo>())
          .d(new ErrorResumeFunction<ShareCardInfo>())
          .b(io.reactivex.d.a.b())
          .c(io.reactivex.d.a.b())
          .a(io.reactivex.android.b.a.a());
  }

  public h<Object> resetShareCardCustom(int lectureId, Map<String, Object> map) {
    return api.resetShareCardCustom(lectureId, map)
            .c(new HttpResultDataMapper<Object>())
            .d(new ErrorResumeFunction<Object>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Returns nothing. The listener both writes the body to distPath through saveFile and receives
   * the File or the error at the end. No ErrorResumeFunction is applied, so errors reach it
   * unconverted.
   */
  public void downloadFile(@NonNull final String fileUrl,
      final String distPath,
      DownloadObserver<File> listener) {
    api.downloadFile(fileUrl)
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.d.a.a())
        .c(new e<ac, File>() {
          @Override
          public File a(ac responseBody) throws Exception {
            // The file is written here, in this step, before the io.reactivex.android.b.a.a()
            // step, not in the listener's result callback.
            return listener.saveFile(responseBody, distPath);
          }
        })
        .a(io.reactivex.android.b.a.a())
        .a(listener);
  }

  public h<Map<String, DiscussModel> > getDiscussMap(int liveroomId, Map<String, Object> map) {
    final Map<String, Object> params = addCommonParams(map);
    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k<? extends Map<String, DiscussModel> >>() {
          @Override
          public k<? extends Map<String, DiscussModel> > a(String token) throws Exception {
            return api.getDiscussMap(liveroomId, params, token)
                .c(new HttpResultDataMapper<Map<String, DiscussModel> >())
                .d(new ErrorResumeFunction<Map<String, DiscussModel> >())
                .b(io.reactivex.d.a.b())
                .c(io.reactivex.d.a.b())
                .a(io.reactivex.android.b.a.a());
          }
        });
  }

  /**
   * Joins media with commas and no trailing separator, so ["a.jpg","b.jpg"] becomes "a.jpg,b.jpg".
   * A null or empty list omits "media", while "content" is always sent. Items must not contain
   * commas, which would read as separators.
   */
  public h<HttpResult<Object>> postMedia(int id, String content, List<String> media) {
    HashMap<String, Object> body = new HashMap<>();
    body.put("content", content);
    if (media != null && !media.isEmpty()) {
      StringBuilder paramsBuilder = new StringBuilder();
      for (int i = 0; i < media.size(); i++) {
        paramsBuilder.append(media.get(i));
        if (i != media.size() -1) {
          paramsBuilder.append(",");
        }
      }
      body.put("media", paramsBuilder.toString());
    }
    return TokenManager.getInstance().getToken()
        .b(new e<String, k<? extends HttpResult<Object>>>() {
          @Override
          public k<? extends HttpResult<Object>> a(String token) throws Exception {
            // Uses the same endpoint as postSignedForm with id as the first argument, but skips
            // addCommonParams. Failed results come back as values, not errors.
            return api.postSignedForm(id, body, token)
                    .c(new HttpResultMapper<Object>())
                    .d(new ErrorResumeFunction<HttpResult<Object>>())
                    .b(io.reactivex.d.a.b())
                    .c(io.reactivex.d.a.b())
                    .a(io.reactivex.android.b.a.a());
          }
        });
  }

  public h<WechatPayInfo> getWechatPayInfo(Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getWechatPayInfo(params)
            .c(new HttpResultDataMapper<WechatPayInfo>())
            .d(new ErrorResumeFunction<WechatPayInfo>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * No token step and no addCommonParams, unlike postLectureAccess. The raw HttpResult is
   * returned.
   */
  public h<HttpResult<LectureAccessModel>> getLectureAccess(int id, Map<String, Object> map) {
    h<HttpResult<LectureAccessModel>> obj = api.getLectureAccessRaw(id,map);

    return obj.c(new HttpResultMapper<LectureAccessModel>())
            .d(new ErrorResumeFunction<HttpResult<LectureAccessModel>>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * The token goes as a separate argument. Failed results come back as values, not errors.
   */
  public h<HttpResult<Object>> postLectureAccess(final int id, Map<String, Object> m) {
    final Map<String, Object> params = addCommonParams(m);
    return TokenManager.getInstance()
        .getToken()
        .b(new e<String, k<? extends HttpResult<Object>>>() {
          @Override
          public k<? extends HttpResult<Object>> a(String token) throws Exception {

            h<HttpResult<Object>> rawResult = api.postLectureAccess(id, params, token);
            return rawResult.c(new HttpResultMapper<Object>())
                    .d(new ErrorResumeFunction<HttpResult<Object>>())
                    .b(io.reactivex.d.a.b())
                    .c(io.reactivex.d.a.b())
                    .a(io.reactivex.android.b.a.a());
          }
        });
  }

  public h<PlaySelfModel> getPlaySelf(Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getPlaySelf(params)
            .c(new HttpResultDataMapper<PlaySelfModel>())
            .d(new ErrorResumeFunction<PlaySelfModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<Object> updatePlaySelf(Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.updatePlaySelf(params)
            .c(new HttpResultDataMapper<Object>())
            .d(new ErrorResumeFunction<Object>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * PackAudioMapper keeps the whole PackAudioResult, not just its payload.
   */
  public h<PackAudioResult<Object>> getPackAudio(Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getPackAudio(params)
        .c(new PackAudioMapper<Object>())
        .d(new ErrorResumeFunction<PackAudioResult<Object>>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<PushStateModel> getPushState(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getPushState(id, params)
        .c(new HttpResultDataMapper<PushStateModel>())
        .d(new ErrorResumeFunction<PushStateModel>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<Object> updatePushState(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.updatePushState(id, params)
        .c(new HttpResultDataMapper<Object>())
        .d(new ErrorResumeFunction<Object>())
        .b(io.reactivex.d.a.b())
        .c(io.reactivex.d.a.b())
        .a(io.reactivex.android.b.a.a());
  }

  public h<ChannelInfoModel> getChannelInfo(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelInfo(id, params)
            .c(new HttpResultDataMapper<ChannelInfoModel>())
            .d(new ErrorResumeFunction<ChannelInfoModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Stores the token in the caller's map under "token", so the map must be mutable and keeps it
   * afterwards.
   */
  public h<StudyNoteMsgList> getStudyNotes(final int id, final Map<String, Object> params) {
    return TokenManager.getInstance().getToken()
            .b(new e<String, k<? extends StudyNoteMsgList>>() {
              @Override
              public k<? extends StudyNoteMsgList> a(String t) throws Exception {
                params.put("token", t);
                return api.getStudyNotes(id, params)
                        .c(new HttpResultDataMapper<StudyNoteMsgList>())
                        .d(new ErrorResumeFunction<StudyNoteMsgList>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * Same token handling as getStudyNotes; only the endpoint differs.
   */
  public h<StudyNoteMsgList> getStudyNotesV2(final int id, final Map<String, Object> params) {
    return TokenManager.getInstance().getToken()
            .b(new e<String, k<? extends StudyNoteMsgList>>() {
              @Override
              public k<? extends StudyNoteMsgList> a(String t) throws Exception {
                params.put("token", t);
                return api.getStudyNotesV2(id, params)
                        .c(new HttpResultDataMapper<StudyNoteMsgList>())
                        .d(new ErrorResumeFunction<StudyNoteMsgList>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }



  /**
   * Writes the token and a fixed page_size of "20" into the caller's map, so a page_size supplied
   * by the caller is always replaced.
   */
  public h<OfflineList> getOfflineList(final int webinarId, final int recordId,
      final Map<String, String> params) {
    return TokenManager.getInstance().getToken()
            .b(new e<String, k<? extends OfflineList>>() {
              @Override
              public k<? extends OfflineList> a(String t) throws Exception {
                params.put("token", t);
                params.put("page_size", "20");
                return api.getOfflineList(webinarId, recordId, params)
                        .c(new HttpResultDataMapper<OfflineList>())
                        .d(new ErrorResumeFunction<OfflineList>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  public h<ChannelUserInfoModel> getChannelUserInfo(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelUserInfo(id, params)
            .c(new HttpResultDataMapper<ChannelUserInfoModel>())
            .d(new ErrorResumeFunction<ChannelUserInfoModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<LectureInfoModel> getLectureInfo(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getLectureInfo(id, params)
            .c(new HttpResultDataMapper<LectureInfoModel>())
            .d(new ErrorResumeFunction<LectureInfoModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<PushStateModel> getPushStateV2(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getPushStateV2(id, params)
            .c(new HttpResultDataMapper<PushStateModel>())
            .d(new ErrorResumeFunction<PushStateModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<Object> updatePushStateV2(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.updatePushStateV2(id, params)
            .c(new HttpResultDataMapper<Object>())
            .d(new ErrorResumeFunction<Object>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<ChannelSubscribeModel> getChannelSubscribe(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelSubscribe(id, params)
            .c(new HttpResultDataMapper<ChannelSubscribeModel>())
            .d(new ErrorResumeFunction<ChannelSubscribeModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }


  public h<UserCenterAPIModel> getUserCenter(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getUserCenter(params)
            .c(new HttpResultDataMapper<UserCenterAPIModel>())
            .d(new ErrorResumeFunction<UserCenterAPIModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<LearnShare> getLearnShare(Map<String, Object> params) {
    return TokenManager.getInstance().getToken()
            .b(new e<String, k<? extends LearnShare>>() {
              @Override
              public k<? extends LearnShare> a(String t) throws Exception {
                return api.getLearnShare(t, params)
                        .c(new HttpResultDataMapper<LearnShare>())
                        .d(new ErrorResumeFunction<LearnShare>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  public h<BaseAccountModel> getBaseAccount() {
    return api.getBaseAccount()
            .c(new HttpResultDataMapper<BaseAccountModel>())
            .d(new ErrorResumeFunction<BaseAccountModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<PersonalModel> getPersonal() {
    return api.getPersonal()
            .c(new HttpResultDataMapper<PersonalModel>())
            .d(new ErrorResumeFunction<PersonalModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Failures are returned as HttpResult values, not errors.
   */
  public h<HttpResult<Object>> postPair(String mac, String did) {
    return api.postPair(mac, did)
            .c(new HttpResultMapper<Object>())
            .d(new ErrorResumeFunction<HttpResult<Object>>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Failures are returned as HttpResult values, not errors.
   */
  public h<HttpResult<Object>> postTriple(String mac, String did, String uid) {
    return api.postTriple(mac, did, uid)
            .c(new HttpResultMapper<Object>())
            .d(new ErrorResumeFunction<HttpResult<Object>>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<AppAcceptCouponModel> getAcceptCoupon(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getAcceptCoupon(params)
            .c(new HttpResultDataMapper<AppAcceptCouponModel>())
            .d(new ErrorResumeFunction<AppAcceptCouponModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<CouponsModel> getCoupons(String action, int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getCoupons(action, id, params)
            .c(new HttpResultDataMapper<CouponsModel>())
            .d(new ErrorResumeFunction<CouponsModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<Recommends> getRecommends(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getRecommends(params)
            .c(new HttpResultDataMapper<Recommends>())
            .d(new ErrorResumeFunction<Recommends>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<Recommends> getRecommendsV2(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getRecommendsV2(params)
            .c(new HttpResultDataMapper<Recommends>())
            .d(new ErrorResumeFunction<Recommends>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<RecentStudyLectureListModel> getRecentStudy(Map<String, Object> params){
    params = addCommonParams(params);
    return api.getRecentStudy(params)
            .c(new HttpResultDataMapper<RecentStudyLectureListModel>())
            .d(new ErrorResumeFunction<RecentStudyLectureListModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<LectureListModel> getLectureListByMap(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getLectureListByMap(params)
            .c(new HttpResultDataMapper<LectureListModel>())
            .d(new ErrorResumeFunction<LectureListModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<Object> updateLecture(int liveroomId, int lectureId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.updateLecture(liveroomId, lectureId, params)
            .c(new HttpResultDataMapper<Object>())
            .d(new ErrorResumeFunction<Object>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<Object> updateLectureV2(int liveroomId, int lectureId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.updateLectureV2(liveroomId, lectureId, params)
            .c(new HttpResultDataMapper<Object>())
            .d(new ErrorResumeFunction<Object>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<HomeInfo> getHomeInfo(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getHomeInfo(params)
            .c(new HttpResultDataMapper<HomeInfo>())
            .d(new ErrorResumeFunction<HomeInfo>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<Recommends> getRecommendsV3(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getRecommendsV3(params)
            .c(new HttpResultDataMapper<Recommends>())
            .d(new ErrorResumeFunction<Recommends>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<ChannelLectureListModel> getChannelLectures(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelLectures(id, params)
            .c(new HttpResultDataMapper<ChannelLectureListModel>())
            .d(new ErrorResumeFunction<ChannelLectureListModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<LectureAudioModel> getLectureAudio(int lectureId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getLectureAudio(lectureId, params)
            .c(new HttpResultDataMapper<LectureAudioModel>())
            .d(new ErrorResumeFunction<LectureAudioModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<SearchResultModel> searchLectures(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.searchLectures(params)
            .c(new HttpResultDataMapper<SearchResultModel>())
            .d(new ErrorResumeFunction<SearchResultModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<SearchResultModel> searchLecturesV2(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.searchLecturesV2(params)
              .c(new HttpResultDataMapper<SearchResultModel>())
              .d(new ErrorResumeFunction<SearchResultModel>())
              .b(io.reactivex.d.a.b())
              .c(io.reactivex.d.a.b())
              .a(io.reactivex.android.b.a.a());
  }

  /**
   * ts is passed separately from params. Failures are returned as values.
   */
  public h<HttpResult<Object>> postWithTimestamp(Map<String, Object> params, long ts) {
    params = addCommonParams(params);
    return api.postWithTimestamp(params, ts)
            .c(new HttpResultMapper<Object>())
            .d(new ErrorResumeFunction<HttpResult<Object>>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<BaseShareInfoModel> getShareInfo(Map<String, Object> params, long ts) {
    params = addCommonParams(params);
    return api.getShareInfo(params, ts)
              .c(new HttpResultDataMapper<BaseShareInfoModel>())
              .d(new ErrorResumeFunction<BaseShareInfoModel>())
              .b(io.reactivex.d.a.b())
              .c(io.reactivex.d.a.b())
              .a(io.reactivex.android.b.a.a());
  }

  public h<AppConfigModel> getAppConfig(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getAppConfig(params)
              .c(new HttpResultDataMapper<AppConfigModel>())
              .d(new ErrorResumeFunction<AppConfigModel>())
              .b(io.reactivex.d.a.b())
              .c(io.reactivex.d.a.b())
              .a(io.reactivex.android.b.a.a());
  }

  public h<AppOperationModel> getAppOperation(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getAppOperation(params)
            .c(new HttpResultDataMapper<AppOperationModel>())
            .d(new ErrorResumeFunction<AppOperationModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<AppVersionModel> getAppVersion(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getAppVersion(params)
            .c(new HttpResultDataMapper<AppVersionModel>())
            .d(new ErrorResumeFunction<AppVersionModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<ChannelStudyListModel> getChannelStudy(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelStudy(id, params)
            .c(new HttpResultDataMapper<ChannelStudyListModel>())
            .d(new ErrorResumeFunction<ChannelStudyListModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<FeedCategoryModel> getFeedCategory(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getFeedCategory(params)
            .c(new HttpResultDataMapper<FeedCategoryModel>())
            .d(new ErrorResumeFunction<FeedCategoryModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<FirstCategoryModel> getFirstCategory(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getFirstCategory(params)
            .c(new HttpResultDataMapper<FirstCategoryModel>())
            .d(new ErrorResumeFunction<FirstCategoryModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<SecondCategoryModel> getSecondCategory(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getSecondCategory(params)
            .c(new HttpResultDataMapper<SecondCategoryModel>())
            .d(new ErrorResumeFunction<SecondCategoryModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<SecondSubjectModel> getSecondSubject(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getSecondSubject(params)
            .c(new HttpResultDataMapper<SecondSubjectModel>())
            .d(new ErrorResumeFunction<SecondSubjectModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<SecondStartingModel> getSecondStarting(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getSecondStarting(params)
            .c(new HttpResultDataMapper<SecondStartingModel>())
            .d(new ErrorResumeFunction<SecondStartingModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public void trackLongestLearnTime(String longestTime, final String lectureId) {
    // Sends nothing while no account is cached. This check must stay ahead of the builder, which
    // calls getAccount().getId().
    if (AppCache.getAccount() == null) {
      return;
    }
    String url = "https://stat.courses.example/__t.gif";
    t.a urlBuilder = t.e(url).r();
    urlBuilder.a("action", "longest_learn_time");
    urlBuilder.a("learn_time", longestTime);
    urlBuilder.a("ts", ServerTime.formatServerTime());
    urlBuilder.a("lecture_id", lectureId);
    urlBuilder.a("account_id", String.valueOf(AppCache.getAccount().getId()));
    z request = new z.a().a().a(urlBuilder.c()).b();
    // A separate client from OkHttpClients.createNewClient(), not the one built in the
    // constructor.
    x client = OkHttpClients.createNewClient();
    // Fire-and-forget: both callbacks are empty, so the outcome of the hit is discarded whether it
    // succeeds or fails.
    client.a(request).a(new okhttp3.f() {
      @Override
      public void onFailure(okhttp3.e call, IOException exception) {

      }

      @Override
      public void onResponse(okhttp3.e call, ab response) throws IOException {
      }
    });
  }

  /**
   * Without fetching a token, returns the result of h.a with a Throwable when the parameter
   * serializes to null or an empty string. Otherwise the JSON body is built eagerly.
   */
  public h<CreateNote> createNote(int lectureId, int targetId, String content, @NonNull String type) {
    CreateNoteParameter parameter = new CreateNoteParameter(lectureId, targetId, content, type);
    if (TextUtils.isEmpty(GsonKit.objectToJson(parameter))) {
      return h.a(new Throwable("\u521b\u5efa\u7b14\u8bb0\u5931\u8d25\uff1a\u53c2\u6570\u9519\u8bef"));
    }
    // Serializes the parameter a second time, so the check above and this body come from separate
    // calls.
    final aa requestBody = aa.create(v.b("application/json; charset=utf-8"), GsonKit.objectToJson(parameter));
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends CreateNote>>() {
              @Override
              public k<? extends CreateNote> a(String token) throws Exception {
                return api.createNote(requestBody, token)
                        .c(new HttpResultDataMapper<CreateNote>())
                        .d(new ErrorResumeFunction<CreateNote>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  public h<NoteListModel> getNoteList(final int lectureId, final int offset) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends NoteListModel>>() {
              @Override
              public k<? extends NoteListModel> a(String token) throws Exception {
                return api.getNoteList(lectureId, offset, token)
                        .c(new HttpResultDataMapper<NoteListModel>())
                        .d(new ErrorResumeFunction<NoteListModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  public h<NoteUnreadListModel> getNoteUnreadList(final int lectureId) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends NoteUnreadListModel>>() {
              @Override
              public k<? extends NoteUnreadListModel> a(String token) throws Exception {
                return api.getNoteUnreadList(lectureId, token)
                        .c(new HttpResultDataMapper<NoteUnreadListModel>())
                        .d(new ErrorResumeFunction<NoteUnreadListModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  public h<NoteListModel> getNoteListV2(final int lectureId, final int offset) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends NoteListModel>>() {
              @Override
              public k<? extends NoteListModel> a(String token) throws Exception {
                return api.getNoteListV2(lectureId, offset, token)
                        .c(new HttpResultDataMapper<NoteListModel>())
                        .d(new ErrorResumeFunction<NoteListModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  public h<NoteDeleteModel> deleteNote(final int noteId) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends NoteDeleteModel>>() {
              @Override
              public k<? extends NoteDeleteModel> a(String token) throws Exception {
                return api.deleteNote(noteId, token)
                        .c(new HttpResultDataMapper<NoteDeleteModel>())
                        .d(new ErrorResumeFunction<NoteDeleteModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  public h<NoteUnreadCountModel> getNoteUnreadCount(final int lectureId) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends NoteUnreadCountModel>>() {
              @Override
              public k<? extends NoteUnreadCountModel> a(String token) throws Exception {
                return api.getNoteUnreadCount(lectureId, token)
                        .c(new HttpResultDataMapper<NoteUnreadCountModel>())
                        .d(new ErrorResumeFunction<NoteUnreadCountModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * Bundles the same three trailing steps that most methods write out inline. Only the banner and
   * live-room config calls use it, so changing it affects only them.
   */
  private class SchedulerTransformer<Upstream> implements io.reactivex.l<Upstream, Upstream> {
    @Override
    public k<Upstream> a(h<Upstream> upstream) {
      return upstream.b(io.reactivex.d.a.b())
              .c(io.reactivex.d.a.b())
              .a(io.reactivex.android.b.a.a());
    }
  }

  /**
   * Every error reaching this step, including ServerException from the mappers, is converted by
   * ApiExceptionMapper.toApiException before it is handed to h.a. Callers therefore see the mapped
   * type, not the original throwable.
   */
  private class ErrorResumeFunction<T> implements e<Throwable, h<T>> {
    @Override
    public h<T> a(Throwable throwable) throws Exception {
      Throwable throwable2 = ApiExceptionMapper.toApiException(throwable);
      return h.a(throwable2);
    }
  }

  public static class ChannelDetail {
    public Integer channelId;
    public String name;
    public Integer type;
  }

  /**
   * 创建课程
   */
  @Keep
  public static class CreateLectureParams {
    /**
     * No default. createLecture and createChannelLecture read it only inside the token callback.
     */
    public Integer liveroom_id;
    public Integer channel_id;
    /**
     * The default "open_lecture" matches no branch of the create methods' switches, so it adds
     * neither price nor password.
     */
    public String lecture_type = "open_lecture";
    public String name = "";
    public String start_time = "";
    public Integer price = 0;
    /**
     * Unboxed in the "pay_lecture" branch of every create method, so it must stay non-null.
     */
    public Boolean resell_enabled = false;
    public Integer resell_percent = 0;
    public String password = "";
    public boolean nedd_pay_channel = false;
    public String remark;
    public String lecture_mode = "audio";
    /**
     * The create methods send the default 90 as text, and the "live_v" mode also copies it into
     * remark.
     */
    public Integer duration = 90;
    /**
     * Non-null by default, so createLectureWithStart fills "channel" from it unless a caller
     * clears this field.
     */
    public ChannelParams channel = new ChannelParams();

    /**
     * Inner, non-static class, so an instance needs an enclosing CreateLectureParams, e.g.
     * params.new ChannelParams().
     */
    public class ChannelParams {
      public String title;
      public String channelType = "open_channel";
      public Integer price = 0;
      /**
       * Defaults to true, unlike the lecture-level resell_enabled.
       */
      public Boolean resellOpen = true;
    }
  }

  /**
   * Defaults: act "upload", has_ppt 1, file_format "audio/mpeg". The three ids have no default and
   * are read when the token arrives.
   */
  public static class UploadParams {
    public String act = "upload";
    public Integer hasPpt = 1;
    public String fileFormat = "audio/mpeg";
    public String audioUrl;
    public Integer lectureId;
    public Integer roomId;
    public Integer userId;
  }

  /**
   * Every flag defaults to false except resellEnabled, which has no default and must be set before
   * updateLectureFinance.
   */
  public static class MoneySettings {
    public int liveroomId;
    public Integer money;
    public Integer resellPercent;
    /**
     * Unboxed in updateLectureFinance, so null throws NullPointerException.
     */
    public Boolean resellEnabled;
    public Boolean needMoney = false;
    public Boolean needPassword = false;
    public Boolean needPayChannel = false;
  }

  /**
   * Both ids default to 0, which makes createLectureWithParams return null until both are set.
   */
  public static class ChannelLectureParams {
    public int liveroomId;
    public int channelId;
    public String title;
    public String startTime;
    public String lectureMode = "audio";
    public String imageMode = "picture";
  }

  /**
   * category has no setter, so it is always "media_play". pictures may stay null, and then no
   * picture parts are sent.
   */
  public static class FeedbackParams {
    private String reason;
    private String category = "media_play";
    private String link;
    private String mobile;
    private List<File> pictures;

    public void setMobile(String mobile) {
      this.mobile = mobile;
    }

    public void setLink(String link) {
      this.link = link;
    }

    public void setReason(String reason) {
      this.reason = reason;
    }

    public void setPictures(List<File> pictures) {
      this.pictures = pictures;
    }
  }

  public h<Object> getLectureMeta(final int liveroomId) {
    return TokenManager.getInstance().getToken()
            .b(new e<String, k<? extends Object>>() {
              @Override
              public k<? extends Object> a(String t) throws Exception {
                return api.getLectureMeta(liveroomId, t)
                        .c(new HttpResultDataMapper<Object>())
                        .d(new ErrorResumeFunction<Object>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  public h<Object> postMedal(final int liveroomId, final int medalId) {
    HashMap<String, Object> body = new HashMap<>();
    body.put("medal_id", medalId);
    aa requestBody = aa.create(
            v.b("application/json; charset=utf-8"), GsonKit.objectToJson(body));
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends Object>>() {
              @Override
              public k<? extends Object> a(String token) throws Exception {
                return api.postMedal(liveroomId, token, requestBody)
                        .c(new HttpResultDataMapper<Object>())
                        .d(new ErrorResumeFunction<Object>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * Uses LiveResultMapper because this response comes wrapped in LiveResult, not HttpResult.
   */
  public h<PlayUrlModel> getPlayUrl(int lectureId, String streamId, String version) {
    HashMap<String ,Object> params = new HashMap<>();
    params.put("lecture_id", lectureId);
    params.put("stream_id", streamId);
    params.put("version", version);
    return TokenManager.getInstance().getToken()
            .b(new e<String, k<? extends PlayUrlModel>>() {
              @Override
              public k<? extends PlayUrlModel> a(String token) throws Exception {
                return api.getPlayUrl(token, params)
                        .c(new LiveResultMapper<PlayUrlModel>())
                        .d(new ErrorResumeFunction<PlayUrlModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }
  /**
   * Asks for up to 2000 messages in one request, with no offset.
   */
  public h<LiveMessageModel> getLiveMessagesSimple(final int lectureId) {
    HashMap<String ,Object> params = new HashMap<>();
    params.put("limit", 2000);
    return TokenManager.getInstance().getToken()
            .b(new e<String, k<? extends LiveMessageModel>>() {
              @Override
              public k<? extends LiveMessageModel> a(String token) throws Exception {
                return api.getLiveMessagesSimple(lectureId, token, params)
                        .c(new HttpResultDataMapper<LiveMessageModel>())
                        .d(new ErrorResumeFunction<LiveMessageModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * Uses the LiveResult wrapper, as getPlayUrl does. The payload is an untyped HashMap.
   */
  public h<HashMap<String, Object>> getStreamInfo(String streamId, String version) {
    HashMap<String ,Object> params = new HashMap<>();
    params.put("stream_id", streamId);
    params.put("version", version);
    return TokenManager.getInstance().getToken()
            .b(new e<String, k<? extends HashMap<String, Object>>>() {
              @Override
              public k<? extends HashMap<String, Object>> a(String token) throws Exception {
                return api.getStreamInfo(token, params)
                        .c(new LiveResultMapper<HashMap<String, Object>>())
                        .d(new ErrorResumeFunction<HashMap<String, Object>>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * Uses the LiveResult wrapper. The three ids are sent as the strings given.
   */
  public h<HashMap<String, Object>> getAppInfo(String userId, String appId, String version) {
    HashMap<String ,Object> params = new HashMap<>();
    params.put("user_id", userId);
    params.put("app_id", appId);
    params.put("version", version);
    return TokenManager.getInstance().getToken()
            .b(new e<String, k<? extends HashMap<String, Object>>>() {
              @Override
              public k<? extends HashMap<String, Object>> a(String token) throws Exception {
                return api.getAppInfo(token, params)
                        .c(new LiveResultMapper<HashMap<String, Object>>())
                        .d(new ErrorResumeFunction<HashMap<String, Object>>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * Reads a single setting, key "live_v_start_time" in module "web_risk_control".
   */
  public h<LiveVideoSetting> getLiveVideoSetting() {
    HashMap<String, Object> params = new HashMap<>();
    params.put("module", "web_risk_control");
    params.put("key", "live_v_start_time");
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends LiveVideoSetting>>() {
              @Override
              public k<? extends LiveVideoSetting> a(String token) throws Exception {
                return api.getLiveVideoSetting(token, params)
                        .c(new HttpResultDataMapper<LiveVideoSetting>())
                        .d(new ErrorResumeFunction<LiveVideoSetting>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * The body is captured at call time, including screen_resolution read from LivePushManager, so a
   * resolution or orientation change before the token arrives is not reflected. sdk_ver and
   * src_type are fixed literals.
   */
  public h<Object> postLiveStatus(final int liveroomId, final int lectureId, final String status, final String anchor) {
    final HashMap<String, Object> body = new HashMap<>();
    body.put("anchor", anchor);
    body.put("status", status);
    body.put("screen_resolution", Constant.parseScreenResolution(LivePushManager.getResolutionLevel(), LivePushManager.isLandscape()));
    body.put("sdk_ver", "tencent_7.2.8927");
    body.put("src_type", "android");
    aa requestBody = aa.create(v.b("application/json; charset=utf-8"), GsonKit.objectToJson(body));
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends Object>>() {
              @Override
              public k<? extends Object> a(String token) throws Exception {
                return api.postLiveStatus(liveroomId, lectureId, token, requestBody)
                        .c(new HttpResultDataMapper<Object>())
                        .d(new ErrorResumeFunction<Object>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * The four filter flags are always true; only scope and offset vary. Key names must stay exactly
   * as written.
   */
  public h<LiveroomCouponModel> getLiveroomCoupons(int liveroomId, String type, int offSet) {
    final HashMap<String, Object> body = new HashMap<>();
    body.put("scope", type);
    body.put("offset", offSet);
    body.put("filter_finsh", true);
    body.put("filter_not_show", true);
    body.put("filter_deadline", true);
    body.put("get_manager_lv", true);
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends LiveroomCouponModel>>() {
              @Override
              public k<? extends LiveroomCouponModel> a(String token) throws Exception {
                return api.getLiveroomCoupons(liveroomId, token, body)
                        .c(new HttpResultDataMapper<LiveroomCouponModel>())
                        .d(new ErrorResumeFunction<LiveroomCouponModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * Pages of 20, starting at offSet.
   */
  public h<LiveRecommendModel> getLiveRecommend(int liveroomId, int offSet) {
    final HashMap<String, Object> body = new HashMap<>();
    body.put("offset", offSet);
    body.put("limit", 20);
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends LiveRecommendModel>>() {
              @Override
              public k<? extends LiveRecommendModel> a(String token) throws Exception {
                return api.getLiveRecommend(liveroomId, token, body)
                        .c(new HttpResultDataMapper<LiveRecommendModel>())
                        .d(new ErrorResumeFunction<LiveRecommendModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * cardIds is rendered with List.toString(), so [3, 7] goes out as "[3, 7]" with a space. The
   * three history arguments are all the empty-list text "[]". A null cardIds throws
   * NullPointerException at call time, before the token step. The mapper and error handler are
   * attached after the token step, as in getChannelList.
   */
  public h<LiveCardInfoModel> getLiveCards(final int liveroomId, final int lectureId, ArrayList<Integer> cardIds) {
    final String boxId = cardIds.toString();
    final String history = new ArrayList<Integer>().toString();
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k>() {
              @Override
              public k a(String token) throws Exception {
                return api.getLiveCards(liveroomId, lectureId, token, history, history, history, boxId);
              }
            })
            .c(new HttpResultDataMapper<LiveCardInfoModel>())
            .d(new ErrorResumeFunction<LiveCardInfoModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Asks for at most 80 accounts. Arranged like getChannelList.
   */
  public h<List<BaseAccountModel>> getBaseAccountList() {
    HashMap<String, Object> params = new HashMap<>();
    params.put("limit", 80);
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k>() {
              @Override
              public k a(String token) throws Exception {
                return api.getBaseAccountList(token, params);
              }
            })
            .c(new HttpResultDataMapper<List<BaseAccountModel>>())
            .d(new ErrorResumeFunction<List<BaseAccountModel>>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<AppAcceptCouponModel> getAppAcceptCoupon(int code) {
    final HashMap<String, Object> params = new HashMap<>();
    params.put("code", code);
    return api.getAppAcceptCoupon(params)
            .c(new HttpResultDataMapper<AppAcceptCouponModel>())
            .d(new ErrorResumeFunction<AppAcceptCouponModel>())
            .b(io.reactivex.d.a.b())
            .c(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * This and the other *Result methods below apply neither a mapper nor ErrorResumeFunction. A
   * failure code arrives as an ordinary HttpResult, and errors skip ApiExceptionMapper. The chain
   * has two trailing steps, not three.
   */
  public h<HttpResult<AppConfigModel>> getAppConfigResult() {
    // An empty map is sent every time.
    return api.getAppConfig(new HashMap<String, Object>())
            .b(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  public h<HttpResult<UserCenterAPIModel>> getUserCenterResult(Map<String, Object> params) {
    return api.getUserCenter(new HashMap<String, Object>())
            .b(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Raw contract. params is passed without addCommonParams.
   */
  public h<HttpResult<FindModel>> getFindModelResult(Map<String, Object> params) {
    return api.getFindModel(params)
            .b(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Raw contract, as in getAppConfigResult, and the request carries an empty parameter map.
   */
  public h<HttpResult<ClassroomInfo>> getClassroomResult(int lectureId) {
    final Map<String, Object> params = new HashMap<>();
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends HttpResult<ClassroomInfo>>>() {
              @Override
              public k<? extends HttpResult<ClassroomInfo>> a(String token) throws Exception {
                return api.getClassroomInfo(lectureId, params)
                        .b(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * postParams is the caller's own map, not a copy. new_classroom=1 and is_reverse=0 are written
   * into it, overriding any values the caller set, so the map must be mutable. The raw HttpResult
   * comes back with no mapper or error handler.
   */
  public h<HttpResult<LiveMessageModel>> getLiveMessageResult(int liveroomId, Map<String, Object> params) {
    final Map<String, Object> postParams = params;
    postParams.put("new_classroom", 1);
    postParams.put("is_reverse", 0);
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends HttpResult<LiveMessageModel>>>() {
              @Override
              public k<? extends HttpResult<LiveMessageModel>> a(String token) throws Exception {
                return api.getLiveMessages(liveroomId,postParams)
                        .b(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }


  /**
   * Raw contract; callers check isSuccess() themselves.
   */
  public h<HttpResult<LiveroomInfoModel>> getLiveroomInfoResult(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getLiveroomInfo(liveroomId, params)
            .b(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Raw contract. The callback returns the request alone, and the two trailing steps follow the
   * token step.
   */
  public h<HttpResult<ChannelListModel>> getChannelListResult(final int liveroomId, final Map<String, Object> params) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k>() {
              @Override
              public k a(String token) throws Exception {
                return api.getChannelList(liveroomId, token, params);
              }
            })
            .b(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Raw contract, arranged like getChannelListResult.
   */
  public h<HttpResult<LectureListModel>> getLectureListResult(final int channelId, final Map<String, Object> params) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k>() {
              @Override
              public k a(String token) throws Exception {
                return api.getLectureList(channelId, token, params);
              }
            })
            .b(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Raw contract, with the token passed straight to the api.
   */
  public h<HttpResult<DiyInfoModel>> getDiyInfoResult(final int liveroomId) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends HttpResult<DiyInfoModel>>>() {
              @Override
              public k<? extends HttpResult<DiyInfoModel>> a(String token) throws Exception {
                return api.getDiyInfo(liveroomId, token)
                        .b(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * Raw contract, with the caller's params passed unchanged.
   */
  public h<HttpResult<BoxShowListModel>> getBoxShowResult(final int liveroomId, final Map<String, Object> params) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends HttpResult<BoxShowListModel>>>() {
              @Override
              public k<? extends HttpResult<BoxShowListModel>> a(String token) throws Exception {
                return api.getBoxShowList(liveroomId, token, params)
                        .b(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * Raw contract for channel info.
   */
  public h<HttpResult<ChannelInfoModel>> getChannelInfoResult(final int channelId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelInfo(channelId, params)
            .b(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Raw contract for channel user info.
   */
  public h<HttpResult<ChannelUserInfoModel>> getChannelUserInfoResult(final int channelId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelUserInfo(channelId, params)
            .b(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Raw contract for lecture info.
   */
  public h<HttpResult<LectureInfoModel>> getLectureInfoResult(final int lectureId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getLectureInfo(lectureId, params)
            .b(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Raw contract for lecture audio.
   */
  public h<HttpResult<LectureAudioModel>> getLectureAudioResult(final int lectureId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getLectureAudio(lectureId, params)
            .b(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * Raw contract for channel lectures.
   */
  public h<HttpResult<ChannelLectureListModel>> getChannelLectureResult(final int channelId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelLectures(channelId, params)
            .b(io.reactivex.d.a.b())
            .a(io.reactivex.android.b.a.a());
  }

  /**
   * params is serialized once, at call time, so changes to the map afterwards don't reach the
   * body. The raw HttpResult is returned, failures included.
   */
  public h<HttpResult<Object>> postJsonResult(final int lectureId, final Map<String, Object> params) {

    final aa requestBody = aa.create(v.b("application/json; charset=utf-8"), GsonKit.objectToJson(params));

    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends HttpResult<Object>>>() {
              @Override
              public k<? extends HttpResult<Object>> a(String token) throws Exception {
                return api.postJsonResult(lectureId, token, requestBody)
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  public h<ReceiveLecture> getReceiveLecture(int lectureID) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends ReceiveLecture>>() {
              @Override
              public k<? extends ReceiveLecture> a(String token) throws Exception {
                return api.getReceiveLecture(lectureID, token)
                        .c(new HttpResultDataMapper<ReceiveLecture>())
                        .d(new ErrorResumeFunction<ReceiveLecture>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  public h<LearnShare> getLearnShareV2(int lectureId, Map<String, Object> params) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends LearnShare>>() {
              @Override
              public k<? extends LearnShare> a(String token) throws Exception {
                return api.getLearnShareV2(lectureId, token, params)
                        .c(new HttpResultDataMapper<LearnShare>())
                        .d(new ErrorResumeFunction<LearnShare>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  public h<BagsModel> getBags(int accountId) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends BagsModel>>() {
              @Override
              public k<? extends BagsModel> a(String token) throws Exception {
                return api.getBags(accountId, "1.0.0.0", token)
                        .c(new HttpResultDataMapper<BagsModel>())
                        .d(new ErrorResumeFunction<BagsModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * offset and limit are passed as given; no bounds are enforced here.
   */
  public h<HistoryLecturesModel> getHistoryLectures(int accountId, int offset, int limit) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("offset", offset);
    params.put("limit", limit);
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends HistoryLecturesModel>>() {
              @Override
              public k<? extends HistoryLecturesModel> a(String token) throws Exception {
                return api.getHistoryLectures(accountId, params, token)
                        .c(new HttpResultDataMapper<HistoryLecturesModel>())
                        .d(new ErrorResumeFunction<HistoryLecturesModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * Same paging parameters as getHistoryLectures.
   */
  public h<MyLecturesModel> getMyLectures(int accountId, int offset, int limit) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("offset", offset);
    params.put("limit", limit);
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends MyLecturesModel>>() {
              @Override
              public k<? extends MyLecturesModel> a(String token) throws Exception {
                return api.getMyLectures(accountId, params, token)
                        .c(new HttpResultDataMapper<MyLecturesModel>())
                        .d(new ErrorResumeFunction<MyLecturesModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * Same paging parameters as getHistoryLectures.
   */
  public h<PayInvoiceRecordModel> getPayInvoiceRecords(int accountId, int offset, int limit) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("offset", offset);
    params.put("limit", limit);
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends PayInvoiceRecordModel>>() {
              @Override
              public k<? extends PayInvoiceRecordModel> a(String token) throws Exception {
                return api.getPayInvoiceRecords(accountId, params, token)
                        .c(new HttpResultDataMapper<PayInvoiceRecordModel>())
                        .d(new ErrorResumeFunction<PayInvoiceRecordModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  /**
   * json is passed through as it is, with no validation here.
   */
  public h<DeleteLectureModel> deleteLecture(int accountId, int lectureId, String json) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends DeleteLectureModel>>() {
              @Override
              public k<? extends DeleteLectureModel> a(String token) throws Exception {
                return api.deleteLecture(accountId, lectureId,json, token)
                        .c(new HttpResultDataMapper<DeleteLectureModel>())
                        .d(new ErrorResumeFunction<DeleteLectureModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

  public h<LearnStatModel> getLearnStat(int accountId) {
    return TokenManager.getInstance()
            .getToken()
            .b(new e<String, k<? extends LearnStatModel>>() {
              @Override
              public k<? extends LearnStatModel> a(String token) throws Exception {
                return api.getLearnStat(accountId, token)
                        .c(new HttpResultDataMapper<LearnStatModel>())
                        .d(new ErrorResumeFunction<LearnStatModel>())
                        .b(io.reactivex.d.a.b())
                        .c(io.reactivex.d.a.b())
                        .a(io.reactivex.android.b.a.a());
              }
            });
  }

}
