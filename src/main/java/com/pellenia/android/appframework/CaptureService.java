package com.pellenia.android.appframework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;

/**
 * Provides functionality for document detection.
 * This service takes into account the physical movement of the device, the lighting conditions as well as manual input
 * requests and decides whether to trigger a camera photo or to preview a detection result. Register a
 * CaptureServiceUpdateListener and a CaptureServiceResultListener to receive notification of such events.
 */
public class CaptureService implements Camera.PictureCallback, Camera.PreviewCallback, LightSensorMonitor.LightConditionListener, MovementSensorMonitor.MovementListener, Closeable {
    /** Context supplied at construction. */
    private Context context;

    /** Takes pictures and delivers preview frames. */
    private CameraHandler cameraHandler;

    /** Identifier of the native counterpart of this instance; -1 once released. */
    private int mNativeId;

    /** Receives the results of taken pictures. */
    private CaptureServiceResultListener resultListener;

    /** Receives preview detection results and auto-trigger progress. */
    private CaptureServiceUpdateListener updateListener;

    /** Summed movement above which the device counts as moving. */
    private float shakeThreshold;

    /** Light value below which the surroundings count as too dark. */
    private int lightThreshold;

    /** Reports movement of the device. */
    private MovementSensorMonitor movementDetector;

    /** Reports changes of the ambient light. */
    private LightSensorMonitor lightDetector;

    /** Whether auto-trigger is enabled. */
    private boolean autoTriggerEnabled;

    /** True while the device is being moved. */
    private boolean movementDetected;

    /** True while there is not enough light. */
    private boolean tooDark;

    /** The thread processing preview frames. @see this#startPreviewProcessorThread() */
    private Thread previewThread;

    /** True while the previewThread should keep running. @see this#startPreviewProcessorThread() */
    private boolean running;

    /** Signals the previewThread that a new frame is available. */
    private ConditionVariable frameReady;

    /** The latest preview frame waiting to be processed. */
    private byte[] frameData;

    /** The camera which delivered frameData. */
    private Camera frameCamera;

    /** True while a picture is being taken. @see CaptureService.resetTakingPicture() */
    private Boolean takingPicture = false;

    /** True if the torch light has been enabled by the user, false otherwise. @see CaptureService.setTorchLight(boolean enabled) */
    private Boolean torchOn = false;

    /**
     * Log tag.
     */
    private static final String TAG = CaptureService.class.getSimpleName();

