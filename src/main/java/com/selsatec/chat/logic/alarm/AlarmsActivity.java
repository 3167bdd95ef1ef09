/*
 * Hosts an alarms list screen: it sets the layout and title bar, puts a new AlarmsFragment into
 * the content area, attaches a title-bar controller and passes every touch to the fragment.
 */
package com.selsatec.chat.logic.alarm;

import android.os.Bundle;
import android.view.MotionEvent;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import ui.navbar.AlarmsTitleBarController;

public class AlarmsActivity extends ActivityRoot {
    private AlarmsTitleBarController presenter = null;
    private AlarmsFragment fragment = null;

    @Override
    protected void onInitData(final Bundle savedInstanceState) {
        titleBarId = R.id.main_alarms_list_titleBar;
        setContentView(R.layout.main_alarms_activity);
        setTitle(R.string.portal_activity_news);
        homeOnBack = true;//初始化ActionBar左上角的返回按钮是否可见

        getTitleBar().setLeftBackButtonVisible(false);

        fragment = new AlarmsFragment();
        // Replace leaves exactly one AlarmsFragment in contentLayout each time the data is
        // initialised.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, fragment).commit();

        presenter = new AlarmsTitleBarController(this);
        presenter.setup();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (fragment != null) {
            // The fragment sees each touch before normal dispatch, whose result alone is returned.
            fragment.handleTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
