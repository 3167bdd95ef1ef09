package httpbase;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.util.HttpClientProvider;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file over HTTP into a local directory.
 */
public abstract class FileDownloader
{
	/**
	 * Downloads url into dir/name. When the local file already holds some bytes, the new bytes are
	 * appended to them (the url asks the server to skip that many), so a download can resume.
	 * Progress is published in percent of fileLength. Results arrive on the main thread in
	 * onPostExecute_onSucess(path) or onPostExecute_onException(e).
	 */
	public static class DownloadTask extends AsyncTask<Object, Integer, Object>
	{
		protected final Context context;
		private final String url;
		private final String dir;
		private final String name;
		private final long fileLength;

		public DownloadTask(Context context, String url, String dir, String name, long fileLength)
		{
			this.context = context;
			this.url = url;
			this.dir = dir;
			this.name = name;
			this.fileLength = fileLength;
		}

		/** The local file. */
		public File getFile()
		{
			return new File(dir, name);
		}

		/** Reports success at once without downloading (the file is already complete). */
		public void completeWithoutDownload()
		{
			// These hooks run directly on the calling thread here, not through AsyncTask.
			onPreExecute();
			onProgressUpdate(100);
			onPostExecute_onSucess(getFile().getAbsolutePath());
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				if (url == null)
					throw new IllegalStateException("no download address (not logged in?)");
				File f = getFile();
				if (f.getParentFile() != null)
					f.getParentFile().mkdirs();
				// Counting starts from the bytes already held, so a resumed download reports
				// percent of the whole file, e.g. 500 of 1000 bytes held starts at 50.
				long done = f.exists() ? f.length() : 0;
				Request req = new Request.Builder().url(url).build();
				try (Response res = HttpClientProvider.getHttpClient().newCall(req).execute())
				{
					if (!res.isSuccessful() || res.body() == null)
						throw new java.io.IOException("HTTP " + res.code());
					// Append mode keeps the bytes already in the file; new bytes go after them.
					try (InputStream in = res.body().byteStream(); OutputStream out = new FileOutputStream(f, true))
					{
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) > 0)
						{
							// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
							// neither result hook runs; the bytes written so far stay in the file.
							if (isCancelled())
								return null;
							out.write(buf, 0, n);
							done += n;
							// Progress is only published when the length is known, and done * 100
							// is computed as a long before the cast.
							if (fileLength > 0)
								publishProgress((int) (done * 100 / fileLength));
						}
					}
				}
				return f.getAbsolutePath();
			}
			catch (Exception e)
			{
				// Failures are returned rather than thrown so onPostExecute can route them to
				// onPostExecute_onException on the main thread.
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			if (result instanceof Exception)
				onPostExecute_onException((Exception) result);
			else
				onPostExecute_onSucess((String) result);
		}

		protected void onPostExecute_onException(Exception e)
		{
		}

		protected void onPostExecute_onSucess(String path)
		{
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
		}
	}
}
