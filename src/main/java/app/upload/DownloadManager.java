package app.upload;

import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The queue of large-file uploads: each ChunkUploader runs on a worker thread, one at a time, and
 * is kept under its id (the file's MD5).
 */
public class DownloadManager
{
	/**
	 * One worker thread, so uploads run strictly one after another, in the order they were
	 * enqueued.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Map<String, ChunkUploader> uploads = new ConcurrentHashMap<>();
	/** Told of each upload's progress, so an open screen can refresh its rows; may be null */
	private Observer observer = null;

	public void enqueue(ChunkUploader uploader)
	{
		// Stored before it is queued, so isUploading is already true when enqueue returns. An
		// upload with the same id replaces the older entry, and entries are never removed.
		uploads.put(uploader.getId(), uploader);
		worker.execute(uploader);
	}

	/**
	 * @return true while the upload of the file with this MD5 is waiting, running or paused
	 */
	public boolean isUploading(String fileMd5)
	{
		ChunkUploader u = fileMd5 == null ? null : uploads.get(fileMd5);
		// Any status other than error or completed counts as uploading.
		return u != null && u.getUploadStatus() != ChunkUploader.UPLOAD_ERROR
				&& u.getUploadStatus() != ChunkUploader.UPLOAD_COMPLETED;
	}

	public Observer getObserver()
	{
		return observer;
	}

	public void setObserver(Observer observer)
	{
		this.observer = observer;
	}
}