    /**
     * Create a new CaptureService.
     * @param context The context the service is used in.
     */
    public CaptureService(Context context) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService()");
        }
        if (!AppFrameworkSDK.isLicenseValid()) {
            throw new RuntimeException("Invalid license!");
        }
        this.context = context;
        // Each instance draws its own identifier. close sets it to -1, which isReleased checks.
        mNativeId = JniService.nextId();
        shakeThreshold = 0.3F;
        lightThreshold = 10;
        movementDetected = false;
        tooDark = false;
    }

    /**
     * Run the native document detection on a preview frame.
     * @param content Byte array that contains the camera frame.
     * @param camera The camera which delivered the frame.
     */
    private DetectionResult detectFrame(byte[] content, Camera camera) {
        // Width and height come from the camera's preview size at the moment the frame is
        // processed.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        final DetectionResult result = processFrameNative(content, size.width, size.height, mNativeId);
        return result;
    }

    /**
     * Provide the detection result to the update listener on the main thread.
     * @param result A detection result.
     */
    private void notifyResult(final DetectionResult result) {
        // Copied into locals so that the check and the later use see the same objects, even if a
        // setter runs meanwhile.
        final CaptureServiceUpdateListener lUpdateListener = updateListener;
        final CameraHandler lCameraHandler = cameraHandler;
        if (result == null || lUpdateListener == null || lCameraHandler == null) {
            return;
        }
        final int rotation = lCameraHandler.getRotation();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Rotation and the dark flag are applied on the main thread just before delivery.
                // tooDark is read at that moment, not when the frame arrived.
                applyRotation(result, rotation);
                result.setTooDark(tooDark);
                lUpdateListener.onResultAvailable(CaptureService.this, result);
            }
        });
    }

    /**
     * Rotate the points of a detection result to match the current rotation.
     * @param result The result to rotate.
     * @param rotation The rotation to apply. The result is only rotated if the rotation is 90° or 270°.
     */
    private void applyRotation(DetectionResult result, int rotation) {
        // Invalid results have no points to rotate, and getPoints would return null for them.
        if (!result.isValid()) {
            return;
        }
        // Only 90 and 270 change the points. 0, 180 and any other value leave them as they are.
        switch (rotation) {
            case 90:
                rotate90(result);
                break;
            case 270:
                rotate270(result);
                break;
            default:
                break;
        }
    }

    /**
     * Destroy the native resources of this CaptureService and detach it from the camera.
     * @see CaptureService#mNativeId
     */
    @Override
    public void close() {
        // Guarded so that a second call, including the one from finalize, does not destroy the
        // native side twice.
        if (mNativeId >= 0) {
            if (cameraHandler != null) {
                // Callbacks are detached first so that no frame or picture reaches this instance
                // after its native side is gone.
                cameraHandler.setPreviewCallback(null);
                cameraHandler.setJpegPictureCallback(null);
            }
            removeNativeCaptureService();
            mNativeId = -1;
        }
    }

    /**
     * Provide information about the current light sensor state.
     * @param value Ambient light value.
     */
    @Override
    @Deprecated
    public void detectedLightConditionChange(float value) {
        // The comparison is strict: a value equal to lightThreshold (10 by default) counts as
        // bright enough.
        tooDark = value < lightThreshold;
        updateAutoTrigger();
    }

    /**
     * Provide information about the current movement sensor state.
     * @param x Sensor value along the x-axis.
     * @param y Sensor value along the y-axis.
     * @param z Sensor value along the z-axis.
     */
    @Override
    @Deprecated
    public void detectedMovementChange(float x, float y, float z) {
        // Axis values are summed with their signs, so opposite readings can cancel. For example,
        // (0.2, -0.2, 0.25) sums to 0.25 and stays under the default 0.3.
        float value = x + y + z;
        movementDetected = value > shakeThreshold;
        updateAutoTrigger();
    }

    /**
     * Enable automatic capturing.
     * @param enabled True if images should be captured automatically, false if this should be done manually only.
     */
    public void enableAutoTrigger(boolean enabled) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.enableAutoTrigger(" + enabled + ")");
        }
        // Remembered so that sensor updates re-enable native auto-trigger only while this is true.
        autoTriggerEnabled = enabled;
        enableAutoTrigger_native(enabled);
    }

    /**
     * Destroy the native resources of this CaptureService.
     * @see CaptureService#close
     * @throws Throwable
     */
    @Override
    public void finalize() throws Throwable {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.finalize()");
        }
        try {
            close();
        } catch (Throwable t) {
            return;
        } finally {
            super.finalize();
        }
    }

    /**
     * @see CaptureService#setShakeThreshold(float)
     * @return The summed movement above which the device counts as moving.
     */
    public float getShakeThreshold() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.getShakeThreshold()");
        }
        return shakeThreshold;
    }

    /**
     * Trigger a still image capture.
     * The request is ignored while a picture is already being taken.
     */
    public void manuallyTakePicture() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.manuallyTakePicture()");
        }
        // The check and the set happen under the same lock as jni_AutoTrigger, so a manual and an
        // automatic trigger cannot both start a capture.
        synchronized (this) {
            if (takingPicture) {
                return;
            }
            takingPicture = true;
        }
        Log.d(TAG, "Manual trigger!!!");
        cameraHandler.manuallyTakePicture(true);
    }

    /**
     * Process a picture taken by the camera and pass it with its detection result to the result listener.
     * @param pictureData Byte array that contains the taken picture.
     * @param camera Source camera.
     */
    @Override
    @Deprecated
    public void onPictureTaken(final byte[] pictureData, Camera camera) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.onPictureTaken(" + pictureData + "," + camera + ")");
        }
        try {
            // After close the camera is not resumed, but the picture is still decoded and
            // delivered if a listener is set.
            if (!isReleased()) {
                cameraHandler.resume();
            }
            // Copied so that the posted runnable uses the same listener that was checked for null.
            final CaptureServiceResultListener listener = resultListener;
            if (listener == null) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
            // The same rotation goes to native detection and into the metadata, so the result and
            // the bitmap agree.
            final int rotation = cameraHandler.getRotation();
            final DetectionResult result = processBitmap_native(bitmap, rotation);
            final BitmapWithMetadata metadata = new BitmapWithMetadata();
            metadata.setRotation(rotation);
            metadata.setBitmap(bitmap);
            // Run callbacks on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onImageTaken(metadata, result);
                }
            });
        } finally {
            // Runs on every path, including the early return when no listener is set and any
            // exception, so the camera can take the next picture.
            cameraHandler.resetTakePicture();
        }
    }

    /**
     * Store a new preview frame and wake up the preview thread to process it.
     * @param frameData Byte array of the preview frame.
     * @param camera Source camera.
     */
    @Override
    @Deprecated
    public void onPreviewFrame(byte[] frameData, Camera camera) {
        // A newer frame replaces one the thread has not picked up yet, so only the latest frame is
        // detected.
        synchronized (this) {
            this.frameData = frameData;
            this.frameCamera = camera;
        }
        frameReady.open(); // Start frame processing.
    }

    /**
     * Allow a new picture to be taken after the previous one has been processed.
     */
    public void resetTakingPicture() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.resetTakingPicture()");
        }
        synchronized (this) {
            takingPicture = false;
        }
    }

    /**
     * Pass this CaptureService to the camera for callback use and set up the movement and light sensors.
     *
     * @param context An Activity, used for the sensors, the orientation and the window size.
     * @param camera Handles CaptureService callbacks and grants access to the camera for photo taking requests.
     * @see CaptureService#startPreviewProcessorThread()
     * @see CaptureService#onPreviewFrame(byte[], Camera)
     */
    public void setCamera(Context context, CameraHandler camera) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.setCamera(" + context + "," + camera + ")");
        }
        cameraHandler = camera;
        cameraHandler.setPreviewCallback(this);
        cameraHandler.setJpegPictureCallback(this);
        // Setting a camera turns auto-trigger back on, even after an earlier
        // enableAutoTrigger(false).
        autoTriggerEnabled = true;
        // The monitors are registered only after cameraHandler is assigned, because their
        // callbacks reach updateAutoTrigger, which uses it.
        movementDetector = new MovementSensorMonitor(context, 0);
        movementDetector.register(this);
        lightDetector = new LightSensorMonitor(context, 0);
        lightDetector.register(this);
        // Applies a torch state that was requested before any camera was set.
        cameraHandler.setTorchLight(torchOn);
        cameraHandler.setOrientationMode(context.getResources().getConfiguration().orientation);
        Point size = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(size);
        cameraHandler.setWindowSize(size);
    }

    /**
     * Register the listener which receives the results of taken pictures.
     * @param resultListener Object which will be notified upon obtaining results from its associated CaptureService.
     * @see CaptureService#resultListener
     */
    public void setCaptureServiceResultListener(CaptureServiceResultListener resultListener) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.setCaptureServiceResultListener(" + resultListener + ")");
        }
        this.resultListener = resultListener;
    }

    /**
     * Register the listener which receives preview detection results and auto-trigger progress.
     * @param updateListener Object which will be notified upon processing frames of the camera preview.
     * @see CaptureService#updateListener
     */
    public void setCaptureServiceUpdateListener(CaptureServiceUpdateListener updateListener) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.setCaptureServiceUpdateListener(" + updateListener + ")");
        }
        this.updateListener = updateListener;
    }

    /**
     * Configure the summed movement above which the device counts as moving.
     * @param shakeThreshold The new threshold.
     */
    public void setShakeThreshold(float shakeThreshold) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.setShakeThreshold(" + shakeThreshold + ")");
        }
        this.shakeThreshold = shakeThreshold;
    }

    /**
     * Enable or disable the device's torch light.
     * @param torchOn True if the torch light should be enabled, false if it should be disabled.
     */
    public void setTorchLight(boolean torchOn) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.setTorchLight(" + torchOn + ")");
        }
        this.torchOn = torchOn;
        if (cameraHandler != null) {
            cameraHandler.setTorchLight(torchOn);
        }
    }

    /**
     * Start the thread which runs the detection on incoming preview frames.
     * @see CaptureService#onPreviewFrame(byte[], Camera)
     */
    public void startPreviewProcessorThread() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.startPreviewProcessorThread()");
        }
        previewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    // Wait for the next preview frame
                    frameReady.block();
                    frameReady.close();
                    // On termination the condition is opened without a new frame, so the data can
                    // be null. Skipping back to the loop lets the running flag be checked again.
                    final byte[] data;
                    final Camera camera;
                    synchronized (CaptureService.this) {
                        data = frameData;
                        camera = frameCamera;
                    }
                    if (data == null || camera == null) {
                        continue;
                    }
                    // Detect the frame.
                    final DetectionResult result = detectFrame(data, camera);
                    notifyResult(result);
                    // The buffer goes back to the camera only after detection has finished reading
                    // it, because the camera may fill it again with a later frame.
                    returnCallbackBuffer(data, camera); // Reuse frameData buffer
                    // Cleared so that a wake-up without a new frame is skipped by the null check
                    // above.
                    synchronized (CaptureService.this) {
                        if (frameData == data) {
                            frameData = null;
                        }
                    }
                }
            }
        });
        previewThread.setName("PreviewProcessorThread");
        // running and frameReady are set before start(), so the thread never sees them unset.
        // Closing the new condition makes the first block() wait for the first frame.
        running = true;
        frameReady = new ConditionVariable();
        frameReady.close();
        previewThread.start();
    }

    /**
     * Stop the sensors and the preview thread and wait until the thread has ended.
     */
    public void terminatePreviewProcessorThread() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "CaptureService.terminatePreviewProcessorThread()");
        }
        // Requires setCamera and startPreviewProcessorThread to have run first, since neither
        // monitor is null-checked.
        movementDetector.stop();
        movementDetector = null;
        lightDetector.stop();
        lightDetector = null;
        running = false;
        // Opening the condition wakes the thread out of block() so it can see that running is
        // false and leave the loop.
        frameReady.open(); // Let the thread terminate.
        // Polls every 100 ms until the thread has ended. An interrupt is printed and polling goes
        // on.
        while (previewThread.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
                ignore.printStackTrace();
            }
        }
        previewThread = null;
    }

    private native void enableAutoTrigger_native(boolean enable);

    /**
     * Called from native code to take a picture automatically.
     */
    private void jni_AutoTrigger() {
        // Shares the lock with manuallyTakePicture, so only one capture starts at a time.
        synchronized (this) {
            if (takingPicture) {
                return;
            }
            takingPicture = true;
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Auto trigger!!!");
        }
        cameraHandler.manuallyTakePicture(false);
    }

    /**
     * Called from native code to pass the auto-trigger progress to the update listener on the main thread.
     */
    private void jni_UpdateAutoTriggerProgress(final int progress, final int deviceVelocity) {
        final CaptureServiceUpdateListener listener = updateListener;
        if (listener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAutoTriggerProgressUpdate(progress, deviceVelocity);
                }
            });
        }
    }

    private native DetectionResult processBitmap_native(Bitmap bitmap, int rotation);

    private native DetectionResult processFrameNative(byte[] content, int width, int height, int mNativeId);

    /**
     * Destroy the native resources of this CaptureService.
     * @see CaptureService#close()
     */
    private native void removeNativeCaptureService();

    /**
     * @return True if the native resources of this instance have been released, false otherwise.
     */
    private boolean isReleased() {
        return mNativeId == -1;
    }

    /**
     * Cancel a pending picture while the device moves or it is too dark, and switch native auto-trigger accordingly.
     */
    private void updateAutoTrigger() {
        // Either condition cancels a pending capture. Native auto-trigger is switched only while
        // autoTriggerEnabled is true, so sensor updates never turn on a trigger the user disabled.
        boolean cancelTrigger = movementDetected || tooDark;
        cameraHandler.cancelTakePicture(cancelTrigger);
        if (cancelTrigger) {
            if (autoTriggerEnabled) {
                enableAutoTrigger_native(false);
            }
        } else {
            if (autoTriggerEnabled) {
                enableAutoTrigger_native(true);
            }
        }
    }

    /**
     * Rotate the points of a detection result by 90°.
     * @param result The result to rotate.
     */
    private void rotate90(DetectionResult result) {
        // getPoints builds new PointF objects, so entries can be overwritten freely. The stored
        // points change only at setPoints.
        PointF[] rotated = result.getPoints(result.getImageHeight(), result.getImageWidth());
        for (int i=0; i<rotated.length; i++) {
            // Points are first scaled into a frame with width and height swapped, then (x, y) maps
            // to (width - y, x). For a 640x480 image, (640, 0) scales to (480, 0) and ends at
            // (640, 480).
            rotated[i] = new PointF(result.getImageWidth() - rotated[i].y, rotated[i].x);
        }
        result.setPoints(rotated);
    }

    /**
     * @param content Byte array that contains the camera frame, which should be returned to the callback buffer queue.
     * @param camera Source camera for camera operations.
     */
    private void returnCallbackBuffer(byte[] content, Camera camera) {
        try {
            // Failures are logged and swallowed so that a camera error does not end the preview
            // thread.
            camera.addCallbackBuffer(content);
        } catch (Exception e) {
            Log.e(TAG, "addCallbackBuffer error");
        }
    }

    /**
     * Rotate the points of a detection result by 270°.
     * @param result The result to rotate.
     */
    private void rotate270(DetectionResult result) {
        PointF[] rotated = result.getPoints(result.getImageHeight(), result.getImageWidth());
        for (int i=0; i<rotated.length; i++) {
            // Same swapped scaling, then (x, y) maps to (y, height - x). For a 640x480 image,
            // (640, 0) scales to (480, 0) and ends at (0, 0).
            rotated[i] = new PointF(rotated[i].y, result.getImageHeight() - rotated[i].x);
        }
        result.setPoints(rotated);
    }

}
