/*
 * Declares the app's HTTP endpoints as one Retrofit service interface. Retrofit generates the
 * implementation, and each method turns its arguments into path segments, query parameters, form
 * fields, multipart parts or a raw request body, then emits the parsed response through an RxJava
 * Observable. No request is sent until the Observable is subscribed, and each subscription issues
 * its own request. Most paths start with "/" and so resolve from the host root, while the few
 * without one resolve beneath the base URL's path. The interface holds no state, and none of its
 * methods depends on another being called first.
 */
package com.calvonia.network.audio;

import android.support.annotation.NonNull;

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
import com.calvonia.network.HttpResult;
import com.calvonia.network.PackAudioResult;
import com.calvonia.network.TranslationResult;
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

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Most methods wrap their payload in HttpResult<T>, where T is the model the converter builds from
 * the response. A few use PackAudioResult, TranslationResult or LiveResult instead, and some
 * return a bare type: String, UploadSign, Map or ResponseBody. Because every method returns
 * Observable, the Retrofit instance must have an RxJava2 call adapter registered. Several server
 * paths are declared more than once with a different result type or encoding, such as the
 * favourite add and delete paths, the medal receive path and the banner delete path. For those
 * paths the caller picks the parsing by picking the method.
 */
public interface ApiService2 {

    //第一次加载分类
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/index/get_first_categories")
    Observable<HttpResult<FirstCategoryModel>> getFirstCategory(
            @QueryMap Map<String, Object> params
    );

    //获取分类的二级数据
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/account/api_get_category_lecture")
    Observable<HttpResult<SecondSubjectModel>> getSecondSubject(
            @QueryMap Map<String, Object> params
    );

    //获取首页顶部缓存信息
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/account/api_category_lecture_info")
    Observable<HttpResult<SecondCategoryModel>> getSecondCategory(
            @QueryMap Map<String, Object> params
    );

    //获取目录列表
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/account/api_get_starting_lecture")
    Observable<HttpResult<SecondStartingModel>> getSecondStarting(
            @QueryMap Map<String, Object> params
    );

    /**
     * This path has no leading slash, so Retrofit resolves v1/app_stats beneath the base URL's
     * path instead of from the host root. With a base URL ending in /a/, the request goes to
     * /a/v1/app_stats, while a path such as /v1/index/info would drop the /a/. The paths ending in
     * multi_edit and multi_create behave the same way. The bare String result needs a converter on
     * the Retrofit instance that can produce String. Each map entry is sent as a query parameter
     * through its toString(). A null map, key or value throws IllegalArgumentException when the
     * request is built.
     */
    @Headers("Domain-Name: lycheer_api")
    @GET("v1/app_stats")
    Observable<String> getAppStats(
            @QueryMap Map<String, Object> params
    );


    //取消收藏
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/favourite/delete")
    Observable<HttpResult<Object>> deleteFavourite(
            @FieldMap Map<String, Object> params);


    //移动目录
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/account/api_move_material")
    Observable<HttpResult<Object>> moveMaterial(
            @FieldMap Map<String, Object> params
    );


    //打包课程音频
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/lecture/api_pack_audio_async")
    Observable<PackAudioResult<Object>> getPackAudio(
            @QueryMap Map<String, Object> params
    );

    //用户个人中心接口（课程）
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/account/center?version=2")
    Observable<HttpResult<UserCenterAPIModel>> getUserCenter(
            @QueryMap Map<String, Object> params);



    /**
     * lectureId is written into the path as its decimal text, so 42 gives /v1/classroom/42/info. A
     * negative id gives /v1/classroom/-3/info without complaint, because nothing here checks the
     * range. The method has no separate token argument, so every other parameter, token included,
     * has to come from the query map. An empty map sends the bare path with no query string.
     */
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/classroom/{lecture_id}/info")
    Observable<HttpResult<ClassroomInfo>> getClassroomInfo(
            @Path("lecture_id") int lectureId,
            @QueryMap Map<String, Object> params);

    //发现
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/index/info")
    Observable<HttpResult<FindModel>> getFindModel(
            @QueryMap Map<String, Object> params);

    //随机课程
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/index/random_lectures")
    Observable<HttpResult<FindModel>> getRandomLectures(
            @QueryMap Map<String, Object> params);

    //首页信息
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/board/api_get_home_info")
    Observable<HttpResult<HomeInfo>> getHomeInfo(
            @QueryMap Map<String, Object> params);

    //分类信息流
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/category/get_feed")
    Observable<HttpResult<FeedCategoryModel>> getFeedCategory(
            @QueryMap Map<String, Object> params);

    /** ==============  Note/笔记相关 ============== **/
    //新建一条笔记
    @Headers({"Domain-Name: lycheer_api", "Content-Type: application/json", "Accept: application/json"})
    @POST("/v1/liveclass/notes")
    Observable<HttpResult<CreateNote>> createNote(
            @Body RequestBody RequestBody,
            @Query("token") String token
    );

    //摘录PPT内容到笔记
    @Headers({"Domain-Name: lycheer_api", "Content-Type: application/json", "Accept: application/json"})
    @POST("/v1/liveclass/note/{message_Id}/excerpt")
    Observable<HttpResult<Object>> excerptMessage(
            @Path("message_Id") int messageId,
            @Query("token") String token,
            @Body RequestBody requestBody
    );

    //摘录当前笔记到笔记
    @POST("/v1/liveclass/note/{note_id}/excerpt")
    Observable<HttpResult<Object>> excerptNote(
            @Path("note_id") int noteId,
            @Query("token") String token
    );

    //取得未读笔记
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/liveclass/note/lecture/{lecture_id}/unread/note_list")
    Observable<HttpResult<NoteUnreadListModel>> getNoteUnreadList(
            @Path("lecture_id") int lectureId,
            @Query("token") String token
    );

    //取得所有笔记
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/liveclass/note/lecture/{lecture_id}/note_list")
    Observable<HttpResult<NoteListModel>> getNoteList(
            @Path("lecture_id") int lectureId,
            @Query("offset") int offset,
            @Query("token") String token
    );

    //取得自己的所有笔记
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/liveclass/note/lecture/{lecture_id}/my_note")
    Observable<HttpResult<NoteListModel>> getNoteListV2(
            @Path("lecture_id") int lectureId,
            @Query("offset") int offset,
            @Query("token") String token
    );

    //获取未读笔记数
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/liveclass/note/lecture/{lecture_id}/unread/count")
    Observable<HttpResult<NoteUnreadCountModel>> getNoteUnreadCount(
            @Path("lecture_id") int lectureId,
            @Query("token") String token
    );

    //笔记删除
    @POST("/v1/liveclass/note/{note_id}/lecturer_delete")
    Observable<HttpResult<NoteDeleteModel>> deleteNote(
            @Path("note_id") int noteId,
            @Query("token") String token
    );

    /** ==============  Bridge相关 ============== **/
    //获取腾讯视频文件信息
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/bridge/qcvideo/{qc_file_id}")
    Observable<HttpResult<QCVideoFileModel>> getVideoFile(
            @Path("qc_file_id") String fileId,
            @QueryMap Map<String, Object> params
    );

