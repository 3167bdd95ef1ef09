/*
 * Registration form that validates its fields in a fixed order and submits a UserRegisterDTO on a
 * background task. The reply is parsed into a uid string: empty means failure, "0" means the email
 * is already registered, and anything else is the new uid. A new uid opens the success screen with
 * request code 3. When that screen returns RESULT_OK, its data is passed up unchanged and this
 * screen closes. Automatic loading is turned off and the loading hooks are empty, so all network
 * work goes through SubmitRegisterTask.
 */
package com.selsatec.chat.logic.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import app.ui.helper.ActivityIntents;
import app.util.AppInfoUtils;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogHelper.AlertDialogBuilder;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;
import com.selvanor.framework.dto.DataFromServer;

import util.StringUtils;

import task.LoadingTask;

public class RegisterActivity extends DataLoadableActivity {

    private TextView nicknameView = null;
    private TextView emailView = null;
    private TextView passwordView = null;
    private TextView confirmPasswordView = null;
    private RadioButton manRadio = null;
    private RadioButton womanRadio = null;
    private Button submitButton = null;

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.register_form_titleBar;
        setContentView(R.layout.register_form);
        setTitle(R.string.register_form_title);

        // Turns off the base class's load at creation; requestData returns null here, so there is
        // nothing to load.
        setLoadOnCreate(false);

        nicknameView = (TextView) findViewById(R.id.resigter_form_nicknameEdit);
        emailView = (TextView) findViewById(R.id.register_form_emailEdit);
        passwordView = (TextView) findViewById(R.id.register_form_passwordEdit);
        confirmPasswordView = (TextView) findViewById(R.id.register_form_conformPswEdit);
        manRadio = (RadioButton) findViewById(R.id.register_form_manCb);
        womanRadio = (RadioButton) findViewById(R.id.register_form_womanCb);

        submitButton = (Button) findViewById(R.id.register_form_submitBtn);

    }

    @Override
    protected DataFromServer requestData(String... params) {
        return null;
    }

    @Override
    protected void onDataLoaded(Object result) {

    }

    /**
     * Stops at the first failing field and sets an error only on that field, so at most one error
     * shows per click. The order is nickname, email present, email valid, password present,
     * passwords equal.
     */
    private void validateAndSubmit() {
        if (String.valueOf(nicknameView.getText()).trim().length() <= 0) {
            nicknameView.setError(getResString(R.string.register_form_valid_nick_name));
        } else if (String.valueOf(emailView.getText()).trim().length() <= 0) {
            emailView.setError(getResString(R.string.register_form_valid_mail));
        } else if (!AppInfoUtils.isValidEmail(String.valueOf(emailView.getText()).trim())) {
            emailView.setError(getResString(R.string.general_invild));
        } else if (String.valueOf(passwordView.getText()).trim().length() <= 0) {
            passwordView.setError(getResString(R.string.register_form_valid_psw));
        } else if (!String.valueOf(passwordView.getText()).equals(String.valueOf(confirmPasswordView.getText()))) {
            confirmPasswordView.setError(getResString(R.string.register_form_valid_psw_not_same));
        } else {
            // 发送验证提交到服务器
            new SubmitRegisterTask().execute(new String[0]);
        }
    }

    private void onSubmitClick(View v) {
        validateAndSubmit();
    }

    /**
     * Build register dto from edit text
     */
    public UserRegisterDTO buildRegisterDTO() {

        UserRegisterDTO dto = new UserRegisterDTO();

        dto.setNickname(String.valueOf(nicknameView.getText()));
        dto.setUser_mail(String.valueOf(emailView.getText()).toLowerCase());
        dto.setUser_psw(String.valueOf(passwordView.getText()));
        // Sends "1" when the man radio is checked and "0" otherwise, including when neither radio
        // is checked.
        dto.setUser_sex(manRadio.isChecked() ? "1" : "0");

        return dto;
    }

    /**
     * Builds and posts the registration, then routes the parsed uid to an error dialog or to the
     * success screen.
     */
    protected class SubmitRegisterTask extends LoadingTask {
        private UserRegisterDTO registerDto = null;

        public SubmitRegisterTask() {
            super(RegisterActivity.this, RegisterActivity.this.getResString(R.string.general_submitting));
        }

        @Override
        protected void cancelRefreshButton() {
            // Keeps the base behaviour and also disables the submit button; onRegisterResult
            // enables it again.
            super.cancelRefreshButton();
            submitButton.setEnabled(false);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRegisterRequest((String[]) params);
        }

        protected DataFromServer sendRegisterRequest(String... params) {
            DataFromServer dfs;
            // Kept on the task so onPostExecuteImpl can set the returned uid on the same DTO
            // before passing it on.
            registerDto = buildRegisterDTO();
            dfs = HttpRestHelper.register(registerDto);
            return dfs;
        }

        /**
         * 返回值为"0"表示邮箱已被注册，否则为新用户的uid
         */
        @Override
        protected void onPostExecuteImpl(Object result) {
            // Stays false when result is null or the parsed uid is empty, and both cases end in
            // the generic error dialog at the bottom.
            boolean success = false;
            if (result != null) {
                String uid = HttpRestHelper.parseRegisterResult((String) result);
                if (StringUtils.isEmpty(uid)) {
                    success = false;
                } else {
                    success = true;
                    // "0" means the email is taken. The return skips the generic error dialog, so
                    // only this specific one is shown.
                    if (uid.equals("0")) {
                        new AlertDialogBuilder(RegisterActivity.this).setTitle(R.string.general_error)
                                .setMessage(R.string.register_form_error_mail_exist)
                                .setPositiveButton(R.string.general_ok, null).setNegativeButton(R.string.general_cancel, null).show();
                        return;
                    } else {
                        // 注册成功，跳转至注册成功界面
                        registerDto.setUser_uid(uid);

                        // The intent carries the DTO, now holding the uid, to the success screen.
                        Intent intent = ActivityIntents.newRegisterSuccessIntent(RegisterActivity.this, registerDto);
                        // Request code 3 must match the check in onActivityResult for the login
                        // result to be passed back.
                        startActivityForResult(intent, 3);
                    }
                }
            }
            if (!success) {
                new AlertDialogBuilder(RegisterActivity.this).setTitle(R.string.general_error)
                        .setMessage(R.string.register_form_error_message)
                        .setPositiveButton(R.string.general_ok, null)
                        .setNegativeButton(R.string.general_cancel, null).show();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Forwards to onRegisterResult, which hands the result to the base onPostExecute and
            // then enables the submit button.
            onRegisterResult((DataFromServer) result);
        }

        protected void onRegisterResult(DataFromServer result) {
            super.onPostExecute(result);
            submitButton.setEnabled(true);
        }
    }

    @Override
    protected void onInitViews() {
        submitButton.setOnClickListener((v) -> {
            onSubmitClick(v);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result code leaves this screen open.
        super.onActivityResult(requestCode, resultCode, data);
        // 注册成功界面返回成功结果时，将结果原样返回并关闭当前界面
        if (requestCode == 3 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

}
