/*
 * A diagnostic screen that fires a set of API requests and appends each outcome as a line of text
 * to a TextView. On creation it shows the account id and user agent, then checks the user center,
 * home page and app config, each writing into its own TextView. A button reads either a bare
 * numeric id or a shared link from et_lecture. parseLink turns the link path into a (kind, id)
 * pair, and a loader for that kind appends every result to tv_lecture_content. The TextViews are
 * the only shared state. Lines appear as each callback fires, not in the order the calls were
 * made.
 */
package com.calvonia.settings.activity

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView
import com.calvonia.R
import com.calvonia.AppCache
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.util.InviteParamsUtil
import com.calvonia.channel.model.ChannelInfoModel
import com.calvonia.channel.model.ChannelListModel
import com.calvonia.channel.model.ChannelUserInfoModel
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.classroom.model.LiveMessageModel
import com.calvonia.lecture.model.ChannelLectureListModel
import com.calvonia.lecture.model.LectureAudioModel
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.main.model.AppConfigModel
import com.calvonia.main.model.FindModel
import com.calvonia.main.model.UserCenterAPIModel
import com.calvonia.network.ApiService
import com.calvonia.network.AppConfigLoader
import com.calvonia.network.HttpResult
import com.calvonia.network.download.UserAgent
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.room.model.BoxShowListModel
import com.calvonia.room.model.DiyInfoModel
import com.calvonia.room.model.LectureListModel
import com.calvonia.room.model.LiveroomInfoModel
import com.calvonia.util.hasChannel
import com.calvonia.webview.BaseX5WebActivity
import com.util.toast.ToastUtil
import com.widget.toolbar.ToolbarConfig
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_network_test.*

class NetworkTestActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_test)
        setupToolbar()
        // The id and user-agent lines are written only when an account with a non-null id exists.
        // Otherwise tv_user_content keeps its layout text, and the request results below append to
        // that text.
        AppCache.getAccount()?.id?.let {
            findViewById<TextView>(R.id.tv_user_content).text = "$it"
            // This appends rather than sets, so the user-agent line stays under the id that was
            // just assigned.
            findViewById<TextView>(R.id.tv_user_content).append( "\n " +UserAgent.userAgent)
        }
        // The request sends an empty parameter map. The single-argument observer constructor is
        // used here, unlike the config and lecture observers, which pass false.
        ApiService.getInstance().getUserCenterResult(HashMap())
            .subscribe(object : ToastDialogObserver<HttpResult<UserCenterAPIModel>>(this) {
                override fun onResult(result: HttpResult<UserCenterAPIModel>) {
                    // A reply that arrives but reports failure is handled here from result.msg.
                    // Errors surfaced as ApiException go to onFailure instead, so each request has
                    // two separate failure texts.
                    if (result.isSuccess) {

                        findViewById<TextView>(R.id.tv_user_content).append("\n\n个人中心请求成功\uD83D\uDC4C")
                    } else {
                        findViewById<TextView>(R.id.tv_user_content).append(
                            "\n " +
                                    "个人中心请求失败\n${result.msg}"
                        )
                    }
                }

                // ApiException failures are reported with ex.message. The success branch in
                // onResult never runs for these.
                override fun onFailure(ex: ApiException) {
                    findViewById<TextView>(R.id.tv_user_content).append(
                        "\n " +
                                "个人中心请求失败\n${ex.message}"
                    )
                }


            })
        // The home-page check writes to tv_api_content. Its outcome is independent of the user
        // center and config requests around it.
        loadHomePage()
        ApiService.getInstance()
            .appConfigResult
            .subscribe(object : ToastDialogObserver<HttpResult<AppConfigModel>>(this, false) {
                override fun onResult(result: HttpResult<AppConfigModel>) {
                    if (result.isSuccess) {
                        findViewById<TextView>(R.id.tv_conf_content).append("\n conf 获取成功\uD83D\uDC4C")
                    } else {
                        findViewById<TextView>(R.id.tv_conf_content).append("\n conf 请求失败\n${result.msg}")
                    }
                }

                override fun onFailure(ex: ApiException) {
                    findViewById<TextView>(R.id.tv_conf_content).append("\n conf 获取失败 \n ${ex.message}")
                }
            })

        // A click validates the input and clears the previous output. It then resolves a single
        // target id and starts the loaders for the detected kind.
        btn_quest_lecture?.setOnClickListener {
            val builder = et_lecture?.text
            // Null or whitespace-only input shows an error toast and stops before any request or
            // clearing happens.
            if (builder.isNullOrBlank()) {
                ToastUtil.showError(this, "请输入无法访问的课程/专栏/直播间链接，在页面右上角分享，复制链接粘贴到上方")
                return@setOnClickListener
            }
            // Earlier results are cleared so that every loader of this round appends to an empty
            // view.
            tv_lecture_content?.text = null
            // A plain number gives the id directly: "123" yields 123. A link such as
            // ".../lecture/45" is not a number and yields null here, so the parsed link decides
            // instead.
            var lectureId: Int? = try {
                et_lecture?.text.toString().toIntOrNull()
            } catch (e: Exception) {
                -1
            }
            // The link is parsed for every input, including bare numbers. "123" has no two-segment
            // path, so parseLink returns null and the input falls through to loadLectureInfo.
            val parsedLink = parseLink(et_lecture.text.toString())
            // When the input was not a bare number, the id comes from the link. This is -1 when
            // the link gave no pair or its second segment was not numeric.
            if (lectureId == null || lectureId == -1) {
                lectureId = parsedLink?.second ?: -1
            }
            val targetId = lectureId ?: -1
            // -1 marks an unusable input. Examples are ".../indexpage/3", a path with other than
            // two segments, or ".../channel/abc". Each shows an error toast and makes no request.
            if (targetId == -1) {
                ToastUtil.showError(this, "输入的链接不合法")
                return@setOnClickListener
            }
            // Dispatch follows the link kind and uses the parsed id. ".../channel/77" calls
            // loadChannelInfo(77), and ".../lecture/45" takes the else branch with targetId 45.
            // Numeric input has no parsed link and goes straight to loadLectureInfo.
            parsedLink?.let {
                when(it.first){
                    "classroom" -> loadClassroomInfo(it.second)
                    "channel" -> loadChannelInfo(it.second)
                    "liveroom" -> loadLiveroomInfo(it.second)
                    else -> loadLectureInfo(targetId)
                }
            }?: loadLectureInfo(targetId)

        }

        // This button opens a fixed web page in BaseX5WebActivity. It does not depend on the text
        // field.
        btn_huatuo_lecture?.setOnClickListener {
            BaseX5WebActivity.start(this, "https://ping.huatuo.qq.com/api.service.example")
        }
    }


    // Two independent requests are made for one classroom id: the classroom info and its live
    // message stream. Each appends its own success or failure line.
    private fun loadClassroomInfo(classroomId: Int) {
        ApiService.getInstance().getClassroomResult(classroomId)
            .subscribe(object : LoadingObserver<HttpResult<ClassroomInfo>>(this,false,false){
                override fun onResult(result: HttpResult<ClassroomInfo>) {
                    if (result.isSuccess) {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 课堂页消息 获取成功\uD83D\uDC4C")
                    } else {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 课堂页消息 请求失败\n${result.msg}")
                    }
                }

                override fun onFailure(ex: ApiException) {
                    findViewById<TextView>(R.id.tv_lecture_content).append("\n课堂页消息 请求失败" + ex.message)
                }
            })

        val hashMap = HashMap<String, Any>()
        hashMap["is_reverse"] = 0
        // The message stream asks for up to 50 * 50 = 2500 messages with is_reverse set to 0.
        hashMap["limit"] = 50 * 50
        ApiService.getInstance().getLiveMessageResult(classroomId, hashMap)
            .subscribe(object : LoadingObserver<HttpResult<LiveMessageModel>>(this, false) {
                override fun onResult(result: HttpResult<LiveMessageModel>) {
                    if (result.isSuccess) {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 消息流 获取成功\uD83D\uDC4C")
                    } else {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 消息流 请求失败\n${result.msg}")
                    }
                }

                override fun onFailure(ex: ApiException) {
                    findViewById<TextView>(R.id.tv_lecture_content).append("\n 消息流  请求失败" + ex.message)
                }
            })
    }

    private fun loadLiveroomInfo(liveroomId:Int){
        // Extra parameters are read from the launching intent through InviteParamsUtil. The same
        // map instance is then passed to the live-room info request and, with limit and offset
        // added below, to the channel list request.
        val mapExtra = InviteParamsUtil.getMapExtra(intent)
        ApiService.getInstance().getLiveroomInfoResult(liveroomId, mapExtra)
            .subscribe(object : ToastDialogObserver<HttpResult<LiveroomInfoModel>>(this,false){
                override fun onFailure(ex: ApiException) {
                    findViewById<TextView>(R.id.tv_lecture_content).append("\n 直播间信息 失败" + ex.message)
                }

                override fun onResult(result: HttpResult<LiveroomInfoModel>) {
                    if (result.isSuccess) {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 直播间信息 获取成功\uD83D\uDC4C")
                    } else {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 直播间信息 请求失败\n" + result.msg)
                    }
                }
            })

        // Paging of 5 items from offset 0 is written into the shared map just before the channel
        // list call.
        mapExtra["limit"] = 5
        mapExtra["offset"] = 0
        ApiService.getInstance().getChannelListResult(liveroomId, mapExtra)
            .subscribe(object : ToastDialogObserver<HttpResult<ChannelListModel>>(this,false){
                override fun onFailure(ex: ApiException) {
                    findViewById<TextView>(R.id.tv_lecture_content).append("\n 直播间-专栏列表 失败" + ex.message)
                }

                override fun onResult(result: HttpResult<ChannelListModel>) {
                    if (result.isSuccess) {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 直播间-专栏列表 获取成功\uD83D\uDC4C")
                    } else {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 直播间-专栏列表 请求失败\n" + result.msg)
                    }
                }

            })

        // The lecture list builds its own fresh map, so only limit and offset are sent here and no
        // intent parameters.
        ApiService.getInstance()
            .getLectureListResult(liveroomId, hashMapOf<String, Any>("limit" to 5, "offset" to 0))
            .subscribe(object : ToastDialogObserver<HttpResult<LectureListModel>>(this,false){
                override fun onFailure(ex: ApiException) {
                    findViewById<TextView>(R.id.tv_lecture_content).append("\n直播间-课程列表 失败" + ex.message)
                }
                override fun onResult(result: HttpResult<LectureListModel>) {
                    if (result.isSuccess) {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 直播间-课程列表 获取成功\uD83D\uDC4C")
                    } else {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 直播间-课程列表 请求失败\n" + result.msg)
                    }
                }
            })


        // This request takes only the live-room id, with no parameter map.
        ApiService.getInstance().getDiyInfoResult(liveroomId)
            .subscribe(object : ToastDialogObserver<HttpResult<DiyInfoModel>>(this,false){
                override fun onResult(result: HttpResult<DiyInfoModel>) {
                    if (result.isSuccess) {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 直播间-专题列表 获取成功\uD83D\uDC4C")
                    } else {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 直播间-专题列表 请求失败\n" + result.msg)
                    }
                }

                override fun onFailure(ex: ApiException) {
                    findViewById<TextView>(R.id.tv_lecture_content).append("\n 直播间-专题 失败" + ex.message)
                }
            })
        // The DIY content endpoint pages with pageSize and page, starting at page 0, instead of
        // limit and offset.
        ApiService.getInstance()
            .getDIYContent(liveroomId, hashMapOf<String, Any>("pageSize" to 5, "page" to 0))
            .subscribe(object : ToastDialogObserver<HttpResult<BoxShowListModel>>(this,false){
                override fun onResult(result: HttpResult<BoxShowListModel>) {
                    if (result.isSuccess) {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 直播间-专题内容 获取成功\uD83D\uDC4C")
                    } else {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 直播间-专题内容 请求失败\n" + result.msg)
                    }
                }

                override fun onFailure(ex: ApiException) {
                    findViewById<TextView>(R.id.tv_lecture_content).append("\n 直播间-专题内容 失败" + ex.message)
                }
            })

    }
    // Channel info and the user's channel info are requested independently, each with an empty
    // map.
    private fun loadChannelInfo(channelId: Int){
        ApiService.getInstance()
            .getChannelInfoResult(channelId, HashMap())
            .subscribe(object : ToastDialogObserver<HttpResult<ChannelInfoModel>>(this,false){
                override fun onResult(result: HttpResult<ChannelInfoModel>) {
                    if (result.isSuccess) {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 专栏 获取成功\uD83D\uDC4C")
                    } else {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 专栏 请求失败\n" + result.msg)
                    }
                }

                override fun onFailure(ex: ApiException) {
                    findViewById<TextView>(R.id.tv_lecture_content).append("\n 专栏 获取失败" + ex.message)
                }
            })
        ApiService.getInstance()
            .getChannelUserInfoResult(channelId, HashMap())
            .subscribe(object : ToastDialogObserver<HttpResult<ChannelUserInfoModel>>(this,false){
                override fun onResult(result: HttpResult<ChannelUserInfoModel>) {
                    if (result.isSuccess) {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 专栏 User 获取成功\uD83D\uDC4C")
                    } else {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 专栏 User 请求失败\n" + result.msg)
                    }
                }

                override fun onFailure(ex: ApiException) {
                    findViewById<TextView>(R.id.tv_lecture_content).append("\n 专栏 User 失败" + ex.message)
                }
            })
    }

    // Lecture info and lecture audio are requested in parallel. The channel lecture list is
    // chained inside the lecture-info success branch, because its channel id comes from that
    // response.
    private fun loadLectureInfo(lectureId: Int) {
        ApiService.getInstance().getLectureInfoResult(lectureId, HashMap())
            .subscribe(object : ToastDialogObserver<HttpResult<LectureInfoModel>>(this, false) {
                override fun onResult(result: HttpResult<LectureInfoModel>) {
                    if (result.isSuccess) {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 课程信息 获取成功\uD83D\uDC4C")
                        val lectureInfoModel = result.data
                        // Only a lecture for which hasChannel() holds triggers the list request,
                        // using lectureInfoModel.channel.id. Otherwise a line saying there is no
                        // list is appended.
                        if (lectureInfoModel.hasChannel()) {
                            ApiService.getInstance()
                                .getChannelLectureResult(lectureInfoModel.channel.id, HashMap())
                                .subscribe(object :
                                    LoadingObserver<HttpResult<ChannelLectureListModel>>(this@NetworkTestActivity, false) {
                                    override fun onResult(result: HttpResult<ChannelLectureListModel>) {
                                        if (result.isSuccess) {
                                            findViewById<TextView>(R.id.tv_lecture_content).append("\n 课程列表 获取成功\uD83D\uDC4C")
                                        } else {
                                            findViewById<TextView>(R.id.tv_lecture_content).append("\n 课程列表 请求失败\n${result.msg}")
                                        }
                                    }

                                    // This override takes a nullable exception and runs the base
                                    // handling first. When ex is null, the template prints "null"
                                    // in the failure line.
                                    override fun onFailure(ex: ApiException?) {
                                        super.onFailure(ex)
                                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 课程列表 获取失败 ${ex?.msg}")
                                    }
                                })
                        } else {
                            findViewById<TextView>(R.id.tv_lecture_content).append("\n单课 没有课表\n")
                        }
                    } else {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 课程信息 请求失败\n${result.msg}")
                    }
                }

                override fun onFailure(ex: ApiException) {
                    findViewById<TextView>(R.id.tv_lecture_content).append("\n课程信息 获取失败 \n ${ex.message}")
                }

                // After the base handling, a toast marks the start of the lecture-info request.
                // This fires once per subscription, not once per result.
                override fun addDisposable(d: Disposable) {
                    super.addDisposable(d)
                    ToastUtil.showSuccess(this@NetworkTestActivity, "开始获取信息")
                }
            })

        ApiService.getInstance().getLectureAudioResult(lectureId, HashMap())
            .subscribe(object : ToastDialogObserver<HttpResult<LectureAudioModel>>(this, false) {
                override fun onResult(result: HttpResult<LectureAudioModel>) {
                    if (result.isSuccess) {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 音频信息 获取成功\uD83D\uDC4C")
                    } else {
                        findViewById<TextView>(R.id.tv_lecture_content).append("\n 音频信息 请求失败\n${result.msg}")
                    }
                }

                override fun onFailure(ex: ApiException) {
                    findViewById<TextView>(R.id.tv_lecture_content).append("\n 音频信息 获取失败 \n ${ex.message}")
                }


                // This mirrors the lecture-info toast, but for the audio request, so a lecture
                // lookup shows two start toasts.
                override fun addDisposable(d: Disposable) {
                    super.addDisposable(d)
                    ToastUtil.showSuccess(this@NetworkTestActivity, "开始获取音频信息")
                }
            })

    }


    private fun parseLink(link: String): Pair<String, Int>? {
        if (TextUtils.isEmpty(link)) {
            return null
        }
        //解析拿到lectureId
        val uri: Uri = Uri.parse(link)
        val pathSegment: MutableList<String> =  uri.pathSegments?.takeIf { it.size == 2 }?:return null
        // A second segment that is not a number becomes -1. ".../lecture/abc" therefore returns
        // ("lecture", -1), which the click handler rejects.
        val pair = Pair(pathSegment[0],pathSegment[1].toIntOrNull()?:-1)
        // The checks are substring matches tried in order, so a first segment containing "lecture"
        // wins even if it also contains "channel". An "indexpage" segment and any unmatched
        // segment both return null.
        val urlResult = when{
            "lecture".toRegex().containsMatchIn(pair.first) -> Pair("lecture",pair.second)
            "channel".toRegex().containsMatchIn(pair.first) -> Pair("channel",pair.second)
            "liveroom".toRegex().containsMatchIn(pair.first) -> Pair("liveroom",pair.second)
            "indexpage".toRegex().containsMatchIn(pair.first) -> null
            "classroom".toRegex().containsMatchIn(pair.first) -> Pair("classroom",pair.second)
            else -> null
        }
        return urlResult
    }

    // The home-page request sends version "b". It is the only request here composed through
    // AppConfigLoader.ConfigLoader.AppHostRetryTransformer before subscribing.
    private fun loadHomePage() {
        val map = HashMap<String, Any>()
        map["version"] = "b"
        ApiService.getInstance().getFindResult(map)
            .compose(AppConfigLoader.ConfigLoader.AppHostRetryTransformer())
            .subscribe(object : ToastDialogObserver<HttpResult<FindModel>>(this) {

                override fun onFailure(ex: ApiException) {
                    findViewById<TextView>(R.id.tv_api_content)
                        .append("\n首页获取失败 \n ${ex.message}")
                }

                // The success text has no leading newline, so it joins whatever tv_api_content
                // already shows.
                override fun onResult(t: HttpResult<FindModel>) {
                    if (t.isSuccess) {
                        findViewById<TextView>(R.id.tv_api_content)
                            .append("首页获取成功\uD83D\uDC4C")
                    } else {
                        // Server-reported failures start on a new line, unlike the success text
                        // above.
                        findViewById<TextView>(R.id.tv_api_content)
                            .append("\n首页请求失败\n${t.msg}")
                    }
                }
            })
    }


    // The toolbar shows a back button and a fixed title, and is bound to the R.id.toolbar view
    // through BaseActivity.setToolBar.
    private fun setupToolbar() {
        val toolbarConfig = ToolbarConfig()
        toolbarConfig.isShowBack = true
        toolbarConfig.title = "网络测试"
        setToolBar(R.id.toolbar, toolbarConfig)
    }

    // This overrides the BaseActivity hook to return false for this screen.
    override fun needShowMediaControl(): Boolean {
        return false
    }
}
