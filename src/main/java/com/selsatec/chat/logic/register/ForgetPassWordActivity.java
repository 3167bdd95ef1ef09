/*
 * Collects an email address, checks that it is filled in and well formed, and sends a
 * password-reset request on a background task. onInitData sets up the layout and views, and
 * onInitViews wires the button to the checks and the task. When the task finishes, a dialog is
 * shown whatever result came back, and its OK button closes the screen. requestData returns null
 * and onDataLoaded is empty, so the loading hooks of the base activity carry no data here.
 */
package com.selsatec.chat.logic.register;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.util.AppInfoUtils;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogHelper.AlertDialogBuilder;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import task.AsyncTaskBase;

public class ForgetPassWordActivity extends DataLoadableActivity{

    private EditText emailEdit = null;
    private Button nextButton = null;

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // The title bar id and content view are set before delegating to the base onInitData at
        // the end of this method.
        titleBarId = R.id.forget_password_title_bar;
        setContentView(R.layout.forget_password);

        emailEdit = (EditText) findViewById(R.id.forget_password_edit_text);
        nextButton = (Button) findViewById(R.id.forget_password_next_btn);
        
        setTitle(R.string.forget_password_title);

        super.onInitData(savedInstanceState);
    }

    
    
    @Override
    protected void onInitViews() {
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The empty check comes first so that a blank field gets the "address required"
                // error rather than the "invalid" one. Both checks use the trimmed text.
                if (String.valueOf(emailEdit.getText()).trim().length() <= 0) {
                    emailEdit.setError(getResString(R.string.forget_password_mail_address));
                } else if (!AppInfoUtils.isValidEmail(String.valueOf(emailEdit.getText()).trim())) {
                    emailEdit.setError(getResString(R.string.forget_password_mail_address_invalid));
                } else {
                    // 发送重置密码请求到服务器
                    new SendResetRequestTask().execute(new String[0]);
                }
            }

        });
        
    }
    
    
    
    
    @Override
    protected DataFromServer requestData(String... params) {
        return null;
    }
    
 
    @Override
    protected void onDataLoaded(Object result) {
        
    }

    
    /**
     * Background task that posts the reset request, showing the send label while it runs.
     */
    private class SendResetRequestTask extends AsyncTaskBase{
        
        public SendResetRequestTask() {
            super(ForgetPassWordActivity.this, ForgetPassWordActivity.this.getResString(R.string.general_send));
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // execute is given an empty String array, so params carries nothing; the email is read
            // from the field in sendResetRequest.
            return sendResetRequest((String[]) params);
        }
        
        protected DataFromServer sendResetRequest(String... params) {
            // Trims the email the same way the validation did, so the checked value and the sent
            // value match.
            DataFromServer dfs = HttpRestHelper.requestPasswordReset(String.valueOf(emailEdit.getText()).trim());
            
            return dfs;
        }


        @Override
        protected void onTaskResult(Object result) {
            // The dialog text is fixed and does not depend on result, including when it is null.
            new AlertDialogBuilder(ForgetPassWordActivity.this)
                .setTitle(R.string.general_tip)
                .setMessage(R.string.forget_password_send_request_message)
                .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 关闭当前界面
                        ForgetPassWordActivity.this.finish();
                    }
                    
                })
            .show();
        }
    }
    
}
