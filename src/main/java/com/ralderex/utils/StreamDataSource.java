/*
 * Plays a local file through ExoPlayer by reading it in sequence from a requested position. open
 * sets the read position and the byte budget from the DataSpec, then wraps the file descriptor in
 * a stream. read serves bytes until the budget reaches zero, and close releases both handles.
 * Calls must go open, then read, then close, since read uses the stream that open creates.
 */
package com.ralderex.utils;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class StreamDataSource implements DataSource {


    private long bytesRemaining;
    private long nextReadPos;
    private String baseFileName;
    private InputStream inputStream;
    private RandomAccessFile file;

    public StreamDataSource(Context context, String baseFileName) {

        this.baseFileName = baseFileName;
        this.nextReadPos = 0;

        Encrypter.GetInstance();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {

    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {

        try {

            file = new RandomAccessFile(baseFileName, "r");

            long fileLength = file.length();

            nextReadPos = dataSpec.position;
            // With an unset length, the range runs to end of file. A 1000-byte file opened at
            // position 400 gives 600; a position past the file length gives a negative count and
            // an EOFException.
            bytesRemaining =
                    dataSpec.length == C.LENGTH_UNSET ? fileLength - dataSpec.position : dataSpec.length;

            if (bytesRemaining < 0) {
                throw new EOFException();
            }
            file.seek(nextReadPos);
            // The stream shares the RandomAccessFile's descriptor, so it starts reading at the
            // offset that seek just set.
            inputStream = new FileInputStream(file.getFD());
        } catch (IOException e) {
            // A failure while opening frees any handles before the error is rethrown as
            // ExoPlayer's file source exception.
            closeFile();
            throw new FileDataSource.FileDataSourceException(e);
        }
        return bytesRemaining;
    }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {

        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }

        try {
            int numRead =
                    inputStream.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
            nextReadPos += numRead;
            bytesRemaining -= numRead;
            return numRead;
        } catch (IOException e) {
            throw new FileDataSource.FileDataSourceException(e);
        }
    }

    @Override
    public void close() {
        closeFile();
    }

    private void closeFile() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException ignored) {
        }
        inputStream = null;
        file = null;
    }
}
