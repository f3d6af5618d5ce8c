/*
 * Shows a non-modal bottom sheet with two switches that turn discussion and rewards on or off for
 * a lecture, starting from the flags in classroomInfo.options. When the user toggles a switch,
 * only that key is posted, as a JSON string under options. A successful reply writes both returned
 * flags back into classroomInfo.options. syncSwitches copies those flags into the switches while
 * suppressListener is raised, so the change made in code does not post the options again.
 */
package com.calvonia.widget.dialog

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.CompoundButton
import com.calvonia.R
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.classroom.model.OptionsModel
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

class VideoSettingDialog(mContext: Context, val classroomInfo: ClassroomInfo) {
    private val context: Context
    private val dialog: BottomSheetDialog
    private var discussSwitch: SwitchCompat? = null
    private var rewardSwitch: SwitchCompat? = null
    /**
     * This is raised only during syncSwitches, and both switch listeners return early while it is
     * true.
     */
    private val suppressListener = AtomicBoolean(false)

    init {
        this.context = mContext
        this.dialog = createDialog()
    }

    private fun createDialog(): BottomSheetDialog {
        val dialog = BottomSheetDialog(context, R.style.transparent_page_bottom_dialog_fragment_style)
        dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        val v = LayoutInflater.from(context).inflate(R.layout.dialog_lecture_video_setting, null)
        v.setOnClickListener { dismiss() }

        discussSwitch = v.findViewById(R.id.settingSwitch_discuss)
        // The initial state is set before the listener is attached, so opening the sheet does not
        // post anything.
        discussSwitch!!.isChecked = canDiscuss
        discussSwitch!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (suppressListener.get()) return
                val json = JSONObject()
                try {
                    // Only the toggled key is sent, for example {"can_discuss":true}; the other
                    // option is left out.
                    json.put("can_discuss", isChecked)
                    postOptions(json)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })

        rewardSwitch = v.findViewById(R.id.settingSwitch_reward)
        rewardSwitch!!.isChecked = canReward
        rewardSwitch!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (suppressListener.get()) return
                val json = JSONObject()
                try {
                    json.put("can_reward", isChecked)
                    postOptions(json)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })

        dialog.setContentView(v)

        return dialog
    }

    /**
     * Copies both flags from the server's reply into the shared classroomInfo, so that later reads
     * through canDiscuss and canReward return them. The switches are not updated here.
     */
    internal class OptionsSaveObserver(context: Context, private val capturedContext: Context, private val settingDialog: VideoSettingDialog) : ToastDialogObserver<OptionsModel>(context) {

        override fun onResult(model: OptionsModel) {
            settingDialog.classroomInfo.options.setCan_discuss(model.options.isCan_discuss)
            settingDialog.classroomInfo.options.setCan_reward(model.options.isCan_reward)
        }

        override fun onFailure(ex: ApiException) {
        }
    }

    /**
     * Both getters read classroomInfo on every access, so they always reflect the latest copy of
     * the options.
     */
    private val canDiscuss: Boolean
        get() {
            val options = classroomInfo.options
            return options.isCan_discuss()
        }

    private val canReward: Boolean
        get() {
            val options = classroomInfo.options
            return options.isCan_reward()
        }

    private fun postOptions(json: JSONObject) {
        val lectureId = classroomInfo.lecture.id
        val optionsStr = json.toString()

        val params = HashMap<String, Any>()
        // The JSON travels as a string value under the options parameter, not as a nested object.
        params.put("options", optionsStr)
        ApiService.getInstance().setOption(lectureId, params)
                .subscribe(OptionsSaveObserver(context, context, this))
    }

    /**
     * Call this after classroomInfo.options has changed so the switches match it; a null switch is
     * skipped.
     */
    fun syncSwitches() {
        suppressListener.set(true)
        if (discussSwitch != null) {
            discussSwitch!!.isChecked = canDiscuss
        }
        if (rewardSwitch != null) {
            rewardSwitch!!.isChecked = canReward
        }
        suppressListener.set(false)
    }

    fun show() {
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
