/*
 * Uploads one local file to a URL as a series of multipart POST requests, one fixed-size slice per
 * request, and reports the outcome to an UploadListener. A Builder supplies the target, file
 * details, starting chunk and listener. run then checks them, derives the chunk size and count
 * from the file length, and loops: readChunk reads each slice and addFormParts adds the form
 * fields before the slice is posted. Chunk numbers are 1-based and the loop starts from the given
 * start chunk; it stops between chunks when setUploadStatus sets pause or error. Every result goes
 * through sendProgress to a main-looper Handler, which turns the status into the matching listener
 * callback.
 */
package app.upload;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import util.StringUtils;
import f0.AuthSession;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * run makes blocking HTTP calls with execute, so it belongs on a background thread; callbacks
 * still arrive on the main thread through handler.
 */
public class ChunkUploader implements Runnable {
    private static final String LOG_TAG = "b";
    /**
     * 开始上传必须等待状态
     */
    public static final int UPLOAD_INITIAL_WAITTING = 0;
    /**
     * 正常上传中状态
     */
    public static final int UPLOAD_UPLOADING = 1;

    /**
     * 发生错误状态，由于错误而终明。
     */
    public static final int UPLOAD_ERROR = -1;

    /**
     * 完成状态
     */
    public static final int UPLOAD_COMPLETED = 3;

    /**
     * 暂停状态（可从外部更改任务的状态为暂停）
     */
    public static final int UPLOAD_PAUSE = 2;

    /**
     * Fixed once when the class loads, so every uploader in the process shares the same boundary
     * value inside MULTIPART_TYPE.
     */
    static String boundary = "----------" + System.currentTimeMillis();

    /**
     * Used in run as the media type of each chunk's file part, not of the whole request body.
     */
    public static final MediaType MULTIPART_TYPE = MediaType.parse("multipart/form-data;boundary=" + boundary);
    private OkHttpClient client;

    private Builder builder;
    /**
     * 1-based index of the chunk being sent; it is incremented after each successful response, so
     * on completion it equals chunkCount + 1.
     */
    private int currentChunk;
    /**
     * Derived in run from the file length; 0 until then.
     */
    private int chunkCount;
    private String url;
    private String fileName;
    private String filePath;
    private String fileMd5;
    private HashMap params;
    private String id;
    /**
     * HTTP status of the failed chunk request, passed to onError; keeps its previous value (0
     * initially) when the failure is an exception or an unreadable chunk.
     */
    private int responseCode;
    /**
     * Written by run and by setUploadStatus from other threads; run checks it only before each
     * chunk, so a pause or error set from outside takes effect between chunk requests.
     */
    private int uploadStatus;
    private UploadListener listener;

    /**
     * Copies every builder value once, so a later setBuilder call or a change to the builder does
     * not affect these fields.
     */
    private ChunkUploader(Builder builder) {
        this.builder = builder;
        client = app.util.HttpClientProvider.getHttpClient();

        this.id = Builder.getId(this.builder);
        this.url = Builder.getUrl(this.builder);
        this.fileName = Builder.getFileName(this.builder);
        this.filePath = Builder.getFilePath(this.builder);
        this.fileMd5 = Builder.getFileMd5(this.builder);
        this.params = Builder.getParams(this.builder);
        this.uploadStatus = Builder.getInitialStatus(this.builder);
        this.currentChunk = Builder.getStartChunk(this.builder);

        setListener(Builder.getListener(this.builder));

    }