    //语音识别
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/open_api/recognize")
    Observable<TranslationResult<VoiceToMsgModel>> getVoiceToMessage(
            @QueryMap Map<String, Object> params
    );

    /** ==============  Liveroom相关 ============== **/
    //个人中心是否有直播间
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/account/has_liveroom")
    Observable<HttpResult<HashMap<String, Object>>> checkHasLiveroom();

    //获取当前账号信息
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/account/self")
    Observable<HttpResult<BaseAccountModel>> getBaseAccount();

    //获取用户列表
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/account/list")
    Observable<HttpResult<List<BaseAccountModel>>> getBaseAccountList(
            @Query("token") String token,
            @QueryMap Map<String, Object> params);


    //个人中心信息
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/account/personal")
    Observable<HttpResult<PersonalModel>> getPersonal();

    //创建直播间
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/api/liveroom/create")
    Observable<HttpResult<LiveRoom>> createLiveroom(
            @FieldMap Map<String, Object> params
    );

    //我是老师页
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/liveroom/{liveroom_id}/info")
    Observable<HttpResult<LiveroomInfoModel>> getLiveroomInfo(
            @Path("liveroom_id") int liveroomId,
            @QueryMap Map<String, Object> params);

    //小盒子设置后的列表
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/liveroom/{liveroom_id}/lecture_list_n")
    Observable<HttpResult<LectureListModel>> getLectureList(
            @Path("liveroom_id") int liveroomId,
            @Query("token") String token,
            @QueryMap Map<String, Object> params
    );

    //小盒子设置后的列表
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/liveroom/{liveroom_id}/channel_list_n")
    Observable<HttpResult<ChannelListModel>> getChannelList(
            @Path("liveroom_id") int liveroomId,
            @Query("token") String token,
            @QueryMap Map<String, Object> params
    );

    //直播间优惠券列表
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/liveroom/{liveroom_id}/coupon/list")
    Observable<HttpResult<LiveroomCouponModel>> getLiveroomCoupons(
            @Path("liveroom_id") int liveroomId,
            @Query("token") String token,
            @QueryMap Map<String, Object> params
    );

    //直播间自定义信息
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/liveroom/{liveroom_id}/diy_info")
    Observable<HttpResult<DiyInfoModel>> getDiyInfo(@Path("liveroom_id") int liveroomId,
                                           @Query("token") String token);

    //直播间屏蔽用户
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/liveroom/{liveroom_id}/block_account")
    Observable<HttpResult<Object>> blockAccount(
            @Path("liveroom_id") int liveroomId,
            @FieldMap Map<String, Object> params
    );

    /**
     * Like getLectureInfo, this takes a lecture id in the path plus a query map. It reads from the
     * /v1/operating/api path, though, and parses into FindRouterLectureModel rather than
     * LectureInfoModel, so the two results are not interchangeable even for the same id. For id 8
     * the request is GET /v1/operating/api/lecture/8/info. A null query map, or a null key or
     * value in it, throws IllegalArgumentException before anything is sent.
     */
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/operating/api/lecture/{lecture_id}/info")
    Observable<HttpResult<FindRouterLectureModel>> getRouterLecture(
            @Path("lecture_id") int id,
            @QueryMap Map<String, Object> params);


    /** ==============  Operation相关 ============== **/
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/app/operation")
    Observable<HttpResult<AppOperationModel>> getAppOperation(
            @QueryMap Map<String, Object> params);

    //应用版本
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/app/version")
    Observable<HttpResult<AppVersionModel>> getAppVersion(
            @QueryMap Map<String, Object> params);

    //应用内测
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/app/app_beta")
    Observable<HttpResult<PlaySelfModel>> getPlaySelf(
            @QueryMap Map<String, Object> params);

    //应用配置
    @Headers("Domain-Name: lycheer_config")
    @GET("/app/config.json")
    Observable<HttpResult<AppConfigModel>> getAppConfig(
            @QueryMap Map<String, Object> params);

    /** ==============  商品相关 ============== **/
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/coupon/{type}/{type_id}/active_coupons")
    Observable<HttpResult<CouponsModel>> getCoupons(
            @Path("type") String invoiceableType,
            @Path("type_id") int id,
            @QueryMap Map<String, Object> params
    );


    /** ==============  Discuss相关 ============== **/
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/lecture/{lecture_id}/filtered_discuss/list")
    Observable<HttpResult<LectureDiscussModel>> getLectureDiscuss(
            @Path("lecture_id") int lectureId,
            @QueryMap Map<String, Object> params
    );

    /**
     * This uses the same endpoint and parameters as getLectureDiscuss. Only the declared
     * result type differs, so the same response is parsed into LectureDiscussModelV2 instead of
     * LectureDiscussModel. The caller picks the model by picking the method.
     */
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/lecture/{lecture_id}/filtered_discuss/list")
    Observable<HttpResult<LectureDiscussModelV2>> getLectureDiscussV2(
            @Path("lecture_id") int lectureId,
            @QueryMap Map<String, Object> params
    );


    /** ==============  Channel相关 ============== **/
    //获取频道信息
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/channel/{channel_id}/info")
    Observable<HttpResult<ChannelInfoModel>> getChannelInfo(
            @Path("channel_id") int channelId,
            @QueryMap Map<String, Object> params
    );

    //频道时间轴
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/channel/{channel_id}/discusses")
    Observable<HttpResult<StudyNoteMsgList>> getStudyNotes(
            @Path("channel_id") int channelId,
            @QueryMap Map<String, Object> params
    );

    //频道我的笔记
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/channel/{channel_id}/my_discusses")
    Observable<HttpResult<StudyNoteMsgList>> getStudyNotesV2(
            @Path("channel_id") int channelId,
            @QueryMap Map<String, Object> params);

    //频道获取最近学过和正在学习的两个课程
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/channel/{channel_id}/recent_and_start")
    Observable<HttpResult<ChannelStudyListModel>> getChannelStudy(
            @Path("channel_id") int channelId,
            @QueryMap Map<String, Object> params);

    //频道获取课程列表
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/channel/{channel_id}/lecture_list")
    Observable<HttpResult<ChannelLectureListModel>> getChannelLectures(
            @Path("channel_id") int channelId,
            @QueryMap Map<String, Object> params
    );

    //频道获取用户信息
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/channel/{channel_id}/user_channel_info")
    Observable<HttpResult<ChannelUserInfoModel>> getChannelUserInfo(
            @Path("channel_id") int channelId,
            @QueryMap Map<String, Object> params
    );

    //频道推送检查
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/channel/{channel_id}/check_push")
    Observable<HttpResult<PushStateModel>> getPushStateV2(
            @Path("channel_id") int channelId,
            @FieldMap Map<String, Object> params
    );

    //频道推送
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/channel/{channel_id}/push")
    Observable<HttpResult<Object>> updatePushStateV2(
            @Path("channel_id") int channelId,
            @FieldMap Map<String, Object> params
    );

    //订阅频道
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/channel/{channel_id}/subscribe")
    Observable<HttpResult<ChannelSubscribeModel>> getChannelSubscribe(
            @Path("channel_id") int channelId,
            @FieldMap Map<String, Object> params
    );

