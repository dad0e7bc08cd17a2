/*
 * Stand-in for the platform's legacy android.net.http.AndroidHttpClient (outside code, missing
 * from SDK 35): only getCompressedEntity.
 */
package android.net.http;

import android.content.ContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public final class AndroidHttpClient {

	/**
	 * Smaller bodies are sent as they are.
	 */
	private static final int MIN_GZIP_SIZE = 256;

	private AndroidHttpClient() {
	}

	/**
	 * Gzips a body of at least MIN_GZIP_SIZE bytes and marks its content encoding "gzip".
	 */
	public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
		if (data.length < MIN_GZIP_SIZE) {
			return new ByteArrayEntity(data);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(data);
		gzip.close();
		AbstractHttpEntity entity = new ByteArrayEntity(bytes.toByteArray());
		entity.setContentEncoding("gzip");
		return entity;
	}
}
