package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.File;

/**
 * Screen capture that draws the view (or its crop rect) into a bitmap at the capture scale and
 * saves it as a numbered frame file.
 */
final class ViewScreenCapture extends ScreenCapture {

    ViewScreenCapture(double scale) {
        // The scale is handed to the native side once; each capture passes only its unscaled size.
        JNI.getImplementation().initializeScreenCapture(scale);
    }

    @Override
    String getName() {
        return "view";
    }

    /**
     * @throws PrepareException If the view is not laid out yet
     */
    @Override
    protected void prepareView(View view) throws PrepareException {
        // A width or height of zero means no layout pass yet, and drawing now would give an empty
        // frame.
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new PrepareException("View not laid out yet");
        }
    }

    /**
     * Sets the size on every capture, so the recording follows a view that changes size.
     */
    @Override
    public boolean captureView(View view, Rect cropRect, String outputPath, int delay) {
        // super's result is ignored; whether this capture was prepared is read from isPrepared()
        // instead.
        super.captureView(view, cropRect, outputPath, delay);
        if (!isPrepared()) {
            return false;
        }

        Rect area = cropRect != null ? cropRect : new Rect(0, 0, view.getWidth(), view.getHeight());
        JNI.getImplementation().setUnscaledDimensions(area.width(), area.height());
        int[] size = JNI.getImplementation().getSize();
        setSize(size[0], size[1]);
        // A small crop can scale down to zero, and Bitmap.createBitmap throws on a zero size, so
        // the frame is skipped.
        if (size[0] <= 0 || size[1] <= 0) {
            Debugger.logDebug("Capture size is empty, skipping frame");
            return false;
        }

        Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Maps the area onto the bitmap; for example, a 1000x500 area with size 500x250 scales by
        // 0.5 on both axes.
        canvas.scale((float) size[0] / area.width(), (float) size[1] / area.height());
        // Done after the scale, so the offset is in view pixels and moves the crop's corner to the
        // bitmap's origin.
        canvas.translate(-area.left, -area.top);
        view.draw(canvas);

        boolean saved = ServiceLocator.getInstance().getBitmapCodec().saveBitmap(bitmap, new File(outputPath));
        // Recycled as soon as it is saved, so saveBitmap must not hold on to the bitmap.
        bitmap.recycle();
        return saved;
    }
}
