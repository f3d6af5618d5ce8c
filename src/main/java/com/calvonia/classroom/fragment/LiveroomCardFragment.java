/*
 * Shows a cancelable card dialog with a live room's avatar, name and description, a follow button
 * and a link to the room's page. isFans, taken from the arguments, sets the button's label and
 * selected state, and decides whether a tap follows at once or first asks to confirm an unfollow.
 * Both follow and unfollow go through LiveroomHelper with a callback that runs invokeListener.
 */
package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calvonia.R;
import com.calvonia.base.fragment.BaseDialogFragment;
import com.calvonia.room.activity.LiveroomDetailActivity;
import com.calvonia.room.helper.LiveroomHelper;
import com.widget.dialog.WeikeDialog;

public class LiveroomCardFragment extends BaseDialogFragment {

	private TextView subscribeButton;

	private int lectureId;
	private int liveroomId;
	/**
	 * Decides the button label, its selected state and what a tap does.
	 */
	private boolean isFans;

	public static LiveroomCardFragment newInstance(int lectureId, int liveroomId, String liveroomName, String liveroomSmallAvatarUrl, String liveroomDescription, boolean follow) {
		LiveroomCardFragment fragment = new LiveroomCardFragment();
		Bundle args = new Bundle();
		args.putInt("lecture_id", lectureId);
		args.putInt("liveroom_id", liveroomId);
		args.putString("name", liveroomName);
		args.putString("small_avatar_url", liveroomSmallAvatarUrl);
		args.putString("description", liveroomDescription);
		args.putBoolean("isFans", follow);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		setStyle(1, R.style.base_classroom_card_dialog_fragment_style);
		// Defaults to -1 when missing, while follow() reads the "lecture_id" argument directly
		// instead of this field.
		lectureId = getArguments().getInt("lecture_id", -1);
		liveroomId = getArguments().getInt("liveroom_id");
		isFans = getArguments().getBoolean("isFans");

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_liveroom_card, container, false);
		ImageView card_avatar = view.findViewById(R.id.card_avatar);
		// The default avatar is shown while the image loads and when loading fails.
		Glide.with(getContext()).asBitmap().load(getArguments().getString("small_avatar_url")).apply(new RequestOptions().placeholder(R.drawable.placeholder_default_avatar).error(R.drawable.placeholder_default_avatar)).into(card_avatar);
		TextView card_name = view.findViewById(R.id.card_name);
		card_name.setText(getArguments().getString("name"));
		TextView card_description = view.findViewById(R.id.card_description);
		card_description.setText(getArguments().getString("description"));

		subscribeButton = view.findViewById(R.id.card_subscribe);
		subscribeButton.setText(getString(isFans ? R.string.followed : R.string.follow));
		subscribeButton.setSelected(isFans);
		subscribeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A follower must confirm before unfollowing; anyone else follows straight away.
				if (isFans) {
					showUnfollowDialog();
				} else {
					follow();
				}
			}
		});

		TextView jump = view.findViewById(R.id.card_jump);
		jump.setText(getString(R.string.check_liveroom_page));
		jump.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the room's page, then dismisses allowing state loss so the dismiss works
				// even after state has been saved.
				LiveroomDetailActivity.start(getContext(), liveroomId);
				dismissAllowingStateLoss();
			}
		});
		return view;
	}

	private void showUnfollowDialog() {
		// Only the positive button runs unfollow; cancel just closes the prompt.
		new WeikeDialog.Builder(getContext()).setTitle(R.string.sure_to_unfollow_title).setContent(R.string.sure_to_unfollow_tips).setNegativeText(R.string.cancel)
						.setPositiveText(R.string.affirm).setPositiveListener((dialog, which) -> unfollow()).show();
	}

	private void follow() {
		// The callback runs invokeListener and returns null, because the callback type needs a
		// return value.
		LiveroomHelper.followLiveroom(getActivity(), liveroomId, getArguments().getInt("lecture_id"), () -> {
			invokeListener();
			return null;
		});
	}

	private void unfollow() {
		LiveroomHelper.unfollowLiveroom(getActivity(), liveroomId, () -> {
			invokeListener();
			return null;
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
