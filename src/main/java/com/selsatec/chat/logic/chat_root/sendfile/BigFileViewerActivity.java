package com.selsatec.chat.logic.chat_root.sendfile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fileopen.FileOpenUtils;
import file.Md5Utils;
import app.ui.helper.ActivityIntents;
import util.StringUtils;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.bigfile.BigFileDownloadManager;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.util.ArrayList;

/**
 * 超大文件下载及查看的信息窗口页面（支持断点续传）。
 * 
 * @see BigFileDownloadManager
 */
public class BigFileViewerActivity extends DataLoadableActivity
{
    private static final String logTag = BigFileViewerActivity.class.getSimpleName();

    //
    private String fileName, fileDir, fileMd5;
    private long fileLength;
    private boolean isCurrentTask = false;//不是当前任务页面时只能打开文件

    // --- UI相关字段
    private ImageView fileIconView = null;
    private TextView fileNameView = null, fileSizeView = null;
    private ProgressBar downloadBar = null;
    private Button oprButton = null;
    private TextView hintView = null;
    //

    // 下载进度观察者
    private BigFileDownloadManager.DownloadListener downloadListener = null;

    /**
     * 检查文件信息参数是否有效。
     */
    private boolean checkParams()
    {
        if(StringUtils.isEmpty(this.fileName) || StringUtils.isEmpty(this.fileDir) || this.fileLength <= 0)
        {
            WidgetUtils.showAlert(this, "提示", "无效的文件信息参数！");

            Log.w(logTag, "【文件查看】fileName="+fileName+", fileDir="+fileDir+", fileMd5="+fileMd5+", fileLen="+fileLength);

            return false;
        }

        return true;
    }
    
    /**
     * 执行文件下载。<p>
     * 
     * 本次下载任务将由{@link BigFileDownloadManager}管理器处理。<br>
     * 若后台正在下载其它文件，则先请用户确认停止该下载。<br>
     */
    private void doDownload2()
    {
        // 全局的下载任务管理器
        BigFileDownloadManager bfdm = this.getApp().getDownloadManager();
        // 日志：下载任务状态
        Log.d(logTag, "【文件查看】[doDownload] bfdm="+bfdm+", bfdm.fileStatus="+bfdm.getFileStatus());
        bfdm.logStatus();

        // 如果当前后台有其它的文件下载任务，需用户确认后才能继续
        if(!bfdm.isSameMd5(this.fileMd5) && bfdm.isDownloading())
        {
            Log.d(logTag, "【文件查看】下载管理器中存在未完成的下载任务。。。");
            
            final BigFileViewerActivity _this = this;
            final BigFileDownloadManager _bfdm = bfdm;
            new AlertDialogHelper.AlertDialogBuilder(_this).setTitle(R.string.general_prompt)
            .setMessage("\""+_bfdm.getFileName()+"\"正在后台下载中，开始新的下载前需"
                    +"先停止该文件的下载，确认要这样做吗？")
                    .setPositiveButton(R.string.general_yes, (dialog, which) ->
                            _this.onConfirmDownload(_bfdm, dialog, which))
                    .setNegativeButton(R.string.general_no, null)
                    .show();
        }
        else
        {
            this.startDownload(bfdm);
        }
    }
    
    /**
     * 执行下载。<p>
     * 
     * 会先检查参数的有效性，无效时弹出提示。<br>
     */
    private void startDownload(BigFileDownloadManager bfdm)
    {
        if(this.checkParams() && bfdm != null)
        {
            // 下载的起始位置（也是当前文件的长度）
            long startPosition = this.getCurrentLength();
            // Guards the resume offset so a non-positive length always starts the download from
            // byte 0.
            if(startPosition <= 0)
                startPosition = 0;
            
            // 检查文件大小是否异常
            if(startPosition > this.fileLength)
            {
                this.showHint("下载无法完成，原因是：文件大小异常.");
                
                Log.w(logTag, "【文件查看】文下载无法完成，原因是：currentLength="+startPosition+" > fileLength="+this.fileLength);
                return;
            }
            
            // 真正开始下载文件
            bfdm.startDownload(this.fileMd5, startPosition, this.fileDir, this.fileName, this.fileLength);
        }
    }

