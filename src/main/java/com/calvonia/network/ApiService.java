/*
 * Wraps the app's backend calls in RxJava 2 Observables, all sent through one Retrofit-generated
 * ApiService2 proxy that belongs to a lazily created singleton. Most methods follow one pipeline:
 * they may first take a token from TokenManager and flatMap into the request, then unwrap the
 * response envelope with a private mapper, convert errors through ErrorResumeFunction, subscribe
 * on the io scheduler and deliver on the Android main thread. The mapper chosen decides what
 * counts as failure: some throw ServerException on a failed envelope, HttpResultMapper passes the
 * envelope through, and RedpacketMapper turns every server code into data. The *Result methods
 * near the end skip mapping and error conversion. Caller maps are used as the same instance, so
 * some methods write keys such as token into them.
 */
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

import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.Callback;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Only getInstance hands out instances. The private constructor stops other code from creating a
 * second Retrofit setup, so every request in the app shares the client that createClient returns.
 */
public class ApiService {

  /**
   * Builds the Retrofit proxy that every request method calls. The Gson converter parses each
   * response body into the envelope type the interface declares. The RxJava2 call adapter makes
   * each ApiService2 method return a cold Observable, so nothing goes on the wire until a
   * subscriber arrives.
   */
  private ApiService() {
    // Logs the base URL at info level. This runs when the holder class initialises, which is the
    // first getInstance call.
    Log.i("ApiService", ApiConfig.API_HOST);
    api = new Retrofit.Builder()
        .client(createClient())
        .addConverterFactory(GsonConverterFactory.create(GsonFactory.createGson()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .baseUrl(ApiConfig.API_HOST)
        .build()
        .create(ApiService2.class);

  }

  /**
   * Initialisation-on-demand holder: the JVM runs this static initialiser at most once per class
   * loader, when getInstance first touches INSTANCE, so constructing the Retrofit client is
   * deferred and not repeated.
   */
  private static class SingletonHolder {
    private static final ApiService INSTANCE = new ApiService();
  }

  /**
   * Loading SingletonHolder here is what triggers construction; later calls return the same
   * object.
   */
  public static ApiService getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * Assigned only in the constructor. Every request method goes through this proxy, so replacing
   * it would change the base URL, converter and client for all calls at once.
   */
  private ApiService2 api;

  /**
   * Unwraps the standard envelope. On success it emits only getData(). On failure it throws
   * ServerException with the server's code and message, which the following ErrorResumeFunction
   * converts. Under RxJava 2 a map function may not return null, so a successful envelope with
   * null data also becomes an error (a NullPointerException) rather than an empty emission.
   */
  private class HttpResultDataMapper<T> implements Function<HttpResult<T>, T> {
    @Override
    public T apply(HttpResult<T> raw) throws Exception {
      if (raw.isSuccess()) {
        return raw.getData();
      } else {
        // The thrown exception ends the stream. Subscribers never see the envelope of a failed
        // call, only the mapped exception that ErrorResumeFunction produces from it.
        throw new ServerException(raw.getCode(), raw.getMsg());
      }
    }
  }

  /**
   * Like HttpResultDataMapper it rejects failed results, but it keeps the whole PackAudioResult
   * wrapper. getPackAudio callers can therefore still read fields on the wrapper next to the
   * payload.
   */
  private class PackAudioMapper<T> implements Function<PackAudioResult<T>, PackAudioResult<T>> {
    @Override
    public PackAudioResult<T> apply(PackAudioResult<T> raw) throws Exception {
      if (raw.isSuccess()) {
        return raw;
      } else {
        throw new ServerException(raw.getCode(), raw.getMsg());
      }
    }
  }

  /**
   * An identity mapper. The envelope is emitted as received, so a failed code arrives in onNext,
   * not onError. Callers of every method that uses it must check isSuccess themselves. Only
   * transport or parsing errors reach ErrorResumeFunction.
   */
  private class HttpResultMapper<T> implements Function<HttpResult<T>, HttpResult<T>> {
    @Override
    public HttpResult<T> apply(HttpResult<T> raw) throws Exception {
      return raw;
    }
  }

  /**
   * Performs no success check. It copies raw.message into provider and raw.translation into a
   * fresh VoiceToMsgModel, so even a response carrying an error message is emitted as data.
   */
  private class VoiceToMsgMapper<T> implements Function<TranslationResult<T>, T>{
    @Override
    public T apply(TranslationResult<T> raw) throws Exception {
      VoiceToMsgModel msgModel = new VoiceToMsgModel();
      msgModel.provider = raw.message;
      msgModel.translation = raw.translation;
      // Unchecked cast to T. getVoiceToMessage, the one user in this class, instantiates it with T
      // = VoiceToMsgModel, so the cast matches. Any other T would fail with ClassCastException in
      // the subscriber.
      return (T) msgModel;
    }
  }

  /**
   * Same contract as HttpResultDataMapper, but for the LiveResult envelope that the stream and
   * play-URL endpoints return. On success it emits the data; on failure it throws ServerException
   * built from the LiveResult code and message.
   */
  private class LiveResultMapper<T> implements Function<LiveResult<T>, T> {
    @Override
    public T apply(LiveResult<T> raw) throws Exception {
      if (raw.isSuccess()) {
        return raw.getData();
      } else {
        throw new ServerException(raw.getCode(), raw.getMsg());
      }
    }
  }

  /**
   * Called once, from the constructor. The client returned here is the one Retrofit uses for every
   * request; the one exception is the stats hit in trackLongestLearnTime, which creates its own
   * client.
   */
  public OkHttpClient createClient() {
    return OkHttpClients.createDefaultClient();
  }

  /**
   * Emits the LoginModel payload. A failed login code arrives as an error, produced by
   * ServerException and then converted by ErrorResumeFunction. No token step is taken, so this can
   * run before any session exists.
   */
  public Observable<LoginModel> login(Map<String, Object> params) {
    return api.login(params)
        .map(new HttpResultDataMapper<LoginModel>())
        .onErrorResumeNext(new ErrorResumeFunction<LoginModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Returns the raw envelope through HttpResultMapper. The caller must read isSuccess and the
   * message to tell whether the code was sent; only network failures come out as errors.
   */
  public Observable<HttpResult<Object>> sendVerifyCode(Map<String, Object> params) {
    return api.sendVerifyCode(params)
        .map(new HttpResultMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<HttpResult<Object>>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The platform string and the prepared body go to the request unchanged. The response is
   * unwrapped in the same way as in login.
   */
  public Observable<LoginModel> loginWithBody(String platform, RequestBody body) {
    return api.loginWithBody(platform, body)
            .map(new HttpResultDataMapper<LoginModel>())
            .onErrorResumeNext(new ErrorResumeFunction<LoginModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The response is parsed as a plain Map, not an HttpResult, so the code and message checks are
   * written out by hand here instead of going through a mapper.
   */
  public Observable<String> fetchAccessToken() {
    return api.fetchAccessToken()
        .map(new Function<Map, String>() {
          @Override
          public String apply(Map raw) throws Exception {
            // Gson parses untyped JSON numbers as Double, so the value is converted through its
            // string form. For example, 401 arrives as 401.0, becomes the string "401.0", is
            // parsed to 401.0 and is cast to 401. A missing "code" key throws
            // NullPointerException, which ErrorResumeFunction then converts.
            int code = (int) Double.parseDouble(raw.get("code").toString());
            // Any non-zero code is treated as failure. The "msg" value then becomes the
            // ServerException message, and a missing "msg" key also ends in a converted
            // NullPointerException.
            if (code != 0) {
              String msg = raw.get("msg").toString();
              throw new ServerException(code, msg);
            }
            // On success only the access_token string is emitted. Other keys in the map are
            // dropped.
            return raw.get("access_token").toString();
          }
        })
        .onErrorResumeNext(new ErrorResumeFunction<String>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Writes the token into the caller's own map under "token" before sending, so the map is changed
   * and keeps that key afterwards. No mapper runs, because the Retrofit method already yields
   * UploadSign, so no envelope check applies.
   */
  public Observable<UploadSign> getUploadSign(final Map<String, Object> params) {
    // The scheduler calls are inside the flatMap, so only the request is moved to io. A getToken
    // error bypasses the inner onErrorResumeNext and reaches the caller unconverted.
    return TokenManager.getInstance().getToken().flatMap(new Function<String, ObservableSource<? extends UploadSign>>() {
      @Override
      public ObservableSource<? extends UploadSign> apply(String token) throws Exception {
        params.put("token", token);
        return api.getUploadSign(params)
            .onErrorResumeNext(new ErrorResumeFunction<UploadSign>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
      }
    });
  }

  /**
   * addCommonParams returns the same map it is given, so the caller's map is sent as is. The
   * FindModel payload is unwrapped and a failed code becomes an error.
   */
  public Observable<FindModel> getFindPage(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getFindModel(params)
        .map(new HttpResultDataMapper<FindModel>())
        .onErrorResumeNext(new ErrorResumeFunction<FindModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Calls the random-lectures endpoint but returns the same FindModel type as getFindPage, so the
   * same view code can render either result.
   */
  public Observable<FindModel> getGuessLectures(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getRandomLectures(params)
            .map(new HttpResultDataMapper<FindModel>())
            .onErrorResumeNext(new ErrorResumeFunction<FindModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * routerId goes to the request as a separate argument, with the parameter map sent alongside it.
   */
  public Observable<FindRouterLectureModel> getRouterLecture(int routerId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getRouterLecture(routerId, params)
            .map(new HttpResultDataMapper<FindRouterLectureModel>())
            .onErrorResumeNext(new ErrorResumeFunction<FindRouterLectureModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Takes a single string instead of a map and skips addCommonParams. The payload is a list of
   * Music items.
   */
  public Observable<List<Music>> getMusicList(String params) {
    return api.getMusicList(params)
            .map(new HttpResultDataMapper<List<Music>>())
            .onErrorResumeNext(new ErrorResumeFunction<List<Music>>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * No token step. The liveroom id and the caller's map go straight to the request, and the info
   * model is unwrapped.
   */
  public Observable<LiveroomInfoModel> getLiveroomInfo(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getLiveroomInfo(liveroomId, params)
        .map(new HttpResultDataMapper<LiveroomInfoModel>())
        .onErrorResumeNext(new ErrorResumeFunction<LiveroomInfoModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The map, error resume and schedulers come after the flatMap. The getToken subscription
   * therefore also starts on io, and a token failure passes through ErrorResumeFunction like a
   * request failure. The methods that build the chain inside the flatMap behave differently on
   * both counts.
   */
  public Observable<ChannelListModel> getChannelList(final int liveroomId, final Map<String, Object> params) {
    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends HttpResult<ChannelListModel>>>() {
          @Override
          public ObservableSource<? extends HttpResult<ChannelListModel>> apply(String token) throws Exception {
            return api.getChannelList(liveroomId, token, params);
          }
        })
        .map(new HttpResultDataMapper<ChannelListModel>())
        .onErrorResumeNext(new ErrorResumeFunction<ChannelListModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The chain is built inside the flatMap, unlike getChannelList. Only the request runs on io, and
   * a token error reaches the caller without conversion.
   */
  public Observable<ChannelBasicListModel> getChannelBasicList(final int liveroomId, final Map<String, Object> params) {
    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends ChannelBasicListModel>>() {
          @Override
          public ObservableSource<? extends ChannelBasicListModel> apply(String token) throws Exception {
            return api.getChannelBasicList(liveroomId, token, params)
                .map(new HttpResultDataMapper<ChannelBasicListModel>())
            .onErrorResumeNext(new ErrorResumeFunction<ChannelBasicListModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }


  /**
   * Same layout as getChannelList: the token fetch, the envelope unwrap and the error conversion
   * all share one outer chain on io.
   */
  public Observable<LectureListModel> getLectureList(final int channelId, final Map<String, Object> params) {
    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends HttpResult<LectureListModel>>>() {
          @Override
          public ObservableSource<? extends HttpResult<LectureListModel>> apply(String token) throws Exception {
            return api.getLectureList(channelId, token, params);
          }
        })
        .map(new HttpResultDataMapper<LectureListModel>())
        .onErrorResumeNext(new ErrorResumeFunction<LectureListModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The token goes to the request as its own argument. The DIY info payload is unwrapped inside
   * the flatMap.
   */
  public Observable<DiyInfoModel> getDiyInfo(final int liveroomId) {
    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends DiyInfoModel>>() {
          @Override
          public ObservableSource<? extends DiyInfoModel> apply(String token) throws Exception {
            return api.getDiyInfo(liveroomId, token)
                .map(new HttpResultDataMapper<DiyInfoModel>())
                .onErrorResumeNext(new ErrorResumeFunction<DiyInfoModel>())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * The box list for a liveroom, with paging or filters taken from the caller's map. The token is
   * passed separately, and the map itself is not changed.
   */
  public Observable<BoxShowListModel> getBoxShowList(final int liveroomId, final Map<String, Object> params) {
    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends BoxShowListModel>>() {
          @Override
          public ObservableSource<? extends BoxShowListModel> apply(String token) throws Exception {
            return api.getBoxShowList(liveroomId, token, params)
                .map(new HttpResultDataMapper<BoxShowListModel>())
                .onErrorResumeNext(new ErrorResumeFunction<BoxShowListModel>())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * Needs both the liveroom id and the box id; the token and the caller's map are passed through
   * unchanged.
   */
  public Observable<BoxListModel> getBoxList(final int liveroomId, final int boxId, final Map<String, Object> params) {
    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends BoxListModel>>() {
          @Override
          public ObservableSource<? extends BoxListModel> apply(String token) throws Exception {
            return api.getBoxList(liveroomId, boxId, token, params)
                .map(new HttpResultDataMapper<BoxListModel>())
                .onErrorResumeNext(new ErrorResumeFunction<BoxListModel>())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * No token step. The data-center payload is unwrapped, and a failed code arrives as the
   * converted ServerException.
   */
  public Observable<LiveroomDataCenterModel> getDataCenter(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getDataCenter(liveroomId, params)
        .map(new HttpResultDataMapper<LiveroomDataCenterModel>())
        .onErrorResumeNext(new ErrorResumeFunction<LiveroomDataCenterModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Pending refunds for a liveroom. The same RefundListModel type is used for the history call
   * below, so one adapter can show both.
   */
  public Observable<RefundListModel> getRefundList(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getRefundList(liveroomId, params)
        .map(new HttpResultDataMapper<RefundListModel>())
        .onErrorResumeNext(new ErrorResumeFunction<RefundListModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Same request shape and payload type as getRefundList, but it calls the refund-history
   * endpoint.
   */
  public Observable<RefundListModel> getRefundHistory(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getRefundHistory(liveroomId, params)
        .map(new HttpResultDataMapper<RefundListModel>())
        .onErrorResumeNext(new ErrorResumeFunction<RefundListModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The invoice id selects the refund. The emitted Object is whatever data the server returns, and
   * it may be anything the converter produced.
   */
  public Observable<Object> agreeRefund(int invoiceId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.agreeRefund(invoiceId, params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The counterpart of agreeRefund with the same error handling. A failed code is an error, not an
   * emitted value.
   */
  public Observable<Object> rejectRefund(int invoiceId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.rejectRefund(invoiceId, params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Returns the refund counters for a liveroom, unwrapped from the envelope.
   */
  public Observable<RefundCountModel> getRefundCount(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getRefundCount(liveroomId, params)
        .map(new HttpResultDataMapper<RefundCountModel>())
        .onErrorResumeNext(new ErrorResumeFunction<RefundCountModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Returns the discussion counters for a liveroom. No token is sent, only the caller's map.
   */
  public Observable<DiscussCountModel> getDiscussCount(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getDiscussCount(liveroomId, params)
        .map(new HttpResultDataMapper<DiscussCountModel>())
        .onErrorResumeNext(new ErrorResumeFunction<DiscussCountModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Sent to the comment-list endpoint. The liveroom id selects which comments are listed.
   */
  public Observable<LiveroomCommentListModel> getLiveroomComments(int liveRoomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getCommentList(liveRoomId, params)
        .map(new HttpResultDataMapper<LiveroomCommentListModel>())
        .onErrorResumeNext(new ErrorResumeFunction<LiveroomCommentListModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Skips addCommonParams, unlike most map-taking methods. The payload comes back as an untyped
   * Map, so callers read keys from it by name.
   */
  public Observable<Map> addChannel(int liveRoomId, Map<String, Object> params) {
    return api.addChannel(liveRoomId, params)
            .map(new HttpResultDataMapper<Map>())
            .onErrorResumeNext(new ErrorResumeFunction<Map>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The only methods in this class that use SchedulerTransformer. compose applies the same
   * io/io/main triple that other methods write out, inside the flatMap.
   */
  public Observable<LiveroomBannerListModel> getBannerList(final int liveroomId) {
    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends LiveroomBannerListModel>>() {
          @Override
          public ObservableSource<? extends LiveroomBannerListModel> apply(String token) throws Exception {
            return api.getBannerList(liveroomId, token)
                .map(new HttpResultDataMapper<LiveroomBannerListModel>())
                .onErrorResumeNext(new ErrorResumeFunction<LiveroomBannerListModel>())
                .compose(new SchedulerTransformer<LiveroomBannerListModel>());
          }
        });
  }

  /**
   * Lists the channels available to configure for a liveroom. Scheduling is applied inside the
   * flatMap through SchedulerTransformer.
   */
  public Observable<LiveroomConfigChannelListModel> getConfigChannelList(final int liveroomId) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends LiveroomConfigChannelListModel>>() {
              @Override
              public ObservableSource<? extends LiveroomConfigChannelListModel> apply(String token) throws Exception {
                return api.getConfigChannelList(liveroomId, token)
                        .map(new HttpResultDataMapper<LiveroomConfigChannelListModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<LiveroomConfigChannelListModel>())
                        .compose(new SchedulerTransformer<LiveroomConfigChannelListModel>());
              }
            });
  }

  /**
   * Same as getConfigChannelList but for lectures. The token is passed as its own argument.
   */
  public Observable<LiveroomConfigLectureListModel> getConfigLectureList(final int liveroomId) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends LiveroomConfigLectureListModel>>() {
              @Override
              public ObservableSource<? extends LiveroomConfigLectureListModel> apply(String token) throws Exception {
                return api.getConfigLectureList(liveroomId, token)
                        .map(new HttpResultDataMapper<LiveroomConfigLectureListModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<LiveroomConfigLectureListModel>())
                        .compose(new SchedulerTransformer<LiveroomConfigLectureListModel>());
              }
            });
  }

  /**
   * Both ids go into the request with the token. The emitted Object is the unwrapped data of a
   * successful delete.
   */
  public Observable<Object> deleteBanner(final int liveroomId, final int bannerId) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends Object>>() {
              @Override
              public ObservableSource<? extends Object> apply(String token) throws Exception {
                return api.deleteBanner(liveroomId, bannerId, token)
                        .map(new HttpResultDataMapper<Object>())
                        .onErrorResumeNext(new ErrorResumeFunction<Object>())
                        .compose(new SchedulerTransformer<Object>());
              }
            });
  }

  /**
   * Sends the ids array and the object name with the token. The response is the unwrapped edit
   * model.
   */
  public Observable<LiveroomEditObjectModel>
  editLiveroomObject(final int liveroomId, final int[] ids, final String objectName) {
    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends LiveroomEditObjectModel>>() {
          @Override
          public ObservableSource<? extends LiveroomEditObjectModel> apply(String token) throws Exception {
            return api.editLiveroomObject(liveroomId, token, objectName, ids)
                .map(new HttpResultDataMapper<LiveroomEditObjectModel>())
                .onErrorResumeNext(new ErrorResumeFunction<LiveroomEditObjectModel>())
                .compose(new SchedulerTransformer<LiveroomEditObjectModel>());
          }
        });
  }

  public Observable<LiveroomBannerEditModel>
  editBanner(final int liveroomId, final int bannerId, final String url, final String objectId, final String objectName, final String sid) {
    // The body is built before the token is fetched, and the same map instance is sent for every
    // token emission.
    final HashMap<String, Object> body = new HashMap<>();
    body.put("cover_url", url);
    body.put("link_object_id", objectId);
    body.put("link_type", objectName);
    // sid is left out entirely when it is null or the empty string, and included otherwise.
    if (!TextUtils.isEmpty(sid)) {
      body.put("sid", sid);
    }
    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends LiveroomBannerEditModel>>() {
          @Override
          public ObservableSource<? extends LiveroomBannerEditModel> apply(String token) throws Exception {
            return api.editBanner(liveroomId, bannerId, token, body)
                .map(new HttpResultDataMapper<LiveroomBannerEditModel>())
                .onErrorResumeNext(new ErrorResumeFunction<LiveroomBannerEditModel>())
                .compose(new SchedulerTransformer<LiveroomBannerEditModel>());
          }
        });
  }


  /**
   * Builds a string-valued body and serialises it once, at call time, into a JSON RequestBody. The
   * lecture_type switch has no null case, so a null lecture_type throws NullPointerException here,
   * before any Observable is returned. CreateLectureParams defaults it to open_lecture, which adds
   * no extra keys.
   */
  public Observable<ChannelCreatedResponseModel> createLecture(final CreateLectureParams lectureParams) {
    final HashMap<String, String> body = new HashMap<>();
    body.put("title", lectureParams.name);
    body.put("start_time", lectureParams.start_time);
    body.put("lecture_mode", lectureParams.lecture_mode);
    body.put("duration", String.valueOf(lectureParams.duration));
    body.put("lecture_type", lectureParams.lecture_type);
    // Only live_v mode gets a remark. Its value is a JSON string nested inside the JSON body. For
    // example, a duration of 90 gives {"duration":90,"max_online":10000}.
    if ("live_v".equals(lectureParams.lecture_mode)) {
      body.put("remark", "{\"duration\":"+ lectureParams.duration + ",\"max_online\":10000}");
    }
    // channel is sent only for a positive id. A null or zero channel_id leaves the key out, so the
    // lecture is not attached to a channel.
    if (lectureParams.channel_id != null && lectureParams.channel_id > 0) {
      body.put("channel", lectureParams.channel_id.toString());
    }

    // pay_lecture adds the price and, when resale is on, resell_open and resell_percent.
    // password_lecture adds the password. Every other type, including the default open_lecture,
    // adds nothing here. A null price or resell_percent on the paid path throws
    // NullPointerException.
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
    // Serialised once. The same RequestBody object is handed to every request made from the token
    // flatMap.
    String bodyStr = GsonKit.objectToJson(body);
    RequestBody requestBody = RequestBody.create(
        MediaType.parse("application/json; charset=utf-8"), bodyStr);

    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends ChannelCreatedResponseModel>>() {
          @Override
          public ObservableSource<? extends ChannelCreatedResponseModel> apply(String token) throws Exception {
            // The "app" literal is the second argument of the request, after the liveroom id.
            return api.createLecture(lectureParams.liveroom_id, "app", token, requestBody)
                .map(new HttpResultDataMapper<ChannelCreatedResponseModel>())
                .onErrorResumeNext(new ErrorResumeFunction<ChannelCreatedResponseModel>())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * Builds the same fields as createLecture, in an Object-valued map. The map is passed straight
   * to the request instead of being serialised to JSON here, so ApiService2's declaration decides
   * how it is encoded.
   */
  public Observable<ChannelCreatedResponseModel> createChannelLecture(final CreateLectureParams lectureParams) {
    final HashMap<String, Object> body = new HashMap<>();
    body.put("title", lectureParams.name);
    body.put("start_time", lectureParams.start_time);
    body.put("lecture_mode", lectureParams.lecture_mode);
    body.put("duration", String.valueOf(lectureParams.duration));
    body.put("lecture_type", lectureParams.lecture_type);
    // The remark rule is the same as in createLecture: a JSON string holding the duration and a
    // max_online of 10000, for live_v mode only.
    if ("live_v".equals(lectureParams.lecture_mode)) {
      body.put("remark", "{\"duration\":"+ lectureParams.duration + ",\"max_online\":10000}");
    }
    if (lectureParams.channel_id != null && lectureParams.channel_id > 0) {
      body.put("channel", lectureParams.channel_id.toString());
    }

    // The lecture_type switch is the same as in createLecture. Unlisted types add nothing, and a
    // null lecture_type throws before the token step.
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
            .flatMap(new Function<String, ObservableSource<? extends ChannelCreatedResponseModel>>() {
              @Override
              public ObservableSource<? extends ChannelCreatedResponseModel> apply(String token) throws Exception {
                // channel_id is also a path-level argument here, not only a body key. The body's
                // "channel" entry is still added only when the id is positive.
                return api.createChannelLecture(lectureParams.liveroom_id, lectureParams.channel_id, token, body)
                        .map(new HttpResultDataMapper<ChannelCreatedResponseModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<ChannelCreatedResponseModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }


  /**
   * Unlike createLecture, the body is rebuilt inside the flatMap for each token emission. It
   * carries no channel and no remark. An unknown lecture_type still only gets the five base keys.
   */
  public Observable<FirstCreateLectureModel> createFirstLecture(final CreateLectureParams params) {
    return TokenManager.getInstance().getToken()
        .flatMap(new Function<String, ObservableSource<? extends FirstCreateLectureModel>>() {
          @Override
          public ObservableSource<? extends FirstCreateLectureModel> apply(String token) throws Exception {
            final HashMap<String, String> body = new HashMap<>();
            body.put("title", params.name);
            body.put("start_time", params.start_time);
            body.put("lecture_type", params.lecture_type);
            body.put("lecture_mode", params.lecture_mode);
            body.put("duration", String.valueOf(params.duration));
            // The same pay_lecture and password_lecture branches as the other create methods. A
            // failure in this switch happens inside the flatMap, so it surfaces as an error, not
            // as a thrown exception at call time.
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
            // A plain Gson instance is used, not GsonKit. Default Gson leaves out map entries
            // whose value is null, so a null title or password is dropped from the JSON instead of
            // being sent as null.
            String bodyStr = new Gson().toJson(body);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bodyStr);
            return api.createFirstLecture(token, requestBody, "app")
                    .map(new HttpResultDataMapper<FirstCreateLectureModel>())
                    .onErrorResumeNext(new ErrorResumeFunction<FirstCreateLectureModel>())
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * Assembles a multipart form before the token step: four text fields, then one part per picture.
   * category comes from FeedbackParams, whose default is media_play.
   */
  public Observable<FeedBackModel> submitFeedback(FeedbackParams params) {
    MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
    bodyBuilder.setType(MultipartBody.FORM);
    bodyBuilder.addFormDataPart("reason", params.reason);
    bodyBuilder.addFormDataPart("category", params.category);
    bodyBuilder.addFormDataPart("link", params.link);
    bodyBuilder.addFormDataPart("mobile", params.mobile);
    if (params.pictures != null) {
      for (File p: params.pictures) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), p);
        bodyBuilder.addFormDataPart("pictures[]", p.getName(), requestFile);
      }
    }
    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends FeedBackModel>>() {
          @Override
          public ObservableSource<? extends FeedBackModel> apply(String token) throws Exception {
            // build() runs inside the flatMap, once for each token emitted. Every build comes from
            // the same builder, so the requests carry identical parts.
            return api.submitFeedback(token, bodyBuilder.build())
                .map(new HttpResultDataMapper<FeedBackModel>())
                .onErrorResumeNext(new ErrorResumeFunction<FeedBackModel>())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * The body gets a nested "channel" object, and startDate replaces lectureParams.start_time. No
   * duration is sent. The request goes to the same first-lecture endpoint as createFirstLecture.
   */
  public Observable<FirstCreateLectureModel> createLectureWithStart(final CreateLectureParams lectureParams, final String startDate) {
    return TokenManager.getInstance().getToken()
        .flatMap(new Function<String, ObservableSource<? extends FirstCreateLectureModel>>() {
          @Override
          public ObservableSource<? extends FirstCreateLectureModel> apply(String token) throws Exception {
            final HashMap<String, Object> body = new HashMap<>();
            final HashMap<String, Object> channelParams = new HashMap<>();
            // When channel is null the nested map stays empty. CreateLectureParams creates a
            // ChannelParams by default, so channel is null only if a caller cleared it.
            if (lectureParams.channel != null) {
              channelParams.put("title", lectureParams.channel.title);
              channelParams.put("channel_type", lectureParams.channel.channelType);
              channelParams.put("price", lectureParams.channel.price);
              channelParams.put("resell_open", lectureParams.channel.resellOpen);
            }
            // The key is added even when channelParams is empty. The JSON then holds "channel":{}
            // instead of leaving the key out.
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
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bodyStr);
            return api.createFirstLecture(token, requestBody, "app")
                    .map(new HttpResultDataMapper<FirstCreateLectureModel>())
                    .onErrorResumeNext(new ErrorResumeFunction<FirstCreateLectureModel>())
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * The json string is sent byte for byte as an application/json body. No validation or
   * reserialisation happens here.
   */
  public Observable<Object> excerptMessage(final int lectureId, final String json) {
    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends Object>>() {
          @Override
          public ObservableSource<? extends Object> apply(String token) throws Exception {
            RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), json);
            return api.excerptMessage(lectureId, token, requestBody)
                .map(new HttpResultDataMapper<Object>())
                .onErrorResumeNext(new ErrorResumeFunction<Object>())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * Returns the raw envelope, so a failed create arrives in onNext and the caller must check
   * isSuccess.
   */
  public Observable<HttpResult<LiveRoom>> createLiveroom(Map<String, Object> params) {
    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends HttpResult<LiveRoom>>>() {
          @Override
          public ObservableSource<? extends HttpResult<LiveRoom>> apply(String token) throws Exception {
            // Writes the token into the caller's map under "jwt". The map keeps that key after the
            // call, and a repeated token emission overwrites it.
            params.put("jwt", token);
            Map<String, Object> bodyParams = addCommonParams(params);
            return api.createLiveroom(bodyParams)
                .map(new HttpResultMapper<LiveRoom>())
                .onErrorResumeNext(new ErrorResumeFunction<HttpResult<LiveRoom>>())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
          }
        });

  }

  /**
   * Returns null, not an Observable, when either id is 0. Callers must check for null before
   * subscribing. ChannelLectureParams leaves both ids at 0 unless they are set.
   */
  public Observable<ChannelCreatedResponseModel> createLectureWithParams(ChannelLectureParams params) {
    if (params.channelId == 0 || params.liveroomId == 0) {
      return null;
    }
    // Only the title, start time, lecture mode and image mode are sent. No price, password or
    // remark is included, unlike createChannelLecture.
    final Map<String, Object> body = new HashMap<>();
    body.put("title", params.title);
    body.put("start_time", params.startTime);
    body.put("lecture_mode", params.lectureMode);
    body.put("image_mode", params.imageMode);
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends ChannelCreatedResponseModel>>() {
              @Override
              public ObservableSource<? extends ChannelCreatedResponseModel> apply(String token) throws Exception {
                return api.createChannelLecture(params.liveroomId, params.channelId, token, body)
                        .map(new HttpResultDataMapper<ChannelCreatedResponseModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<ChannelCreatedResponseModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * money is sent only when paid, and resell_percent only with resellEnabled. All four flags
   * are always sent. The body is fixed before the token step, and only lectureId is read later.
   */
  public Observable<Object> updateLectureFinance(MoneySettings settings) {
    Map<String, Object> body = new HashMap<>();
    if (settings.paid) {
      body.put("money", settings.price);
    }
    // resellEnabled has no default in MoneySettings. If it was never set, unboxing it here throws
    // NullPointerException before an Observable exists.
    if (settings.resellEnabled) {
      body.put("resell_percent", settings.resellPercent);
    }
    body.put("resell_enabled", settings.resellEnabled);
    body.put("need_money", settings.paid);
    body.put("need_pay_channel", settings.needPayChannel);
    body.put("need_password", settings.needPassword);

    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends Object>>() {
              @Override
              public ObservableSource<? extends Object> apply(String token) throws Exception {
                return api.updateLectureFinance(settings.lectureId, token, body)
                        .map(new HttpResultDataMapper<Object>())
                        .onErrorResumeNext(new ErrorResumeFunction<Object>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * The four body fields come from UploadParams defaults unless the caller overrides them. The
   * three ids go to the request as separate arguments.
   */
  public Observable<Object> uploadRecording(UploadParams params) {
    Map<String, Object> body = new HashMap<>();
    body.put("act", params.act);
    body.put("has_ppt", params.hasPpt);
    body.put("file_format", params.fileFormat);
    body.put("audio_url", params.audioUrl);

    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends Object>>() {
              @Override
              public ObservableSource<? extends Object> apply(String token) throws Exception {
                // lectureId, roomId and userId are boxed Integers in UploadParams and have no
                // defaults. They are read only here, when the token arrives.
                return api.uploadRecording(params.lectureId, params.roomId, params.userId, token, body)
                        .map(new HttpResultDataMapper<Object>())
                        .onErrorResumeNext(new ErrorResumeFunction<Object>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Only the note id and the token are sent. The payload is unwrapped and a failed code becomes an
   * error.
   */
  public Observable<Object> excerptNote(int noteId) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends Object>>() {
              @Override
              public ObservableSource<? extends Object> apply(String token) throws Exception {
                return api.excerptNote(noteId, token)
                        .map(new HttpResultDataMapper<Object>())
                        .onErrorResumeNext(new ErrorResumeFunction<Object>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * The json string is wrapped as the body inside the flatMap. The raw envelope is returned, so
   * failure codes come back in onNext.
   */
  public Observable<HttpResult<List<LectureInfo>>>
  createChannelLectures(final int recordId, final int userId, final String json) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends HttpResult<List<LectureInfo>>>>() {
              @Override
              public ObservableSource<? extends HttpResult<List<LectureInfo>>> apply(String token) throws Exception {
                RequestBody requestBody = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"), json);
                return api.createChannelLectures(recordId, userId, token, requestBody)
                        .map(new HttpResultMapper<List<LectureInfo>>())
                        .onErrorResumeNext(new ErrorResumeFunction<HttpResult<List<LectureInfo>>>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Same contract as createChannelLectures: a verbatim body and a raw HttpResult.
   */
  public Observable<HttpResult<EditLectureInfo>> editChannelLectures(final int userNo, final int recordId, final String json) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends HttpResult<EditLectureInfo>>>() {
              @Override
              public ObservableSource<? extends HttpResult<EditLectureInfo>> apply(String token) throws Exception {
                RequestBody requestBody = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"), json);
                // The argument order here is userNo then recordId, the reverse of
                // createChannelLectures, which takes recordId then userId. Swapping the values
                // changes which record is edited.
                return api.editChannelLectures(userNo, recordId, token, requestBody)
                        .map(new HttpResultMapper<EditLectureInfo>())
                        .onErrorResumeNext(new ErrorResumeFunction<HttpResult<EditLectureInfo>>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * An inviteId of -1 means no inviter: the inviter_id key is left out. Any other value, including
   * 0, is sent.
   */
  public Observable<ClassroomInfo> getClassroomInfo(int lectureId, int inviteId) {
    Map<String, Object> params = new HashMap<>();
    if (inviteId != -1) {
      params.put("inviter_id", inviteId);
    }
    return TokenManager.getInstance().getToken()
        .flatMap(new Function<String, ObservableSource<? extends ClassroomInfo>>() {
          @Override
          public ObservableSource<? extends ClassroomInfo> apply(String token) throws Exception {
            return api.getClassroomInfo(lectureId, params)
                    .map(new HttpResultDataMapper<ClassroomInfo>())
                    .onErrorResumeNext(new ErrorResumeFunction<ClassroomInfo>())
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * Shortcut for the common case; it sends no new_classroom flag.
   */
  public Observable<QCVideoFileModel> getVideoFile(String videoId){
      return getVideoFileWithFlag(videoId, false);
  }

  /**
   * new_classroom=true is added only when the flag is set, so false sends no key at all instead of
   * sending false.
   */
  public Observable<QCVideoFileModel> getVideoFileWithFlag(String videoId, boolean newClassroom){
    Map<String, Object> params = new HashMap<>();
    if (newClassroom){
      params.put("new_classroom", true);
    }
    params = addCommonParams(params);
    return api.getVideoFile(videoId, params)
            .map(new HttpResultDataMapper<QCVideoFileModel>())
            .onErrorResumeNext(new ErrorResumeFunction<QCVideoFileModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * No mapper and no error resume. The raw string body and any network error reach the caller
   * unconverted.
   */
  public Observable<String> getAppStats(Map<String, Object> params) {
    return api.getAppStats(params)
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Returns the raw HttpResult, unlike subscribeLecture, which unwraps the payload and turns
   * failures into errors.
   */
  public Observable<HttpResult<Object>> deleteLecture(int lectureId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.deleteLecture(lectureId, params)
        .map(new HttpResultMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<HttpResult<Object>>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The id passed in is a liveroom id. The emitted Object is the unwrapped data, and a failed code
   * becomes the converted error.
   */
  public Observable<Object> subscribeLecture(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.subscribeLecture(liveroomId, params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Success means the data arrives in onNext. A server refusal arrives as the converted
   * ServerException, so callers treat onError as "not deletable" as well as a network problem.
   */
  public Observable<Object> checkLectureDeletable(int lectureId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.checkLectureDeletable(lectureId, params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Sends to the private-reply endpoint. A reply that fails on the server is an error, not data.
   */
  public Observable<Object> replyCommentPrivately(int lectureId, int subId, Map<String, Object> params) {
    params = addCommonParams(params);

    return api.replyDiscussPrivately(lectureId, subId, params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The map holds ready-made RequestBody parts for a multipart upload. They are passed unchanged
   * with the token.
   */
  public Observable<Object> uploadFiles(final int lectureId, final Map<String, RequestBody> param) {
    return TokenManager.getInstance().getToken()
        .flatMap(new Function<String, ObservableSource<? extends Object>>() {
          @Override
          public ObservableSource<? extends Object> apply(String token) throws Exception {
            return api.uploadFiles(lectureId, token, param)
                    .map(new HttpResultDataMapper<Object>())
                    .onErrorResumeNext(new ErrorResumeFunction<Object>())
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * Passes -1 so that no inviter_id is sent.
   */
  public Observable<ClassroomInfo> getClassroomInfoDefault(int lectureId) {
    return getClassroomInfo(lectureId, -1);
  }

  /**
   * Adds withoutbody=1 and takes no token step, unlike getClassroomInfo.
   */
  public Observable<ClassroomInfo> getClassroomInfoWithoutBody(int lectureId) {
    Map<String, Object> params = new HashMap<>();
    params.put("withoutbody", 1);
    return api.getClassroomInfo(lectureId, params)
            .map(new HttpResultDataMapper<ClassroomInfo>())
            .onErrorResumeNext(new ErrorResumeFunction<ClassroomInfo>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The json string goes to the request as is, with no token step.
   */
  public Observable<Object> postAction(int liveroomId, int userId, String json) {
    return api.postAction(liveroomId, userId, json)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Only the two ids are sent. The payload is unwrapped, and a failed code arrives as the
   * converted error.
   */
  public Observable<Object> postActionSimple(int lectureId, int userId) {
    return TokenManager.getInstance().getToken()
        .flatMap(new Function<String, ObservableSource<? extends Object>>() {
          @Override
          public ObservableSource<? extends Object> apply(String token) throws Exception {
            return api.postActionSimple(lectureId, userId)
                .map(new HttpResultDataMapper<Object>())
                .onErrorResumeNext(new ErrorResumeFunction<Object>())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * The map is resolved before the token step and sent unchanged with the token. The raw envelope
   * is returned, so the caller checks isSuccess.
   */
  public Observable<HttpResult<Object>> postSignedForm(int lectureId, Map<String, Object> form) {
    Map<String, Object> params = addCommonParams(form);
    return TokenManager.getInstance().getToken()
        .flatMap(new Function<String, ObservableSource<? extends HttpResult<Object>>>() {
          @Override
          public ObservableSource<? extends HttpResult<Object>> apply(String token) throws Exception {
            return api.postSignedForm(lectureId, params, token)
                .map(new HttpResultMapper<Object>())
                .onErrorResumeNext(new ErrorResumeFunction<HttpResult<Object>>())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * Writes new_classroom=1 and is_reverse=0 into the caller's map at call time, before
   * subscription. Existing values for those keys are overwritten and stay in the caller's map
   * afterwards.
   */
  public Observable<LiveMessageModel> getLiveMessages(int liveroomId, Map<String, Object> params) {
    params.put("new_classroom", 1);
    params.put("is_reverse", 0);
    return TokenManager.getInstance().getToken()
        .flatMap(new Function<String, ObservableSource<? extends LiveMessageModel>>() {
          @Override
          public ObservableSource<? extends LiveMessageModel> apply(String token) throws Exception {
            return api.getLiveMessages(liveroomId, params)
                .map(new HttpResultDataMapper<LiveMessageModel>())
                .onErrorResumeNext(new ErrorResumeFunction<LiveMessageModel>())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
          }

        });


  }

  /**
   * Multipart text parts go to the request unchanged. The send result is unwrapped.
   */
  public Observable<SendMessageModel> sendMessage(int liveroomId, Map<String, RequestBody> params) {
    return api.sendMessage(liveroomId, params)
        .map(new HttpResultDataMapper<SendMessageModel>())
        .onErrorResumeNext(new ErrorResumeFunction<SendMessageModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * No arguments and no token step. The data is an untyped map that callers read by key.
   */
  public Observable<HashMap<String, Object>> checkHasLiveroom() {
    return api.checkHasLiveroom()
        .map(new HttpResultDataMapper<HashMap<String, Object>>())
        .onErrorResumeNext(new ErrorResumeFunction<HashMap<String, Object>>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Waits for a token, but sends only the liveroom id and the caller's map.
   */
  public Observable<LectureDiscussModel> getLectureDiscuss(final int liveroomId, final Map<String, Object> params) {
    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends LectureDiscussModel>>() {
          @Override
          public ObservableSource<? extends LectureDiscussModel> apply(String token) throws Exception {
            return api.getLectureDiscuss(liveroomId, params)
                .map(new HttpResultDataMapper<LectureDiscussModel>())
                .onErrorResumeNext(new ErrorResumeFunction<LectureDiscussModel>())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * Same shape as getLectureDiscuss, against the V2 endpoint with its own model type.
   */
  public Observable<LectureDiscussModelV2> getLectureDiscussV2(final int liveroomId, final Map<String, Object> params) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends LectureDiscussModelV2>>() {
              @Override
              public ObservableSource<? extends LectureDiscussModelV2> apply(String token) throws Exception {
                return api.getLectureDiscussV2(liveroomId, params)
                        .map(new HttpResultDataMapper<LectureDiscussModelV2>())
                        .onErrorResumeNext(new ErrorResumeFunction<LectureDiscussModelV2>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  public Observable<Object> likeMessage(int lectureId, int userId, boolean like) {
    StringBuilder msg = new StringBuilder();
    // The body is a fixed JSON literal: {"action":"like"} when like is true and
    // {"action":"unlike"} otherwise.
    if (like) {
      msg.append("{\"action\":\"like\"}");
    } else {
      msg.append("{\"action\":\"unlike\"}");
    }

    // Created once and reused for every token emission. A String-based RequestBody can be written
    // more than once.
    final RequestBody requestBody = RequestBody.create(
        MediaType.parse("application/json; charset=utf-8"), msg.toString());
    return TokenManager.getInstance().getToken()
        .flatMap(new Function<String, ObservableSource<? extends Object>>() {
          @Override
          public ObservableSource<? extends Object> apply(String token) throws Exception {
            return api.setLike(lectureId, userId, token, requestBody)
                .map(new HttpResultDataMapper<Object>())
                .onErrorResumeNext(new ErrorResumeFunction<Object>())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * The action is "mark" or "unmark", sent as a map rather than the JSON body likeMessage uses.
   */
  public Observable<Object> setMark(int roomId, int lectureId, boolean mark) {
    HashMap<String, Object> params = new HashMap<>();
    if (mark) {
      params.put("action", "mark");
    } else {
      params.put("action", "unmark");
    }
    return TokenManager.getInstance().getToken()
        .flatMap(new Function<String, ObservableSource<? extends Object>>() {
          @Override
          public ObservableSource<? extends Object> apply(String token) throws Exception {
            return api.setMark(roomId, lectureId, token, params)
                    .map(new HttpResultDataMapper<Object>())
                    .onErrorResumeNext(new ErrorResumeFunction<Object>())
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  // Hook for shared request parameters; currently returns the map unchanged.
  private Map<String, Object> addCommonParams(Map<String, Object> params) {
    return params;
  }

  /**
   * VoiceToMsgMapper performs no success check. A failed translation is emitted as a model whose
   * translation field holds whatever the response carried.
   */
  public Observable<VoiceToMsgModel> getVoiceToMessage(Map<String, Object> params) {
    Map<String, Object> bodyParams = addCommonParams(params);
    return api.getVoiceToMessage(bodyParams)
            .map(new VoiceToMsgMapper<VoiceToMsgModel>())
            .onErrorResumeNext(new ErrorResumeFunction<VoiceToMsgModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * One file part plus text parts. The send result is unwrapped, and a failed code becomes an
   * error.
   */
  public Observable<SendMessageModel> sendMultipart(int liveroomId, MultipartBody.Part part, Map<String, RequestBody> params) {
    return api.sendMultipart(liveroomId, part, params)
        .map(new HttpResultDataMapper<SendMessageModel>())
        .onErrorResumeNext(new ErrorResumeFunction<SendMessageModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Returns the lecture's material list. The caller's map is sent unchanged.
   */
  public Observable<MaterialInfo> getMaterialList(int lectureId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getMaterialList(lectureId, params)
            .map(new HttpResultDataMapper<MaterialInfo>())
            .onErrorResumeNext(new ErrorResumeFunction<MaterialInfo>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * No addCommonParams call. The business id names which material item to send.
   */
  public Observable<Object> sendMaterial(int lectureId, int businessId, Map<String, Object> params) {
    return api.sendMaterial(lectureId, businessId, params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Puts the token into the caller's map under "token", as getUploadSign does. This chain ends
   * with Schedulers.io(), not the AndroidSchedulers.mainThread() step the other methods end
   * with.
   */
  public Observable<MaterialSign> getMaterialSign(final int lectureId, final Map<String, Object> params) {
    return TokenManager.getInstance().getToken()
        .flatMap(new Function<String, ObservableSource<? extends MaterialSign>>() {
          @Override
          public ObservableSource<? extends MaterialSign> apply(String token) throws Exception {
            params.put("token", token);
            return api.getMaterialSign(lectureId, params)
                .map(new HttpResultDataMapper<MaterialSign>())
                .onErrorResumeNext(new ErrorResumeFunction<MaterialSign>())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
          }
        });
  }

  /**
   * Returns the updated MaterialInfo. Like sendMaterial, the map is sent without addCommonParams.
   */
  public Observable<MaterialInfo> editMaterial(int lectureId, int businessId, Map<String, Object> params) {
    return api.editMaterial(lectureId, businessId, params)
        .map(new HttpResultDataMapper<MaterialInfo>())
        .onErrorResumeNext(new ErrorResumeFunction<MaterialInfo>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Emits the single deleted Material from the payload, not the whole list.
   */
  public Observable<MaterialInfo.Material> deleteMaterial(int lectureId, int materialId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.deleteMaterial(lectureId, materialId, params)
            .map(new HttpResultDataMapper<MaterialInfo.Material>())
            .onErrorResumeNext(new ErrorResumeFunction<MaterialInfo.Material>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The inline mapper rejects a failed envelope but keeps the whole HttpResult on success, so
   * callers get the envelope while failures still end up in onError.
   */
  public Observable<HttpResult<MaterialInfo>> uploadMaterial(int id, MultipartBody.Part part, Map<String, RequestBody> map) {
    return api.uploadMaterial(id, part, map)
        .map(new Function<HttpResult<MaterialInfo>, HttpResult<MaterialInfo>>() {
          @Override
          public HttpResult<MaterialInfo> apply(HttpResult<MaterialInfo> raw) throws Exception {
            if (raw.isSuccess()) {
              return raw;
            } else {
              throw new ServerException(raw.getCode(), raw.getMsg());
            }
          }
        })
        .onErrorResumeNext(new ErrorResumeFunction<HttpResult<MaterialInfo>>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Takes the liveroom id, one file part and text parts. It emits the unwrapped MaterialInfo.
   */
  public Observable<MaterialInfo> submitMaterial(int liveroomId, MultipartBody.Part part, Map<String, RequestBody> params) {
    return api.submitMaterial(liveroomId, part, params)
        .map(new HttpResultDataMapper<MaterialInfo>())
        .onErrorResumeNext(new ErrorResumeFunction<MaterialInfo>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }


  /**
   * The V2 material query takes a liveroom id. getMaterialV3 below takes a lecture id.
   */
  public Observable<MaterialInfo> getMaterialV2(int liveroomId, Map<String, Object> params) {
    return api.getMaterialV2(liveroomId, params)
        .map(new HttpResultDataMapper<MaterialInfo>())
        .onErrorResumeNext(new ErrorResumeFunction<MaterialInfo>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Calls the V3 endpoint with a lecture id. The payload type is the same as in V2.
   */
  public Observable<MaterialInfo> getMaterialV3(int lectureId, Map<String, Object> params) {
    return api.getMaterialV3(lectureId, params)
            .map(new HttpResultDataMapper<MaterialInfo>())
            .onErrorResumeNext(new ErrorResumeFunction<MaterialInfo>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Emits one Material. The item id and the map are passed without addCommonParams.
   */
  public Observable<MaterialInfo.Material> uploadDocMaterial(int itemId, Map<String, Object> map) {
    return api.uploadDocMaterial(itemId, map)
        .map(new HttpResultDataMapper<MaterialInfo.Material>())
        .onErrorResumeNext(new ErrorResumeFunction<MaterialInfo.Material>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Marks a PPT page as selected. A failed code becomes an error.
   */
  public Observable<Object> selectPpt(int lectureId, int pptId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.selectPpt(lectureId, pptId, params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Deleting a PPT page. The emitted Object is the unwrapped data.
   */
  public Observable<Object> deletePpt(int lectureId, int pptId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.deletePpt(lectureId, pptId, params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * One file part with text parts. The payload is the resulting PPTS model.
   */
  public Observable<PPTS> uploadPpt(int itemId, MultipartBody.Part part, Map<String, RequestBody> params) {
    return api.uploadPpt(itemId, part, params)
        .map(new HttpResultDataMapper<PPTS>())
        .onErrorResumeNext(new ErrorResumeFunction<PPTS>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * No ids in the path; the map must carry everything the move needs.
   */
  public Observable<Object> movePpt(Map<String, Object> params) {
    Map<String, Object> newParams = addCommonParams(params);
    return api.movePpt(newParams)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Same contract as movePpt, for materials.
   */
  public Observable<Object> moveMaterial(Map<String, Object> params) {
    Map<String, Object> newParams = addCommonParams(params);
    return api.moveMaterial(newParams)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Fetches the card payload for a liveroom.
   */
  public Observable<CardInfo> getCard(int liveroomId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getCard(liveroomId, params)
        .map(new HttpResultDataMapper<CardInfo>())
        .onErrorResumeNext(new ErrorResumeFunction<CardInfo>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Sends a card. The emitted Object is the unwrapped data.
   */
  public Observable<Object> sendCard(int liveroomId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.sendCard(liveroomId, params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Skips addCommonParams. The map goes to the check-in creation request unchanged.
   */
  public Observable<Object> createCheckin(int liveroomId, Map<String, Object> map) {
    return api.createCheckin(liveroomId, map)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The student id goes beside the lecture id. The check result is unwrapped.
   */
  public Observable<CheckInfo> checkIn(int lectureId, int studentId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.checkIn(lectureId, studentId, params)
        .map(new HttpResultDataMapper<CheckInfo>())
        .onErrorResumeNext(new ErrorResumeFunction<CheckInfo>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Lists check-ins by lecture and webinar id.
   */
  public Observable<CheckinListInfo> getCheckinList(int lectureId, int webinarId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getCheckinList(lectureId, webinarId, params)
        .map(new HttpResultDataMapper<CheckinListInfo>())
        .onErrorResumeNext(new ErrorResumeFunction<CheckinListInfo>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Returns the PPT pages for a lecture.
   */
  public Observable<PPTS> getPpts(int lectureId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getPpts(lectureId, params)
            .map(new HttpResultDataMapper<PPTS>())
            .onErrorResumeNext(new ErrorResumeFunction<PPTS>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * A failed delete arrives as a converted error. deleteDiscuss below returns the raw envelope
   * instead.
   */
  public Observable<Object> deleteMessage(int checkinId, int userId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.deleteMessage(checkinId, userId, params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Returns the raw HttpResult, unlike deleteMessage, so a failure code is not an error here.
   */
  public Observable<HttpResult<Object>> deleteDiscuss(int lectureId, int discussId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.deleteDiscuss(lectureId, discussId, params)
        .map(new HttpResultMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<HttpResult<Object>>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Calls the block-account request. The blockAccount alias near the end forwards here.
   */
  public Observable<Object> postBlockAccount(int liveroomId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.blockAccount(liveroomId, params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Paged discussion messages for a lecture. Paging keys come from the caller's map.
   */
  public Observable<DiscussMsgList> getDiscussMsgList(int lectureId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getDiscussMsgList(lectureId, params)
        .map(new HttpResultDataMapper<DiscussMsgList>())
        .onErrorResumeNext(new ErrorResumeFunction<DiscussMsgList>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Sent to the manage-discussion endpoint with both ids. The postAction(int, int, Map) alias
   * forwards here.
   */
  public Observable<Object> manageComment(int lectureId, int discussId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.manageDiscuss(lectureId, discussId, params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Puts a classroom discussion on the wall.
   */
  public Observable<Object> publishDiscuss(int lectureId, int discussId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.publishDiscuss(lectureId, discussId, params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The score is sent as the chosen option.
   */
  public Observable<Object> chooseOption(int lectureId, int userId, int score) {
    return api.answerOption(lectureId, userId, score)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Returns the resulting OptionsModel. No addCommonParams call is made.
   */
  public Observable<OptionsModel> setOption(int liveroomId, Map<String, Object> map) {
    return api.setOption(liveroomId, map)
        .map(new HttpResultDataMapper<OptionsModel>())
        .onErrorResumeNext(new ErrorResumeFunction<OptionsModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * A variant without a map: only the lecture id and discussion id are sent.
   */
  public Observable<DiscussMsgList> getDiscusses(int lectureId, int discussId) {
    return api.getDiscussMsgListSimple(lectureId, discussId)
        .map(new HttpResultDataMapper<DiscussMsgList>())
        .onErrorResumeNext(new ErrorResumeFunction<DiscussMsgList>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Never throws for a server code. Codes 0 and 3 keep the server's RedpacketInfo. Any other code
   * gets a fresh RedpacketInfo holding only the code and message. In both cases the code and
   * message are copied onto the object, so callers branch on its code instead of on onError.
   */
  private class RedpacketMapper<T> implements Function<HttpResult<T>, T> {
    @Override
    public T apply(HttpResult<T> raw) throws Exception {
      int code = raw.getCode();
      if (code == 0 || code == 3) {
        T data = raw.getData();
        // For codes 0 and 3 the data must be present. A null payload makes setCode throw
        // NullPointerException, which ErrorResumeFunction then converts.
        RedpacketInfo t = (RedpacketInfo) data;
        t.setCode(raw.getCode());
        t.setMsg(raw.getMsg());
        return (T) t;
      } else {
        // For example, code 5 with message m gives a new RedpacketInfo whose code is 5 and whose
        // message is m, with no other fields set.
        RedpacketInfo info = new RedpacketInfo();
        info.setCode(raw.getCode());
        info.setMsg(raw.getMsg());
        return (T)info;
      }
    }
  }

  /**
   * The only user of RedpacketMapper, so a grab failure normally comes back as data with its code
   * set. Only network errors and the null-data case reach onError.
   */
  public Observable<RedpacketInfo> grabRedpacket(int lectureId, int redpacketId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.grabRedpacket(lectureId, redpacketId, params)
        .map(new RedpacketMapper<RedpacketInfo>())
        .onErrorResumeNext(new ErrorResumeFunction<RedpacketInfo>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Record lists use the standard unwrap, so a failed code here is an error.
   */
  public Observable<RedpacketListInfo> getRedpacketRecords(int liveroomId, int id, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getRedpacketList(liveroomId, id, params)
        .map(new HttpResultDataMapper<RedpacketListInfo>())
        .onErrorResumeNext(new ErrorResumeFunction<RedpacketListInfo>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The followLiveroom alias near the end forwards here.
   */
  public Observable<Object> postFollowLiveroom(int liveroomId, Map<String, Object> map) {
    return api.followLiveroom(liveroomId, map)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The id is passed through to the unfollow request unchanged.
   */
  public Observable<Object> unfollowLiveroom(int redpacketId, Map<String, Object> map) {
    return api.unfollowLiveroom(redpacketId, map)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * A failed delete arrives as a converted error.
   */
  public Observable<Object> deleteChannel(int redpacketId, Map<String, Object> map) {
    return api.deleteChannel(redpacketId, map)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Emits the FavouriteModel payload. saveFavourite emits an untyped Object instead.
   */
  public Observable<FavouriteModel> removeFavourite(Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.removeFavourite(params)
        .map(new HttpResultDataMapper<FavouriteModel>())
        .onErrorResumeNext(new ErrorResumeFunction<FavouriteModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Saving a favourite. The result data is untyped.
   */
  public Observable<Object> saveFavourite(Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.saveFavourite(params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Broadcasts for the given business id.
   */
  public Observable<Object> broadcast(int businessId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.broadcast(businessId, params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The token goes to the request after the map. The caller's map is not changed.
   */
  public Observable<ShareCardInfo> getShareCard(final int lectureId, final Map<String, Object> params) {
      return TokenManager.getInstance()
              .getToken()
              .flatMap(new Function<String, ObservableSource<? extends ShareCardInfo>>() {
                  @Override
                  public ObservableSource<? extends ShareCardInfo> apply(String token) throws Exception {
                      return api.getShareCard(lectureId, params, token)
                              .map(new HttpResultDataMapper<ShareCardInfo>())
                              .onErrorResumeNext(new ErrorResumeFunction<ShareCardInfo>())
                              .subscribeOn(Schedulers.io())
                              .unsubscribeOn(Schedulers.io())
                              .observeOn(AndroidSchedulers.mainThread());
                  }
              });
  }

  /**
   * Emits the updated ShareCardInfo after a theme change.
   */
  public Observable<ShareCardInfo> changeShareCardTheme(int liveroomId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.changeShareCardTheme(liveroomId, params)
        .map(new HttpResultDataMapper<ShareCardInfo>())
        .onErrorResumeNext(new ErrorResumeFunction<ShareCardInfo>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Same payload type as changeShareCardTheme, so one handler can show either result.
   */
  public Observable<ShareCardInfo> getShareCardThemes(int lectureId, Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getShareCardThemes(lectureId, params)
        .map(new HttpResultDataMapper<ShareCardInfo>())
        .onErrorResumeNext(new ErrorResumeFunction<ShareCardInfo>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * One file part plus text parts. The card info is unwrapped.
   */
  public Observable<ShareCardInfo> uploadShareCard(int lectureId, MultipartBody.Part file, Map<String, RequestBody> map) {
    return api.uploadShareCard(lectureId, file, map)
      .map(new HttpResultDataMapper<ShareCardInfo>())
          .onErrorResumeNext(new ErrorResumeFunction<ShareCardInfo>())
          .subscribeOn(Schedulers.io())
          .unsubscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Calls the custom-reset endpoint with the map as given.
   */
  public Observable<Object> resetShareCard(int lectureId, Map<String, Object> map) {
    return api.resetShareCardCustom(lectureId, map)
            .map(new HttpResultDataMapper<Object>())
            .onErrorResumeNext(new ErrorResumeFunction<Object>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Subscribes straight away and returns nothing. The listener is both the place the file is saved
   * and the observer. The result is not an Observable, so the caller cannot compose with it or
   * dispose it from here.
   */
  public void downloadFile(@NonNull final String fileUrl,
      final String distPath,
      DownloadObserver<File> listener) {
    // Hops from io to the computation scheduler before the map, so saveFile runs on computation
    // threads. No mapper or ErrorResumeFunction runs here, so errors reach the listener
    // unconverted.
    api.downloadFile(fileUrl)
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(Schedulers.computation())
        .map(new Function<ResponseBody, File>() {
          @Override
          public File apply(ResponseBody responseBody) throws Exception {
            // The file is written here, in this step, before the AndroidSchedulers.mainThread()
            // step, not in the listener's result callback.
            return listener.saveFile(responseBody, distPath);
          }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(listener);
  }

  /**
   * The map is resolved before the token step. The result is a map of DiscussModel keyed by
   * string.
   */
  public Observable<Map<String, DiscussModel> > sendDiscuss(int lectureId, Map<String, Object> map) {
    final Map<String, Object> params = addCommonParams(map);
    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends Map<String, DiscussModel> >>() {
          @Override
          public ObservableSource<? extends Map<String, DiscussModel> > apply(String token) throws Exception {
            return api.sendDiscuss(lectureId, params, token)
                .map(new HttpResultDataMapper<Map<String, DiscussModel> >())
                .onErrorResumeNext(new ErrorResumeFunction<Map<String, DiscussModel> >())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * Posts through the same signed-form request as postSignedForm, but builds its own body and
   * skips addCommonParams. The raw envelope is returned.
   */
  public Observable<HttpResult<Object>> postMedia(int id, String content, List<String> media) {
    HashMap<String, Object> body = new HashMap<>();
    body.put("content", content);
    // A null or empty list leaves out the media key entirely.
    if (media != null && !media.isEmpty()) {
      StringBuilder paramsBuilder = new StringBuilder();
      // Joins with commas and no trailing separator. For example, ["a","b","c"] gives "a,b,c", and
      // a single item ["a"] gives "a".
      for (int i = 0; i < media.size(); i++) {
        paramsBuilder.append(media.get(i));
        if (i != media.size() -1) {
          paramsBuilder.append(",");
        }
      }
      body.put("media", paramsBuilder.toString());
    }
    return TokenManager.getInstance().getToken()
        .flatMap(new Function<String, ObservableSource<? extends HttpResult<Object>>>() {
          @Override
          public ObservableSource<? extends HttpResult<Object>> apply(String token) throws Exception {
            return api.postSignedForm(id, body, token)
                    .map(new HttpResultMapper<Object>())
                    .onErrorResumeNext(new ErrorResumeFunction<HttpResult<Object>>())
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * The createOrder alias near the end forwards here. The payment info payload is unwrapped.
   */
  public Observable<WechatPayInfo> getWechatPayInfo(Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getWechatPayInfo(params)
            .map(new HttpResultDataMapper<WechatPayInfo>())
            .onErrorResumeNext(new ErrorResumeFunction<WechatPayInfo>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * No token step and no addCommonParams, unlike sendConsult. The raw HttpResult is
   * returned.
   */
  public Observable<HttpResult<LectureAccessModel>> getLectureAccess(int id, Map<String, Object> map) {
    return api.getLectureAccessRaw(id,map).map(new HttpResultMapper<LectureAccessModel>())
            .onErrorResumeNext(new ErrorResumeFunction<HttpResult<LectureAccessModel>>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The map is resolved at call time. The raw envelope is returned, so a failed consult is checked
   * by the caller.
   */
  public Observable<HttpResult<Object>> sendConsult(final int targetId, Map<String, Object> m) {
    final Map<String, Object> params = addCommonParams(m);
    return TokenManager.getInstance()
        .getToken()
        .flatMap(new Function<String, ObservableSource<? extends HttpResult<Object>>>() {
          @Override
          public ObservableSource<? extends HttpResult<Object>> apply(String token) throws Exception {

            return api.sendConsult(targetId, params, token).map(new HttpResultMapper<Object>())
                    .onErrorResumeNext(new ErrorResumeFunction<HttpResult<Object>>())
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
          }
        });
  }

  /**
   * Fetches the play configuration and unwraps its payload.
   */
  public Observable<PlaySelfModel> getPlaySelfConfig(Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getPlaySelf(params)
            .map(new HttpResultDataMapper<PlaySelfModel>())
            .onErrorResumeNext(new ErrorResumeFunction<PlaySelfModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The emitted Object is the unwrapped data.
   */
  public Observable<Object> uploadDeviceInfo(Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.uploadDeviceInfo(params)
            .map(new HttpResultDataMapper<Object>())
            .onErrorResumeNext(new ErrorResumeFunction<Object>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * PackAudioMapper keeps the wrapper on success, so the result type is PackAudioResult, not the
   * bare data.
   */
  public Observable<PackAudioResult<Object>> getPackAudio(Map<String, Object> map) {
    Map<String, Object> params = addCommonParams(map);
    return api.getPackAudio(params)
        .map(new PackAudioMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<PackAudioResult<Object>>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Reads the push state. getPushStateV2 targets a second endpoint with the same model.
   */
  public Observable<PushStateModel> getPushState(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getPushState(id, params)
        .map(new HttpResultDataMapper<PushStateModel>())
        .onErrorResumeNext(new ErrorResumeFunction<PushStateModel>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Calls pushLecture on the API. The pushLecture alias near the end forwards here.
   */
  public Observable<Object> updatePushState(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.pushLecture(id, params)
        .map(new HttpResultDataMapper<Object>())
        .onErrorResumeNext(new ErrorResumeFunction<Object>())
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Channel detail payload for one channel id.
   */
  public Observable<ChannelInfoModel> getChannelInfo(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelInfo(id, params)
            .map(new HttpResultDataMapper<ChannelInfoModel>())
            .onErrorResumeNext(new ErrorResumeFunction<ChannelInfoModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  public Observable<StudyNoteMsgList> getStudyNotes(final int id, final Map<String, Object> params) {
    return TokenManager.getInstance().getToken()
            .flatMap(new Function<String, ObservableSource<? extends StudyNoteMsgList>>() {
              @Override
              public ObservableSource<? extends StudyNoteMsgList> apply(String t) throws Exception {
                // Writes the token into the caller's map under "token". Each new token overwrites
                // the last one, and the key stays in the map after the call.
                params.put("token", t);
                return api.getStudyNotes(id, params)
                        .map(new HttpResultDataMapper<StudyNoteMsgList>())
                        .onErrorResumeNext(new ErrorResumeFunction<StudyNoteMsgList>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Same token-in-map contract as getStudyNotes, against the V2 endpoint.
   */
  public Observable<StudyNoteMsgList> getStudyNotesV2(final int id, final Map<String, Object> params) {
    return TokenManager.getInstance().getToken()
            .flatMap(new Function<String, ObservableSource<? extends StudyNoteMsgList>>() {
              @Override
              public ObservableSource<? extends StudyNoteMsgList> apply(String t) throws Exception {
                params.put("token", t);
                return api.getStudyNotesV2(id, params)
                        .map(new HttpResultDataMapper<StudyNoteMsgList>())
                        .onErrorResumeNext(new ErrorResumeFunction<StudyNoteMsgList>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }



  public Observable<OfflineList> getOfflineList(final int webinarId, final int recordId,
      final Map<String, String> params) {
    return TokenManager.getInstance().getToken()
            .flatMap(new Function<String, ObservableSource<? extends OfflineList>>() {
              @Override
              public ObservableSource<? extends OfflineList> apply(String t) throws Exception {
                // The map is String-valued. Both the token and page_size are written into the
                // caller's map, so any page_size the caller set is replaced by "20".
                params.put("token", t);
                params.put("page_size", "20");
                return api.getOfflineList(webinarId, recordId, params)
                        .map(new HttpResultDataMapper<OfflineList>())
                        .onErrorResumeNext(new ErrorResumeFunction<OfflineList>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Per-user channel info, unwrapped.
   */
  public Observable<ChannelUserInfoModel> getChannelUserInfo(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelUserInfo(id, params)
            .map(new HttpResultDataMapper<ChannelUserInfoModel>())
            .onErrorResumeNext(new ErrorResumeFunction<ChannelUserInfoModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Lecture detail payload. getLectureInfoResult below returns the same call's raw envelope.
   */
  public Observable<LectureInfoModel> getLectureInfo(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getLectureInfo(id, params)
            .map(new HttpResultDataMapper<LectureInfoModel>())
            .onErrorResumeNext(new ErrorResumeFunction<LectureInfoModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The V2 read; the model type is the same as in getPushState.
   */
  public Observable<PushStateModel> getPushStateV2(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getPushStateV2(id, params)
            .map(new HttpResultDataMapper<PushStateModel>())
            .onErrorResumeNext(new ErrorResumeFunction<PushStateModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The V2 update; the emitted Object is untyped data.
   */
  public Observable<Object> updatePushStateV2(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.updatePushStateV2(id, params)
            .map(new HttpResultDataMapper<Object>())
            .onErrorResumeNext(new ErrorResumeFunction<Object>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Subscription details for a channel.
   */
  public Observable<ChannelSubscribeModel> getChannelSubscribe(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelSubscribe(id, params)
            .map(new HttpResultDataMapper<ChannelSubscribeModel>())
            .onErrorResumeNext(new ErrorResumeFunction<ChannelSubscribeModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }


  /**
   * Unwrapped user centre data. getUserCenterResult returns the envelope instead.
   */
  public Observable<UserCenterAPIModel> getUserCenter(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getUserCenter(params)
            .map(new HttpResultDataMapper<UserCenterAPIModel>())
            .onErrorResumeNext(new ErrorResumeFunction<UserCenterAPIModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The token is the first argument; the caller's map follows unchanged.
   */
  public Observable<LearnShare> getLearnShare(Map<String, Object> params) {
    return TokenManager.getInstance().getToken()
            .flatMap(new Function<String, ObservableSource<? extends LearnShare>>() {
              @Override
              public ObservableSource<? extends LearnShare> apply(String t) throws Exception {
                return api.getLearnShare(t, params)
                        .map(new HttpResultDataMapper<LearnShare>())
                        .onErrorResumeNext(new ErrorResumeFunction<LearnShare>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * No token and no parameters. The getAccountInfo alias forwards here.
   */
  public Observable<BaseAccountModel> getBaseAccount() {
    return api.getBaseAccount()
            .map(new HttpResultDataMapper<BaseAccountModel>())
            .onErrorResumeNext(new ErrorResumeFunction<BaseAccountModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Personal profile payload, fetched without parameters.
   */
  public Observable<PersonalModel> getPersonal() {
    return api.getPersonal()
            .map(new HttpResultDataMapper<PersonalModel>())
            .onErrorResumeNext(new ErrorResumeFunction<PersonalModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Raw envelope. The caller reads the code to tell a refused SMS request from a sent one.
   */
  public Observable<HttpResult<Object>> sendBindPhoneSms(String phoneNumber, String zone) {
    return api.sendBindPhoneSms(phoneNumber, zone)
            .map(new HttpResultMapper<Object>())
            .onErrorResumeNext(new ErrorResumeFunction<HttpResult<Object>>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Raw envelope, as for sendBindPhoneSms, so a wrong code is data, not an error.
   */
  public Observable<HttpResult<Object>> bindPhone(String phoneNumber, String smsCode, String zone) {
    return api.bindPhone(phoneNumber, smsCode, zone)
            .map(new HttpResultMapper<Object>())
            .onErrorResumeNext(new ErrorResumeFunction<HttpResult<Object>>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * getAppAcceptCoupon below builds its own map from a code and calls a different request.
   */
  public Observable<AppAcceptCouponModel> getAcceptCoupon(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getAcceptCoupon(params)
            .map(new HttpResultDataMapper<AppAcceptCouponModel>())
            .onErrorResumeNext(new ErrorResumeFunction<AppAcceptCouponModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The action string and the id are both passed as arguments ahead of the map.
   */
  public Observable<CouponsModel> getCoupons(String action, int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getCoupons(action, id, params)
            .map(new HttpResultDataMapper<CouponsModel>())
            .onErrorResumeNext(new ErrorResumeFunction<CouponsModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The first of three recommend endpoints sharing the Recommends type; V2 and V3 follow.
   */
  public Observable<Recommends> getRecommends(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getRecommends(params)
            .map(new HttpResultDataMapper<Recommends>())
            .onErrorResumeNext(new ErrorResumeFunction<Recommends>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The getRecommendChannels alias near the end forwards here.
   */
  public Observable<Recommends> getRecommendsV2(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getRecommendsV2(params)
            .map(new HttpResultDataMapper<Recommends>())
            .onErrorResumeNext(new ErrorResumeFunction<Recommends>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Recent study list payload.
   */
  public Observable<RecentStudyLectureListModel> getRecentStudyLectures(Map<String, Object> params){
    params = addCommonParams(params);
    return api.getRecentStudy(params)
            .map(new HttpResultDataMapper<RecentStudyLectureListModel>())
            .onErrorResumeNext(new ErrorResumeFunction<RecentStudyLectureListModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Has no path id; the map must hold any filter the query needs.
   */
  public Observable<LectureListModel> getLectureListByMap(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getLectureListByMap(params)
            .map(new HttpResultDataMapper<LectureListModel>())
            .onErrorResumeNext(new ErrorResumeFunction<LectureListModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Takes both a lecture id and an account id.
   */
  public Observable<Object> updateLecture(int lectureId, int accountId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.updateLecture(lectureId, accountId, params)
            .map(new HttpResultDataMapper<Object>())
            .onErrorResumeNext(new ErrorResumeFunction<Object>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Calls the same request as deleteDiscuss but unwraps it, so a failed delete is an error here
   * while deleteDiscuss returns it as data.
   */
  public Observable<Object> deleteComment(int lectureId, int discussId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.deleteDiscuss(lectureId, discussId, params)
            .map(new HttpResultDataMapper<Object>())
            .onErrorResumeNext(new ErrorResumeFunction<Object>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Home page payload.
   */
  public Observable<HomeInfo> getHomeInfo(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getHomeInfo(params)
            .map(new HttpResultDataMapper<HomeInfo>())
            .onErrorResumeNext(new ErrorResumeFunction<HomeInfo>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Calls the V3 recommend endpoint under a different name.
   */
  public Observable<Recommends> getRecommendLectures(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getRecommendsV3(params)
            .map(new HttpResultDataMapper<Recommends>())
            .onErrorResumeNext(new ErrorResumeFunction<Recommends>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Channel lecture list. getChannelLectureResult returns the raw envelope of the same call.
   */
  public Observable<ChannelLectureListModel> getChannelLectures(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelLectures(id, params)
            .map(new HttpResultDataMapper<ChannelLectureListModel>())
            .onErrorResumeNext(new ErrorResumeFunction<ChannelLectureListModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Audio payload for a lecture.
   */
  public Observable<LectureAudioModel> getLectureAudio(int lectureId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getLectureAudio(lectureId, params)
            .map(new HttpResultDataMapper<LectureAudioModel>())
            .onErrorResumeNext(new ErrorResumeFunction<LectureAudioModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Search results. searchLecturesV2 uses the same model against its own endpoint.
   */
  public Observable<SearchResultModel> searchLectures(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.searchLectures(params)
            .map(new HttpResultDataMapper<SearchResultModel>())
            .onErrorResumeNext(new ErrorResumeFunction<SearchResultModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * V2 search, mapped in the same way.
   */
  public Observable<SearchResultModel> searchLecturesV2(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.searchLecturesV2(params)
              .map(new HttpResultDataMapper<SearchResultModel>())
              .onErrorResumeNext(new ErrorResumeFunction<SearchResultModel>())
              .subscribeOn(Schedulers.io())
              .unsubscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The timestamp is the first argument. The raw envelope lets the caller read the eligibility
   * code directly.
   */
  public Observable<HttpResult<Object>> checkCanLuckCoupon(Map<String, Object> params, long ts) {
    params = addCommonParams(params);
    return api.checkCanLuckCoupon(ts, params)
            .map(new HttpResultMapper<Object>())
            .onErrorResumeNext(new ErrorResumeFunction<HttpResult<Object>>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Uses the same timestamp-first order as checkCanLuckCoupon, but unwraps the share info.
   */
  public Observable<BaseShareInfoModel> generateLuckCoupon(Map<String, Object> params, long ts) {
    params = addCommonParams(params);
    return api.generateLuckCoupon(ts, params)
              .map(new HttpResultDataMapper<BaseShareInfoModel>())
              .onErrorResumeNext(new ErrorResumeFunction<BaseShareInfoModel>())
              .subscribeOn(Schedulers.io())
              .unsubscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Unwrapped app config. getAppConfigResult sends an empty map and returns the envelope.
   */
  public Observable<AppConfigModel> getAppConfig(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getAppConfig(params)
              .map(new HttpResultDataMapper<AppConfigModel>())
              .onErrorResumeNext(new ErrorResumeFunction<AppConfigModel>())
              .subscribeOn(Schedulers.io())
              .unsubscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * App operation payload.
   */
  public Observable<AppOperationModel> getAppOperation(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getAppOperation(params)
            .map(new HttpResultDataMapper<AppOperationModel>())
            .onErrorResumeNext(new ErrorResumeFunction<AppOperationModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Version information payload.
   */
  public Observable<AppVersionModel> getAppVersion(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getAppVersion(params)
            .map(new HttpResultDataMapper<AppVersionModel>())
            .onErrorResumeNext(new ErrorResumeFunction<AppVersionModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Study progress list for a channel.
   */
  public Observable<ChannelStudyListModel> getChannelStudy(int id, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelStudy(id, params)
            .map(new HttpResultDataMapper<ChannelStudyListModel>())
            .onErrorResumeNext(new ErrorResumeFunction<ChannelStudyListModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Category feed. The next four methods follow the same pattern for related models.
   */
  public Observable<FeedCategoryModel> getFeedCategory(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getFeedCategory(params)
            .map(new HttpResultDataMapper<FeedCategoryModel>())
            .onErrorResumeNext(new ErrorResumeFunction<FeedCategoryModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Top-level categories.
   */
  public Observable<FirstCategoryModel> getFirstCategory(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getFirstCategory(params)
            .map(new HttpResultDataMapper<FirstCategoryModel>())
            .onErrorResumeNext(new ErrorResumeFunction<FirstCategoryModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Second-level categories.
   */
  public Observable<SecondCategoryModel> getSecondCategory(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getSecondCategory(params)
            .map(new HttpResultDataMapper<SecondCategoryModel>())
            .onErrorResumeNext(new ErrorResumeFunction<SecondCategoryModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Subject list payload.
   */
  public Observable<SecondSubjectModel> getSecondSubject(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getSecondSubject(params)
            .map(new HttpResultDataMapper<SecondSubjectModel>())
            .onErrorResumeNext(new ErrorResumeFunction<SecondSubjectModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Starting-soon list payload.
   */
  public Observable<SecondStartingModel> getSecondStarting(Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getSecondStarting(params)
            .map(new HttpResultDataMapper<SecondStartingModel>())
            .onErrorResumeNext(new ErrorResumeFunction<SecondStartingModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Sends a one-off statistics hit outside Retrofit and returns immediately. The request is
   * enqueued on OkHttp's dispatcher and nothing is reported back to the caller.
   */
  public void trackLongestLearnTime(String longestTime, final String lectureId) {
    // With no logged-in account nothing is sent, since the account id is a required query value.
    if (AppCache.getAccount() == null) {
      return;
    }
    String url = "https://stat.courses.example/__t.gif";
    // Every value goes through addQueryParameter, which percent-encodes it, so the raw lecture id
    // and time strings need no escaping by the caller.
    HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
    urlBuilder.addQueryParameter("action", "longest_learn_time");
    urlBuilder.addQueryParameter("learn_time", longestTime);
    // The timestamp comes from ServerTime, so it follows the server clock instead of the device
    // clock.
    urlBuilder.addQueryParameter("ts", ServerTime.formatServerTime());
    urlBuilder.addQueryParameter("lecture_id", lectureId);
    urlBuilder.addQueryParameter("account_id", String.valueOf(AppCache.getAccount().getId()));
    Request request = new Request.Builder().get().url(urlBuilder.build()).build();
    // A new client is built for each hit instead of reusing the Retrofit client made by
    // createClient.
    OkHttpClient client = OkHttpClients.createNewClient();
    // Fire-and-forget: the outcome of the hit is discarded whether it succeeds or fails, and a
    // response is only closed.
    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException exception) {

      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // Closing the response releases its connection; the body is never read.
        response.close();
      }
    });
  }

  /**
   * Without fetching a token, returns the result of Observable.error with a Throwable when the parameter
   * serializes to null or an empty string. Otherwise the JSON body is built eagerly.
   */
  public Observable<CreateNote> createNote(int lectureId, int targetId, String content, @NonNull String type) {
    CreateNoteParameter parameter = new CreateNoteParameter(lectureId, targetId, content, type);
    // The parameter is serialised twice, once for this check and once for the body. Both use
    // GsonKit, so they produce the same text.
    if (TextUtils.isEmpty(GsonKit.objectToJson(parameter))) {
      return Observable.error(new Throwable("\u521b\u5efa\u7b14\u8bb0\u5931\u8d25\uff1a\u53c2\u6570\u9519\u8bef"));
    }
    // Built eagerly and reused for every token emission.
    final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), GsonKit.objectToJson(parameter));
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends CreateNote>>() {
              @Override
              public ObservableSource<? extends CreateNote> apply(String token) throws Exception {
                return api.createNote(requestBody, token)
                        .map(new HttpResultDataMapper<CreateNote>())
                        .onErrorResumeNext(new ErrorResumeFunction<CreateNote>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * The offset is passed as a plain argument for paging.
   */
  public Observable<NoteListModel> getNoteList(final int lectureId, final int offset) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends NoteListModel>>() {
              @Override
              public ObservableSource<? extends NoteListModel> apply(String token) throws Exception {
                return api.getNoteList(lectureId, offset, token)
                        .map(new HttpResultDataMapper<NoteListModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<NoteListModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Unread notes for a lecture, with the token as a separate argument.
   */
  public Observable<NoteUnreadListModel> getNoteUnreadList(final int lectureId) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends NoteUnreadListModel>>() {
              @Override
              public ObservableSource<? extends NoteUnreadListModel> apply(String token) throws Exception {
                return api.getNoteUnreadList(lectureId, token)
                        .map(new HttpResultDataMapper<NoteUnreadListModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<NoteUnreadListModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * The V2 form of getNoteList with the same arguments.
   */
  public Observable<NoteListModel> getNoteListV2(final int lectureId, final int offset) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends NoteListModel>>() {
              @Override
              public ObservableSource<? extends NoteListModel> apply(String token) throws Exception {
                return api.getNoteListV2(lectureId, offset, token)
                        .map(new HttpResultDataMapper<NoteListModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<NoteListModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Emits the deletion result model.
   */
  public Observable<NoteDeleteModel> deleteNote(final int noteId) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends NoteDeleteModel>>() {
              @Override
              public ObservableSource<? extends NoteDeleteModel> apply(String token) throws Exception {
                return api.deleteNote(noteId, token)
                        .map(new HttpResultDataMapper<NoteDeleteModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<NoteDeleteModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Emits only the unread count model.
   */
  public Observable<NoteUnreadCountModel> getNoteUnreadCount(final int lectureId) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends NoteUnreadCountModel>>() {
              @Override
              public ObservableSource<? extends NoteUnreadCountModel> apply(String token) throws Exception {
                return api.getNoteUnreadCount(lectureId, token)
                        .map(new HttpResultDataMapper<NoteUnreadCountModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<NoteUnreadCountModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Bundles the io subscribe, io unsubscribe and main-thread observe steps so a chain can apply
   * them with compose.
   */
  private class SchedulerTransformer<Upstream> implements ObservableTransformer<Upstream, Upstream> {
    @Override
    public ObservableSource<Upstream> apply(Observable<Upstream> upstream) {
      return upstream.subscribeOn(Schedulers.io())
              .unsubscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread());
    }
  }

  /**
   * Every error reaching this step, including ServerException from the mappers, is converted by
   * ApiExceptionMapper.toApiException before it is handed to Observable.error. Callers therefore see the mapped
   * type, not the original throwable.
   */
  private class ErrorResumeFunction<T> implements Function<Throwable, Observable<T>> {
    @Override
    public Observable<T> apply(Throwable throwable) throws Exception {
      return Observable.error(ApiExceptionMapper.toApiException(throwable));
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
     * Neither id has a default. createLecture reads liveroom_id inside the token step, and
     * channel_id is sent only when positive.
     */
    public Integer liveroom_id;
    public Integer channel_id;
    /**
     * The default type matches neither switch case in the create methods, so an open lecture sends
     * no price or password.
     */
    public String lecture_type = "open_lecture";
    public String name = "";
    public String start_time = "";
    /**
     * Read by toString on the pay_lecture path, so keeping the non-null default avoids a
     * NullPointerException there.
     */
    public Integer price = 0;
    public Boolean resell_enabled = false;
    public Integer resell_percent = 0;
    public String password = "";
    public boolean nedd_pay_channel = false;
    public String remark;
    public String lecture_mode = "audio";
    /**
     * Sent as a string ("90" by default) and also written into the live_v remark.
     */
    public Integer duration = 90;
    /**
     * Created by default, so createLectureWithStart nests a channel object built from these
     * defaults unless it is replaced.
     */
    public ChannelParams channel = new ChannelParams();

    /**
     * An inner, non-static class, so a new instance needs an enclosing CreateLectureParams.
     * createLectureWithStart copies its four fields into the nested channel map.
     */
    public class ChannelParams {
      public String title;
      public String channelType = "open_channel";
      public Integer price = 0;
      public Boolean resellOpen = true;
    }
  }

  /**
   * The defaults fill the upload body: act is upload, has_ppt is 1 and the format is audio/mpeg.
   * The three ids and audioUrl have no defaults.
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
   * price, resellPercent and resellEnabled have no defaults. updateLectureFinance unboxes
   * resellEnabled, so it must be set.
   */
  public static class MoneySettings {
    public int lectureId;
    public Integer price;
    public Integer resellPercent;
    public Boolean resellEnabled;
    public Boolean paid = false;
    public Boolean needPassword = false;
    public Boolean needPayChannel = false;
  }

  /**
   * Both ids default to 0, which makes createLectureWithParams return null until they are set.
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
   * No setter exists for category, so its default is what submitFeedback sends. pictures may stay
   * null, which adds no file parts.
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

  /**
   * Sends the liveroom id with the token and unwraps untyped data.
   */
  public Observable<Object> getLectureExperience(final int liveroomId) {
    return TokenManager.getInstance().getToken()
            .flatMap(new Function<String, ObservableSource<? extends Object>>() {
              @Override
              public ObservableSource<? extends Object> apply(String t) throws Exception {
                return api.getLectureExperience(liveroomId, t)
                        .map(new HttpResultDataMapper<Object>())
                        .onErrorResumeNext(new ErrorResumeFunction<Object>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * The body is serialised once, at call time, into {"medal_id": n} and reused for each token
   * emission.
   */
  public Observable<Object> postMedal(final int liveroomId, final int medalId) {
    HashMap<String, Object> body = new HashMap<>();
    body.put("medal_id", medalId);
    RequestBody requestBody = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"), GsonKit.objectToJson(body));
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends Object>>() {
              @Override
              public ObservableSource<? extends Object> apply(String token) throws Exception {
                return api.postMedal(liveroomId, token, requestBody)
                        .map(new HttpResultDataMapper<Object>())
                        .onErrorResumeNext(new ErrorResumeFunction<Object>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Uses LiveResultMapper because this endpoint answers with the LiveResult envelope, not
   * HttpResult.
   */
  public Observable<PlayUrlModel> getPlayUrl(int lectureId, String streamId, String version) {
    HashMap<String ,Object> params = new HashMap<>();
    params.put("lecture_id", lectureId);
    params.put("stream_id", streamId);
    params.put("version", version);
    return TokenManager.getInstance().getToken()
            .flatMap(new Function<String, ObservableSource<? extends PlayUrlModel>>() {
              @Override
              public ObservableSource<? extends PlayUrlModel> apply(String token) throws Exception {
                return api.getPlayUrl(token, params)
                        .map(new LiveResultMapper<PlayUrlModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<PlayUrlModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }
  /**
   * Asks for up to 2000 messages in one call, with no paging. The getLiveMessages(int) alias
   * forwards here.
   */
  public Observable<LiveMessageModel> getLiveMessagesSimple(final int lectureId) {
    HashMap<String ,Object> params = new HashMap<>();
    params.put("limit", 2000);
    return TokenManager.getInstance().getToken()
            .flatMap(new Function<String, ObservableSource<? extends LiveMessageModel>>() {
              @Override
              public ObservableSource<? extends LiveMessageModel> apply(String token) throws Exception {
                return api.getLiveMessagesSimple(lectureId, token, params)
                        .map(new HttpResultDataMapper<LiveMessageModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<LiveMessageModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Returns the stream info as an untyped map unwrapped from LiveResult.
   */
  public Observable<HashMap<String, Object>> getStreamInfo(String streamId, String version) {
    HashMap<String ,Object> params = new HashMap<>();
    params.put("stream_id", streamId);
    params.put("version", version);
    return TokenManager.getInstance().getToken()
            .flatMap(new Function<String, ObservableSource<? extends HashMap<String, Object>>>() {
              @Override
              public ObservableSource<? extends HashMap<String, Object>> apply(String token) throws Exception {
                return api.getStreamInfo(token, params)
                        .map(new LiveResultMapper<HashMap<String, Object>>())
                        .onErrorResumeNext(new ErrorResumeFunction<HashMap<String, Object>>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * All three values go in a fresh map. The sign data comes back as an untyped map.
   */
  public Observable<HashMap<String, Object>> getUserSign(String userId, String appId, String version) {
    HashMap<String ,Object> params = new HashMap<>();
    params.put("user_id", userId);
    params.put("app_id", appId);
    params.put("version", version);
    return TokenManager.getInstance().getToken()
            .flatMap(new Function<String, ObservableSource<? extends HashMap<String, Object>>>() {
              @Override
              public ObservableSource<? extends HashMap<String, Object>> apply(String token) throws Exception {
                return api.getUserSign(token, params)
                        .map(new LiveResultMapper<HashMap<String, Object>>())
                        .onErrorResumeNext(new ErrorResumeFunction<HashMap<String, Object>>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * The module and key are fixed, so this always asks for the same setting.
   */
  public Observable<LiveVideoSetting> getLiveVideoSetting() {
    HashMap<String, Object> params = new HashMap<>();
    params.put("module", "web_risk_control");
    params.put("key", "live_v_start_time");
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends LiveVideoSetting>>() {
              @Override
              public ObservableSource<? extends LiveVideoSetting> apply(String token) throws Exception {
                return api.getLiveVideoSetting(token, params)
                        .map(new HttpResultDataMapper<LiveVideoSetting>())
                        .onErrorResumeNext(new ErrorResumeFunction<LiveVideoSetting>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  public Observable<Object> postLiveStatus(final int liveroomId, final int lectureId, final String status, final String anchor) {
    final HashMap<String, Object> body = new HashMap<>();
    body.put("anchor", anchor);
    body.put("status", status);
    // The resolution is read from LivePushManager when this method is called, not when the request
    // is sent, so a later change of resolution or orientation is not reflected.
    body.put("screen_resolution", Constant.parseScreenResolution(LivePushManager.getResolutionLevel(), LivePushManager.isLandscape()));
    // sdk_ver and src_type are constant strings. Changing them changes what every status report
    // claims.
    body.put("sdk_ver", "tencent_7.2.8927");
    body.put("src_type", "android");
    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), GsonKit.objectToJson(body));
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends Object>>() {
              @Override
              public ObservableSource<? extends Object> apply(String token) throws Exception {
                return api.postLiveStatus(liveroomId, lectureId, token, requestBody)
                        .map(new HttpResultDataMapper<Object>())
                        .onErrorResumeNext(new ErrorResumeFunction<Object>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Four filter flags are sent as true, with the scope and offset coming from the arguments.
   */
  public Observable<LiveroomCouponModel> getLiveroomCoupons(int liveroomId, String type, int offSet) {
    final HashMap<String, Object> body = new HashMap<>();
    body.put("scope", type);
    body.put("offset", offSet);
    body.put("filter_finsh", true);
    body.put("filter_not_show", true);
    body.put("filter_deadline", true);
    body.put("get_manager_lv", true);
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends LiveroomCouponModel>>() {
              @Override
              public ObservableSource<? extends LiveroomCouponModel> apply(String token) throws Exception {
                return api.getLiveroomCoupons(liveroomId, token, body)
                        .map(new HttpResultDataMapper<LiveroomCouponModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<LiveroomCouponModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Pages of 20 starting at offSet.
   */
  public Observable<LiveRecommendModel> getLiveRecommend(int liveroomId, int offSet) {
    final HashMap<String, Object> body = new HashMap<>();
    body.put("offset", offSet);
    body.put("limit", 20);
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends LiveRecommendModel>>() {
              @Override
              public ObservableSource<? extends LiveRecommendModel> apply(String token) throws Exception {
                return api.getLiveRecommend(liveroomId, token, body)
                        .map(new HttpResultDataMapper<LiveRecommendModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<LiveRecommendModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  public Observable<LiveCardInfoModel> getLiveCardInfo(final int liveroomId, final int lectureId, ArrayList<Integer> cardIds) {
    // ArrayList.toString gives a bracketed, comma-and-space list. For example, [3, 7] is sent as
    // the string "[3, 7]".
    final String boxId = cardIds.toString();
    // The string of an empty list, "[]". The same value fills three history arguments.
    final String history = new ArrayList<Integer>().toString();
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends HttpResult<LiveCardInfoModel>>>() {
              @Override
              public ObservableSource<? extends HttpResult<LiveCardInfoModel>> apply(String token) throws Exception {
                // The mapper and schedulers are applied after the flatMap, so a token failure is
                // also converted and the token fetch runs on io.
                return api.getLiveCards(liveroomId, lectureId, token, history, history, history, boxId);
              }
            })
            .map(new HttpResultDataMapper<LiveCardInfoModel>())
            .onErrorResumeNext(new ErrorResumeFunction<LiveCardInfoModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Asks for up to 80 accounts. The mapping happens outside the flatMap, so token errors are
   * converted as well.
   */
  public Observable<List<BaseAccountModel>> getBaseAccountList() {
    HashMap<String, Object> params = new HashMap<>();
    params.put("limit", 80);
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends HttpResult<List<BaseAccountModel>>>>() {
              @Override
              public ObservableSource<? extends HttpResult<List<BaseAccountModel>>> apply(String token) throws Exception {
                return api.getBaseAccountList(token, params);
              }
            })
            .map(new HttpResultDataMapper<List<BaseAccountModel>>())
            .onErrorResumeNext(new ErrorResumeFunction<List<BaseAccountModel>>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Only the numeric code is sent, in a fresh map, with no token step.
   */
  public Observable<AppAcceptCouponModel> getAppAcceptCoupon(int code) {
    final HashMap<String, Object> params = new HashMap<>();
    params.put("code", code);
    return api.getAppAcceptCoupon(params)
            .map(new HttpResultDataMapper<AppAcceptCouponModel>())
            .onErrorResumeNext(new ErrorResumeFunction<AppAcceptCouponModel>())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Returns the unmapped envelope with no ErrorResumeFunction and no unsubscribeOn. Network errors
   * reach the caller in their original type.
   */
  public Observable<HttpResult<AppConfigModel>> getAppConfigResult() {
    return api.getAppConfig(new HashMap<String, Object>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Sends the caller's map without addCommonParams and returns the envelope unmapped.
   */
  public Observable<HttpResult<UserCenterAPIModel>> getUserCenterResult(Map<String, Object> params) {
    return api.getUserCenter(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The raw counterpart of getFindPage, with no mapper or error conversion.
   */
  public Observable<HttpResult<FindModel>> getFindResult(Map<String, Object> params) {
    return api.getFindModel(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Sends an empty parameter map and returns the envelope as received.
   */
  public Observable<HttpResult<ClassroomInfo>> getClassroomResult(int lectureId) {
    final Map<String, Object> params = new HashMap<>();
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends HttpResult<ClassroomInfo>>>() {
              @Override
              public ObservableSource<? extends HttpResult<ClassroomInfo>> apply(String token) throws Exception {
                return api.getClassroomInfo(lectureId, params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  public Observable<HttpResult<LiveMessageModel>> getLiveMessageResult(int liveroomId, Map<String, Object> params) {
    // The alias points at the caller's map, so the two puts below change the caller's map just as
    // getLiveMessages does.
    final Map<String, Object> postParams = params;
    postParams.put("new_classroom", 1);
    postParams.put("is_reverse", 0);
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends HttpResult<LiveMessageModel>>>() {
              @Override
              public ObservableSource<? extends HttpResult<LiveMessageModel>> apply(String token) throws Exception {
                return api.getLiveMessages(liveroomId,postParams)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }


  /**
   * Raw envelope of the liveroom info call, without error conversion.
   */
  public Observable<HttpResult<LiveroomInfoModel>> getLiveroomInfoResult(int liveroomId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getLiveroomInfo(liveroomId, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Schedulers are applied outside the flatMap, so the token fetch also starts on io. There is no
   * mapper, so failures stay in the envelope.
   */
  public Observable<HttpResult<ChannelListModel>> getChannelListResult(final int liveroomId, final Map<String, Object> params) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends HttpResult<ChannelListModel>>>() {
              @Override
              public ObservableSource<? extends HttpResult<ChannelListModel>> apply(String token) throws Exception {
                return api.getChannelList(liveroomId, token, params);
              }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Raw form of getLectureList with the same outer scheduling.
   */
  public Observable<HttpResult<LectureListModel>> getLectureListResult(final int channelId, final Map<String, Object> params) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends HttpResult<LectureListModel>>>() {
              @Override
              public ObservableSource<? extends HttpResult<LectureListModel>> apply(String token) throws Exception {
                return api.getLectureList(channelId, token, params);
              }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Raw envelope. Scheduling is applied inside the flatMap, to the request only.
   */
  public Observable<HttpResult<DiyInfoModel>> getDiyInfoResult(final int liveroomId) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends HttpResult<DiyInfoModel>>>() {
              @Override
              public ObservableSource<? extends HttpResult<DiyInfoModel>> apply(String token) throws Exception {
                return api.getDiyInfo(liveroomId, token)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Raw envelope of the box-show list. getBoxShowList unwraps the same call.
   */
  public Observable<HttpResult<BoxShowListModel>> getDIYContent(final int liveroomId, final Map<String, Object> params) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends HttpResult<BoxShowListModel>>>() {
              @Override
              public ObservableSource<? extends HttpResult<BoxShowListModel>> apply(String token) throws Exception {
                return api.getBoxShowList(liveroomId, token, params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Raw envelope of the channel info call.
   */
  public Observable<HttpResult<ChannelInfoModel>> getChannelInfoResult(final int channelId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelInfo(channelId, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Raw envelope of the channel user info call.
   */
  public Observable<HttpResult<ChannelUserInfoModel>> getChannelUserInfoResult(final int channelId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelUserInfo(channelId, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Raw envelope of the lecture info call.
   */
  public Observable<HttpResult<LectureInfoModel>> getLectureInfoResult(final int lectureId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getLectureInfo(lectureId, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Raw envelope of the lecture audio call.
   */
  public Observable<HttpResult<LectureAudioModel>> getLectureAudioResult(final int lectureId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getLectureAudio(lectureId, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Raw envelope of the channel lectures call.
   */
  public Observable<HttpResult<ChannelLectureListModel>> getChannelLectureResult(final int channelId, Map<String, Object> params) {
    params = addCommonParams(params);
    return api.getChannelLectures(channelId, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
  }

  public Observable<HttpResult<Object>> postNewPeopleChoice(final int lectureId, final Map<String, Object> params) {

    // The caller's map is serialised to JSON at call time, so later changes to the map are not
    // sent.
    final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), GsonKit.objectToJson(params));

    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends HttpResult<Object>>>() {
              @Override
              public ObservableSource<? extends HttpResult<Object>> apply(String token) throws Exception {
                return api.postNewPeopleChoice(lectureId, token, requestBody)
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Emits the unwrapped ReceiveLecture payload.
   */
  public Observable<ReceiveLecture> getReceiveLecture(int lectureID) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends ReceiveLecture>>() {
              @Override
              public ObservableSource<? extends ReceiveLecture> apply(String token) throws Exception {
                return api.getReceiveLecture(lectureID, token)
                        .map(new HttpResultDataMapper<ReceiveLecture>())
                        .onErrorResumeNext(new ErrorResumeFunction<ReceiveLecture>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * The V2 share call takes a lecture id, the token and the caller's map.
   */
  public Observable<LearnShare> getLearnShareV2(int lectureId, Map<String, Object> params) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends LearnShare>>() {
              @Override
              public ObservableSource<? extends LearnShare> apply(String token) throws Exception {
                return api.getLearnShareV2(lectureId, token, params)
                        .map(new HttpResultDataMapper<LearnShare>())
                        .onErrorResumeNext(new ErrorResumeFunction<LearnShare>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  public Observable<BagsModel> getBags(int accountId) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends BagsModel>>() {
              @Override
              public ObservableSource<? extends BagsModel> apply(String token) throws Exception {
                // The second argument is a fixed string passed on every call.
                return api.getBags(accountId, "1.0.0.0", token)
                        .map(new HttpResultDataMapper<BagsModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<BagsModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Paging comes only from the offset and limit arguments, in a fresh map.
   */
  public Observable<HistoryLecturesModel> getHistoryLectures(int accountId, int offset, int limit) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("offset", offset);
    params.put("limit", limit);
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends HistoryLecturesModel>>() {
              @Override
              public ObservableSource<? extends HistoryLecturesModel> apply(String token) throws Exception {
                return api.getHistoryLectures(accountId, params, token)
                        .map(new HttpResultDataMapper<HistoryLecturesModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<HistoryLecturesModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Same paging layout as getHistoryLectures.
   */
  public Observable<MyLecturesModel> getMyLectures(int accountId, int offset, int limit) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("offset", offset);
    params.put("limit", limit);
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends MyLecturesModel>>() {
              @Override
              public ObservableSource<? extends MyLecturesModel> apply(String token) throws Exception {
                return api.getMyLectures(accountId, params, token)
                        .map(new HttpResultDataMapper<MyLecturesModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<MyLecturesModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Same paging layout for payment records.
   */
  public Observable<PayInvoiceRecordModel> getPayInvoiceRecords(int accountId, int offset, int limit) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("offset", offset);
    params.put("limit", limit);
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends PayInvoiceRecordModel>>() {
              @Override
              public ObservableSource<? extends PayInvoiceRecordModel> apply(String token) throws Exception {
                return api.getPayInvoiceRecords(accountId, params, token)
                        .map(new HttpResultDataMapper<PayInvoiceRecordModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<PayInvoiceRecordModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * The json string goes to the request as is, with the account id, the lecture id and the token.
   */
  public Observable<DeleteLectureModel> deleteLectureRecord(int accountId, int lectureId, String json) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends DeleteLectureModel>>() {
              @Override
              public ObservableSource<? extends DeleteLectureModel> apply(String token) throws Exception {
                return api.deleteLectureRecord(accountId, lectureId,json, token)
                        .map(new HttpResultDataMapper<DeleteLectureModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<DeleteLectureModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * Learning statistics for one account.
   */
  public Observable<LearnStatModel> getLearnStat(int accountId) {
    return TokenManager.getInstance()
            .getToken()
            .flatMap(new Function<String, ObservableSource<? extends LearnStatModel>>() {
              @Override
              public ObservableSource<? extends LearnStatModel> apply(String token) throws Exception {
                return api.getLearnStat(accountId, token)
                        .map(new HttpResultDataMapper<LearnStatModel>())
                        .onErrorResumeNext(new ErrorResumeFunction<LearnStatModel>())
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
              }
            });
  }

  /**
   * The names below are the ones some screens call; each is the same request as the method it
   * returns.
   */
  public Observable<ClassroomInfo> classroomInfoDefault(int lectureId) {
    return getClassroomInfoDefault(lectureId);
  }

  /**
   * Alias kept for callers that use this name.
   */
  public Observable<BaseAccountModel> getAccountInfo() {
    return getBaseAccount();
  }

  /**
   * Alias: building an order here means fetching the payment info.
   */
  public Observable<WechatPayInfo> createOrder(Map<String, Object> params) {
    return getWechatPayInfo(params);
  }

  /**
   * Alias for postFollowLiveroom.
   */
  public Observable<Object> followLiveroom(int liveroomId, Map<String, Object> params) {
    return postFollowLiveroom(liveroomId, params);
  }

  /**
   * Alias for postBlockAccount.
   */
  public Observable<Object> blockAccount(int liveroomId, Map<String, Object> params) {
    return postBlockAccount(liveroomId, params);
  }

  /**
   * Alias that routes to the V2 recommend endpoint.
   */
  public Observable<Recommends> getRecommendChannels(Map<String, Object> params) {
    return getRecommendsV2(params);
  }

  /**
   * Sets a lecture discussion's state (filtered, top, ...); the lecture id comes first, as in the path.
   */
  public Observable<Object> postAction(int lectureId, int discussId, Map<String, Object> params) {
    return manageComment(lectureId, discussId, params);
  }

  /**
   * Alias for postSignedForm, so the raw envelope is returned.
   */
  public Observable<HttpResult<Object>> postComment(int lectureId, Map<String, Object> params) {
    return postSignedForm(lectureId, params);
  }

  /**
   * Alias for postMedia, which joins the media list with commas.
   */
  public Observable<HttpResult<Object>> saveNote(int id, String content, List<String> media) {
    return postMedia(id, content, media);
  }

  /**
   * Alias for updatePushState.
   */
  public Observable<Object> pushLecture(int lectureId, Map<String, Object> params) {
    return updatePushState(lectureId, params);
  }

  /**
   * Alias that routes to createCheckin.
   */
  public Observable<Object> signIn(int lectureId, Map<String, Object> params) {
    return createCheckin(lectureId, params);
  }

  /**
   * Alias that routes to setOption.
   */
  public Observable<OptionsModel> updateOptions(int lectureId, Map<String, Object> params) {
    return setOption(lectureId, params);
  }

  /**
   * Alias that routes to getLectureExperience, passing the id through.
   */
  public Observable<Object> fetchLectureExperience(int accountId) {
    return getLectureExperience(accountId);
  }

  /**
   * This overload asks for up to 2000 messages with no paging.
   */
  public Observable<LiveMessageModel> getLiveMessages(int lectureId) {
    return getLiveMessagesSimple(lectureId);
  }

  /**
   * This overload sends no inviter_id.
   */
  public Observable<ClassroomInfo> getClassroomInfo(int lectureId) {
    return getClassroomInfoDefault(lectureId);
  }

  /**
   * Overload of sendMessage that routes to sendMultipart.
   */
  public Observable<SendMessageModel> sendMessage(int lectureId, MultipartBody.Part part, Map<String, RequestBody> params) {
    return sendMultipart(lectureId, part, params);
  }

  /**
   * Overload of getVideoFile that routes to getVideoFileWithFlag.
   */
  public Observable<QCVideoFileModel> getVideoFile(String videoId, boolean newClassroom) {
    return getVideoFileWithFlag(videoId, newClassroom);
  }

}
