/*
 * Reports upload progress: each write to the multipart body's output stream is passed on to the
 * real stream, then the running byte total for that writeTo call is handed to the listener. The
 * total starts from zero on every writeTo call.
 */
package com.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart upload body that tells its listener how many bytes have been written so far.
 */
public class MultipartProgressEntity extends MultipartEntity {

	private final ProgressListener listener;

	public MultipartProgressEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			private long transferred = 0;

			// Overriding the block write passes the whole block to the real stream at once, where
			// FilterOutputStream would otherwise send it one byte at a time. Writes of 4096 and
			// then 100 bytes report 4096 and then 4196.
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				transferred += len;
				listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.transferred(transferred);
			}
		});
	}

	public interface ProgressListener {
		void transferred(long bytes);
	}
}
