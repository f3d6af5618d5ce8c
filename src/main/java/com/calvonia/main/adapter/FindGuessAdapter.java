/*
 * Binds FindSubjectModel entries into guess cards that show a cover, a popularity line, the
 * lecture count and the name. convert hands off to bindGuessItem, which sizes the cover from the
 * screen width before starting the Glide load, so the view has its final height when the image
 * arrives.
 */
package com.calvonia.main.adapter;

import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.main.model.FindSubjectModel;
import com.util.display.ScreenUtil;

import java.util.List;

public class FindGuessAdapter extends WeikeQuickAdapter<FindSubjectModel, BaseViewHolder> {

    public FindGuessAdapter(@Nullable List<FindSubjectModel> data) {
        super(R.layout.item_find_guess_default, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FindSubjectModel item) {
        bindGuessItem(helper, item);
    }

    protected void bindGuessItem(BaseViewHolder helper, FindSubjectModel item) {
        ImageView mCover = helper.getView(R.id.cover);

        // Same sizing as the grid cards: half the screen width after a 28dp gutter, with height
        // 0.57 of that width rounded. For example, a width of 498 gives a height of (int)(283.86 +
        // 0.5) = 284.
        final int itemWidth = (ScreenUtil.screenWidth - ScreenUtil.dp2px(28)) / 2;
        final int itemHeight = (int) (itemWidth * 0.57f + 0.5F);

        ViewGroup.LayoutParams coverLayout = mCover.getLayoutParams();
        // Missing params get both dimensions; existing params keep their width and take only the
        // new height.
        if (coverLayout == null) {
            mCover.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));
        } else {
            coverLayout.height = itemHeight;
            mCover.setLayoutParams(coverLayout);
        }

        Glide.with(mContext)
                .asBitmap()
                .load(item.cover_url)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.placeholder_card_default_cover)
                        .error(R.drawable.placeholder_card_default_cover))
                .into(mCover);

        helper.setText(R.id.popular, formatPopularLearningCount(item.popular));
        // lecture_count is joined to the 期 suffix by string concatenation, so any numeric value
        // prints as written.
        helper.setText(R.id.lectureCount, item.lecture_count + "期");
        helper.setText(R.id.name, item.name);

    }

}