    /**
     * 打开文件。
     */
    private void openFile()
    {
        File file = this.getLocalFile();
        if (file.exists())
        {
            boolean opened = FileOpenUtils.openFile(this, file.getAbsolutePath());
            if (opened)
                return;
            else
                WidgetUtils.showAlert(this, "友情提示", "没有找到可以打开此文件的程序，请安装相关程序后再试！");
        }
        else
        {
            WidgetUtils.showAlert(this, "友情提示", "文件不存在，请稍后再试！");
        }
    }

    /**
     * 暂停文件的下载。
     */
    private void pauseDownloading()
    {
        BigFileDownloadManager bfdm = this.getApp().getDownloadManager();
        // The button is redrawn from the manager's status after pausing rather than assuming
        // FILE_DOWNLOAD_PAUSE.
        bfdm.pauseTask2();
        this.applyButtonState(bfdm.getFileStatus());
    }
    
    /**
     * 根据给定的文件名称，获取合适的图标图片id。
     */
    public static int getFileIconRes(String fileName)
    {
        // Extensions are matched case-insensitively. A name with no extension, or an unlisted one,
        // gets the generic icon.
        String fileExt = Md5Utils.getExtension(fileName);
        if (fileExt != null)
        {
            fileExt = fileExt.toLowerCase();
            if ("xls".equals(fileExt) || "xlsx".equals(fileExt))
                return R.drawable.file_type_excel_big;
            if ("gif".equals(fileExt))
                return R.drawable.file_type_gif_big;
            if ("html".equals(fileExt) || "htm".equals(fileExt))
                return R.drawable.file_type_html_big;
            if ("jpg".equals(fileExt) || "jpeg".equals(fileExt))
                return R.drawable.file_type_jpg_big;
            if ("mp4".equals(fileExt))
                return R.drawable.file_type_mp4_big;
            if ("pdf".equals(fileExt))
                return R.drawable.file_type_pdf_big;
            if ("png".equals(fileExt))
                return R.drawable.file_type_png_big;
            if ("ppt".equals(fileExt) || "pptx".equals(fileExt))
                return R.drawable.file_type_ppt_big;
            if ("rar".equals(fileExt))
                return R.drawable.file_type_rar_big;
            if ("txt".equals(fileExt))
                return R.drawable.file_type_txt_big;
            if ("apk".equals(fileExt))
                return R.drawable.file_type_apk_big;
            if ("doc".equals(fileExt) || "docx".equals(fileExt))
                return R.drawable.file_type_word_big;
            if ("zip".equals(fileExt) || "7z".equals(fileExt) || "gz".equals(fileExt) || "tar".equals(fileExt))
                return R.drawable.file_type_zip_big;
        }
        // 默认
        return R.drawable.file_type_unknow_big;
    }
    
    /**
     * 获取文件当前下载的字节长度（即本地文件的长度）。
     */
    private long getCurrentLength()
    {
        // The local file's size doubles as the resume offset. File.length() returns 0 when the
        // file does not exist, so a missing file reads as nothing downloaded yet.
        return this.getLocalFile().length();
    }
    
    /**
     * 获取本页面相关的下载后本地文件对象路径。
     */
    private File getLocalFile()
    {
        return new File(this.fileDir+File.separator+this.fileName);
    }

