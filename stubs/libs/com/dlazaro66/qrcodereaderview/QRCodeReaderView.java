// Stand-in for the QR code reader view: the served versions lack the members that ScanActivity
// calls, and the camera is a device that is not here. The preview only keeps its state; codes are
// handed to the OnQRCodeReadListener by whoever reads them.
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class QRCodeReaderView extends View {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);

        void cameraNotFound();

        void QRCodeNotFoundOnCamImage();
    }

    public static class CameraManager {
        private Object camera;

        public void startPreview() {
            camera = new Object();
        }

        public void stopPreview() {
            camera = null;
        }

        /** The camera while the preview runs, else null. */
        public Object getCamera() {
            return camera;
        }
    }

    private final CameraManager cameraManager = new CameraManager();
    private OnQRCodeReadListener listener;

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }
}
