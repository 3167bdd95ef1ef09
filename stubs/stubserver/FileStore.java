// Stand-in for the chat server's file side: binary uploads/downloads (images, voices, previews, album
// photos and voice intros by owner) and the chunked large-file upload (its assembled data checked against
// totalFileMd5) with its status query and resumable download.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FileStore
{
	/**
	 * Uploads by file name, album photos and voice intros by owner uid + "/" + name ("th_" + name, the
	 * thumbnail, is served from name when not uploaded itself).
	 */
	private final Map<String, byte[]> binaries = new HashMap<>();
	/** The upload paths whose files belong to the form's user_uid, and the download actions that name that owner. */
	private static final java.util.Set<String> OWNED_UPLOADS = java.util.Set.of("/MyPhotoUploader", "/MyVoiceUploader"),
			OWNED_DOWNLOADS = java.util.Set.of("photo_d", "pvoice_d");
	/** Large files by MD5: the bytes so far, the chunk count received and whether all arrived. */
	private static final class BigFile
	{
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		int chunksDone, chunks;
		String name;
	}
	private final Map<String, BigFile> bigFiles = new HashMap<>();

	/** Told of every binary upload: (path, form fields). */
	volatile java.util.function.BiConsumer<String, Map<String, byte[]>> uploadListener;

	void install(HttpServer http)
	{
		for (String up : new String[]{"/MsgImageUploader", "/MsgVoiceUploader", "/MyVoiceUploader", "/MyPhotoUploader", "/LocationPreviewUploader"})
			http.createContext(up, ex -> handle(ex, this::binaryUpload));
		http.createContext("/BinaryDownloader", ex -> handle(ex, this::binaryDownload));
		http.createContext("/BigFileUploader", ex -> handle(ex, this::bigUpload));
		http.createContext("/BigFileDownloader", ex -> handle(ex, this::bigDownload));
	}

	/** The bytes uploaded under name (an owner's: uid + "/" + name), or null (for tests). */
	public synchronized byte[] binary(String name)
	{
		return binaries.get(name);
	}

	/** Stores a complete large file under its MD5 (for tests: what an earlier upload left). */
	public synchronized void putBigFile(String md5, String name, byte[] data)
	{
		BigFile f = new BigFile();
		f.data.write(data, 0, data.length);
		f.chunks = f.chunksDone = 1;
		f.name = name;
		bigFiles.put(md5, f);
	}

	/** The complete large file with this MD5, or null (for tests). */
	public synchronized byte[] bigFile(String md5)
	{
		BigFile f = bigFiles.get(md5);
		return f == null || f.chunksDone < f.chunks ? null : f.data.toByteArray();
	}

	/** REST 1830/1/1: {retCode "0" nothing, "1" complete, "2" partly with chunkCount = the next chunk}. */
	synchronized JsonObject chunkStatus(String newData)
	{
		JsonObject d = JsonParser.parseString(newData).getAsJsonObject();
		BigFile f = bigFiles.get(RestHandler.str(d.get("file_md5")));
		JsonObject r = new JsonObject();
		if (f == null || f.chunksDone == 0)
			r.addProperty("retCode", "0");
		else if (f.chunksDone >= f.chunks)
			r.addProperty("retCode", "1");
		else
		{
			r.addProperty("retCode", "2");
			r.addProperty("chunkCount", String.valueOf(f.chunksDone + 1));
		}
		return RestHandler.reply(true, r.toString());
	}

	private interface Action
	{
		/** Returns the answer body, or null for 400. */
		byte[] run(HttpExchange ex) throws IOException;
	}

	private static void handle(HttpExchange ex, Action a) throws IOException
	{
		try
		{
			byte[] out;
			try
			{
				out = a.run(ex);
			}
			catch (RuntimeException e)
			{
				out = null;
			}
			if (out == null)
				ex.sendResponseHeaders(400, -1);
			else
			{
				ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
				if (out.length > 0)
					try (OutputStream os = ex.getResponseBody())
					{
						os.write(out);
					}
			}
		}
		finally
		{
			ex.close();
		}
	}

	private byte[] binaryUpload(HttpExchange ex) throws IOException
	{
		Map<String, byte[]> form = multipart(ex);
		byte[] file = form.get("file");
		String name = text(form.get("file_name"));
		if (file == null || name == null || name.isEmpty())
			return null;
		String owner = OWNED_UPLOADS.contains(ex.getRequestURI().getPath()) ? text(form.get("user_uid")) : null;
		synchronized (this)
		{
			binaries.put(owner == null ? name : owner.trim() + "/" + name, file);
		}
		java.util.function.BiConsumer<String, Map<String, byte[]>> l = uploadListener;
		if (l != null) // voice intros (/MyVoiceUploader) become profile resources
			l.accept(ex.getRequestURI().getPath(), form);
		return "1".getBytes(StandardCharsets.UTF_8);
	}

	private synchronized byte[] binaryDownload(HttpExchange ex)
	{
		Map<String, String> q = query(ex);
		String name = q.get("file_name");
		String owner = OWNED_DOWNLOADS.contains(q.get("action")) ? q.get("user_uid") + "/" : "";
		byte[] b = name == null ? null : binaries.get(owner + name);
		if (b == null && name != null && name.startsWith("th_"))
			b = binaries.get(owner + name.substring(3));
		return b;
	}

	private byte[] bigUpload(HttpExchange ex) throws IOException
	{
		Map<String, byte[]> form = multipart(ex);
		String md5 = text(form.get("totalFileMd5"));
		byte[] chunk = form.get("mFile");
		int n = Integer.parseInt(text(form.get("chunk"))), total = Integer.parseInt(text(form.get("chunks")));
		if (md5 == null || chunk == null)
			return null;
		synchronized (this)
		{
			BigFile f = bigFiles.computeIfAbsent(md5, k -> new BigFile());
			if (n != f.chunksDone + 1) // chunks come in order, each once
				return null;
			f.name = text(form.get("name"));
			f.chunks = total;
			f.data.write(chunk, 0, chunk.length);
			f.chunksDone = n;
			if (n >= total && !md5Hex(f.data.toByteArray()).equalsIgnoreCase(md5.trim()))
			{
				bigFiles.remove(md5); // assembled data that is not the file announced: dropped, refused
				return null;
			}
		}
		return "1".getBytes(StandardCharsets.UTF_8);
	}

	private synchronized byte[] bigDownload(HttpExchange ex)
	{
		Map<String, String> q = query(ex);
		BigFile f = bigFiles.get(q.get("file_md5"));
		if (f == null || f.chunksDone < f.chunks)
			return null;
		byte[] all = f.data.toByteArray();
		int skip = q.get("skip_length") == null ? 0 : (int) Math.min(all.length, Long.parseLong(q.get("skip_length")));
		byte[] rest = new byte[all.length - skip];
		System.arraycopy(all, skip, rest, 0, rest.length);
		return rest;
	}

	private static String md5Hex(byte[] data)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String text(byte[] b)
	{
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	static Map<String, String> query(HttpExchange ex)
	{
		Map<String, String> m = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null)
			for (String kv : q.split("&"))
			{
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	/** The parts of a multipart/form-data body by field name. */
	static Map<String, byte[]> multipart(HttpExchange ex) throws IOException
	{
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int bi = type == null ? -1 : type.indexOf("boundary=");
		if (bi < 0)
			throw new IllegalArgumentException("not multipart");
		String boundary = type.substring(bi + 9).replace("\"", "").split(";")[0].trim();
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<>();
		int pos = indexOf(body, delim, 0);
		while (pos >= 0)
		{
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break; // closing delimiter
			start += 2; // CRLF after the delimiter
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headEnd < 0 || next < 0)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int ni = head.indexOf("name=\"");
			if (ni >= 0)
			{
				String name = head.substring(ni + 6, head.indexOf('"', ni + 6));
				int from = headEnd + 4, to = next - 2; // CRLF before the next delimiter
				byte[] value = new byte[Math.max(0, to - from)];
				System.arraycopy(body, from, value, 0, value.length);
				parts.put(name, value);
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] a, byte[] p, int from)
	{
		outer:
		for (int i = from; i <= a.length - p.length; i++)
		{
			for (int j = 0; j < p.length; j++)
				if (a[i + j] != p[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
