// Stand-in for com.github.niqdev:mjpeg-view (not served): reads the JPEG parts of a
// multipart/x-mixed-replace stream and decodes them.
package com.github.niqdev.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MjpegInputStream extends BufferedInputStream {

    public MjpegInputStream(InputStream in) {
        super(in, 64 * 1024);
    }

    /** The next frame: the part's headers, then Content-Length bytes, or the bytes up to the JPEG end marker. */
    public Bitmap readFrame() throws IOException {
        String line;
        do {
            line = readLine(); // the blank line that ends the previous part, then the boundary
        } while (line.isEmpty());
        int length = -1;
        while (!(line = readLine()).isEmpty()) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-length:")) {
                length = Integer.parseInt(lower.substring(15).trim());
            }
        }
        byte[] jpeg;
        if (length >= 0) {
            jpeg = new byte[length];
            for (int read = 0; read < length; ) {
                int n = read(jpeg, read, length - read);
                if (n < 0) {
                    throw new EOFException();
                }
                read += n;
            }
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int previous = 0;
            int b;
            while ((b = read()) >= 0) {
                out.write(b);
                if (previous == 0xFF && b == 0xD9) {
                    break;
                }
                previous = b;
            }
            jpeg = out.toByteArray();
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            throw new IOException("frame is no JPEG");
        }
        return bitmap;
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = read()) != '\n') {
            if (b < 0) {
                throw new EOFException();
            }
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }
}
