/*
 * Shows the uid and email of a newly registered account and returns login credentials to its
 * caller. onPrepare reads the UserRegisterDTO from the launching intent, and onInitData fills the
 * text views from it when present. goButton is looked up in onInitData and used in onInitViews, so
 * onInitData must run first. Pressing the button sets RESULT_OK with a login intent built from the
 * DTO's uid and password, then finishes.
 */
package com.selsatec.chat.logic.register;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;

import ui.WindowFlagHelper;

import app.ui.helper.ActivityIntents;

public class RegisterSuccessActivity extends ActivityRoot {

    private TextView uidView = null;
    private TextView emailView = null;
    private Button goButton = null;

    private UserRegisterDTO userDto = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The transparent status bar flag is applied before the base onCreate runs.
        WindowFlagHelper.setStatusBarTransparent(this, true);
        super.onCreate(savedInstanceState);
    }

    private void onGoClick(View v) {
        setResult(RESULT_OK, ActivityIntents.newLoginResultIntent(this, userDto.getUser_uid(), userDto.getUser_psw()));
        finish();
    }

    @Override
    protected void onPrepare() {
        userDto = ActivityIntents.getRegisterDto(getIntent());
    }

    @Override
    protected void onInitViews() {
        // 登录
        goButton.setOnClickListener((v) -> {
            onGoClick(v);
        });
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        setContentView(R.layout.register_success);

        uidView = (TextView) findViewById(R.id.register_sucess_uid_text);
        emailView = (TextView) findViewById(R.id.register_sucess_email_text);

        // With no DTO in the intent, the text views keep their layout defaults.
        if (userDto != null) {
            uidView.setText(userDto.getUser_uid());
            emailView.setText(userDto.getUser_mail());
        }

        goButton = (Button) findViewById(R.id.register_success_go_btn);

    }

}
