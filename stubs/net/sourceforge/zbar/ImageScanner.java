// Stand-in for zbar's ImageScanner (a native library): decodes the grey frame with ZXing instead.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class ImageScanner {
    private final MultiFormatReader reader = new MultiFormatReader();
    private SymbolSet results = new SymbolSet();

    /** Scan density only trades speed for accuracy in zbar; ZXing reads the whole frame anyway. */
    public void setConfig(int symbol, int config, int value) {
    }

    /** The number of codes found in the image. */
    public int scanImage(Image image) {
        results = new SymbolSet();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            // At most one code per frame; zbar reports every code it finds.
            results.symbols.add(new Symbol(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText()));
        } catch (NotFoundException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        return results.symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
