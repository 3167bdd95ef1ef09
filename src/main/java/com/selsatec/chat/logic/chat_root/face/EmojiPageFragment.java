/*
 * Splits the shared face list into pages of 27 emoji, each shown as a seven-column GridView inside
 * a ViewPager, with a row of small radio-button points under it marking the current page. The list
 * is loaded and padded with blank entries in afterViewInflated, and setupViews then reads it to
 * build the grids, points and pager, so the padding has to happen first. A click on a grid cell is
 * mapped back to the face it shows and handed to the listener set through setOperationListener,
 * either as a selected face or as a delete request.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.android.widget.AFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;

import java.util.List;

import emoji.EmojiGridAdapter;

public class EmojiPageFragment extends AFragment {
    private LinearLayout pointLayout;
    private ViewPager pager;
    private GridView[] gridViews;
    private RadioButton[] indicators;
    private Activity activity;

    /**
     * Static, so the list loaded by the latest fragment is the one that getFaceCount and every
     * click handler read; it holds the provider's faces plus blank padding.
     */
    private static List faceList;

    /**
     * Serves the prebuilt grids as pager pages; the page view itself is returned as the key
     * object, which is why isViewFromObject compares with ==.
     */
    public static class FacePagerAdapter extends PagerAdapter {
        /**
         * Indexed by page position, and its length is the page count.
         */
        private final GridView[] pages;

        public FacePagerAdapter(GridView[] pages) {
            this.pages = pages;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pages[position]);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pages[position]);
            return pages[position];
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    private FaceBoardView.FaceOperationListener listener;

    /**
     * Reads the field at call time, so a listener set after the grids are built is still used by
     * their click handlers.
     */
    static FaceBoardView.FaceOperationListener getListener(EmojiPageFragment frag) {
        return frag.listener;
    }

    // Page indicator buttons
    static RadioButton[] getIndicators(EmojiPageFragment frag) {
        return frag.indicators;
    }

    /**
     * Pads the face list with empty entries so that the last page is full.
     */
    private static void padFaceList() {
        // Example: 60 faces leave 6 on the last page, so x=2, y=54, subCount=6 and padCount=21,
        // giving 81 entries and 3 full pages; an empty list or an exact multiple of 27 gets
        // nothing added.
        if (faceList.size() % 27 != 0) {
            int x = faceList.size() / 27;
            int y = x * 27;
            int subCount = faceList.size() - y;
            int padCount = 27 - subCount;
            for (int i = 0; i < padCount; i++) {
                // A blank description with no image marks the entry as padding, which the click
                // handler skips.
                faceList.add(new FaceEntity("", "", null));
            }
        }
    }

    /**
     * Counts padding entries too, so after afterViewInflated the result is a multiple of 27.
     */
    public static int getFaceCount() {
        return faceList.size();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for building the grids and indicator points in setupViews.
        activity = getActivity();
        return inflater.inflate(R.layout.chatting_face_emojipage_fragment, null);
    }

    @Override
    protected void afterViewInflated() {
        super.afterViewInflated();
        // Has to run before setupViews, which sizes every page from faceList; padding is added to
        // the very list the provider returned.
        faceList = MyApplication.getInstance().getHelper().getFaceProvider().getFaces();
        padFaceList();
    }

    @Override
    protected void setupViews(View contentView) {
        super.setupViews(contentView);
        pager = (ViewPager) contentView.findViewById(R.id.frag_pager_face);
        pointLayout = (LinearLayout) contentView.findViewById(R.id.frag_point);

        // Each page shows 7 columns and 4 rows; a cell is at most 120px high
        int screen_h = contentView.getContext().getResources().getDisplayMetrics().heightPixels;
        int screen_w = contentView.getContext().getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080px-wide screen gives 1080/7=154, capped to 120; a 720px screen gives 102.
        int item_h = Math.min(120, screen_w / 7);

        // 4 rows plus the top padding of 15
        item_h = item_h * 4 + 15;

        System.out.println("表情页面尺寸(像素), 手机屏幕=" + screen_h + "*" + screen_w + ", 表情页面高度=" + item_h);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, item_h);
        pager.setLayoutParams(params);
        // Matches the 15 added to item_h, so the rows still fit below the top padding.
        pager.setPadding(0, 15, 0, 0);
        int screen = faceList.size();
        // Because the list is padded, the remainder term is zero here; 81 entries give 3 pages,
        // and an empty list gives none, leaving the pager with no pages and no points.
        int pageCount = screen / 27 + (screen % 27 == 0 ? 0 : 1);
        gridViews = new GridView[pageCount];
        indicators = new RadioButton[pageCount];

        for (int i = 0; i < pageCount; i++) {
            // Page i covers list indices from 27i up to 27i+27, clamped to the list size; with 81
            // entries, page 2 covers 54 to 80.
            int count = i * 27;
            int count2 = count + 27;
            count2 = count2 > screen ? screen : count2;
            // A subList is a view of faceList, so clicks read the same entries; the adapter is
            // also given count, the page's first index in the full list.
            final List pageFaces = faceList.subList(count, count2);
            GridView gridView = new GridView(activity);
            // The page index is stored as the tag so the click handler can rebuild the position in
            // the full list.
            gridView.setTag(Integer.valueOf(i));
            EmojiGridAdapter emojiGridAdapter = new EmojiGridAdapter(gridView.getContext(), pageFaces, count);
            gridView.setNumColumns(7);
            gridView.setHorizontalSpacing(1);
            gridView.setVerticalSpacing(1);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setCacheColorHint(0);
            gridView.setPadding(2, 0, 2, 0);
            gridView.setBackgroundResource(android.R.color.transparent);
            gridView.setSelector(android.R.color.transparent);
            gridView.setVerticalScrollBarEnabled(false);
            gridView.setGravity(Gravity.CENTER);
            gridView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            gridView.setAdapter(emojiGridAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Example: position 5 on page 2 gives pageId 54 and currPos 59.
                    int pageId = ((int) parent.getTag()) * 27;
                    int currPos = position + pageId;
                    int maxPos = getFaceCount();
                    // Position 27 or anything past the face list is the delete slot
                    if (position == 27 || currPos >= maxPos) {
                        if (getListener(EmojiPageFragment.this) != null) {
                            getListener(EmojiPageFragment.this).onDeleteClick();
                        }
                    } else {
                        // position indexes this page's sublist, not the full list.
                        FaceEntity faceEntity = (FaceEntity) pageFaces.get(position);
                        // Padding entries have an empty description and are ignored
                        if (!TextUtils.isEmpty(faceEntity.getDesc())
                                && getListener(EmojiPageFragment.this) != null) {
                            getListener(EmojiPageFragment.this).onFaceSelected(faceEntity);
                        }

                    }
                }
            });
            gridViews[i] = gridView;

            // One indicator point per page
            RadioButton indicator = new RadioButton(activity);
            indicator.setBackgroundResource(R.drawable.selector_chat_face_pager_indicator);
            // Each point is a 5dp square, and points after the first sit 6dp apart.
            RadioGroup.LayoutParams rl = new RadioGroup.LayoutParams(WidgetUtils.dip2px(activity, 5.0F),
                    WidgetUtils.dip2px(activity, 5.0F));
            // The first point has no left margin
            if (i != 0)
                rl.leftMargin = WidgetUtils.dip2px(activity, 6.0F);
            pointLayout.addView(indicator, rl);
            if (i == 0) {
                indicator.setChecked(true);
            }
            indicators[i] = indicator;
        }

        FacePagerAdapter pagerAdapter = new FacePagerAdapter(gridViews);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                // gridViews and indicators are built in the same loop with the same length, so
                // every page index has a point.
                getIndicators(EmojiPageFragment.this)[index].setChecked(true);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    // Sets the listener for face selection and delete clicks
    public void setOperationListener(FaceBoardView.FaceOperationListener listener) {
        // Only stored; the click handlers look it up on each click through getListener.
        this.listener = listener;
    }
}