    //直播间频道列表
    @Headers("Domain-Name: lycheer_admin")
    @GET("/api/liverooms/{id}/channels/list")
    Observable<HttpResult<ChannelBasicListModel>> getChannelBasicList(
            @Path("id") int liveroomId,
            @Query("token") String token,
            @QueryMap Map<String, Object> params
    );

    //频道下可缓存的课程
    @Headers("Domain-Name: lycheer_admin")
    @GET("/api/liverooms/{liveroom_id}/channels/{channelId}/download_lectures")
    Observable<HttpResult<OfflineList>> getOfflineList(
            @Path("liveroom_id") int liveroomId,
            @Path("channelId") int channelId,
            @QueryMap Map<String, String> params
    );

    //批量编辑频道下课程
    @Headers({"Domain-Name: lycheer_admin", "Content-Type: application/json", "Accept: application/json"})
    @POST("api/liverooms/{liveroom_id}/channels/{channel_id}/multi_edit")
    Observable<HttpResult<EditLectureInfo>> editChannelLectures(
            @Path("liveroom_id") int ids,
            @Path("channel_id") int channel_id,
            @Query("token") String token,
            @Body RequestBody RequestBody
    );


    //创建频道下课程
    @Headers("Domain-Name: lycheer_admin")
    @FormUrlEncoded
    @POST("/api/liverooms/{liveroom_id}/channels/{channel_id}/lectures/create")
    Observable<HttpResult<ChannelCreatedResponseModel>> createChannelLecture(
            @Path("liveroom_id") int ids,
            @Path("channel_id") int channelId,
            @Query("token") String token,
            @FieldMap Map<String, Object> params
    );

    //编辑后端课程
    @Headers({"Domain-Name: lycheer_admin", "Content-Type: application/json", "Accept: application/json"})
    @POST("/api/liverooms/{liverooms_id}/lectures/{lecture_id}/modify_class")
    Observable<HttpResult<Object>> postLiveStatus(
            @Path("liverooms_id") int liveroomId,
            @Path("lecture_id") int channelId,
            @Query("token") String token,
            @Body RequestBody RequestBody
    );

    //创建一个客服课程消息
    @Headers("Domain-Name: lycheer_admin")
    @POST("/api/liverooms/lectures/first_create")
    Observable<HttpResult<FirstCreateLectureModel>> createFirstLecture(
            @Query("token") String token,
            @Body RequestBody RequestBody,
            @Query("source") String source);

    //批量创建课程
    @Headers({"Domain-Name: lycheer_admin", "Content-Type: application/json", "Accept: application/json"})
    @POST("api/liverooms/{liveroom_id}/channels/{channel_id}/lectures/multi_create")
    Observable<HttpResult<List<LectureInfo>>> createChannelLectures(
            @Path("liveroom_id") int ids,
            @Path("channel_id") int channel_id,
            @Query("token") String token,
            @Body RequestBody RequestBody);

    //创建购物直播间课程
    @Headers({"Domain-Name: lycheer_admin", "Content-Type: application/json", "Accept: application/json"})
    @POST("/api/liverooms/{liveroom_id}/lectures/create")
    Observable<HttpResult<ChannelCreatedResponseModel>> createLecture(
            @Path("liveroom_id") int liveroomId,
            @Query("client_type") String clientType,
            @Query("token") String token,
            @Body RequestBody body
    );

    //编辑课程
    @Headers("Domain-Name: lycheer_api")
    @Multipart
    @POST("/v1/lecture/{lecture_id}/edit")
    Observable<HttpResult<Object>> uploadFiles(
            @Path("lecture_id") int lectureId,
            @Query("token") String token,
            @PartMap Map<String, RequestBody> params
    );

    //编辑课程（表单）
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/lecture/{lecture_id}/edit")
    Observable<HttpResult<Object>> updateLectureFinance(
            @Path("lecture_id") int lectureId,
            @Query("token") String token,
            @FieldMap Map<String, Object> params
    );

    //测页面准备页的状态
    @Headers("Domain-Name: lycheer_gateway")
    @GET("/config/get_play_info")
    Observable<LiveResult<PlayUrlModel>> getPlayUrl(
            @Query("token") String token,
            @QueryMap Map<String, Object> params);

    //准备页获取腾讯IMSign
    @Headers("Domain-Name: lycheer_gateway")
    @GET("/tic/auth/get_user_sign")
    Observable<LiveResult<HashMap<String, Object>>> getUserSign(
            @Query("token") String token,
            @QueryMap Map<String, Object> params);

    //准备页获取拉流状态
    @Headers("Domain-Name: lycheer_gateway")
    @GET("/tic/live/get_stream_state")
    Observable<LiveResult<HashMap<String, Object>>> getStreamInfo(
            @Query("token") String token,
            @QueryMap Map<String, Object> params);


    //获取直播视频设置
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/query_settings")
    Observable<HttpResult<LiveVideoSetting>> getLiveVideoSetting(
            @Query("token") String token,
            @QueryMap Map<String, Object> params);


    /** ==============  Feedback相关 ============== **/
    @POST("https://m.app.example/api/complain/")
    Observable<HttpResult<FeedBackModel>> submitFeedback(
            @Query("token") String token,
            @Body RequestBody body);


    /** ==============  微课播放相关 ============== **/
    //移动幻灯片
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/lecture/move_ppt")
    Observable<HttpResult<Object>> movePpt(
            @FieldMap Map<String, Object> params
    );


    /** ==============  Lecture相关 ============== **/
    //获取课程信息
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/lecture/{lecture_id}/info")
    Observable<HttpResult<LectureInfoModel>> getLectureInfo(
            @Path("lecture_id") int lectureId,
            @QueryMap Map<String, Object> params
    );

    //课程音频解析
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/lecture/{lecture_id}/audio/info")
    Observable<HttpResult<LectureAudioModel>> getLectureAudio(
            @Path("lecture_id") int lectureId,
            @QueryMap Map<String, Object> params
    );

    //课程删除校验
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/lecture/{lecture_id}/check_delete")
    Observable<HttpResult<Object>> checkLectureDeletable(
            @Path("lecture_id") int lectureId,
            @FieldMap Map<String, Object> params
    );

    //删除课程
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/lecture/{lecture_id}/delete")
    Observable<HttpResult<Object>> deleteLecture(
            @Path("lecture_id") int lectureId,
            @FieldMap Map<String, Object> params
    );

    //课程推送检查
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/lecture/{lecture_id}/check_push")
    Observable<HttpResult<PushStateModel>> getPushState(
            @Path("lecture_id") int lectureId,
            @FieldMap Map<String, Object> params
    );

    //课程推送
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/lecture/{lecture_id}/push")
    Observable<HttpResult<Object>> pushLecture(
            @Path("lecture_id") int lectureId,
            @FieldMap Map<String, Object> params
    );

    //课程密码校验
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/lecture/{lecture_id}/check_password")
    Observable<HttpResult<LectureAccessModel>> getLectureAccessRaw(
            @Path("lecture_id") int lectureId,
            @FieldMap Map<String, Object> params
    );

