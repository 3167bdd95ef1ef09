/*
 * Lets a chat screen pick a file, classify it by extension and send it as a short video, an image
 * or an ordinary file, and uploads large files in chunks with resume support. A picker result
 * arrives in onFileChooserResult either as plain paths or as a content Uri; a Uri is first copied
 * into app storage on a background task. Both routes end in sendFile, which picks the sender by
 * extension. uploadLargeFile asks the server how much of the file it already holds, then queues a
 * ChunkUploader whose listener writes upload status and progress into the Message and notifies the
 * download manager's observer.
 */
package app.chat.filesend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import file.Md5Utils;
import app.ui.helper.ActivityIntents;
import picker.FilePicker;
import app.shortvideo.ShortVideoSender;
import storage.ImagePaths;
import util.StringUtils;
import task.LoadingTask;
import app.upload.UploadListener;
import app.upload.DownloadManager;
import app.upload.ChunkUploader;
import app.util.AppInfoUtils;
import util.DeviceUtils;
import util.FileUtils;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.util.List;
import java.util.Observer;

/**
 * Holds only static helpers and a nested listener class, so it is never instantiated even though
 * it is abstract.
 */
public abstract class FileSendHelper {
    /**
     * Log tag built from the simple class name plus a device-specific suffix, so every log line in
     * this class carries the same tag.
     */
    public static final String TAG = FileSendHelper.class.getSimpleName() + DeviceUtils.getTagSuffix();

    /**
     * Maps a file's extension, compared case-insensitively, to a drawable and falls back to the
     * unknown-type icon. Each extension matches at most one branch, so branch order does not
     * change the result. For example "Report.XLSX" lowercases to "xlsx" and gets the Excel icon.
     */
    public static int getFileIcon(String fileLocalPath) {
        String extension = Md5Utils.getExtension(fileLocalPath);
        // A null extension from Md5Utils skips every comparison and returns the unknown-type icon.
        if (extension != null) {
            extension = extension.toLowerCase();
            // 文档
            if ("xls".equals(extension) || "xlsx".equals(extension)) {
                return R.drawable.file_type_excel;
            }
            if ("gif".equals(extension)) {
                return R.drawable.file_type_gif;
            }
            if ("html".equals(extension) || "htm".equals(extension)) {
                return R.drawable.file_type_html;
            }
            if ("jpg".equals(extension) || "jpeg".equals(extension)) {
                return R.drawable.file_type_jpg;
            }
            // mp4 gets its own icon here, although isVideoFile also counts it as a video for
            // sending.
            if ("mp4".equals(extension)) {
                return R.drawable.file_type_mp4;
            }
            if ("pdf".equals(extension)) {
                return R.drawable.file_type_pdf;
            }
            if ("png".equals(extension)) {
                return R.drawable.file_type_png;
            }
            if ("ppt".equals(extension) || "pptx".equals(extension)) {
                return R.drawable.file_type_ppt;
            }
            if ("rar".equals(extension)) {
                return R.drawable.file_type_rar;
            }
            if ("txt".equals(extension)) {
                return R.drawable.file_type_txt;
            }
            if ("apk".equals(extension)) {
                return R.drawable.file_type_apk;
            }
            if ("doc".equals(extension) || "docx".equals(extension)) {
                return R.drawable.file_type_word;
            }
            // 压缩包
            if ("zip".equals(extension) || "7z".equals(extension)
                    || "gz".equals(extension) || "tar".equals(extension)) {
                // zip, 7z, gz and tar all share one archive icon; rar is matched earlier with its
                // own icon.
                return R.drawable.file_type_zip;
            }
        }
        // Reached for a null extension and for any extension not listed above, such as "mp3".
        return R.drawable.file_type_unknow;
    }

