/*
 * Presents a lecture's extra input actions as a four-column grid and handles what each one opens.
 * Arguments from newInstance are read in onCreate. Once the view exists, initContent builds an
 * Option seeded with the discuss and reward flags, fills the action list, and taps dispatch by
 * title resource to activities or dialogs. The settings dialog edits that Option and posts it to
 * the server only when it differs from the confirmed canDiscuss/canReward; the server's reply
 * becomes the new confirmed state. An EventBus event with index 16 can also overwrite those flags
 * for the same lecture.
 */
package com.calvonia.classroom.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Slide;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.event.TaggedValueBox;
import com.calvonia.base.decoration.GridSpacingItemDecoration;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.classroom.activity.CardActivity;
import com.calvonia.classroom.activity.DanmakuActivity;
import com.calvonia.classroom.adapter.BaseActionAdapter;
import com.calvonia.classroom.adapter.SettingAdapter;
import com.calvonia.classroom.helper.MessageFactory;
import com.calvonia.classroom.model.ActionModel;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.classroom.model.Option;
import com.calvonia.classroom.model.OptionsModel;
import com.calvonia.classroom.model.SettingModel;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.network.ApiService;
import com.calvonia.network.LectureEventReporter;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.redpacket.activity.RedpacketActivity;
import com.util.display.ScreenUtil;
import com.util.toast.ToastUtil;
import com.widget.dialog.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

public class AdvancedInputFragment extends BaseFragment implements BaseQuickAdapter.OnItemClickListener {
    private int lectureId;
    /**
     * Confirmed discussion and reward permissions; the dialog compares the working Option against
     * these to decide whether anything changed.
     */
    private boolean canDiscuss;
    private boolean canReward;
    private RecyclerView recyclerView;
    private List<ActionModel> actions = new ArrayList<>();
    /**
     * Working copy edited by the setting switches before the dialog is confirmed.
     */
    private Option option;
    /**
     * Reused between dialog openings, and cleared and refilled each time.
     */
    private List<SettingModel> settings;

    /**
     * Every flag is stored as a fragment argument so it survives re-creation; liveroom_id,
     * isRelay, isManager and isGuest are read back only when the comment screen is opened.
     */
    public static AdvancedInputFragment newInstance(int lectureId, int liveroomId, boolean isRelay,
                                                    boolean isManager, boolean isGuest, boolean isAllowComment, boolean isCanReward) {
        AdvancedInputFragment advancedInputFragment = new AdvancedInputFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putInt("liveroom_id", liveroomId);
        bundle.putBoolean("isRelay", isRelay);
        bundle.putBoolean("isManager", isManager);
        bundle.putBoolean("isGuest", isGuest);
        bundle.putBoolean("isAllowComment", isAllowComment);
        bundle.putBoolean("isCanReward", isCanReward);
        advancedInputFragment.setArguments(bundle);
        return advancedInputFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be created through
        // newInstance.
        lectureId = getArguments().getInt("lecture_id");
        canDiscuss = getArguments().getBoolean("isAllowComment");
        canReward = getArguments().getBoolean("isCanReward");
        // The Slide enter transition is set only on API 28 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setEnterTransition(new Slide());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflateView(inflater, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The grid must exist before initContent attaches its adapter, hence this order.
        initContent();
    }