    //删除频道
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/channel/{channel_id}/delete")
    Observable<HttpResult<Object>> deleteChannel(
            @Path("channel_id") int lectureId,
            @FieldMap Map<String, Object> params
    );

    //添加频道
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/liveroom/{liveroom_id}/add_channel")
    Observable<HttpResult<Map>> addChannel(
            @Path("liveroom_id") int lectureId,
            @FieldMap Map<String, Object> params
    );

    //获取文档上传参数
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/classroom/{lecture_id}/material/add_doc_material_sign")
    Observable<HttpResult<MaterialSign>> getMaterialSign(
            @Path("lecture_id") int lectureId,
            @QueryMap Map<String, Object> params
    );

    //文档上传
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/material/upload_doc")
    Observable<HttpResult<MaterialInfo.Material>> uploadDocMaterial(
            @Path("lecture_id") int lectureId,
            @FieldMap Map<String, Object> params
    );


    //老师设置幻灯片
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/ppt/{ppt_id}/select")
    Observable<HttpResult<Object>> selectPpt(
            @Path("lecture_id") int lectureId,
            @Path("ppt_id") int pptID,
            @FieldMap Map<String, Object> params
    );

    //删除幻灯片
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/ppt/{ppt_id}/delete")
    Observable<HttpResult<Object>> deletePpt(
            @Path("lecture_id") int lectureId,
            @Path("ppt_id") int pptID,
            @FieldMap Map<String, Object> params
    );

    //获取幻灯片列表
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/classroom/{lecture_id}/ppt/list")
    Observable<HttpResult<PPTS>> getPpts(
            @Path("lecture_id") int lectureId,
            @QueryMap Map<String, Object> params
    );

    //添加幻灯片
    @Headers("Domain-Name: lycheer_api")
    @Multipart
    @POST("/v1/classroom/{lecture_id}/ppt/add")
    Observable<HttpResult<PPTS>> uploadPpt(
            @Path("lecture_id") int lectureId,
            @Part MultipartBody.Part partFile,
            @PartMap Map<String, RequestBody> partMap
    );

    //获取课堂内卡片信息
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/classroom/{lecture_id}/card/list")
    Observable<HttpResult<CardInfo>> getCard(
            @Path("lecture_id") int lectureId,
            @QueryMap Map<String, Object> params
    );

    //获取直播间课堂卡片信息
    @Headers("Domain-Name: lycheer_admin")
    @GET("/api/liverooms/{liveroom_id}/classroom/{lecture_id}/card_info")
    Observable<HttpResult<LiveCardInfoModel>> getLiveCards(
            @Path("liveroom_id") int liveroomId,
            @Path("lecture_id") int lectureId,
            @Query("token") String token,
            @Query("liveroom_ids") String liveroomIds,
            @Query("channel_ids") String channelIds,
            @Query("lecture_ids") String lectureIds,
            @Query("coupon_ids") String couponIds
    );

    /**
     * This returns LiveMessageModel, the same type getLiveMessagesSimple returns for
     * /message_and_discuss/list, so both responses are parsed into one model class.
     */
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/classroom/{lecture_id}/message/list")
    Observable<HttpResult<LiveMessageModel>> getLiveMessages(
            @Path("lecture_id") int lectureId,
            @QueryMap Map<String, Object> params
    );

    /**
     * This sends one file part plus the text parts in partMap. Retrofit skips a null partFile, so
     * this method can also post text only. But if partFile is null and partMap is empty, the
     * multipart body has no parts, and OkHttp throws IllegalStateException while building it. It
     * targets the same path as sendMessage.
     */
    @Headers("Domain-Name: lycheer_api")
    @Multipart
    @POST("/v1/classroom/{lecture_id}/message/send")
    Observable<HttpResult<SendMessageModel>> sendMultipart(
            @Path("lecture_id") int lectureId,
            @Part MultipartBody.Part partFile,
            @PartMap Map<String, RequestBody> partMap);

    /**
     * This is the text-only variant of sendMultipart on the same path. Every part comes
     * from partMap, keyed by part name. An empty map leaves the multipart body with no parts,
     * which OkHttp rejects with IllegalStateException. A null map, key or value throws
     * IllegalArgumentException.
     */
    @Headers("Domain-Name: lycheer_api")
    @Multipart
    @POST("/v1/classroom/{lecture_id}/message/send")
    Observable<HttpResult<SendMessageModel>> sendMessage(
            @Path("lecture_id") int lectureId,
            @PartMap Map<String, RequestBody> partMap
    );


    //完善并押注问题的答案
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/set_option")
    Observable<HttpResult<OptionsModel>> setOption(
            @Path("lecture_id") int lectureId,
            @FieldMap Map<String, Object> params);


    @Headers("Domain-Name: lycheer_api")
    @POST("/v1/classroom/{lecture_id}/message/{message_id}/option/{option_id}/answer")
    Observable<HttpResult<Object>> answerOption(
            @Path("lecture_id") int lectureId,
            @Path("message_id") int messageId,
            @Path("option_id") int optionId
    );


    //发送讨论
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/discuss/send")
    Observable<HttpResult<Object>> postSignedForm(
            @Path("lecture_id") int lectureId,
            @FieldMap Map<String, Object> params,
            @Query("token") String token);

    //微信支付信息
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/pay/wxpay")
    Observable<HttpResult<WechatPayInfo>> getWechatPayInfo(
            @QueryMap Map<String, Object> params);


    //课堂邀请卡
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/broadcast")
    Observable<HttpResult<Object>> broadcast(
            @Path("lecture_id") int lectureId,
            @FieldMap Map<String, Object> params);

    //课堂签到开启
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/checkin/create")
    Observable<HttpResult<Object>> createCheckin(
            @Path("lecture_id") int lectureId,
            @FieldMap Map<String, Object> params);


    //课堂签到
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/checkin/{checkin_id}")
    Observable<HttpResult<CheckInfo>> checkIn(
            @Path("lecture_id") int lectureId,
            @Path("checkin_id") int checkInId,
            @FieldMap Map<String, Object> params);

    //课堂签到记录
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/classroom/{lecture_id}/checkin/{checkin_id}/record")
    Observable<HttpResult<CheckinListInfo>> getCheckinList(
            @Path("lecture_id") int lectureId,
            @Path("checkin_id") int checkInId,
            @QueryMap Map<String, Object> params);

    //获取上传文件的信息
    @Headers("Domain-Name: lycheer_new_api")
    @GET("/media/upload_with_cos")
    Observable<UploadSign> getUploadSign(
            @QueryMap Map<String, Object> params
    );

    //上传文件
    @Headers("Domain-Name: lycheer_api")
    @Multipart
    @POST("/v1/classroom/{lecture_id}/material/add")
    Observable<HttpResult<MaterialInfo>> submitMaterial(
            @Path("lecture_id") int lectureId,
            @Part MultipartBody.Part partFile,
            @PartMap Map<String, RequestBody> partMap
    );

