/*
 * Wraps a file as an OkHttp octet-stream request body and reports upload progress. writeTo sends
 * the bytes through a CountingSink, which passes the running byte total and the file length to the
 * observer after each chunk reaches the underlying sink.
 */
package cn.veldera.lib.wozapi.model;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class UploadFileRequestBody<T> extends RequestBody {
    private RequestBody requestBody;
    private FileUploadObserver<T> observer;

    public UploadFileRequestBody(File file, FileUploadObserver<T> observer) {
        // contentLength and contentType both delegate to this inner body, so the length reported
        // is the file's size.
        this.requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        this.observer = observer;
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The counting sink gets its own buffer. The flush pushes the last buffered bytes through
        // it; without the flush the final chunk would be neither counted nor written.
        CountingSink countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        requestBody.writeTo(bufferedSink);
        bufferedSink.flush();
    }

    protected final class CountingSink extends ForwardingSink {
        private long bytesWritten = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            // The count grows only after the delegate has accepted the bytes; if two writes of
            // 8192 bytes cover a 16384-byte file, the observer sees 50 then 100.
            bytesWritten += byteCount;
            // With a null observer the bytes are still written and counted, but no progress is
            // reported.
            if (null != observer) {
                observer.onProgressChange(bytesWritten, contentLength());
            }
        }
    }
}