    private View inflateView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_advanced_input, container, false);
        recyclerView = view.findViewById(com.shifang.edu.R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // The decoration and the span count both use 4 so spacing matches the columns; the cast
        // requires the layout to give the list a GridLayoutManager.
        recyclerView.addItemDecoration(GridSpacingItemDecoration.createWithEdgeFlag(4, ScreenUtil.dp2px(10.0F), false));
        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(4);
        return view;
    }

    private void addActions() {
        // Cleared first so repeated calls do not duplicate entries.
        actions.clear();
        actions.add(new ActionModel(R.drawable.icon_classroom_comment2, R.string.classroom_action_title_comment));
        actions.add(new ActionModel(R.drawable.skin_setting, R.string.classroom_action_title_setting));
    }

    private void initContent() {

        // Starts from the argument flags, so the setting switches have a working copy before any
        // dialog is shown.
        option = new Option();
        option.setCan_discuss(canDiscuss);
        option.setCan_reward(canReward);
        addActions();

        BaseActionAdapter actionAdapter = new BaseActionAdapter(actions);
        actionAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(actionAdapter);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ActionModel actionModel = (ActionModel) adapter.getItem(position);
        if (actionModel == null) {
            return;
        }
        // Dispatch is keyed on the action's title string id; unmatched ids do nothing.
        switch (actionModel.getActionNameId()) {
            case R.string.classroom_action_title_red_packet: {
                RedpacketActivity.start(getContext(), lectureId);
            }
            break;
            case R.string.classroom_action_title_setting: {
                showSettingDialog();
            }
            break;
            case R.string.classroom_action_title_check_in: {
                showCheckInDialog();
            }
            break;
            case R.string.classroom_action_title_comment: {
                // isAllowComment is read from the arguments, so this passes the value given at
                // creation.
                DanmakuActivity.start(getContext(), lectureId, getArguments().getInt("liveroom_id"), getArguments().getBoolean("isRelay"), getArguments().getBoolean("isManager"),
                        getArguments().getBoolean("isGuest"),getArguments().getBoolean("isAllowComment"));
            }
            break;
            case R.string.classroom_action_title_card: {
                CardActivity.start(getContext(), lectureId);
            }
            break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TaggedValueBox tvb) {
        switch (tvb.getIndex()) {
            case 16: {
                applyOptions((Bundle) tvb.getValue());
            }
            break;
            default:
                break;
        }
    }

    private void applyOptions(Bundle bundle) {
        int lectureId = -1;
        Option option = null;
        if (bundle != null) {
            // A missing bundle leaves lectureId at -1, so the match below fails, or, if this
            // fragment's id is also -1, option stays null and the method still returns.
            lectureId = bundle.getInt("lecture_id", -1);
            // The option arrives as a Parceler-wrapped Parcelable under "set_option".
            option = Parcels.unwrap(bundle.getParcelable("set_option"));
        }
        if (this.lectureId != lectureId) {
            return;
        }
        if (option == null) {
            return;
        }
        // Only the confirmed flags change here; the working Option is resynced from them the next
        // time the dialog opens.
        this.canDiscuss = option.isCan_discuss();
        this.canReward = option.isCan_reward();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // actions is nulled after clearing, so addActions must not be called after destroy.
        actions.clear();
        actions = null;
    }


    // ======================================= 展示设置对话框 ================================

    /**
     * 展示设置对话框
     */
    public void showSettingDialog() {

        // Rebuilding the list on each opening keeps the switch states matching the confirmed
        // flags.
        if (settings != null) {
            settings.clear();
        } else {
            settings = new ArrayList<>();
        }
        settings.add(new SettingModel(R.string.classroom_setting_title_comment, canDiscuss));
        settings.add(new SettingModel(R.string.classroom_setting_title_reward, canReward));
        // Resetting the working copy discards toggles from an earlier dialog that was dismissed
        // without confirming.
        if (option != null) {
            option.setCan_discuss(canDiscuss);
            option.setCan_reward(canReward);
        }

        SettingAdapter settingAdapter = new SettingAdapter(settings);
        // Toggles only edit the working Option; the confirmed flags change only after the server
        // replies.
        settingAdapter.setListener((buttonView, isChecked, item) -> {
            if (option == null) {
                ToastUtil.showWarning(getContext(), "数据出错，请返回上一页再试试");
                return;
            }
            switch (item.nameId) {
                case R.string.classroom_setting_title_comment: {
                    option.setCan_discuss(isChecked);
                }
                break;
                case R.string.classroom_setting_title_reward: {
                    option.setCan_reward(isChecked);
                }
                break;
            }
        });

        // On dismiss, the parent fragment is cast to TeacherInputFragment to hide its panel, so
        // this fragment must be hosted by one.
        new CustomDialog.Builder(getContext())
                .setTitle(R.string.classroom_title_setting)
                .setAdapter(settingAdapter, null)
                .setPositiveText(R.string.ok)
                .setPositiveBackground(R.drawable.weike_dialog_btn_one_positive_selector)
                .setPositiveListener((dialog, input) -> {
                    if (option == null) {
                        ToastUtil.showWarning(getContext(), "数据出错，请返回上一页再试试");
                        return;
                    }
                    // When nothing differs from the confirmed values, the dialog closes without a
                    // request.
                    if (option.isCan_discuss() == canDiscuss && option.isCan_reward() == canReward) {
                        return;
                    }
                    submitOptions();
                })
                .setType(CustomDialog.Builder.DIALOG_TYPE_LIST)
                .show()
                .setOnDismissListener(dialog -> ((TeacherInputFragment) getParentFragment()).hidePanel());
    }

    private void showCheckInDialog() {
        // Check-in asks for confirmation first; OK builds a check-in message and calls signIn.
        new CustomDialog.Builder(getContext())
                .setTitle(R.string.checkin_tips)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setPositiveBackground(R.drawable.weike_dialog_btn_one_positive_selector)
                .setPositiveListener((dialog, input) -> signIn(MessageFactory.createCheckInMessage()))
                .show();
    }

    private boolean submitOptions() {
        // Both flags go into one JSON object sent as a string in the "options" field, for example
        // {"can_discuss":true,"can_reward":false}.
        JSONObject optionsJsonObject = new JSONObject();
        try {
            optionsJsonObject.put("can_discuss", option.isCan_discuss());
            optionsJsonObject.put("can_reward", option.isCan_reward());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("options", optionsJsonObject.toString());
        ApiService.getInstance().setOption(lectureId, params)
                .subscribe(new ToastDialogObserver<OptionsModel>(getContext()) {
                    @Override
                    protected void onResult(OptionsModel result) {
                        // The confirmed flags are taken from the server's response, not from the
                        // locally edited Option.
                        canDiscuss = result.getOptions().isCan_discuss();
                        canReward = result.getOptions().isCan_reward();
                    }

                    @Override
                    protected void onFailure(ApiException result) {

                    }
                });
        // Returns true as soon as the request is subscribed, before any result arrives.
        return true;
    }


    /**
     * 签到
     */
    private boolean signIn(IMMessage message) {
        Map<String, Object> body = new HashMap<>();
        // "ts" carries the device clock shifted by ServerTime's offset, as a string of seconds.
        body.put("ts", ServerTime.formatServerTime());
        ApiService.getInstance().createCheckin(lectureId, body)
                .subscribe(new ToastDialogObserver<Object>(getContext()) {
                    @Override
                    protected void onResult(Object result) {
                        // The sign-in is reported only after the server accepts the check-in.
                        LectureEventReporter.reportLecture(lectureId, "signIn");
                    }

                    @Override
                    protected void onFailure(ApiException result) {

                    }
                });
        return true;
    }
}