    /**
     * This matches submitMaterial in path, headers and parameters. The file part is skipped
     * when null, but a null file together with an empty partMap leaves no parts, and building the
     * body then fails.
     */
    @Headers("Domain-Name: lycheer_api")
    @Multipart
    @POST("/v1/classroom/{lecture_id}/material/add")
    Observable<HttpResult<MaterialInfo>> uploadMaterial(
            @Path("lecture_id") int lectureId,
            @Part MultipartBody.Part partFile,
            @PartMap Map<String, RequestBody> partMap
    );


    /**
     * This has the same verb, path and parameters as getMaterialV3; only the annotation order
     * differs, and Retrofit ignores that. This client also posts multipart bodies to the same path
     * through submitMaterial and uploadMaterial. A change to the request this path
     * takes has to be made in every one of these variants.
     */
    @FormUrlEncoded
    @Headers("Domain-Name: lycheer_api")
    @POST("/v1/classroom/{lecture_id}/material/add")
    Observable<HttpResult<MaterialInfo>> getMaterialV2(
            @Path("lecture_id") int lectureId,
            @FieldMap Map<String, Object> fields
    );


    /**
     * This is the form-encoded twin of getMaterialV2 and builds an identical request for
     * identical arguments. An empty fields map still produces a POST with an empty form body; a
     * null map throws IllegalArgumentException.
     */
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/material/add")
    Observable<HttpResult<MaterialInfo>> getMaterialV3(
            @Path("lecture_id") int lectureId,
            @FieldMap Map<String, Object> fields
    );

    /**
     * The line comment between the annotations has no effect on them. The token argument and the
     * map are both added as query parameters, token first, because Retrofit applies arguments in
     * their declared order. If params also holds a "token" key, the URL carries token twice, since
     * Retrofit adds parameters and never replaces one. A null token is simply left out, while a
     * null map throws IllegalArgumentException.
     */
    @Headers("Domain-Name: lycheer_api")
    //课堂获取音乐
    @GET("/v1/classroom/{lecture_id}/recommend_content/list")
    Observable<HttpResult<LiveRecommendModel>> getLiveRecommend(
            @Path("lecture_id") int lectureId,
            @Query("token") String token,
            @QueryMap Map<String, Object> params
    );

    //设置音乐为预选
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/material/{material_id}/edit")
    Observable<HttpResult<MaterialInfo>> editMaterial(
            @Path("lecture_id") int lectureId,
            @Path("material_id") int materialId,
            @FieldMap Map<String, Object> params
    );

    //删除素材
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/material/{material_id}/delete")
    Observable<HttpResult<MaterialInfo.Material>> deleteMaterial(
            @Path("lecture_id") int lectureId,
            @Path("material_id") int materialId,
            @FieldMap Map<String, Object> params
    );

    //获取视频列表，文档列表
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/classroom/{lecture_id}/material/list")
    Observable<HttpResult<MaterialInfo>> getMaterialList(
            @Path("lecture_id") int lectureId,
            @QueryMap Map<String, Object> params
    );

    //老师发送视频给学生
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/material/{material_id}/send")
    Observable<HttpResult<Object>> sendMaterial(
            @Path("lecture_id") int lectureId,
            @Path("material_id") int materialId,
            @FieldMap Map<String, Object> params
    );

    //课堂讨论
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/discuss/send")
    Observable<HttpResult<Map<String, DiscussModel>>> sendDiscuss(
            @Path("lecture_id") int lectureId,
            @FieldMap Map<String, Object> params,
            @Query("token") String token);


    /**
     * This reads the whole discussion list for a lecture, shaped by whatever the query map holds.
     * getDiscussMsgListSimple parses into the same DiscussMsgList model, but it reads one
     * message's related_discuss path and takes no map, so it cannot send any extra query
     * parameters. A null map, key or value here throws IllegalArgumentException.
     */
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/classroom/{lecture_id}/discuss/list")
    Observable<HttpResult<DiscussMsgList>> getDiscussMsgList(
            @Path("lecture_id") int lectureId,
            @QueryMap Map<String, Object> params
    );

    //消息相关的讨论
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/classroom/{lecture_id}/message/{message_id}/related_discuss")
    Observable<HttpResult<DiscussMsgList>> getDiscussMsgListSimple(
            @Path("lecture_id") int lectureId,
            @Path("message_id") int messageId
    );


    /**
     * This posts the form fields in params to the publish path of one discussion, for example
     * /v1/classroom/5/discuss/9/publish. An empty map still sends a POST with an empty form body.
     * A null map, key or value throws IllegalArgumentException. Values that are not strings are
     * sent through toString(), so Boolean true is sent as the text true.
     */
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/discuss/{discuss_id}/publish")
    Observable<HttpResult<Object>> publishDiscuss(
            @Path("lecture_id") int lectureId,
            @Path("discuss_id") int discussId,
            @FieldMap Map<String, Object> params
    );

    /**
     * This targets a message id under the lecture, while deleteDiscuss on the discussion path
     * targets a discussion id. Both are plain ints, so passing a discussion id here builds a valid
     * URL for a different resource. The form body is encoded from params, and an '&' inside a
     * value is escaped as %26, so it cannot start a new field.
     */
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/message/{message_id}/delete")
    Observable<HttpResult<Object>> deleteMessage(
            @Path("lecture_id") int lectureId,
            @Path("message_id") int messageId,
            @FieldMap Map<String, Object> params);

    /**
     * This is a form-encoded delete on the same path as postActionSimple, which appends an
     * empty "?" and sends no body. This variant sends whatever params holds in the form body.
     */
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/discuss/{discuss_id}/delete")
    Observable<HttpResult<Object>> deleteDiscuss(
            @Path("lecture_id") int lectureId,
            @Path("discuss_id") int discussId,
            @FieldMap Map<String, Object> params);

    /**
     * The order of the annotations does not matter to Retrofit. Both ids go into the path, so
     * lecture 7 and account 12 give POST /v1/lecture/7/lecturer/12/update, and params supplies the
     * form fields that carry the changes. Each call names exactly one account. Updating several
     * lecturer accounts of the same lecture takes one call per account.
     */
    @FormUrlEncoded
    @Headers("Domain-Name: lycheer_api")
    @POST("/v1/lecture/{lecture_id}/lecturer/{account_id}/update")
    Observable<HttpResult<Object>> updateLecture(
            @Path("lecture_id") int lectureId,
            @Path("account_id") int accountId,
            @FieldMap Map<String, Object> params
    );

    /**
     * The only per-call inputs are the two ids, so lecture 5 and discussion 9 give POST
     * /v1/classroom/5/discuss/9/delete?. postAction with isLike set to "delete" builds exactly
     * this request, so the two methods are interchangeable for that value. Retrofit accepts the
     * trailing "?" because the query part contains no {} placeholder.
     */
    @Headers("Domain-Name: lycheer_api")
    @POST("/v1/classroom/{lecture_id}/discuss/{discuss_id}/delete?")
    Observable<HttpResult<Object>> postActionSimple(
            @Path("lecture_id") int lectureId,
            @Path("discuss_id") int discussId
    );


