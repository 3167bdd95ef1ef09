/*
 * Callbacks through which ChunkUploader reports an upload; each receives the file's name, MD5 and
 * path plus the current and total chunk numbers, onProgress adds a percentage, and onError adds
 * the last HTTP status.
 */
package app.upload;

public interface UploadListener {
    void onProgress(String fileName, String fileMd5, String filePath, int progress, int currentChunck, int chuncks);//以百分比为单位采集进度。

    void onError(String fileName, String fileMd5, String filePath, int responseCode, int currentChunck, int chuncks);//发生错误状态，由于错误而终明。

    void onSuccess(String fileName, String fileMd5, String filePath, int currentChunck, int chuncks); //成功上传完成。

    void onPause(String fileName, String fileMd5, String filePath, int currentChunck, int chuncks);//暂停状态。
}
