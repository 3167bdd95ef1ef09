/*
 * Modal loading dialog that shows a message under an image, which may be animated. The
 * constructors store the message and animation style and then call initView. initView inflates the
 * layout, loads an animation only for normalStyle1, sets the text and centres the window. show()
 * starts that animation once the dialog is displayed.
 */
package com.selsatec.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.chat.R;

/**
 * 加载等待弹窗
 */
public class AProgressDialog extends Dialog {
    /**
     * Only normalStyle1 makes initView load an animation; colorFullStyle leaves animation null, so
     * show() starts none.
     */
    public enum AnimStyle{
        //默认的动画
        normalStyle1,
        //彩色的动画
        colorFullStyle,
    }
    private String message = null;
    private TextView tipTextView = null;
    private ImageView imageView = null;
    private Animation animation = null;
    private AnimStyle style = AnimStyle.normalStyle1;

    public AProgressDialog(Context context,String message){
       this(context, message, AnimStyle.normalStyle1);
    }
    public AProgressDialog(Context context,String message,AnimStyle style){
        super(context, R.style.widget_loading_dialog);
        this.message = message;
        this.style = style;
        initView();
    }

    protected void initView(){
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View v = mInflater.inflate(R.layout.widget_progress_dialog, null);
        // Only this inner LinearLayout becomes the dialog content, and it is sized to fill the
        // window.
        LinearLayout contentView = (LinearLayout)v.findViewById(R.id.widget_progress_dialog_view);
        imageView = (ImageView) v.findViewById(R.id.widget_progress_dialog_img);
        tipTextView = (TextView) v.findViewById(R.id.widget_progress_dialog_tipTextView);
        if(style == AnimStyle.normalStyle1) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.widget_loading_big1);
        }
        tipTextView.setText(message);
        // 加载布局
        setContentView(contentView, new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                android.view.ViewGroup.LayoutParams.FILL_PARENT));

        // Setting gravity on the window attributes centres the dialog on screen.
        getWindow().getAttributes().gravity = Gravity.CENTER;
    }
    /**
     * Relies on initView having set tipTextView, which every constructor does, so it can be called
     * before or after show().
     */
    public void setMessage(String message) {
        this.message = message;
        tipTextView.setText(message);
    }

    @Override
    public void show() {
        super.show();
        // animation stays null when the chosen style loads none.
        if (animation != null) {
            imageView.startAnimation(animation);
        }
    }
}