    /**
     * is_like fills a whole path segment, so the last segment is whatever string the caller
     * passes. Retrofit percent-encodes it, so a "/" inside isLike becomes %2F and does not add a
     * segment. A null isLike throws IllegalArgumentException before anything is sent. As in
     * postActionSimple, there are no fields and no token, the POST body is empty, and the
     * trailing "?" adds an empty query.
     */
    @Headers("Domain-Name: lycheer_api")
    @POST("/v1/classroom/{lecture_id}/discuss/{discuss_id}/{is_like}?")
    Observable<HttpResult<Object>> postAction(
            @Path("lecture_id") int lectureId,
            @Path("discuss_id") int discussId,
            @Path("is_like") String isLike
    );

    // 将某条消息标为已读
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/message/{message_id}/mark")
    Observable<HttpResult<Object>> markClassroomMessage(
            @Path("lecture_id") int lectureId,
            @Path("message_id") int messageId,
            @Query("token") String token,
            @FieldMap Map<String, String> params
    );

    // 将某条消息标为重点或取消
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/message/{message_id}/mark")
    Observable<HttpResult<Object>> setMark(
            @Path("lecture_id") int lectureId,
            @Path("message_id") int messageId,
            @Query("token") String token,
            @FieldMap Map<String, Object> params
    );

    // 给消息点赞
    @Headers({"Domain-Name: lycheer_api", "Content-Type: application/json", "Accept: application/json"})
    @POST("/v1/classroom/{lecture_id}/message/{message_id}/like")
    Observable<HttpResult<Object>> setLike(
            @Path("lecture_id") int lectureId,
            @Path("message_id") int messageId,
            @Query("token") String token,
            @Body RequestBody RequestBody
    );

    /** ==============  Classroom回顾相关 ============== **/
    // 取得课堂回顾需要的信息
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/classroom/{lecture_id}/message_and_discuss/list?")
    Observable<HttpResult<LiveMessageModel>> getLiveMessagesSimple(
            @Path("lecture_id") int lectureId,
            @Query("token") String token,
            @QueryMap Map<String, Object> params
    );

    // 获取转发海报
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/sharecard/{target_id}/info")
    Observable<HttpResult<ShareCardInfo>> getShareCard(
            @Path("target_id") int targetId,
            @QueryMap Map<String, Object> params,
            @Query("token") String token
    );

    // 获取转发海报主题
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/sharecard/{target_id}/all_theme")
    Observable<HttpResult<ShareCardInfo>> getShareCardThemes(
            @Path("target_id") int targetId,
            @QueryMap Map<String, Object> params
    );

    // 上传自定义海报
    @Headers("Domain-Name: lycheer_api")
    @Multipart
    @POST("/v1/sharecard/{target_id}/upload_custom")
    Observable<HttpResult<ShareCardInfo>> uploadShareCard(
            @Path("target_id") int targetId,
            @Part MultipartBody.Part partFile,
            @PartMap Map<String, RequestBody> partMap
    );

    // 重制海报自定义
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/sharecard/{target_id}/reset_custom")
    Observable<HttpResult<Object>> resetShareCardCustom(
            @Path("target_id") int targetId,
            @FieldMap Map<String, Object> params
    );

    // 切换海报主题
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/sharecard/{target_id}/change_theme")
    Observable<HttpResult<ShareCardInfo>> changeShareCardTheme(
            @Path("target_id") int targetId,
            @FieldMap Map<String, Object> params
    );

    // 发送咨询消息
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/messages/consult/{target_id}")
    Observable<HttpResult<Object>> sendConsult(
            @Path("target_id") int targetId,
            @FieldMap Map<String, Object> params,
            @Query("token") String token
    );

    /** ==============  支付接口相关 ============== **/
    // 领取优惠券
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/coupon/app_accept_coupon")
    Observable<HttpResult<AppAcceptCouponModel>> getAppAcceptCoupon(
            @FieldMap Map<String, Object> params
    );

    // 领取优惠券
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/coupon/accept")
    Observable<HttpResult<AppAcceptCouponModel>> getAcceptCoupon(
            @FieldMap Map<String, Object> params
    );

    /** ==============  搜索相关 ============== **/
    // 搜索推荐信息
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/board/search/recommends")
    Observable<HttpResult<SearchResultModel>> searchLectures(
            @QueryMap Map<String, Object> params
    );

    // 搜索
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/board/search")
    Observable<HttpResult<SearchResultModel>> searchLecturesV2(
            @QueryMap Map<String, Object> params
    );

    /** ==============  直播记录相关 ============== **/
    // 取得自己直播的所有课程
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/personal_center/my_weike/{account_id}/my_lectures")
    Observable<HttpResult<MyLecturesModel>> getMyLectures(
            @Path("account_id") int accountId,
            @QueryMap Map<String, Object> params,
            @Query("token") String token
    );

    // 讲师直播记录
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/history/lecturer_record_v1")
    Observable<HttpResult<LectureListModel>> getLectureListByMap(
            @QueryMap Map<String, Object> params
    );

    //邀请好友卡片
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/personal_center/medal/create_mdeal_invite_card")
    Observable<HttpResult<LearnShare>> getLearnShare(
            @Query("token") String token, @QueryMap Map<String, Object> params);


    //学习分享卡片
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/personal_center/my_weike/{account_id}/learn_stat_share")
    Observable<HttpResult<LearnShare>> getLearnShareV2(
            @Path("account_id") int accountId,
            @Query("token") String token, @QueryMap Map<String, Object> params);

    // 邀请码
    @Headers({"Domain-Name: lycheer_api", "Content-Type: application/json", "Accept: application/json"})
    @POST("/v1/personal_center/medal/{account_id}/receive")
    Observable<HttpResult<ReceiveLecture>> receiveMedal(
            @Path("account_id") int accountId,
            @Query("token") String token,
            @Body RequestBody RequestBody
    );

    // 领取勋章
    @Headers({"Domain-Name: lycheer_api", "Content-Type: application/json", "Accept: application/json"})
    @POST("/v1/personal_center/medal/{account_id}/receive")
    Observable<HttpResult<Object>> postMedal(
            @Path("account_id") int accountId,
            @Query("token") String token,
            @Body RequestBody RequestBody
    );

    //邀请码
    @Headers("Domain-Name: lycheer_api")
    @POST("/v1/personal_center/my_weike/{account_id}/receive_exclusive_lecture")
    Observable<HttpResult<ReceiveLecture>> getReceiveLecture(
            @Path("account_id") int accountId,
            @Query("token") String token);

    // 取得自己听的所有课程
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/personal_center/my_weike/{account_id}/history_lectures")
    Observable<HttpResult<HistoryLecturesModel>> getHistoryLectures(
            @Path("account_id") int accountId,
            @QueryMap Map<String, Object> params,
            @Query("token") String token
    );

    // 取得支付订单记录
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/personal_center/my_weike/{account_id}/pay_invoice_record")
    Observable<HttpResult<PayInvoiceRecordModel>> getPayInvoiceRecords(
            @Path("account_id") int accountId,
            @QueryMap Map<String, Object> params,
            @Query("token") String token
    );

    // 学习统计
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/personal_center/my_weike/{account_id}/learn_stat")
    Observable<HttpResult<LearnStatModel>> getLearnStat(
            @Path("account_id") int accountId,
            @Query("token") String token);