    /**
     * 将文件下载状态更新到界面上。
     */
    private void refreshStatus()
    {
        // A page that is not the current task only ever offers to open the file, whatever is on
        // disk.
        if (this.isCurrentTask)
        {
            File file = this.getLocalFile();

            // 文件未下载完成，要显示“点击继续下载”或“下载中”
            if (!this.isFileComplete())
            {
                Log.i(logTag, file.getAbsolutePath() + " 未下载完成。。。");
                

                BigFileDownloadManager bfdm = this.getApp().getDownloadManager();

                // 对于正在后台下载中的文件，在该下载页面直接确认显示状态即可
                if(bfdm.isSameMd5(this.fileMd5))
                {
                    this.applyButtonState(bfdm.getFileStatus());
                    if(bfdm.isDownloading() || bfdm.isPaused())
                        this.updateProgress(true);
                }
                else
                {
                    // 是文件未下载完成状态，但又不是当前后台正在下载的文件，还是赋予用户点击下载功能
                    this.applyButtonState(BigFileDownloadManager.FileStatus.FILE_NOT_COMPLETE);
                    
                    // 对于文件未下载完成且未被后台下载，就检查一下文件当前大小，如果是0Byte就不需要显示进度条了
                    if(this.getCurrentLength() > 0)
                        this.updateProgress(true);
                }
            }
            // 文件已下载完成的情况
            else
            {
                this.applyButtonState(BigFileDownloadManager.FileStatus.FILE_COMPLETE);
            }
        }
        else
        {
            this.applyButtonState(BigFileDownloadManager.FileStatus.FILE_COMPLETE);
        }
    }
    
    /**
     * 初始化进度观察者。
     */
    private void initDownloadListener()
    {
        this.downloadListener = new BigFileDownloadManager.DownloadListener()
        {
            // 下载管理器
            BigFileDownloadManager bfdm = BigFileViewerActivity.this.getApp().getDownloadManager();

            /**
             * 更新界面状态（按钮显示）。
             */
            private void updateButtonIfCurrent()
            {
                // 仅“当前下载文件任务”的界面，才受全局的下载管理器影响以便显示最新状态
                if(bfdm.isSameMd5(BigFileViewerActivity.this.fileMd5))
                    BigFileViewerActivity.this.applyButtonState(bfdm.getFileStatus());
            }
            
            // 进度观察者实现
            @Override
            protected void onCancel(String fileMd5)
            {
                if (bfdm.isSameMd5(BigFileViewerActivity.this.fileMd5))
                {
                    Log.d(BigFileViewerActivity.logTag, "[观察者实现类中-当前任务] onCancel被调用了！");
                    this.updateButtonIfCurrent();
                }
                else
                {
                    Log.d(BigFileViewerActivity.logTag, "[观察者实现类中-非当前任务] onCancel被调用了！");
                }
            }
            
            @Override
            protected void onPause(String fileMd5)
            {
                if (bfdm.isSameMd5(BigFileViewerActivity.this.fileMd5))
                {
                    Log.d(BigFileViewerActivity.logTag, "[观察者实现类中-当前任务] onPause被调用了！");
                    this.updateButtonIfCurrent();
                }
                else
                {
                    Log.d(BigFileViewerActivity.logTag, "[观察者实现类中-非当前任务] onPause被调用了！");
                }
            }
            
            @Override
            protected void onError(String fileMd5, Exception e)
            {
                if (bfdm.isSameMd5(BigFileViewerActivity.this.fileMd5))
                {
                    Log.d(BigFileViewerActivity.logTag, "[观察者实现类中-当前任务] onPostExecute_onException被调用了！");
                    this.updateButtonIfCurrent();
                    
                    BigFileViewerActivity.this.showHint("文件下载无法继续，请检查您的网络.");
                    
                    Log.d(BigFileViewerActivity.logTag, "【文件查看】文件下载停止了，原因是："+e.getMessage());
                }
                else
                {
                    Log.d(BigFileViewerActivity.logTag, "[观察者实现类中-非当前任务] onPostExecute_onException被调用了！");
                }
            }
            
            @Override
            protected void onSuccess(String fileMd5, String newFileName)
            {
                if (bfdm.isSameMd5(BigFileViewerActivity.this.fileMd5))
                {
                    Log.d(BigFileViewerActivity.logTag, "[观察者实现类中-当前任务] onPostExecute_onSucess被调用了！");
                    Toast.makeText(BigFileViewerActivity.this, "文件已保存至"+newFileName+"文件夹", Toast.LENGTH_LONG).show();
                    this.updateButtonIfCurrent();
                }
                else
                {
                    Log.d(BigFileViewerActivity.logTag, "[观察者实现类中-非当前任务] onPostExecute_onSucess被调用了！");
                }
            }
            
            @Override
            protected void onStart(String fileMd5)
            {
                if (bfdm.isSameMd5(BigFileViewerActivity.this.fileMd5))
                {
                    Log.d(BigFileViewerActivity.logTag, "[观察者实现类中-当前任务] onPreExecute被调用了！");
                    this.updateButtonIfCurrent();
                    BigFileViewerActivity.this.updateProgress(true);
                    BigFileViewerActivity.this.showHint(null);
                }
                else
                {
                    Log.d(BigFileViewerActivity.logTag, "[观察者实现类中-非当前任务] onPreExecute被调用了！");
                }
            }
            
            @Override
            protected void onProgress(String fileMd5, Integer... values)
            {
                if (bfdm.isSameMd5(BigFileViewerActivity.this.fileMd5))
                {
                    this.updateButtonIfCurrent();
                    // values[0] is taken directly as the bar position, so the manager is expected
                    // to report progress on the same 0–100 scale that updateProgress uses.
                    BigFileViewerActivity.this.downloadBar.setProgress(values[0]);
                    // The size text is read again from disk on each progress tick, so it follows
                    // the bytes already written.
                    BigFileViewerActivity.this.updateSizeText();
                }
            }
        };
    }
    
