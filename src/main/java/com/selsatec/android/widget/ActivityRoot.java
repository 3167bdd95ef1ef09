/*
 * Activity base that fixes the start-up order and wires up a custom title bar. onCreate drops the
 * window title, runs the superclass, then onAfterCreate, then initialize, which calls onPrepare,
 * onInitData and onInitViews in turn. Each setContentView overload looks up the title bar by
 * titleBarId afterwards. setTitle mirrors the title into that bar.
 */
package com.selsatec.android.widget;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.util.MainIntents;

/**
 * 标准框架类Activity
 */
public abstract class ActivityRoot extends BaseActivity {
    private CustomeTitleBar titleBar = null;
    /**
     * -1 means there is no title bar. Set it before setContentView so the lookup that follows
     * finds the view.
     */
    protected int titleBarId = -1;
    protected boolean homeOnBack = false;

    public CustomeTitleBar getTitleBar(){
        return titleBar;
    }

    /**
     * 初始化工作
     */
    protected void initialize(Bundle savedInstanceState){
        this.onPrepare();
        this.onInitData(savedInstanceState);
        this.onInitViews();
    }

    /**
     * 设置了titleBarId时，找到标题栏
     */
    protected void findTitleBar(){
        if(titleBarId != -1) {
            titleBar = findViewById(titleBarId);
        }
    }
    /**
     * 准备，此方法早于OnInitData以及OnInitViews运行
     */
    protected void onPrepare(){

    }
    /**
     * 初始化视图
     */
    protected void onInitViews(){

    }

    /**
     * 初始化数据
     */
    protected void onInitData(Bundle savedInstanceState){

    }

    /**
     * 等待Activity创建结束之后
     */
    protected void onAfterCreate(){

    }
    /**
     * 重载一下，确保以下顺序不变：requestWindowFeature > OnCreate > onAfterCreate > initialize(OnPrepare > OnInitData > OnInitViews)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because window features have to be requested before any
        // content is added.
        this.requestNoTitle();
        super.onCreate(savedInstanceState);
        this.onAfterCreate();
        this.initialize(savedInstanceState);
    }
    /**
     * 在setContentView之前执行
     */
    protected void requestNoTitle(){
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    /**
     * 找到标题栏
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.findTitleBar();
    }

    /**
     * 在setContentView(View)时候，找TitleBar
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.findTitleBar();
    }

    /**
     * 在setContentView(View)时候，找TitleBar
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.findTitleBar();
    }
    @Override
    public void setTitle(CharSequence title) {
        // Without a title bar, only the activity's own title changes.
        if(titleBar != null) {
            titleBar.getTitleView().setText(title);
        }
        super.setTitle(title);
    }
    @Override
    public void setTitle(int titleId) {
        if(titleBar != null) {
            titleBar.getTitleView().setText(getText(titleId));
        }
        super.setTitle(titleId);
    }

    /**
     * 不显示默认的菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being displayed.
        return false;
    }

    @Override
    public void onBackPressed() {
        // When homeOnBack is set, back launches the home intent and skips the default back
        // handling, so this activity is not finished here.
        if(homeOnBack){
            this.startActivity(MainIntents.createHomeIntent());
        }else{
            super.onBackPressed();
        }
    }
}