    /**
     * This uses the same path and form fields as saveFavourite. The only difference is that this
     * one parses the payload into FavouriteModel, while saveFavourite keeps it as an untyped
     * Object. The delete side mirrors the pair with removeFavourite and deleteFavourite. A change
     * to the request shape of /v1/favourite/add must be made in both methods.
     */
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/favourite/add")
    Observable<HttpResult<FavouriteModel>> addFavourite(
            @FieldMap Map<String, Object> params
    );

    //收藏课程
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/favourite/add")
    Observable<HttpResult<Object>> saveFavourite(
            @FieldMap Map<String, Object> params
    );

    //取消收藏课程
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/favourite/delete")
    Observable<HttpResult<FavouriteModel>> removeFavourite(
            @FieldMap Map<String, Object> params
    );


    /** ==============  我的课表相关 ============== **/
    // 获取课程体验积分
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/personal_center/learn_calendar/{account_id}/obtain_score/lecture_experience")
    Observable<HttpResult<Object>> getLectureExperience(
            @Path("account_id") int accountId,
            @Query("token") String token
    );

    /** ==============  红包相关 ============== **/
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/redpack/{redpacket_id}/grab")
    Observable<HttpResult<RedpacketInfo>> grabRedpacket(
            @Path("lecture_id") int lectureId,
            @Path("redpacket_id") int redpacketId,
            @FieldMap Map<String, Object> params);

    /**
     * This reads the record of one red packet in a lecture, while grabRedpacket posts to the
     * sibling /grab path with the same two ids. The ids fill the path in the order lecture, red
     * packet, so 5 and 30 give /v1/classroom/5/redpack/30/record. A null query map, or a null key
     * or value in it, throws IllegalArgumentException.
     */
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/classroom/{lecture_id}/redpack/{redpacket_id}/record")
    Observable<HttpResult<RedpacketListInfo>> getRedpacketList(
            @Path("lecture_id") int lectureId,
            @Path("redpacket_id") int redpacketId,
            @QueryMap Map<String, Object> params);

    //发卡
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/classroom/{lecture_id}/card/send")
    Observable<HttpResult<Object>> sendCard(
            @Path("lecture_id") int lectureId,
            @FieldMap Map<String, Object> params
    );


    //取得最近学习课程
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/history/classroom_v1")
    Observable<HttpResult<RecentStudyLectureListModel>> getRecentStudy(
            @QueryMap Map<String, Object> params);

    //上传设备信息
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/app/upload_device_info")
    Observable<HttpResult<Object>> uploadDeviceInfo(
            @FieldMap Map<String, Object> params);


    //获取推荐列表
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/index/recommend")
    Observable<HttpResult<Recommends>> getRecommends(
            @QueryMap Map<String, Object> params);

    //获取推荐频道
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/recommend/channels")
    Observable<HttpResult<Recommends>> getRecommendsV2(
            @QueryMap Map<String, Object> params);


    //获取推荐课程
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/recommend/lectures")
    Observable<HttpResult<Recommends>> getRecommendsV3(
            @QueryMap Map<String, Object> params);


    //用户关注直播间
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/liveroom/{liveroom_id}/follow")
    Observable<HttpResult<Object>> followLiveroom(
            @Path("liveroom_id") int liveId,
            @FieldMap Map<String, Object> params
    );

    //用户取消关注直播间
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/liveroom/{liveroom_id}/unfollow")
    Observable<HttpResult<Object>> unfollowLiveroom(
            @Path("liveroom_id") int liveId,
            @FieldMap Map<String, Object> params
    );

    //关注课程
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/lecture/{lecture_id}/subscribe")
    Observable<HttpResult<Object>> subscribeLecture(
            @Path("lecture_id") int liveId,
            @FieldMap Map<String, Object> params
    );

    //退款中数
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/liveroom/{liveroom_id}/invoice/refunding_count")
    Observable<HttpResult<RefundCountModel>> getRefundCount(
            @Path("liveroom_id") int liveId,
            @QueryMap Map<String, Object> params
    );

    //查询退款列表
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/liveroom/{liveroom_id}/invoice/refund_list")
    Observable<HttpResult<RefundListModel>> getRefundList(
            @Path("liveroom_id") int liveId,
            @QueryMap Map<String, Object> params
    );


    //查询退款列表
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/liveroom/{liveroom_id}/invoice/refunding_list")
    Observable<HttpResult<RefundListModel>> getRefundHistory(
            @Path("liveroom_id") int liveId,
            @QueryMap Map<String, Object> params
    );

    //同意退款
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/invoice/{invoice_id}/refund/agree")
    Observable<HttpResult<Object>> agreeRefund(
            @Path("invoice_id") int invoiceId,
            @FieldMap Map<String, Object> params
    );

    //拒绝退款
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/invoice/{invoice_id}/refund/reject")
    Observable<HttpResult<Object>> rejectRefund(
            @Path("invoice_id") int invoiceId,
            @FieldMap Map<String, Object> params
    );


    //获取评论未查看信息
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/liveroom/{liveroom_id}/discuss_unread_count")
    Observable<HttpResult<DiscussCountModel>> getDiscussCount(
            @Path("liveroom_id") int liveroomId,
            @QueryMap Map<String, Object> params
    );


    //查询直播间评论列表
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/liveroom/{liveroom_id}/discuss_list")
    Observable<HttpResult<LiveroomCommentListModel>> getCommentList(
            @Path("liveroom_id") int liveroomId,
            @QueryMap Map<String, Object> params
    );


    @FormUrlEncoded
    @POST("/api/liverooms/{liveroom_id}/config/edit_objects")
    @Headers("Domain-Name: lycheer_admin")
    Observable<HttpResult<LiveroomEditObjectModel>> editLiveroomObject(
            @Path("liveroom_id") int liveroomId,
            @Query("token") String token,
            @Field("obj_type") String type,
            @Field("obj_ids[]") int[] ids
    );


    //编辑直播间配置列表
    @POST("/api/liverooms/{liveroom_id}/config/banners/{banner_id}/n_edit")
    @Headers("Domain-Name: lycheer_admin")
    @FormUrlEncoded
    Observable<HttpResult<LiveroomBannerEditModel>> editBanner(
            @Path("liveroom_id") int liveroomId,
            @Path("banner_id") int bannerId,
            @Query("token") String token,
            @FieldMap Map<String, Object> params
    );

    //删除直播间配置
    @GET("/api/liverooms/{liveroom_id}/config/banners/{banner_id}/delete")
    @Headers("Domain-Name: lycheer_admin")
    Observable<HttpResult<LiveroomConfigLectureListModel>> deleteLiveroomBanner(
            @Path("liveroom_id") int liveroomId,
            @Path("banner_id") int bannerId,
            @Query("token") String token
    );

    //删除直播间配置
    @GET("/api/liverooms/{liveroom_id}/config/banners/{banner_id}/delete")
    @Headers("Domain-Name: lycheer_admin")
    Observable<HttpResult<Object>> deleteBanner(
            @Path("liveroom_id") int liveroomId,
            @Path("banner_id") int bannerId,
            @Query("token") String token
    );

