/*
 * Renders a string as a QR code bitmap trimmed to the encoded modules. ZXing encodes at the
 * requested size with UTF-8, zero margin and fixed version 8. The result is cropped to the
 * bounding box of its set bits and painted pixel by pixel into an RGB_565 bitmap. Invalid
 * arguments and encoding failures return null instead of a bitmap.
 */
package cn.veldera.player.simple.toolkit;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

public class QRKit {
    public Bitmap BuildQRCode(String content,int width,int height){
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8"); // 设置字符集
        hints.put(EncodeHintType.MARGIN, 0); // 设置边距为0
        hints.put(EncodeHintType.QR_VERSION, 8); // 设置版本（QR码的大小），可以根据需要调整

        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            // 计算紧凑的边界框
            int[] enclosingRectangle = bitMatrix.getEnclosingRectangle();
            // The rectangle is {left, top, width, height} of the set bits, so the returned bitmap
            // can be smaller than the requested width and height when scaling leaves padding
            // around the code.
            int leftX = enclosingRectangle[0];
            int topY = enclosingRectangle[1];
            int compactWidth = enclosingRectangle[2];
            int compactHeight = enclosingRectangle[3];

            // 创建一个新的紧凑的 BitMatrix
            BitMatrix compactBitMatrix = new BitMatrix(compactWidth, compactHeight);
            for (int y = 0; y < compactHeight; y++) {
                for (int x = 0; x < compactWidth; x++) {
                    if (bitMatrix.get(leftX + x, topY + y)) {
                        compactBitMatrix.set(x, y);
                    }
                }
            }

            int[] pixels =new int[compactWidth*compactHeight];

            for (int y=0; y<compactHeight; y++){
                // Pixels are stored row by row. With compactWidth 100, cell (3, 2) lands at index
                // 2*100+3 = 203, which matches the stride passed to setPixels.
                int offset = y * compactWidth;
                for (int x=0;x<compactWidth;x++){
                    // Set modules get the fixed opaque color constant and all other cells are
                    // white.
                    int color = compactBitMatrix.get(x,y)?0xFF00658C:Color.WHITE;
                    pixels[offset+x] = color;
                }
            }

            Bitmap bitmap  = Bitmap.createBitmap(compactWidth,compactHeight, Bitmap.Config.RGB_565);

            bitmap.setPixels(pixels,0,compactWidth,0,0,compactWidth,compactHeight);
            return bitmap;

        } catch (IllegalArgumentException | WriterException e) {
            return null;
        }
    }
}
