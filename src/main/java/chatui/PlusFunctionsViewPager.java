/*
 * Builds a paged grid of menu items inside a given container, eight items per page in four
 * columns, and shows or hides it by toggling the container's visibility. Subclasses supply the
 * items through loadItems and receive taps through onItemSelected with the item's index. The
 * constructor calls setup, which splits the items into grid pages and builds one indicator per
 * page, and then adds the pager to the container.
 */
package chatui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import util.StringUtils;
import app.widgets.PlusMenuModel;

import com.selsatec.android.widget.SimpleViewPager;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

import java.util.ArrayList;

public abstract class PlusFunctionsViewPager extends SimpleViewPager {
    protected Activity activity;
    protected FrameLayout container;

    public PlusFunctionsViewPager(Activity activity, FrameLayout container) {
        super(activity, R.layout.chatting_plus_functions_viewpager, R.id.chatting_plus_functions_viewpager_layoutBottom, R.id.chatting_plus_functions_viewpager_viewPager);
        this.activity = activity;
        this.container = container;
        setup();
        // -1 by -1 is MATCH_PARENT on both sides, so the pager fills the container.
        this.container.addView(this, new FrameLayout.LayoutParams(-1, -1));
    }

    public void toggle() {
        if (isVisible()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * The index is fixed when the listener is built; the click argument is ignored and only that
     * index reaches onItemSelected.
     */
    protected PlusMenuModel.ItemClickListener createItemListener(final Activity activity, final int index) {
        return new PlusMenuModel.ItemClickListener(index) {
            @Override
            public void onClick(Object obj) {
                PlusFunctionsViewPager.this.onItemSelected(index);
            }
        };
    }

    protected PlusMenuModel createGridView(Activity activity, ArrayList items) {
        PlusMenuModel plusMenuModel = new PlusMenuModel(activity, R.layout.chatting_plus_functions_gridview, R.id.chatting_plus_functions_gridview_id, R.layout.chatting_plus_functions_gridview_item, R.id.chatting_plus_functions_gridview_item_nameView, R.id.chatting_plus_functions_gridview_item_imageView, items);
        // A transparent ColorDrawable removes the visible tap highlight on the grid cells.
        plusMenuModel.getGridview().setSelector(new ColorDrawable(0));
        plusMenuModel.getGridview().setNumColumns(4);
        return plusMenuModel;
    }

    protected ArrayList createIndicators(Activity activity, int itemCount, int perPage) {
        ArrayList arrayList = new ArrayList();
        // One indicator per page as counted by StringUtils.calcPageCount, using the same perPage
        // that createPages uses.
        int pageCount = StringUtils.calcPageCount(itemCount, perPage);
        for (int i = 0; i < pageCount; i++) {
            View indicator = new SimpleViewPager.DefaultPaggerIndicatorImageView(activity) {
                @Override
                public void setIndicatorSelected(boolean selected) {
                    // Swaps between the selected and unselected drawables when the pager marks or
                    // unmarks this page.
                    if (selected) {
                        setImageResource(R.drawable.chatting_morefunc_pager_indicator_selected_icon);
                    } else {
                        setImageResource(R.drawable.chatting_morefunc_pager_indicator_unselected_icon);
                    }
                }
            };
            // Five dip of horizontal spacing on each side of an indicator, none vertically.
            indicator.setPadding(WidgetUtils.dip2px(activity, 5.0f), WidgetUtils.dip2px(activity, 0.0f), WidgetUtils.dip2px(activity, 5.0f), WidgetUtils.dip2px(activity, 0.0f));
            arrayList.add(indicator);
        }
        return arrayList;
    }

    // Splits the items into grid pages holding perPage items each.
    protected ArrayList createPages(Activity activity, ArrayList items, int perPage) {
        // With ten items and perPage 8, the first page is flushed at i = 8 holding items 0 to 7,
        // and the last item (i = 9) flushes the second page holding items 8 and 9; an empty list
        // gives no pages.
        ArrayList pages = new ArrayList();
        ArrayList pageItems = null;
        for (int i = 0; i < items.size(); i++) {
            if (i % perPage == 0) {
                if (pageItems != null) {
                    pages.add(createGridView(activity, pageItems));
                }
                pageItems = new ArrayList();
            }
            // The cast requires every item to be a PlusMenuItem; anything else throws
            // ClassCastException.
            pageItems.add((PlusMenuModel.PlusMenuItem) items.get(i));
            if (i == items.size() - 1) {
                pages.add(createGridView(activity, pageItems));
            }
        }
        return pages;
    }

    public void hide() {
        this.container.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return this.container.getVisibility() == View.VISIBLE;
    }

    protected abstract ArrayList loadItems();

    protected abstract void onItemSelected(int index);

    public void setup() {
        ArrayList loadItems = loadItems();
        // Page size and indicator count both use 8, so the indicators line up with the pages.
        setupPages(createPages(this.activity, loadItems, 8), createIndicators(this.activity, loadItems.size(), 8));
    }

    public void show() {
        this.container.setVisibility(View.VISIBLE);
    }
}