    /**
     * 本地文件是否已完成下载。<p>
     * 
     * 文件存在且长度等于文件实际大小时才当作已下载完成。<br>
     * 
     * @return true表示文件已存在本地目录中，否则文件不存在或长度与实际不符，文件处于可以
     * 继续下载的状态。
     */
    private boolean isFileComplete()
    {
        File file = this.getLocalFile();
        // Complete only when the byte count matches exactly. A shorter file is resumable, and a
        // longer one is reported by startDownload as an abnormal size.
        return file.exists() && file.length() == this.fileLength;
    }

    // >>>>>>>>>>>>>>>> 界面事件相关方法 BEGIN >>>>>>>>>>>>>>>>
    /**
     * 用户在alert对话框上确认了下载操作后将被执行的动作。<p>
     * 
     * 此时当前后台有一个下载未执行完成且不是当前下载任务的文件，取消它后开始新的下载。
     */
    private void onConfirmDownload(final BigFileDownloadManager bfdm, DialogInterface dialog, int which)
    {
        // 取消下载
        bfdm.cancelTask2(true);
        // 执行新的下载
        this.startDownload(bfdm);
    }
    
    /**
     * 主操作按钮点击事件实现。
     */
    private void onOprClick(View v)
    {
        // 当前及非当前文件下载任务处理方式不一样
        if (this.isCurrentTask)
        {
            // 全局的下载任务管理器
            BigFileDownloadManager bfdm = this.getApp().getDownloadManager();
            // 如果下载管理器中当前下的就是当前正要下载的文件，则点击了当前任务的相关按钮
            if (bfdm.isSameMd5(this.fileMd5))
            {
                // 文件未下载完成（称为“未完成”或“下载未完成”等）
                if (!this.isFileComplete())
                {
                    Log.d(BigFileViewerActivity.logTag, "【文件查看-当前任务】[isFileCompelte=false]initListeners调用中。。（bfdm.getFileStatus()="+bfdm.getFileStatus()+")");

                    // 文件未下载完成情况下，将按钮的作用转变为3种状态
                    switch (bfdm.getFileStatus())
                    {
                        // 文件下载完成状态下，可以直接"操作-打开文件"
                        case FILE_COMPLETE:
                            this.openFile();
                            break;
                        // 文件未下载完成，可以执行"操作-继续下载"（断点续传下载）
                        case FILE_NOT_COMPLETE:
                        // 文件暂停下载状态（本质上也是文件未下载完成状态）
                        case FILE_DOWNLOAD_PAUSE:
                            this.doDownload2();
                            break;
                        // 文件正在下载中，可以执行“操作-暂停”下载
                        case FILE_DOWNLOADING:
                            this.pauseDownloading();
                            break;
                        default:
                            /** @noinspection RedundantBreak*/
                            break;
                    }

                    // 按钮状态更新到界面哦
                    this.applyButtonState(bfdm.getFileStatus());
                }
                // 文件下载完成情况下，可以执行“操作-打开文件”
                else
                {
                    Log.d(BigFileViewerActivity.logTag, "【文件查看-当前任务】[isFileCompelte=true]initListeners调用中。。");
                    this.openFile();
                }
            }
            // 如果下载管理器中当前下的不是当前正要下载的文件，则基本是新任务
            else
            {
                // 文件未下载完成，用户选择【下载】时执行下载哦
                if (!this.isFileComplete())
                {
                    Log.d(BigFileViewerActivity.logTag, "【文件查看-非当前任务】initListeners调用中，用户应是点击 doDownload()了");
                    this.doDownload2();
                }
                // 文件已下载完成，直接点击打开文件即可
                else
                {
                    Log.d(BigFileViewerActivity.logTag, "【文件查看-非当前任务】initListeners调用中，用户可以直接打开文件，因为文件已就绪。");
                    this.openFile();
                }
            }
        }
        // 非当前下载任务情况下，只能直接打开文件
        else
            this.openFile();
    }
    // <<<<<<<<<<<<<<<< 界面事件相关方法 END <<<<<<<<<<<<<<<<
    
    
    // >>>>>>>>>>>>>>>> 界面更新方法 BEGIN >>>>>>>>>>>>>>>>
    /**
     * 根据文件下载状态设置主操作按钮的状态。
     * 
     * @see BigFileDownloadManager.FileStatus
     */
    private void applyButtonState(BigFileDownloadManager.FileStatus oprBtnState)
    {
        switch (oprBtnState)
        {
            // 文件下载完成状态
            case FILE_COMPLETE:
                // 按钮文本
                this.oprButton.setText("打开文件");
                // 按钮背景图
                this.oprButton.setBackgroundResource(R.drawable.common_btn_lightgreen_2019);

                // 不显示进度条（因为文件已下载完成）
                this.downloadBar.setVisibility(View.GONE);

                break;
            // 文件未下载完成状态
            case FILE_NOT_COMPLETE:
                // 按钮文本
                this.oprButton.setText("下载文件");
                // 按钮背景图
                this.oprButton.setBackgroundResource(R.drawable.common_btn_lightblue_2019);

                // 不显示进度条
                this.downloadBar.setVisibility(View.GONE);

                break;
            // 文件正在下载中
            case FILE_DOWNLOADING:
                // 按钮文本
                this.oprButton.setText("暂停下载");
                // 按钮背景图
                this.oprButton.setBackgroundResource(R.drawable.common_btn_lightred_2019);

                // 显示进度条
                this.downloadBar.setVisibility(View.VISIBLE);

                break;
             // 文件暂停下载状态
            case FILE_DOWNLOAD_PAUSE:
                // 按钮文本
                this.oprButton.setText("点击继续下载");
                // 按钮背景图
                this.oprButton.setBackgroundResource(R.drawable.common_btn_lightblue_2019);
                
                // 显示进度条
                this.downloadBar.setVisibility(View.VISIBLE);
            
                break;
            default:
                /** @noinspection RedundantBreak*/
                break;
        }
        
        // Every state change also refreshes the size label, keeping the text in step with the
        // button.
        this.updateSizeText();
    }
    