    /**
     * Delivers results on the main thread; currentChunk, chunkCount and the other fields are read
     * when the message is handled, not when it was sent, so run may have moved on by then.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            int progress = msg.arg1;
            switch (what) {
                case UPLOAD_UPLOADING:// 单个分块上传成功，通知进度。
                    listener.onProgress(fileName, fileMd5, filePath, progress, currentChunk, chunkCount);
                    break;
                case UPLOAD_COMPLETED:// 成功上传完成。
                    listener.onSuccess(fileName, fileMd5, filePath, currentChunk, chunkCount);
                    break;
                case UPLOAD_PAUSE:
                    listener.onPause(fileName, fileMd5, filePath, currentChunk, chunkCount);
                    break;
                case UPLOAD_ERROR:
                    listener.onError(fileName, fileMd5, filePath, responseCode, currentChunk, chunkCount);
                    break;
                // UPLOAD_INITIAL_WAITTING and any unknown value trigger no callback.
                default:
                    break;
            }
        }
    };

    /**
     * Adds each map entry as its own text/plain UTF-8 form field named by its key; keys and values
     * are cast to String, so any other type throws ClassCastException, which run catches and
     * reports as an error.
     */
    private void addFormParts(MultipartBody.Builder multipartBodyBuilder, Map partsMap) {
        if (partsMap == null || partsMap.isEmpty()) {
            return;
        }
        Iterator it = partsMap.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            Headers partHeaders = Headers.of("Content-Disposition", "form-data; name=\"" + key + "\"");
            RequestBody partBody = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), (String) partsMap.get(key));
            multipartBodyBuilder.addPart(partHeaders, partBody);
        }
    }

    /**
     * Percentage of chunks done, truncated toward zero: with chunkCount 3, currentChunk 1 gives
     * 33, 2 gives 66, and 3 or more gives 100. Returns 0 only when chunkCount is not positive and
     * currentChunk is below it.
     */
    private int computeProgress() {
        if (currentChunk >= chunkCount) {
            return 100;
        }
        if (chunkCount * 1d > 0) {
            return (int) (currentChunk * 1.0d / (chunkCount * 1.0d) * 100d);
        }
        return 0;
    }

    /**
     * Sends the current uploadStatus as the message type and the progress as arg1, so the status
     * must be set before this call to select the right callback.
     */
    private void sendProgress(int progress) {
        Message msg = new Message();
        msg.what = uploadStatus;
        msg.arg1 = progress;
        handler.sendMessage(msg);
    }

    /**
     * Reads up to bufferSize bytes starting at byte offset seek. Returns null at end of file or on
     * any exception or OutOfMemoryError, and returns a trimmed copy when fewer bytes are read,
     * e.g. a last chunk of 88000 bytes from a 256000-byte buffer.
     */
    private static byte[] readChunk(long seek, File file, int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            raf.seek(seek);
            int count = raf.read(buffer);
            if (count == -1) {
                return null;
            }
            if (count != bufferSize) {
                byte[] _buffer = new byte[count];
                System.arraycopy(buffer, 0, _buffer, 0, count);
                return _buffer;
            }
            return buffer;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
        return null;
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Falls back to the URL when no id was given and stores it, so later calls return the same
     * value.
     */
    public String getId() {
        if (TextUtils.isEmpty(this.id)) {
            this.id = this.url;
        }
        return this.id;
    }

    public int getUploadStatus() {
        return this.uploadStatus;
    }

    public String getUrl() {
        return this.url;
    }

    public void setBuilder(Builder builder) {
        this.builder = builder;
    }

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Setting UPLOAD_PAUSE or UPLOAD_ERROR while run is looping stops it before the next chunk;
     * run then reports that status through onPause or onError.
     */
    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    @Override
    public void run() {
        try {
            // Chunks are 1-based, so a start chunk below 1 is rejected; Builder leaves startChunk
            // at 0 unless setStartChunk is called. The thrown exception is caught below and
            // reported as an error.
            if (StringUtils.isEmpty(id, true)
                    || StringUtils.isEmpty(url, true)
                    || StringUtils.isEmpty(fileName, true)
                    || StringUtils.isEmpty(filePath, true)
                    || StringUtils.isEmpty(fileMd5, true)
                    || currentChunk < 1) {

                String printParams = "[id=" + id +
                        ", url=" + url +
                        ", fileName=" + fileName +
                        ", filePath=" + filePath +
                        ", fileMd5=" + fileMd5 +
                        ", chunck=" + currentChunk +
                        "]";
                Log.i(LOG_TAG, "【大文件上传】各参数值：" + printParams);
                throw new IllegalArgumentException("【大文件上传】无效的参数：" + printParams);
            }
            File file = new File(filePath);
            if (file.length() <= 0) {
                throw new IllegalArgumentException("无效的文件大小：fileName=" + fileName + ", filePath=" + filePath + ", id=" + id);
            }
            // Files up to 2097152 bytes use 256000-byte chunks and larger files use 1048576-byte
            // chunks. The count rounds up: 600000 bytes gives 600000 / 256000 = 2 remainder 88000,
            // so 3 chunks, the last holding 88000 bytes.
            int chunkSize = 256000;
            if (file.length() > 2097152) {
                chunkSize = 1048576;
            }
            if (file.length() % chunkSize == 0) {
                chunkCount = (int) (file.length() / chunkSize);
            } else {
                chunkCount = (int) (file.length() / chunkSize) + 1;
            }
            Log.i(LOG_TAG, "【大文件上传】本文要上传的文件：" + this.filePath + "，文件大小：" + file.length() + ", 分块数：" + chunkCount + ", 默认每块大小：" + chunkSize);
            while (true) {
                // The loop keeps going while chunks remain and no pause or error was set; a pause
                // or error is reported as such, otherwise running out of chunks completes.
                if (currentChunk <= chunkCount && uploadStatus != UPLOAD_PAUSE && uploadStatus != UPLOAD_ERROR) {
                    // Set on every pass so that each chunk's sendProgress triggers onProgress.
                    uploadStatus = UPLOAD_UPLOADING;
                    UserEntity user = MyApplication.getInstance().getHelper().getLocalUserInfo();
                    // Fields sent with every chunk; entries from this.params are put last, so they
                    // replace built-in keys of the same name.
                    Map params = new HashMap();
                    params.put("name", this.fileName);
                    params.put("chunks", chunkCount + "");
                    params.put("chunk", currentChunk + "");
                    params.put("totalLength", file.length() + "");
                    if (!(this.fileMd5 == null || this.fileMd5.length() <= 0)) {
                        params.put("totalFileMd5", this.fileMd5);
                    }
                    if (user != null) {
                        params.put("user_uid", user.getUser_uid());
                    }
                    if (this.params != null) {
                        for (Object key : this.params.keySet()) {
                            params.put(key, this.params.get(key));
                        }
                    }
                    // Byte offset of the 1-based chunk, computed in long so large files do not
                    // overflow int: chunk 3 with 256000-byte chunks starts at 512000.
                    byte[] bytesOfChunk = readChunk(((long) (currentChunk - 1)) * ((long) chunkSize), file, chunkSize);
                    // A null read ends the loop and falls through to the error report after it.
                    if (bytesOfChunk == null) {
                        break;
                    }
                    MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    addFormParts(multipartBodyBuilder, params);
                    RequestBody valueFileBody = RequestBody.create(MULTIPART_TYPE, bytesOfChunk);
                    multipartBodyBuilder.addFormDataPart("mFile", this.fileName, valueFileBody);
                    Request request = new Request.Builder()
                            .header("Authorization", AuthSession.getAuthorization()).url(url).post(
                                    multipartBodyBuilder.build()).build();
                    Response response = client.newCall(request).execute();
                    boolean isSuccess = response.isSuccessful();
                    // The body is read before branching, so the server's reply can be logged on
                    // both success and failure.
                    String result = response.body().string();
                    if (isSuccess) {
                        Log.i(LOG_TAG, "【大文件上传】大文件第" + currentChunk + "\"块\"上传成功完成。(code=" + response.code() + ",result=" + result + ")");
                        // Progress is computed before the increment, so it counts the chunk just
                        // sent: after chunk 1 of 3 it is 33, after chunk 3 it is 100.
                        sendProgress(computeProgress());
                        currentChunk++;
                    } else {
                        Log.w(LOG_TAG, "【大文件上传】大文件上传失败：(code=" + response.code() + ",result=" + result + ")");
                        uploadStatus = UPLOAD_ERROR;
                        responseCode = response.code();
                        sendProgress(computeProgress());
                        break;
                    }
                } else {
                    // Reached when all chunks are sent or when a pause or error was set; in the
                    // latter case that status is reported and run returns without marking
                    // completion.
                    if (uploadStatus == UPLOAD_PAUSE || uploadStatus == UPLOAD_ERROR) {
                        sendProgress(computeProgress());
                        return;
                    }
                    Log.i(LOG_TAG, "【大文件上传】【！成功完成】文件" + this.fileName + "上传完成，chunck=" + (currentChunk - 1) + ", chuncks=" + chunkCount + ", uploadStatus=" + uploadStatus);
                    uploadStatus = UPLOAD_COMPLETED;
                    sendProgress(computeProgress());
                    return;
                }
            }
            // Reached only through a break from the loop, after an unreadable chunk or a failed
            // response.
            Log.e(LOG_TAG, "【大文件上传】【！失败中断】文件" + this.fileName + "上传失败，chunck=" + (currentChunk - 1) + ", chuncks=" + chunkCount + ", uploadStatus=" + uploadStatus);
            uploadStatus = UPLOAD_ERROR;
            sendProgress(computeProgress());
        } catch (Exception e) {
            Log.w(LOG_TAG, "【大文件上传】大文件上传中出错了，原因：" + e.getMessage(), e);
            this.uploadStatus = UPLOAD_ERROR;
            sendProgress(computeProgress());
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }


    /**
     * Collects the upload settings; the static getters let the outer class read the private
     * fields. An initialStatus of UPLOAD_PAUSE or UPLOAD_ERROR makes run report that status
     * without sending any chunk; the default is overwritten on the first chunk.
     */
    public static class Builder {
        private UploadListener listener;
        private String url;
        private String id;
        private int startChunk;
        private String fileName;
        private String filePath;
        private String fileMd5;
        private int initialStatus = UPLOAD_INITIAL_WAITTING;

        private HashMap params;

        static int getStartChunk(Builder builder) {
            return builder.startChunk;
        }

        static String getFileMd5(Builder builder) {
            return builder.fileMd5;
        }

        static String getFileName(Builder builder) {
            return builder.fileName;
        }

        static String getFilePath(Builder builder) {
            return builder.filePath;
        }

        static String getId(Builder builder) {
            return builder.id;
        }

        static UploadListener getListener(Builder builder) {
            return builder.listener;
        }

        static int getInitialStatus(Builder builder) {
            return builder.initialStatus;
        }

        static String getUrl(Builder builder) {
            return builder.url;
        }

        static HashMap getParams(Builder builder) {
            return builder.params;
        }

        public ChunkUploader build() {
            return new ChunkUploader(this);
        }

        /**
         * Must be 1 or more for run to proceed; run starts sending from this chunk and skips the
         * earlier ones.
         */
        public Builder setStartChunk(int startChunk) {
            this.startChunk = startChunk;
            return this;
        }

        public Builder setFileMd5(String fileMd5) {
            this.fileMd5 = fileMd5;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setListener(UploadListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setInitialStatus(int initialStatus) {
            this.initialStatus = initialStatus;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }
    }

}
