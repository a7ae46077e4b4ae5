package com.pellenia.android.appframework;

import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

/**
 * The camera as the CaptureService uses it: preview frames into reused buffers, JPEG pictures
 * taken on request (one at a time), the torch, and the turn of the picture for the screen's
 * orientation.
 */
@SuppressWarnings("deprecation")
public class CameraHandler {
    private final Camera camera;
    private Camera.PictureCallback jpegCallback;
    private boolean takingPicture;
    private int orientationMode = Configuration.ORIENTATION_PORTRAIT;

    public CameraHandler(Camera camera) {
        this.camera = camera;
    }

    /** Degrees a picture is turned clockwise to stand upright: the back camera lies on its side in portrait. */
    public int getRotation() {
        return orientationMode == Configuration.ORIENTATION_PORTRAIT ? 90 : 0;
    }

    /** Frames arrive in buffers of the preview's size; the callback hands each back when done with it. */
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        if (callback == null) {
            camera.setPreviewCallbackWithBuffer(null);
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        camera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
        camera.setPreviewCallbackWithBuffer(callback);
    }

    public void setJpegPictureCallback(Camera.PictureCallback callback) {
        jpegCallback = callback;
    }

    /**
     * Takes a picture unless one is being taken; the preview stops until resume. manual tells a
     * tap from the auto-trigger; both take the picture the same way.
     */
    public synchronized void manuallyTakePicture(boolean manual) {
        if (takingPicture || jpegCallback == null) {
            return;
        }
        takingPicture = true;
        camera.takePicture(null, null, jpegCallback);
    }

    /** Restarts the preview after a picture. */
    public void resume() {
        camera.startPreview();
    }

    /** The next picture may be taken. */
    public synchronized void resetTakePicture() {
        takingPicture = false;
    }

    /** Gives up a picture that was asked for and not yet taken; one already taken goes on. */
    public synchronized void cancelTakePicture(boolean cancelTrigger) {
        if (cancelTrigger) {
            takingPicture = false;
        }
    }

    /** A null leaves the torch as it is; a camera without a torch mode stays dark. */
    public void setTorchLight(Boolean on) {
        if (on == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /** The screen's orientation (Configuration.ORIENTATION_*): the preview is turned to match it. */
    public void setOrientationMode(int orientation) {
        orientationMode = orientation;
        camera.setDisplayOrientation(getRotation());
    }

    /** The size of the window the preview is shown in; the preview size closest to its shape is used. */
    public void setWindowSize(Point size) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return;
        }
        float ratio = (float) Math.max(size.x, size.y) / Math.max(1, Math.min(size.x, size.y));
        Camera.Size best = sizes.get(0);
        for (Camera.Size s : sizes) {
            float r = (float) s.width / s.height;
            if (Math.abs(r - ratio) < Math.abs((float) best.width / best.height - ratio)) {
                best = s;
            }
        }
        parameters.setPreviewSize(best.width, best.height);
        camera.setParameters(parameters);
    }
}