    /**
     * The three path ids locate a lecture inside a channel inside a liveroom, so 1, 2 and 3 give
     * /api/liverooms/1/channels/2/lectures/3/audio/upload. The body is form-encoded from params,
     * not multipart, so every value is sent as the text of its toString(). The token goes into the
     * query string, separate from the form fields.
     */
    @Headers("Domain-Name: lycheer_admin")
    @FormUrlEncoded
    @POST("/api/liverooms/{liveroom_id}/channels/{channel_id}/lectures/{lecture_id}/audio/upload")
    Observable<HttpResult<Object>> uploadRecording(
            @Path("liveroom_id") int liveroomId,
            @Path("channel_id") int channelId,
            @Path("lecture_id") int lectureId,
            @Query("token") String token,
            @FieldMap Map<String, Object> params
    );

    //直播间配置列表
    @GET("/api/liverooms/{liveroom_id}/config/banners/list")
    @Headers("Domain-Name: lycheer_admin")
    Observable<HttpResult<LiveroomBannerListModel>> getBannerList(
            @Path("liveroom_id") int liveroomId,
            @Query("token") String token
    );

    //直播间配置的频道列表
    @GET("/api/liverooms/{liveroom_id}/config/channels/list")
    @Headers("Domain-Name: lycheer_admin")
    Observable<HttpResult<LiveroomConfigChannelListModel>> getConfigChannelList(
            @Path("liveroom_id") int liveroomId,
            @Query("token") String token
    );

    //直播间配置的课程列表
    @GET("/api/liverooms/{liveroom_id}/config/lectures/list")
    @Headers("Domain-Name: lycheer_admin")
    Observable<HttpResult<LiveroomConfigLectureListModel>> getConfigLectureList(
            @Path("liveroom_id") int liveroomId,
            @Query("token") String token
    );

    //新人礼包
    @GET("/v1/personal_center/my_weike/{account_id}/new_people_identity")
    @Headers("Domain-Name: lycheer_api")
    Observable<HttpResult<BagsModel>> getBags(
            @Path("account_id") int accountId,
            @Query("version") String version,
            @Query("token") String token
    );


    @Headers("Domain-Name: lycheer_api")
    @POST("/v1/personal_center/my_weike/{account_id}/delete_lecture_record/{lecture_id}/{record_type}")
    Observable<HttpResult<DeleteLectureModel>> deleteLectureRecord(
            @Path("account_id") int accountId,
            @Path("lecture_id") int lectureID,
            @Path("record_type") String recordType,
            @Query("token") String token
    );

    @Headers({"Domain-Name: lycheer_api", "Content-Type: application/json", "Accept: application/json"})
    @POST("/v1/personal_center/my_weike/{account_id}/new_people_choice")
    Observable<HttpResult<Object>> postNewPeopleChoice(
            @Path("account_id") int accountId,
            @Query("token") String token,
            @Body RequestBody RequestBody
    );

    //获取直播间盲盒的列表
    @GET("/api/liverooms/{liveroom_id}/boxes/{box_id}/list")
    @Headers("Domain-Name: lycheer_admin")
    Observable<HttpResult<BoxListModel>> getBoxList(
            @Path("liveroom_id") int liveroomId,
            @Path("box_id") int box_id,
            @Query("token") String token,
            @QueryMap Map<String, Object> params
    );

    //获取直播间盲盒的列表
    @GET("/api/liverooms/{liveroom_id}/boxes/show_list")
    @Headers("Domain-Name: lycheer_admin")
    Observable<HttpResult<BoxShowListModel>> getBoxShowList(
            @Path("liveroom_id") int liveroomId,
            @Query("token") String token,
            @QueryMap Map<String, Object> params
    );

    //查询直播数据列表
    @GET("/v1/datacenter/liveroom_data/{liveroom_id}")
    @Headers("Domain-Name: lycheer_api")
    Observable<HttpResult<LiveroomDataCenterModel>> getDataCenter(
            @Path("liveroom_id") int liveroomId,
            @QueryMap Map<String, Object> params
    );


    //管理讨论
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/lecture/{lecture_id}/discuss/{parent_discuss_id}/manage")
    Observable<HttpResult<Object>> manageDiscuss(
            @Path("lecture_id") int lectureId,
            @Path("parent_discuss_id") int parentId,
            @FieldMap Map<String, Object> params
    );

    //私密回复讨论
    @Headers("Domain-Name: lycheer_api")
    @FormUrlEncoded
    @POST("/v1/lecture/{lecture_id}/discuss/{parent_discuss_id}/private_reply")
    Observable<HttpResult<Object>> replyDiscussPrivately(
            @Path("lecture_id") int lectureId,
            @Path("parent_discuss_id") int parentId,
            @FieldMap Map<String, Object> params
    );

    //授权登陆
    @Headers("Domain-Name: lycheer_auth")
    @POST("/oauth2/auth/{auth_method}")
    Observable<HttpResult<LoginModel>> loginWithBody(
            @Path("auth_method") String authMethod,
            @Body RequestBody RequestBody);

    //手机或邮箱登录
    @FormUrlEncoded
    @Headers("Domain-Name: lycheer_auth")
    @POST("/oauth2/auth/phone")
    Observable<HttpResult<LoginModel>> login(@FieldMap Map<String, Object> params);


    //发送手机验证码
    @FormUrlEncoded
    @Headers("Domain-Name: lycheer_auth")
    @POST("/oauth2/auth/phone/send_verify_code")
    Observable<HttpResult<Object>> sendVerifyCode(@FieldMap Map<String, Object> params);


    //获取AccessToken
    @Headers("Domain-Name: lycheer_auth")
    @GET("/oauth2/access_token?client_id=YOUR_CLIENT_ID&grant_type=cookie")
    Observable<Map> fetchAccessToken();

    //获取音乐列表
    @GET
    Observable<HttpResult<List<Music>>> getMusicList(@NonNull @Url String url);

    //获取流文件
    @GET
    @Streaming
    Observable<ResponseBody> downloadFile(@NonNull @Url String url);

    //绑定手机号
    @FormUrlEncoded
    @Headers("Domain-Name: lycheer_api")
    @POST("/v1/account/telephone/bind?webview=1")
    Observable<HttpResult<Object>> bindPhone(@Field("phone_number") String phone_number, @Field("sms_code") String sms_code, @Field("zone") String zone);


    //发送绑定手机号短信
    @FormUrlEncoded
    @Headers("Domain-Name: lycheer_api")
    @POST("/v1/account/telephone/send_bind_sms")
    Observable<HttpResult<Object>> sendBindPhoneSms(@Field("phone_number") String phone_number, @Field("zone") String zone);


    //生成幸运卡券
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/coupon/luck_coupon/generate/{invoice_id}")
    Observable<HttpResult<BaseShareInfoModel>> generateLuckCoupon(
            @Path("invoice_id") long invoiceId,
            @QueryMap Map<String, Object> params);

    //检查能否生成幸运卡券
    @Headers("Domain-Name: lycheer_api")
    @GET("/v1/coupon/luck_coupon/check_can_luck_coupon/{invoice_id}")
    Observable<HttpResult<Object>> checkCanLuckCoupon(
            @Path("invoice_id") long invoiceId,
            @QueryMap Map<String, Object> params);
}
