/*
 * A panel that hosts an emoji page fragment in a toolbox area, shown or hidden by tab buttons and
 * hidden when the soft keyboard appears. Tab clicks go through tabClickListener to onTabClick,
 * which hides the keyboard and toggles the toolbox, while open and close events go to an optional
 * ToolBoxListener. Its context must be a FragmentActivity, since the fragment is added through
 * that activity's fragment manager when inflation finishes, and setOnOperationListener works only
 * after that point because the fragment is created there.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppInfoUtils;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;

import app.ui.helper.KeyboardHeightWatcher;

public class FaceBoardView extends LinearLayout implements KeyboardHeightWatcher.KeyboardHeightListener {

    public FaceBoardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public FaceBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Get notified when the soft keyboard appears
        registerKeyboardListener();

        // Add the emoji fragment to the toolbox
        initFragment();
    }


    private void registerKeyboardListener() {
        // The watcher observes the window's decor view and reports to this view, whose
        // onKeyboardShown hides the board.
        new KeyboardHeightWatcher(((Activity) getContext()).getWindow().getDecorView()).addListener(this);
    }

    /***
     * Sets the input field the board works with.
     */
    public void setInputEt(EditText inputEt) {
        // Must be set before any tab click, since onTabClick calls requestFocus on it and passes
        // it to the keyboard calls.
        this.inputEt = inputEt;
    }

    private LinearLayout toolbox;

    private Context context;

    /**
     * Which tab opened the board; tab 1 also fires onToolBoxOpened as soon as showBoard runs.
     */
    private int tabIndex = 0;

    private void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    private EditText inputEt;

    private void initView(Context context) {
        this.context = context;
        // The inflated layout must contain toolbox_layout_face, which initFragment looks up.
        View scrollView = View.inflate(context, R.layout.chatting_face_mainboard_view, null);
        this.addView(scrollView);
    }

    private EmojiPageFragment pageFragment;

    private void initFragment() {
        toolbox = (LinearLayout) findViewById(R.id.toolbox_layout_face);
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        FragmentTransaction fragTran = fragmentManager.beginTransaction();
        pageFragment = new EmojiPageFragment();
        fragTran.add(R.id.toolbox_layout_face, pageFragment);
        // The commit is asynchronous, so the fragment's pager is built later; the operation
        // listener can still be set right away because the fragment only stores it.
        fragTran.commit();
    }

    public View.OnClickListener tabClickListener(final int index) {
        // Binds each tab button's listener to its own index.
        return view -> onTabClick(index, view);
    }

    private ToolBoxListener toolBoxListener;

    private void onTabClick(int index, View view) {
        // Clicking the tab of the board already shown closes it
        if (isBoardShowing()) {
            // Clicking a different tab while the board is open falls through, switching tabIndex
            // and keeping the board shown.
            if (index == tabIndex) {
                hideBoard();
                AppInfoUtils.hideKeyboard((Activity) context, inputEt);
                return;
            }
        }

        AppInfoUtils.hideKeyboard((Activity) context, inputEt);
        setTabIndex(index);
        showBoard();
        inputEt.requestFocus();
    }

    /**
     * Runs from the delayed post in showBoard.
     */
    private void makeBoardVisible() {
        toolbox.setVisibility(VISIBLE);
        if (toolBoxListener != null)
            toolBoxListener.onToolBoxOpened();
    }

    public void hideBoard() {
        if (isBoardShowing()) {
            toolbox.setVisibility(GONE);
            if (tabIndex == 1 || toolBoxListener != null) {
                toolBoxListener.onToolBoxClosed();
            }
        }
    }

    public boolean isBoardShowing() {
        // Visibility is the only open state, so the board counts as showing only once
        // makeBoardVisible has run.
        return toolbox.getVisibility() == VISIBLE;
    }

    public void showBoard() {
        AppInfoUtils.hideKeyboard((Activity) context, inputEt);
        if (tabIndex == 1) {
            toolBoxListener.onToolBoxOpened();
        }
        // The toolbox appears 50 ms later, so isBoardShowing stays false until then; for tab 1 the
        // listener hears onToolBoxOpened now and again when it appears.
        toolbox.postDelayed(this::makeBoardVisible, 50);
    }


    /***
     * Sets the listener for face selection and delete clicks.
     */
    public void setOnOperationListener(FaceOperationListener operationListener) {
        // pageFragment is created in onFinishInflate, so this must be called after inflation
        // finishes.
        pageFragment.setOperationListener(operationListener);
    }

    /***
     * Hides the board when the soft keyboard appears.
     */
    @Override
    public void onKeyboardShown(int height) {
        // hideBoard does nothing when the board is already hidden.
        hideBoard();
    }

    @Override
    public void onKeyboardHidden() {
    }

    public void setOnToolBoxListener(ToolBoxListener toolBoxListener) {
        this.toolBoxListener = toolBoxListener;
    }

    /**
     * Told when the toolbox opens or closes through this view.
     */
    public interface ToolBoxListener {
        void onToolBoxOpened();

        void onToolBoxClosed();
    }

    public interface FaceOperationListener {
        /**
         * Called when the delete slot is clicked
         */
        void onDeleteClick();

        /**
         * Called when an emoji is selected
         */
        void onFaceSelected(FaceEntity faceEntity);
    }
}