    /**
     * 根据文件路径返回是否是图片文件.
     *
     * @param filePathOrName 文件路径或文件名
     * @return true表示是图片文件，否则不是
     */
    public static boolean isImageFile(String filePathOrName) {
        // Stays false for a null argument, a null extension or any extension other than gif, jpg,
        // jpeg or png.
        boolean res = false;
        if (filePathOrName != null) {
            String extension = Md5Utils.getExtension(filePathOrName);
            if (extension != null) {
                extension = extension.toLowerCase();
                extension = extension.toLowerCase();
                if ("gif".equals(extension) || "jpg".equals(extension) || "jpeg".equals(extension) || "png".equals(extension)) {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * 根据文件路径返回是否是视频文件.
     *
     * @param filePathOrName 文件路径或文件名
     * @return true表示是视频文件，否则不是
     */
    public static boolean isVideoFile(String filePathOrName) {
        // Returns true only for mpg, mpeg, 3gp, mp4, avi or mpe after lowercasing; everything
        // else, null included, is false.
        boolean res = false;
        if (filePathOrName != null) {
            String extension = Md5Utils.getExtension(filePathOrName);
            if (extension != null) {
                extension = extension.toLowerCase();
                if ("mpg".equals(extension) || "mpeg".equals(extension) || "3gp".equals(extension) || "mp4".equals(extension)
                        || "avi".equals(extension) || "mpe".equals(extension)) {
                    res = true;
                }
            }
        }
        return res;
    }

    public static void openFilePicker(Activity activity) {
        // Opens the picker in single-select mode at the download directory, so at most one path
        // comes back in the result Intent's "paths" list.
        FilePicker singleFilePicker = new FilePicker().setActivity(activity).setRequestCode(1004).setMultiSelect(false).setStartPath(DownloadPaths.getFileDirectory());
        singleFilePicker.show();
    }

    /**
     * Handles the picker result by its resultCode only; requestCode is used solely in the log
     * lines written when the result is not RESULT_OK. If the Intent has no "used" extra equal to
     * "1", the code reads the first path from the "paths" list. Otherwise it treats getData() as a
     * content Uri and copies it into app storage before sending.
     */
    public static void onFileChooserResult(Activity activity, int requestCode, int resultCode, Intent data, final String toChatUserId, final String toChatUserName, String toChatType) {
        if (resultCode == Activity.RESULT_OK) {
            // 未标记为"used"时按返回的文件路径处理，否则按Uri方式处理
            if (data == null || !"1".equals(data.getStringExtra("used"))) {
                // Reaching this branch with a null Intent means nothing was picked, so only a
                // warning is logged.
                if (data != null) {
                    List<String> mSelectPath = data.getStringArrayListExtra("paths");
                    if (mSelectPath != null && mSelectPath.size() > 0) {
                        // Only the first selected path is used, which matches the picker's
                        // single-select setting.
                        final String pathStr = mSelectPath.get(0);

                        Log.i(TAG, "【文件选择(<Android Q)】选中了发送的文件" + pathStr);

                        // An invalid path stops the flow with an alert before any copy or send is
                        // attempted.
                        if (StringUtils.isInvalidFileName(pathStr, true)) {
                            WidgetUtils.showAlert(activity, activity.getResources().getString(R.string.general_error), "无效的文件路径，本次发送未能继续！");
                            return;
                        }

                        // 如果选择的是图片文件，先复制到图片消息的临时处理路径再发送
                        String extendName = Md5Utils.getFileExtension(pathStr);
                        // The extension string from getFileExtension is passed to isImageFile,
                        // which extracts an extension again before comparing.
                        boolean isImageFile = FileSendHelper.isImageFile(extendName);

                        if (isImageFile) {
                            // Images are copied to a single temp path returned by ImagePaths,
                            // overwriting whatever that path held, so the preview screen always
                            // reads from that location. A null temp path means storage is
                            // unavailable and sending stops with a toast.
                            String copyToFile = ImagePaths.getTempDir();
                            if (copyToFile != null) {
                                boolean moveToInternalStorageSuccess = false;
                                try {
                                    // A thrown exception is logged and leaves the success flag
                                    // false, so a copy error ends in the same warning toast as a
                                    // copy that returns false.
                                    moveToInternalStorageSuccess = Md5Utils.copyFile(new File(pathStr), new File(copyToFile));
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }

                                if (moveToInternalStorageSuccess) {
                                    Log.i(TAG, "【文件选择(<Android Q)】此次选择的文件是图片，它的原始路径是：" + pathStr + "，已成功复制到图片消息的临时处理路径：" + copyToFile + "。即将进入图片消息的完整处理和发送逻辑。。。。");

                                    sendFile(activity, toChatUserId, toChatUserName, toChatType, copyToFile);
                                    return;
                                } else {
                                    WidgetUtils.showToast(activity, activity.getString(R.string.chat_sendpic_image_sdcar_error) + "[copy faild!]", WidgetUtils.ToastType.WARN);
                                    return;
                                }
                            } else {
                                WidgetUtils.showToast(activity, activity.getString(R.string.chat_sendpic_image_sdcar_error), WidgetUtils.ToastType.WARN);
                                return;
                            }
                        }

                        // Reached only for a file that is not an image; it is sent straight from
                        // its original path without copying.
                        sendFile(activity, toChatUserId, toChatUserName, toChatType, pathStr);
                    }
                } else {
                    Log.w(TAG, "没有选中有效的文件路径，发送没有继续！");
                }
            }
            // Uri方式
            else if (data != null && data.getData() != null) {
                // For the Uri route, Android Q and above keep a persistable grant. Only the read
                // and write bits present in the Intent's flags are passed on, so a result that
                // granted read only asks to keep read only.
                Uri uri = null;
                if (DeviceUtils.isAboveAndroidQ()) {
                    uri = data.getData();
                    final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // 获取长期保存的读写权限
                    activity.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                } else {
                    uri = data.getData();
                }

                // Name, type, size and last-modified time are read from the Uri. A null result
                // ends the flow with a warning log.
                final FileUtils.FileInfo fileInfo = FileUtils.getFileInfo(activity, uri);
                if (fileInfo != null) {
                    Log.i(TAG, "通过Uri获取到了文件信息了，name=" + fileInfo.getName() + "、type=" + fileInfo.getType() + "、size=" + fileInfo.getSize() + "、lastModified=" + fileInfo.getLastModified());

                    // A bad name or a size of zero or less stops here with an alert, so the size
                    // test below only needs to catch files that are too large.
                    if (StringUtils.isInvalidFileName(fileInfo.getName(), true) || fileInfo.getSize() <= 0) {
                        WidgetUtils.showAlert(activity, activity.getResources().getString(R.string.general_error), "无效的文件名或大小，本次发送未能继续！");
                        return;
                    }
                    // 1024 * 1024 * 25 is 26214400 bytes (25 MiB). A 30 MiB file gets the
                    // size-limit alert, while one of exactly 26214400 bytes passes.
                    if (fileInfo.getSize() > 1024 * 1024 * 25 || fileInfo.getSize() <= 0) {
                        Log.w(TAG, "【SendFile】要发送的文件[" + uri + "]大小非法，(MAX=26214400字节)，本地发送没有继续！");
                        WidgetUtils.showAlert(activity, "文件超限提示", "Uri指向的文件过大，当前允许最大发送" + StringUtils.formatFileSize(1024 * 1024 * 25d, 0) + "，本次发送已取消！");
                        return;
                    }

                    // The copy runs on a LoadingTask so the UI thread is not blocked; an exception
                    // while setting up or starting the task shows an alert instead.
                    try {
                        // 将Uri指向的文件复制到私有目录后再发送
                        new LoadingTask(activity, "文件读取中，请稍候..") {
                            @Override
                            protected Object doInBackground(Object[] params) {
                                return copyUri((Uri[]) params);
                            }

                            // Returns the local path to send, or null when there is no target
                            // directory, the copy fails or an exception occurs. Non-images go to
                            // the download directory under their own name, and images go to the
                            // image temp path.
                            protected String copyUri(Uri... uris) {
                                String copyToPath = null;
                                try {
                                    String fileName = fileInfo.getName();

                                    copyToPath = DownloadPaths.getFileDirectorySlash() + fileName;
                                    if (FileSendHelper.isImageFile(fileName)) {
                                        copyToPath = ImagePaths.getTempDir();
                                    }

                                    // A null here can only come from the image temp path, because
                                    // the download-directory path always has the file name
                                    // appended.
                                    if (copyToPath == null) {
                                        WidgetUtils.showToast(activity, activity.getString(R.string.chat_sendpic_image_sdcar_error), WidgetUtils.ToastType.WARN);
                                        return null;
                                    }

                                    // An image is always copied again, since the shared temp path
                                    // may hold a different picture. Any other file is copied only
                                    // when no regular file of the same byte size exists at the
                                    // target. For example, a 4096-byte PDF already stored at that
                                    // name with length 4096 is reused without copying.
                                    final File copyToFile = new File(copyToPath);

                                    // 私有目录中已存在大小一致的文件时（图片除外），无需再次复制
                                    boolean needCopyToPrivate = FileSendHelper.isImageFile(fileName) || !(copyToFile.isFile() && copyToFile.exists() && fileInfo.getSize() == copyToFile.length());
                                    Log.i(TAG, "Uri文件[" + uris[0] + "]的是否已存在于私有目录？【" + (!needCopyToPrivate) + "】，fileInfo.getSize()=" + fileInfo.getSize()
                                            + "/copyToFile.length()=" + copyToFile.length() + "、fileInfo.getLastModified()=" + fileInfo.getLastModified()
                                            + "/copyToFile.lastModified()=" + copyToFile.lastModified());
                                    if (needCopyToPrivate) {
                                        Log.i(TAG, "Uri文件[" + uris[0] + "]需要复制，复制马上开始。。。。");
                                        long a = System.currentTimeMillis();
                                        // copyUriToFile writes the Uri's content to the target
                                        // file. Elapsed milliseconds are logged on success, and
                                        // failure turns the result into null so nothing gets sent.
                                        boolean copyFileSuccess = FileUtils.copyUriToFile(uris[0], copyToFile);
                                        if (copyFileSuccess) {
                                            long b = System.currentTimeMillis() - a;
                                            Log.i(TAG, "Uri文件[" + uris[0] + "]复制到私有目录完成【成功】，总耗时" + b + "毫秒，复制后的位置是：" + copyToPath);
                                        } else {
                                            Log.i(TAG, "Uri文件[" + uris[0] + "]复制到私有目录完成【失败】!");
                                            // 复制失败时返回null，发送流程不再继续
                                            copyToPath = null;
                                        }
                                    } else {
                                        Log.i(TAG, "Uri文件[" + uris[0] + "]无需复制，直接进入发送流程！");
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, e);
                                    return null;
                                }
                                // On the reuse path the existing file's path is returned
                                // unchanged, so sending goes on even though no copy was made.
                                return copyToPath;
                            }

                            @Override
                            protected void onPostExecuteImpl(Object result) {
                                // Runs after the background copy. A String result is a usable
                                // local path and goes to dispatchSend; any other result only shows
                                // a toast.
                                if (activity != null) {
                                    if (result != null && result instanceof String) {
                                        String copyToPath = (String) result;
                                        dispatchSend(activity, toChatUserId, toChatUserName, toChatType, copyToPath);
                                    } else {
                                        Log.w(TAG, "文件复制完成，但完成后的copyToPath==null，有可能是复制失败了！");
                                        WidgetUtils.showToast(context, "Uri文件数据读取失败，发送已被取消！", WidgetUtils.ToastType.WARN);
                                    }
                                }
                            }
                        }.execute(new Uri[]{uri});
                    } catch (Exception e) {
                        Log.w(TAG, e);
                        WidgetUtils.showAlert(activity, activity.getResources().getString(R.string.general_error), "Uri文件数据准备时出现异常，本次发送已取消！");
                    }
                } else {
                    Log.w(TAG, "通过Uri获取到的Uri信息为null，发送没有继续！");
                    return;
                }
            }
        } else {
            // A cancelled or failed picker result is only logged; nothing is sent and nothing is
            // shown to the user.
            Log.d(TAG, "【SendFile】requestCode = " + requestCode);
            Log.d(TAG, "【SendFile】resultCode = " + resultCode);
            Log.d(TAG, "【SendFile】data = " + data);
        }
    }

    /**
     * Package-visible entry point that forwards to the private sendFile, so callers in this
     * package can send a local path directly.
     */
    static void dispatchSend(Activity activity, String toChatUserId, String toChatUserName, String toChatType, String filePathLocal) {
        sendFile(activity, toChatUserId, toChatUserName, toChatType, filePathLocal);
    }

    /**
     * 分析处理需要发送的文件类型，以决定具体的处理和发送方式
     */
    private static void sendFile(Activity activity, String toChatUserId, String toChatUserName, String toChatType, String filePathLocal) {
        // Chooses the sender by extension. Video is checked before image, so an mp4 goes to the
        // short-video sender. Any other file, including an unknown extension, goes to
        // FileSender.prepareAndSend.
        if (filePathLocal != null) {
            String extensionName = Md5Utils.getFileExtension(filePathLocal);
            // 短视频消息
            if (isVideoFile(extensionName)) {
                // The clip's duration is read from the file before the short-video confirm dialog
                // opens, and that sender handles the rest.
                long duration = AppInfoUtils.getVideoDuration(filePathLocal);
                ShortVideoSender shortVideoSender = new ShortVideoSender(activity, toChatType, toChatUserId, toChatUserName, filePathLocal, duration, false, false);
                shortVideoSender.showSendConfirm();
                return;
            } else if (isImageFile(extensionName)) {// 图片则打开图片预览界面
                activity.startActivity(ActivityIntents.createImagePreviewIntent(activity, 0, filePathLocal, toChatType, toChatUserId));
                return;
            }
            // 普通文件由FileSender处理
            new FileSender(activity, toChatType, toChatUserId, toChatUserName, filePathLocal).prepareAndSend();
        } else {
            Log.w(TAG, "无效的参数，filePath==null！");
        }
    }

    /**
     * 大文件上传.
     * <p>
     * 发起上传前先从服务端查询该文件（以MD5标识）的断点续传信息，已存在相同上传任务时不再重复发起上传。
     *
     * @param context    调用者context
     * @param fileName   文件名，含扩展名
     * @param filePath   要上传的文件路径
     * @param fileMd5    文件的MD5
     * @param msgObj     消息对象
     * @param observer   上传完成时的通知者，可为null
     */
    public static void uploadLargeFile(Context context, String fileName, String filePath, String fileMd5, Message msgObj, Observer observer) {
        // The listener is built before any check, so every early exit below can report onError and
        // mark the Message as failed. Its onComplete calls the caller's observer, if one was
        // given, with null arguments.
        final MessageUploadListener uploadListener = new MessageUploadListener(context, msgObj) {
            @Override
            protected void onComplete() {
                // onComplete is called only from onSuccess, so this observer hears about success
                // only and is never called on error.
                if (observer != null) {
                    observer.update(null, null);
                }
            }
        };

        // The download manager also handles uploads. When it is missing, the listener records the
        // error and the user is told to restart the app.
        DownloadManager uploadManager = MyApplication.getInstanceFrom(context).getHelper().getDownloadManager();
        if (uploadManager != null) {
            // Upload tasks are keyed by the file MD5, the same value given as the uploader id
            // below. A second call for the same MD5 while one is running ends in onError with -1
            // for code, chunk and chunk count.
            if (uploadManager.isUploading(fileMd5)) {// 已存在相同的任务，不再重复发起文件上传
                Log.w(TAG, "【大文件上传】要上传大文件：" + filePath + "， 已存在相同的上传任务，本次任务没有继续！");
                uploadListener.onError(fileName, fileMd5, filePath, -1, -1, -1);
                return;
            }
        } else {
            uploadListener.onError(fileName, fileMd5, filePath, -1, -1, -1);
            WidgetUtils.showAlert(context, "提示", "文件上传失败，请重启APP后再试！");
            return;
        }

        // Null arguments are rejected only after the manager checks, so a missing manager is
        // reported even when the arguments are bad.
        if (filePath == null || fileName == null || fileMd5 == null) {
            Log.w(TAG, "【大文件上传】相关参数不能为空，本次上传取消（filePath=" + filePath + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）!");
            uploadListener.onError(fileName, fileMd5, filePath, -1, -1, -1);
            return;
        }
        // The logged-in user's uid is needed for the server query; without a user the upload fails
        // at once.
        final UserEntity localUser = MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo();
        if (localUser == null) {
            Log.w(TAG, "【大文件上传】上传大文件时，localUser不应为null，本次上传取消!");
            uploadListener.onError(fileName, fileMd5, filePath, -1, -1, -1);
            return;
        }
        // 查询服务端的断点续传信息后再开始上传
        new AsyncTask<String, Object, DataFromServer>() {
            @Override
            protected DataFromServer doInBackground(String... params) {
                // Runs on a background thread and asks the server for this MD5's chunk status for
                // the current user, passing 0 as the third argument.
                return HttpRestHelper.queryChunkStatus(fileMd5, localUser.getUser_uid(), 0);
            }

            @Override
            protected void onPostExecute(DataFromServer restResult) {
                // A null or unsuccessful response ends the task with onError, and nothing is
                // queued.
                if (restResult == null || !restResult.isSuccess()) {
                    Log.w(TAG, "【大文件上传】从服务端查询该文件的信息失败了，原因是：" + (restResult == null ? null : restResult.getReturnValue()) +
                            "，本次任务没有继续！（filePath=" + filePath + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）");
                    uploadListener.onError(fileName, fileMd5, filePath, -1, -1, -1);
                    return;
                }

                if (restResult.getReturnValue() == null) {
                    Log.w(TAG, "【大文件上传】从服务端查询该文件的断点续传信息成功返回了，但返回结果为空，，本次任务没有继续！（filePath=" + filePath + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）");
                    uploadListener.onError(fileName, fileMd5, filePath, -1, -1, -1);
                    return;
                }

                // retCode为"1"表示文件已存在于服务端，为"2"表示已上传了部分分块
                JSONObject returnResult = HttpRestHelper.parseResponse((String) restResult.getReturnValue());
                // The response string holds retCode and chunkCount. retCode "1" means the whole
                // file is already on the server, and "2" means some chunks are.
                String retCode = returnResult.getString("retCode");
                String chunkCountInServer = returnResult.getString("chunkCount");
                Log.w(TAG, "【大文件上传】从服务端查询该文件的断点续传信息成功返回，数据结果：retCode=" + retCode
                        + ", chunkCountInServer=" + chunkCountInServer + "（filePath=" + filePath + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）");
                // A fresh upload starts at chunk 1. For example, retCode "2" with chunkCount "5"
                // resumes at chunk 5, and an unparsable count falls back to 1.
                int startChunk = 1;
                // The file is already on the server, so onSuccess runs with chunk and chunk count
                // -1 and no uploader is created.
                if ("1".equals(retCode)) {
                    Log.i(TAG, "【大文件上传】大文件：" + filePath + "已经存在于服务器，本次不需要重复上传文件了！【END】");
                    uploadListener.onSuccess(fileName, fileMd5, filePath, -1, -1);
                    return;
                }
                else if ("2".equals(retCode)) {
                    startChunk = StringUtils.getIntValue(chunkCountInServer, 1);
                    Log.i(TAG, "【大文件上传】大文件：" + filePath + "的第" + chunkCountInServer + "块已经上传，本次将从第" + startChunk + "块续传。。。");
                } else {
                    Log.d(TAG, "【大文件上传】大文件：" + filePath + "从未上传过，本次将从第1块开始从头上传。。。。。。");
                }

                // uploadManager was checked earlier, so this null branch only guards the queueing
                // step.
                if (uploadManager != null) {
                    Log.i(TAG, "【大文件上传】要上传的大文件路径是：" + filePath + "， 上传马上开始.......");
                    ChunkUploader.Builder builder = new ChunkUploader.Builder();
                    builder.setFileName(fileName);
                    // The MD5 is used as the uploader id so isUploading can find this task and
                    // block duplicates.
                    builder.setId(fileMd5);
                    builder.setUrl("https://www.upload-host.example/BigFileUploader");
                    builder.setFilePath(filePath);
                    // Lets the uploader skip the chunks the server reported, instead of sending
                    // the file again from the start.
                    builder.setStartChunk(startChunk);
                    builder.setFileMd5(fileMd5);
                    builder.setListener(uploadListener);
                    ChunkUploader uploader = builder.build();
                    uploadManager.enqueue(uploader);
                } else {
                    Log.w(TAG, "【大文件上传】UploadManager不能是null，本次上传取消!");
                    uploadListener.onError(fileName, fileMd5, filePath, -1, -1, -1);
                }
            }
        }.execute();
    }

    /**
     * 文件上传监听器基类，按上传状态更新消息对象.
     */
    private static abstract class MessageUploadListener implements UploadListener {
        /**
         * Context used to look up the download manager each time an observer is notified.
         */
        private Context context;
        /**
         * Message whose secondary send status and progress are changed by each callback; the
         * listener does not send the message itself.
         */
        private Message message;

        public MessageUploadListener(Context context, Message message) {
            this.context = context;
            this.message = message;
        }

        /**
         * Looks up the manager again on each call and sends its observer an array of the file
         * name, MD5 and path. Nothing is sent when the manager or its observer is null.
         */
        private void notifyObserver(String fileName, String fileMd5, String filePath) {
            DownloadManager manager = MyApplication.getInstanceFrom(context).getHelper().getDownloadManager();
            Observer observer = manager == null ? null : manager.getObserver();
            if (observer != null) {
                observer.update(null, new Object[]{fileName, fileMd5, filePath});
            }
        }

        @Override
        public void onSuccess(String fileName, String fileMd5, String filePath, int chunk, int chunks) {
            // The log shows chunk - 1; for the already-on-server case (chunk -1, chunks -1) it
            // prints "-2/-1".
            Log.w(TAG, "【大文件上传-onUploadSuccess】" + fileName + ", chunk/chunks=" + (chunk - 1) + "/" + chunks);

            // Secondary status 3 with progress 100 marks the upload finished. The observer is
            // notified before onComplete runs.
            message.setSendStatusSecondary(3);
            // 进度为100
            message.setSendStatusSecondaryProgress(100);

            notifyObserver(fileName, fileMd5, filePath);

            onComplete();

            Log.e(TAG, "TODO 【大文件上传成功了，该向对方发送文件消息了！！！！！！】");
        }

        @Override
        public void onError(String fileName, String fileMd5, String filePath, int errorCode, int chunk, int chunks) {
            // Every early failure in uploadLargeFile passes -1 for errorCode, chunk and chunks, so
            // these log as errorCode=-1 and "-2/-1".
            Log.w(TAG, "【大文件上传-onError】errorCode=" + errorCode + ",file=" + fileName + ", chunk/chunks=" + (chunk - 1) + "/" + chunks);

            // Sets secondary status 4 and main send status 2, then notifies the observer, but does
            // not call onComplete.
            message.setSendStatusSecondary(4);
            message.setSendStatus(2);

            notifyObserver(fileName, fileMd5, filePath);
        }

        @Override
        public void onPause(String fileName, String fileMd5, String filePath, int chunk, int chunks) {
            // A pause only logs; the Message's status and progress stay as they were.
            Log.w(TAG, "【大文件上传-onPause】" + fileName + ", chunk/chunks=" + (chunk - 1) + "/" + chunks);
        }

        @Override
        public void onProgress(String fileName, String fileMd5, String filePath, int progress, int chunk, int chunks) {
            Log.w(TAG, "【大文件上传-onUploading-[" + (chunk - 1) + "/" + chunks + "]-%" + progress + "】" + fileName + ",上传进度：" + progress);

            // Secondary status 2 marks the upload in progress, and the progress value is copied
            // into the Message before the observer is notified.
            message.setSendStatusSecondary(2);
            // 进度随参数值
            message.setSendStatusSecondaryProgress(progress);

            notifyObserver(fileName, fileMd5, filePath);
        }

        /**
         * 上传成功后要做的事情由子类实现.
         */
        protected abstract void onComplete();
    }
}