    /**
     * 显示或隐藏下载进度条，显示时按当前文件长度设置进度。
     */
    private void updateProgress(boolean show)
    {
        if (show)
        {
            // 显示进度条
            this.downloadBar.setVisibility(View.VISIBLE);
            // 设置当前进度
            long currentLength = this.getCurrentLength();
            // Percentage of fileLength already on disk, capped at 100 so an oversized local file
            // never overflows the bar. Example: 30,000,000 of 120,000,000 bytes gives 25. The
            // multiply stays in long before the cast, so large files do not overflow int;
            // fileLength is above zero here only because checkParams rejects zero.
            int progress = (currentLength >= this.fileLength)?100:(int) (currentLength * 100 / this.fileLength);
            this.downloadBar.setProgress(progress);
        }
        else
            // 隐藏进度条
            this.downloadBar.setVisibility(View.GONE);
    }

    
    /**
     * 显示提示信息，文本为空时隐藏提示。
     */
    private void showHint(String hintText)
    {
        // Passing true means whitespace-only text hides the hint as well. onStart passes null to
        // clear any earlier error.
        if(!StringUtils.isEmpty(hintText, true))
            this.hintView.setVisibility(View.VISIBLE);
        else
            this.hintView.setVisibility(View.GONE);
        this.hintView.setText(hintText);
    }

    
    /**
     * 更新文件的大小文本描述。<br>
     * 注意：在文件未下载完成时，此label将显示文件下载进度，若已下载
     * 完毕则将显示文件本身的大小。
     */
    private void updateSizeText()
    {
        long currentLength = this.getCurrentLength();
        // 文件下载中的情况
        if (currentLength > 0 && currentLength != this.fileLength)
        {
            this.fileSizeView.setText(StringUtils.formatFileSize(currentLength, 2)
                    + "/" + StringUtils.formatFileSize(this.fileLength, 2));
        }
        // 文件已下载完成时
        else
        {
            this.fileSizeView.setText(StringUtils.formatFileSize(this.fileLength, 2));
        }
    }
    // <<<<<<<<<<<<<<<< 界面更新方法 END <<<<<<<<<<<<<<<<
    
    
    @Override
    protected void onPrepare()
    {
        ArrayList<Object> args = ActivityIntents.getArgsFromIntent(this.getIntent());
        this.fileName = (String)args.get(0);
        this.fileDir = (String)args.get(1);
        this.fileMd5 = (String)args.get(2);
        // The intent args are positional: name, directory, md5, length, isCurrentTask. A missing
        // index or a mismatched type fails here with an exception.
        this.fileLength = (Long)args.get(3);
        this.isCurrentTask = (Boolean)args.get(4);

        Log.w(logTag, "【文件查看】Intent传进来的参数：fileName=" + fileName + ", fileDir=" + fileDir
                + ", fileMd5=" + fileMd5 + ", fileLen=" + fileLength);
        
        // 如果文件大小无效，则默认初始化为0
        if(this.fileLength < 0)
            this.fileLength = 0;
    }

