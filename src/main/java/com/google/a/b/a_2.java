package com.google.a.b;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;
import com.google.zxing.qrcode.detector.Detector;

import java.util.List;
import java.util.Map;

public class a_2 {

    private static final ResultPoint[] a = new ResultPoint[0];

    private final Decoder b = new Decoder();

    /**
     * Locates and decodes a QR code in an image.
     *
     * @throws NotFoundException   if a QR code cannot be found
     */
    public Result a(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
        return a(image, null);
    }

    /**
     * Locates and decodes a QR code in an image.
     *
     * @throws NotFoundException   if a QR code cannot be found
     */
    public final Result a(BinaryBitmap image, Map<DecodeHintType,?> hints)
            throws NotFoundException, ChecksumException, FormatException {
        DecoderResult decoderResult;
        ResultPoint[] points;
        // Pure mode skips detection and reports no result points.
        if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            BitMatrix bits = a(image.getBlackMatrix());
            decoderResult = b.decode(bits, hints);
            points = a;
        } else {
            DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect(hints);
            decoderResult = b.decode(detectorResult.getBits(), hints);
            points = detectorResult.getPoints();
        }

        // Decoder metadata may adjust the result points.
        if (decoderResult.getOther() instanceof QRCodeDecoderMetaData) {
            ((QRCodeDecoderMetaData) decoderResult.getOther()).applyMirroredCorrection(points);
        }

        Result result = new Result(decoderResult.getText(),
                decoderResult.getRawBytes(),
                points,
                BarcodeFormat.QR_CODE);
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
   // Structured append metadata is added only when the decoder reports it.
   if (decoderResult.hasStructuredAppend()) {
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE,
                               decoderResult.getStructuredAppendSequenceNumber());
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY,
                               decoderResult.getStructuredAppendParity());
   }
        return result;
    }

    /**
     * This method detects a code in a "pure" image -- that is, pure monochrome image
     * which contains only an unrotated, unskewed, image of a code, with some white border
     * around it. This is a specialized method that works exceptionally fast in this special
     * case.
     */
    private static BitMatrix a(BitMatrix image) throws NotFoundException {

        int[] leftTopBlack = image.getTopLeftOnBit();
        int[] rightBottomBlack = image.getBottomRightOnBit();
        if (leftTopBlack == null || rightBottomBlack == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        float moduleSize = a(leftTopBlack, image);

        int top = leftTopBlack[1];
        int bottom = rightBottomBlack[1];
        int left = leftTopBlack[0];
        int right = rightBottomBlack[0];
        // An empty or inverted box means no code was found.
        if (left >= right || top >= bottom) {
            throw NotFoundException.getNotFoundInstance();
        }
        if (bottom - top != right - left) {
            // Special case, where bottom-right module wasn't black so we found something else in the last row
            // Assume it's a square, so use height as the width
            right = left + (bottom - top);
        }

        // Example: a span of 84 pixels at module size 4.0 gives 21 modules.
        int matrixWidth = Math.round((right - left + 1) / moduleSize);
        int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
        if (matrixWidth <= 0 || matrixHeight <= 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        // Width and height are rounded separately, so they can still differ.
        if (matrixHeight != matrixWidth) {
            // Only possibly decode square regions
            throw NotFoundException.getNotFoundInstance();
        }

        // Push in the "border" by half the module width so that we start
        // sampling in the middle of the module. Just in case the image is a
        // little off, this will help recover.
        int nudge = (int) (moduleSize / 2.0f);
        // With module size 4.0 the nudge is 2 pixels, moving each sample to the module's middle.
        top += nudge;
        left += nudge;

        // Pull back if the last sampled column or row would lie beyond the found bounds;
        // more than the nudge means the code doesn't fit at all.
        int overshootRight = (int) ((matrixWidth - 1) * moduleSize) + left - right;
        if (overshootRight > 0) {
            if (overshootRight > nudge) {
                throw NotFoundException.getNotFoundInstance();
            }
            left -= overshootRight;
        }
        int overshootBottom = (int) ((matrixHeight - 1) * moduleSize) + top - bottom;
        if (overshootBottom > 0) {
            if (overshootBottom > nudge) {
                throw NotFoundException.getNotFoundInstance();
            }
            top -= overshootBottom;
        }

        // Now just read off the bits
        BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
        // The row and column offsets are truncated to whole pixels per module, so rounding errors
        // do not build up.
        for (int y = 0; y < matrixHeight; y++) {
            int iOffset = top + (int) (y * moduleSize);
            for (int x = 0; x < matrixWidth; x++) {
                if (image.get(left + (int) (x * moduleSize), iOffset)) {
                    bits.set(x, y);
                }
            }
        }
        return bits;
    }

    /**
     * Walks diagonally from the top-left black corner through the finder pattern. The pattern runs
     * black, white, three black, white, black across 7 modules, so the fifth colour change lands
     * just past it.
     */
    private static float a(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
        int height = image.getHeight();
        int width = image.getWidth();
        int x = leftTopBlack[0];
        int y = leftTopBlack[1];
        boolean inBlack = true;
        int transitions = 0;
        while (x < width && y < height) {
            if (inBlack != image.get(x, y)) {
                if (++transitions == 5) {
                    break;
                }
                inBlack = !inBlack;
            }
            x++;
            y++;
        }
        // Reaching the image edge before the fifth change means no full finder pattern was seen.
        if (x == width || y == height) {
            throw NotFoundException.getNotFoundInstance();
        }
        // Example: a 28-pixel diagonal run gives a module size of 4.0.
        return (x - leftTopBlack[0]) / 7.0f;
    }

}
