/*
 * Exposes a caller-supplied grayscale pixel array to ZXing decoding as a luminance source, one
 * byte per pixel in row-major order, without copying the array.
 */
package com.zenritec.rave.ife.camera;

import com.google.zxing.LuminanceSource;

final class ByteArrayLuminanceSource extends LuminanceSource {
    private final byte[] data;

    ByteArrayLuminanceSource(byte[] pixels, int width, int height) {
        super(width, height);
        this.data = pixels;
    }

    @Override
    public byte[] getMatrix() {
        // Returns the backing array itself, so later changes by the caller show up in any later
        // decode.
        return this.data;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y >= 0 && y < this.getHeight()) {
            int width = this.getWidth();
            if (row == null || row.length < width) {
                row = new byte[width];
            }

            // Rows are stored back to back, so with width 640 row 2 starts at byte 1280.
            int offset = y * width;
            System.arraycopy(this.data, offset, row, 0, width);
            return row;
        } else {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
    }
}