    @Override
    protected void onInitViews()
    {
        // Runs after onInitData has looked up oprButton. A null button here would mean the views
        // were not inflated yet.
        this.oprButton.setOnClickListener(v -> onOprClick(v));
    }

    @Override
    protected void onInitData(Bundle state)
    {
        this.titleBarId = R.id.big_file_viewer_activity_titleBar;

        this.setContentView(R.layout.big_file_viewer_activity);

        this.fileIconView = (ImageView) this.findViewById(R.id.big_file_viewer_activity_fileiconView);
        this.fileNameView = (TextView) this.findViewById(R.id.big_file_viewer_activity_filenameView);
        this.fileSizeView = (TextView) this.findViewById(R.id.big_file_viewer_activity_filesizeView);
        this.downloadBar = (ProgressBar) this.findViewById(R.id.big_file_viewer_activity_downloadbar);
        this.oprButton = (Button) this.findViewById(R.id.big_file_viewer_activity_oprBtn);
        this.hintView = (TextView) this.findViewById(R.id.big_file_viewer_activity_hintView);

        // 注意以上组件初始化时的可见性
        this.downloadBar.setVisibility(View.GONE);
        this.hintView.setVisibility(View.GONE);

        this.setTitle("文件信息");
        
        // 检验参数有效性，如果文件信息无效则要直接退出
        if(!this.checkParams())
        {
            this.finish();
            return;
        }
        
        // 图标等通用信息显示
        this.fileIconView.setImageDrawable(getResources().getDrawable(getFileIconRes(this.fileName)));
        this.fileNameView.setText(this.fileName);

        this.initDownloadListener();
        
        // 最后更新一下各个状态
        this.refreshStatus();
    }

    @Override
    protected DataFromServer requestData(String... para)
    {
        return null;
    }

    @Override
    protected void onDataLoaded(Object rc)
    {
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // The listener is detached while the page is hidden so callbacks never touch views of a
        // paused page. onResume attaches it again, keeping exactly one page as observer.
        this.getApp().getDownloadManager().setListener(null);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // downloadListener is created in onInitData. It is registered here so progress goes only
        // to the visible page.
        this.getApp().getDownloadManager().setListener(this.downloadListener);
    }
}
