/*
 * Wraps the camera2 API so one object can open a camera, show its preview on an
 * AutoFitTextureView, and switch the device between four kinds of session: preview only, one JPEG
 * photo through an ImageReader, an MP4 recording through a MediaRecorder, and a live stream
 * through a MediaPublisher. Each capture path stops whatever is running, then asks the device for
 * a new CameraCaptureSession that pairs its output surface with a fresh preview surface. In
 * onConfigured it stores the output in a field and submits a single or repeating request carrying
 * the shared crop region. The expected order of calls is newInstance, then init,
 * attachPreviewSurface and openCamera. Results reach a CameraListener through callbacks posted to
 * a handler on the main looper.
 */
package com.telsatia.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.support.v4.app.ActivityCompat;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;

import com.telsatia.media.MediaPublisher;
import com.telsatia.view.AutoFitTextureView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Several public methods are synchronized on the instance, while the camera, session, reader and
 * publisher callbacks call the internal methods on the main thread without taking that lock.
 */
public class CameraAdapter {
  /**
   * Photo output size in portrait order. choosePhotoSize swaps it to 2560x1440 when the sensor is
   * mounted at 90 or 270 degrees.
   */
  private static final int  DEFAULT_PHOTO_WIDTH = 1440;
  private static final int  DEFAULT_PHOTO_HEIGHT = 2560;
  /**
   * Upper bound that chooseVideoSize puts on the shorter side of the recording size, so for
   * example 1280x720 qualifies and 1920x1080 does not.
   */
  private static final int  DEFAULT_VIDEO_WIDTH = 720;
  private static final int  DEFAULT_VIDEO_HEIGHT = 1280;
  /**
   * Bound on the live stream's shorter side in chooseVideoSize. It is also the fixed 450x800 size
   * that getLiveStreamingSize reports.
   */
  private static final int  DEFAULT_LIVE_WIDTH = 450;
  private static final int  DEFAULT_LIVE_HEIGHT = 800;

  /**
   * The two sensor mountings this class tells apart. A sensor reporting anything else, such as 0
   * or 180, takes the inverse table in getJPEGOrientation and matches no case in the orientation
   * switches of createMediaRecorder and createRtmpPublisher.
   */
  private  static final int  SENSOR_ORIENTATION_DEFAULT_DEGREES = 90;
  private  static final int  SENSOR_ORIENTATION_INVERSE_DEGREES = 270;
  /**
   * Each table maps a Surface.ROTATION_* key to the degrees the output must be turned. The back
   * tables hold (sensor - display degrees + 360) % 360 and the front tables hold (sensor + display
   * degrees) % 360. For example, a back sensor at 90 with the display at ROTATION_180 gives (90 -
   * 180 + 360) % 360 = 270. A key outside the four rotations reads as 0 from SparseIntArray.get.
   */
  private  static final SparseIntArray BACK_DEFAULT_ORIENTATIONS = new SparseIntArray();
  private  static final SparseIntArray BACK_INVERSE_ORIENTATIONS = new SparseIntArray();
  private  static final SparseIntArray FRONT_DEFAULT_ORIENTATIONS = new SparseIntArray();
  private  static final SparseIntArray FRONT_INVERSE_ORIENTATIONS = new SparseIntArray();

  /**
   * Codes the device StateCallback passes to handleOpenCameraResult. Its switch treats every value
   * other than success and disconnect as an error.
   */
  private  static final int  OPEN_CAMERA_ERROR = -1;
  private  static final int  OPEN_CAMERA_SUCCESS = 0;
  private  static final int OPEN_CAMERA_DISCONNECTED = 1;
  /**
   * Status values choose the listener callback in the three handle...Result methods: BEGIN, END
   * and DATA each map to one callback, and any other status falls through to the failed callback.
   * The ERROR_* values travel in the separate code argument, and ERROR_UNKNOWN and
   * ERROR_PERMISSION equal BEGIN and END numerically, so a code passed as a status would report
   * the wrong event.
   */
  private  static final int  CAPTURE_SESSION_ERROR = -1;
  private  static final int CAPTURE_SESSION_ERROR_UNKNOWN = 0;
  private  static final int CAPTURE_SESSION_ERROR_PERMISSION = 1;
  private  static final int CAPTURE_SESSION_ERROR_CONFIGURE = 2;
  private  static final int CAPTURE_SESSION_ERROR_CAPTURE = 3;
  private  static final int CAPTURE_SESSION_ERROR_SAVE = 4;
  private  static final int CAPTURE_SESSION_BEGIN = 0;
  private  static final int CAPTURE_SESSION_END = 1;
  private  static final int CAPTURE_SESSION_DATA = 2;

  /**
   * True when the package manager reports the FEATURE_CAMERA system feature. It looks neither at
   * permissions nor at which cameras the CameraManager lists.
   */
  public static boolean checkCameraHardware(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
  }

  /**
   * Returns null both when the camera feature is absent and when the CAMERA runtime permission has
   * not been granted, so callers must check for null. It only checks the permission and does not
   * request it.
   */
  public static CameraAdapter newInstance(Context context) {
    CameraAdapter ret = null;
    if (CameraAdapter.checkCameraHardware(context)) {
      if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        NomLog.d("CameraAdapter", "Missing CAMERA permissions");
      } else {
        ret = new CameraAdapter();
      }
    }
    return ret;
  }

  static {
    // All four rotations are filled in each table, so get() returns a real entry for any valid
    // Surface.ROTATION_* key. For the same sensor mounting, the front tables turn the opposite way
    // from the back tables.
    BACK_DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, SENSOR_ORIENTATION_DEFAULT_DEGREES);
    BACK_DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0);
    BACK_DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, SENSOR_ORIENTATION_INVERSE_DEGREES);
    BACK_DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180);
    BACK_INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, SENSOR_ORIENTATION_INVERSE_DEGREES);
    BACK_INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
    BACK_INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, SENSOR_ORIENTATION_DEFAULT_DEGREES);
    BACK_INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    FRONT_DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, SENSOR_ORIENTATION_DEFAULT_DEGREES);
    FRONT_DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 180);
    FRONT_DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, SENSOR_ORIENTATION_INVERSE_DEGREES);
    FRONT_DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    FRONT_INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, SENSOR_ORIENTATION_INVERSE_DEGREES);
    FRONT_INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 0);
    FRONT_INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, SENSOR_ORIENTATION_DEFAULT_DEGREES);
    FRONT_INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 180);
  }

  /**
   * Set by init and cleared by release. Together with mMainHandler it is what isInit checks before
   * any camera can be opened.
   */
  private CameraManager         mCameraManager;
  /**
   * Main-looper handler passed to the device, session, capture and reader callback registrations
   * and to MediaPublisher.configure, so the camera-side callbacks and the handle...Result methods
   * they call run on the main thread.
   */
  private Handler               mMainHandler;
  /**
   * The open device, written only through setCameraDevice. isReady and the capture paths need it
   * to be non-null.
   */
  private CameraDevice          mCameraDevice;
  /**
   * Id picked by the last openCamera call. The characteristics lookups for preview size, JPEG
   * orientation, recorder and publisher setup all read it.
   */
  private String                mCameraId;
  private SurfaceTextureListener mSurfaceTextureListener;
  private SurfaceTexture        mSurfaceTexture;
  /**
   * Current TextureView size in pixels. It is zero until the view is laid out or reports a
   * surface, and each start path does nothing while either value is zero.
   */
  private int                   mPreviewWidth = 0;
  private int                   mPreviewHeight = 0;
  /**
   * Display rotation as a Surface.ROTATION_* value (0 to 3). It is the key into the orientation
   * tables and drives the preview transform.
   */
  private int                   mSurfaceRotation = 0;
  /**
   * Preview buffer size chosen from the camera's SurfaceTexture sizes, in sensor orientation, so
   * for a sensor mounted at 90 degrees it is landscape, such as 1920x1080.
   */
  private Size                  mPreviewSize = null;
  /**
   * Crop in active-array pixels. When set, it is added to the preview, photo, video and live
   * requests, so every session crops the sensor the same way.
   */
  private Rect                  mPreviewScalerCropRegion = null;
  private AutoFitTextureView    mPreviewView;
  private CameraListener        mListener = null;
  /**
   * The one session this class tracks. Each onConfigured handler stops the previous session before
   * storing the new one, and the stop paths close and clear it.
   */
  private CameraCaptureSession  mCurrentSession = null;
  /**
   * Capture outputs currently in use. internalStopCapture checks each of them to decide which
   * teardown to run.
   */
  private MediaRecorder         mMediaRecorder = null;
  private MediaPublisher        mMediaPublisher = null;
  private ImageReader           mImageReader = null;
  /**
   * Output path of the photo or video being written. internalStopCaptureVideo reads it to name the
   * file in its callbacks.
   */
  private String                mFilename = null;
  /**
   * Endpoint of the running live stream, recorded once its session is configured.
   */
  private String                mRtmpUrl = null;

  /**
   * Protected, so ordinary callers go through newInstance, which checks the hardware and the
   * permission. The object does nothing useful until init supplies the CameraManager and the
   * handler.
   */
  protected CameraAdapter() {
    super();

    mCameraManager = null;
    mMainHandler = null;
    mCameraDevice = null;
    mCameraId = null;
    mSurfaceTextureListener = null;
    mSurfaceTexture = null;
    mPreviewWidth = 0;
    mPreviewHeight = 0;
    mSurfaceRotation = 0;
    mPreviewView = null;
    mListener = null;
    mPreviewSize = null;
    mPreviewScalerCropRegion = null;
    mCurrentSession = null;
    mMediaRecorder = null;
    mImageReader = null;
    mFilename = null;
    mMediaPublisher = null;
    mRtmpUrl = null;
  }

  /**
   * Only the first call sets things up. Later calls are ignored until release() clears
   * mCameraManager. A listener set before the first call is kept.
   */
  @MainThread
  public synchronized void init(Context context) {
    if(mCameraManager == null) {
      CameraListener listener = mListener;
      release();
      mListener = listener;
      mCameraManager = (CameraManager) context.getSystemService(context.CAMERA_SERVICE);
      mMainHandler = new Handler(Looper.getMainLooper());
      mSurfaceTextureListener = new SurfaceTextureListener();
      // Runs last because handleInit calls onInit only when isInit is already true, which needs
      // the manager and handler just assigned.
      handleInit();
    }
  }

  /**
   * Clears only the fields below, so isInit turns false and a later init starts from scratch.
   * mCameraDevice, mCurrentSession and the recorder, reader and publisher fields keep their
   * values.
   */
  @MainThread
  public synchronized void release() {
    mCameraManager = null;
    mListener = null;
    mCameraId = null;
    mSurfaceTextureListener = null;
    mMainHandler = null;
    mPreviewSize = null;
    mPreviewScalerCropRegion = null;
  }

  /**
   * May be called before init. init saves this listener across its internal release() and then
   * calls its onInit.
   */
  @MainThread
  public synchronized void setCameraListener(CameraListener listener) {
    mListener = listener;
  }

  /**
   * Moves the texture listener from any earlier view to this one and copies the view's current
   * texture and size. Before layout the texture may be null or the size zero. startPreview then
   * returns without effect, and onSurfaceTextureAvailable retries once both are known.
   */
  @MainThread
  public synchronized void attachPreviewSurface(AutoFitTextureView previewView) {
    if(mPreviewView != null) {
      mPreviewView.setSurfaceTextureListener(null);
      mSurfaceTexture = null;
      mPreviewView = null;
    }
    mPreviewView = previewView;
    mSurfaceTexture = mPreviewView.getSurfaceTexture();
    mPreviewWidth = mPreviewView.getWidth();
    mPreviewHeight = mPreviewView.getHeight();
    mPreviewView.setSurfaceTextureListener(mSurfaceTextureListener);
    startPreview(mSurfaceRotation);
  }

  /**
   * True once init has run and release has not cleared it since.
   */
  public boolean isInit() {
    return mCameraManager != null && mMainHandler != null;
  }

  protected void handleInit() {
    if(isInit() && mListener != null) mListener.onInit();
  }

  /**
   * Ready means init has run and onOpened has delivered a device. While a camera is still opening,
   * or after it closes, this is false.
   */
  public boolean isReady() {
    return isInit() && mCameraDevice != null;
  }

  /**
   * Opens the first listed camera whose LENS_FACING matches. Failing that it opens the first
   * camera of any facing, and it returns false when no camera is listed or the id list cannot be
   * read. A true result only means the open request was submitted.
   */
  @MainThread
  public synchronized boolean openCamera(boolean backFacing, int rotation) {
    int lensFacing = backFacing ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
    try {
      String[] cameras = mCameraManager.getCameraIdList();
      for (String camera : cameras) {
        CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(camera);
        if (characteristics.get(CameraCharacteristics.LENS_FACING) == lensFacing) return openCamera(camera, rotation);
      }
      // Reached when no lens has the requested facing, so the camera opened here may face the
      // other way.
      if (cameras.length > 0) return openCamera(cameras[0], rotation);
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Stores the rotation and id before the asynchronous open, because the callbacks and the preview
   * started from onOpened read both fields. Returns true once CameraManager.openCamera accepts the
   * request, and the outcome arrives later on mMainHandler through handleOpenCameraResult. A
   * synchronous exception reports an error at once, with a null device.
   */
  @MainThread
  public synchronized boolean openCamera(String cameraId, int rotation) {
    boolean ret = false;
    if(isInit()) {
        try {
          mSurfaceRotation = rotation;
          mCameraId = cameraId;
          mCameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
              handleOpenCameraResult(OPEN_CAMERA_SUCCESS, 0, camera);
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
              handleOpenCameraResult(OPEN_CAMERA_DISCONNECTED, 0, camera);
            }

            @Override
            public void onError(CameraDevice camera, int error) {
              handleOpenCameraResult(OPEN_CAMERA_ERROR, 0, camera);
            }
          } , mMainHandler);
          ret = true;
        } catch (SecurityException e) {
          e.printStackTrace();
          handleOpenCameraResult(OPEN_CAMERA_ERROR, 0, null);
        } catch (CameraAccessException e) {
          e.printStackTrace();
          handleOpenCameraResult(OPEN_CAMERA_ERROR, 0, null);
        } catch (Exception e) {
          e.printStackTrace();
          handleOpenCameraResult(OPEN_CAMERA_ERROR, 0, null);
        }
    }
    return ret;
  }

  /**
   * A disconnect and an error both close and clear the device. Only success keeps it, and that
   * also starts the preview when a surface is ready.
   */
  @MainThread
  protected void handleOpenCameraResult(int code, int value, CameraDevice camera) {
    switch(code) {
      case OPEN_CAMERA_SUCCESS:
        setCameraDevice(camera);
        if (mListener != null) mListener.onCameraOpened();
        break;
      case OPEN_CAMERA_DISCONNECTED:
        if (camera != null) camera.close();
        setCameraDevice(null);
        if (mListener != null) mListener.onCameraClosed();
        break;
      default:
        if (camera != null) camera.close();
        setCameraDevice(null);
        if (mListener != null) mListener.onCameraError();
        break;
    }
  }

  /**
   * Each device change retries the preview. With a null device isReady is false, so startPreview
   * returns without touching the session.
   */
  protected synchronized void setCameraDevice(CameraDevice camera) {
    mCameraDevice = camera;
    startPreview(mSurfaceRotation);
  }

  /**
   * Stops all outputs and sessions before letting go of the device, then reports the close through
   * the disconnect branch of handleOpenCameraResult, which notifies onCameraClosed.
   */
  private void internalCloseCamera() {
    internalStopCapture();
    CameraDevice device = mCameraDevice;
    if (device != null) {
      setCameraDevice(null);
      device.close();
    }
    handleOpenCameraResult(OPEN_CAMERA_DISCONNECTED, 0, device);
  }

  /**
   * Returns false and does nothing while no device is open.
   */
  @MainThread
  public synchronized boolean closeCamera() {
    boolean ret = isReady();
    if(ret) internalCloseCamera();
    return ret;
  }

  /**
   * Recomputes the preview size, crop region and view aspect ratio for the new rotation. It builds
   * no new session and leaves the view transform alone; onSurfaceTextureSizeChanged or the next
   * preview start applies that.
   */
  @MainThread
  public synchronized void updateSurfaceRotation(int rotation) {
    mSurfaceRotation = rotation;
    updatePreviewAspectRatio(mSurfaceRotation);
  }

  /**
   * Order matters. The live, video and photo stops each close mCurrentSession and clear their own
   * field, and internalStopPreview closes the session only when all three fields are already null.
   * So internalStopPreview runs last and only acts on a preview-only session.
   */
  private void internalStopCapture() {
    if(mMediaPublisher != null) internalStopCaptureLive();
    if(mMediaRecorder != null) internalStopCaptureVideo();
    if(mImageReader != null) internalStopCapturePhoto();
    if(mCurrentSession != null) internalStopPreview();
  }

  /**
   * Saves the rotation even when the preview cannot start, so a later attempt from onOpened or
   * onSurfaceTextureAvailable uses it. Starting needs an open device and an available texture, and
   * internalStartPreview also needs a nonzero view size.
   */
  @MainThread
  public boolean startPreview(int rotation) {
    boolean ret = false;
    mSurfaceRotation = rotation;
    if(isReady()) {
      SurfaceTexture texture = mSurfaceTexture;
      if(texture != null) {
        ret = internalStartPreview();
      }
    }
    return ret;
  }

  /**
   * Takes the first 16:9 size, then the first 4:3 size, in the camera's listed order, whose
   * shorter side is no larger than the active array's width. A sensor at 90 or 270 degrees is
   * matched against landscape sizes and any other mounting against portrait sizes. The ratio test
   * uses integer math: 1920x1080 passes (1080 * 16 / 9 = 1920) but 1920x1088 does not (1088 * 16 /
   * 9 = 1934). With no match it returns choices[0]; an empty array throws there, and
   * updatePreviewAspectRatio catches it.
   */
  private Size choosePreviewSize(Size[] choices, Rect sensorActiveSize, int sensorOrientation) {
    NomLog.d("CameraAdapter", "choosePreviewSize sensor: "+sensorActiveSize.toString()+" orientation: "+sensorOrientation);
    int maxSize = sensorActiveSize.width();
    for (Size size : choices) NomLog.d("CameraAdapter", "choosePreviewSize: choice - "+size);
    int aspectWidth = 16;
    int aspectHeight = 9;
    int otherWidth = 4;
    int otherHeight = 3;
    if (sensorOrientation == SENSOR_ORIENTATION_DEFAULT_DEGREES ||
        sensorOrientation == SENSOR_ORIENTATION_INVERSE_DEGREES) {
      for (Size s : choices) {
        if (s.getWidth() == s.getHeight() * aspectWidth / aspectHeight &&
            s.getHeight() <= maxSize) {
          NomLog.d("CameraAdapter", "chooseVideoSize: "+aspectWidth+":"+aspectHeight+" "+s);
          return s;
        }
      }
      for (Size s : choices) {
        if (s.getWidth() == s.getHeight() * otherWidth / otherHeight &&
            s.getHeight() <= maxSize) {
          NomLog.d("CameraAdapter", "chooseVideoSize: "+otherWidth+":"+otherHeight+" "+s);
          return s;
        }
      }
    } else {
      for (Size s : choices) {
        if (s.getHeight()  == s.getWidth() * aspectWidth / aspectHeight &&
            s.getWidth() <= maxSize) {
          NomLog.d("CameraAdapter", "chooseVideoSize: "+aspectWidth+":"+aspectHeight+" "+s);
          return s;
        }
      }
      for (Size s : choices) {
        if (s.getHeight()  == s.getWidth() * otherWidth / otherHeight &&
            s.getWidth() <= maxSize) {
          NomLog.d("CameraAdapter", "chooseVideoSize: "+otherWidth+":"+otherHeight+" "+s);
          return s;
        }
      }
    }
    NomLog.d("CameraAdapter", "Couldn't find any suitable preview size");
    NomLog.d("CameraAdapter", "chooseVideoSize: first available "+choices[0]);
    return choices[0];
  }

  /**
   * Derives mPreviewSize and mPreviewScalerCropRegion from the selected camera's characteristics,
   * then sets the view's aspect ratio. Any exception, for example from a missing camera id or
   * view, is only logged, and fields assigned before the failure keep their new values.
   */
  private void updatePreviewAspectRatio(int rotation) {
    try {
      CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
      StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      int orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      Rect sensorActiveSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
      mPreviewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), sensorActiveSize, orientation );

      // crop region of the preview's aspect ratio, as large as the active sensor area allows and
      // centered on it, in sensor pixels
      int cropWidth = (int) Math.min(sensorActiveSize.width(), (long) sensorActiveSize.height() * mPreviewSize.getWidth() / mPreviewSize.getHeight());
      int cropHeight = (int) Math.min(sensorActiveSize.height(), (long) sensorActiveSize.width() * mPreviewSize.getHeight() / mPreviewSize.getWidth());
      // For a 4032x3024 active array and a 1920x1080 preview: cropWidth = min(4032, 3024 * 1920 /
      // 1080 = 5376) = 4032 and cropHeight = min(3024, 4032 * 1080 / 1920 = 2268) = 2268. That
      // gives cropLeft 0, cropTop (3024 - 2268) / 2 = 378, and the rect (0, 378, 4032, 2646). The
      // products are computed in long before being narrowed to int.
      int cropLeft = Math.max(sensorActiveSize.width() - cropWidth, 0) / 2;
      int cropTop = Math.max(sensorActiveSize.height() - cropHeight, 0) / 2;
      mPreviewScalerCropRegion = new Rect(
          cropLeft,
          cropTop,
          cropLeft + cropWidth,
          cropTop + cropHeight
      );

      // The view's ratio is the buffer size turned to match the screen. At ROTATION_0 or
      // ROTATION_180, a sensor at 90 or 270 swaps 1920x1080 to 1080x1920. At ROTATION_90 or
      // ROTATION_270, only a sensor at 0 or 180 swaps. An unknown rotation keeps buffer order and
      // is logged.
      int width, height;
      switch(rotation) {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
          if (orientation == SENSOR_ORIENTATION_DEFAULT_DEGREES ||
              orientation == SENSOR_ORIENTATION_INVERSE_DEGREES) {
            width = mPreviewSize.getHeight(); height = mPreviewSize.getWidth();
          } else {
            width = mPreviewSize.getWidth(); height = mPreviewSize.getHeight();
          }
          break;
        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
          if (orientation == 0 || orientation == 180) {
            width = mPreviewSize.getHeight(); height = mPreviewSize.getWidth();
          } else {
            width = mPreviewSize.getWidth(); height = mPreviewSize.getHeight();
          }
          break;
        default:
          width = mPreviewSize.getWidth(); height = mPreviewSize.getHeight();
          NomLog.d("CameraAdapter", "Display rotation is invalid: "+rotation);
      }
      mPreviewView.setAspectRatio(width, height);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the TextureView matrix that fits the sensor-oriented buffer onto the view. It does
   * nothing until the view size, the preview size and the view are all known. At ROTATION_0 the
   * matrix stays identity, which also clears any earlier transform.
   */
  private void configurePreviewTransform(int width, int height, int rotation) {
    if(width != 0 && height != 0 && mPreviewSize != null && mPreviewView != null) {
      Matrix matrix = new Matrix();
      RectF view = new RectF(0, 0, width, height);
      RectF buffer = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
      float centerX = view.centerX();
      float centerY = view.centerY();
      // The buffer rect (preview height by width) is centered on the view and the view is mapped
      // onto it. It is then scaled by the larger ratio so the image fills the view, and turned by
      // 90 * (rotation - 2): -90 degrees for ROTATION_90 (1) and 90 for ROTATION_270 (3). For a
      // 1920x1080 view and a 1920x1080 preview, the scale is max(1080 / 1080, 1920 / 1920) = 1.
      if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
        buffer.offset(centerX - buffer.centerX(), centerY - buffer.centerY());
        matrix.setRectToRect(view, buffer, Matrix.ScaleToFit.FILL);
        float scale = Math.max(
            (float) height / mPreviewSize.getHeight(),
            (float) width / mPreviewSize.getWidth());
        matrix.postScale(scale, scale, centerX, centerY);
        matrix.postRotate(90 * (rotation - 2), centerX, centerY);
      } else if (Surface.ROTATION_180 == rotation) {
        matrix.postRotate(180, centerX, centerY);
      }
      mPreviewView.setTransform(matrix);
    }
  }

  /**
   * Keeps mSurfaceTexture and the view size in step with the TextureView. A new texture starts the
   * preview and a resize only recomputes the transform. Destruction closes the camera before the
   * texture reference is dropped.
   */
  class SurfaceTextureListener implements TextureView.SurfaceTextureListener {
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
      mSurfaceTexture = surfaceTexture;
      mPreviewWidth = width;
      mPreviewHeight = height;
      startPreview(mSurfaceRotation);
    }
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
      mSurfaceTexture = surfaceTexture;
      mPreviewWidth = width;
      mPreviewHeight = height;
      configurePreviewTransform(mPreviewWidth, mPreviewHeight, mSurfaceRotation);
    }
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
      closeCamera();
      mSurfaceTexture = null;
      return true;
    }
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
  }

  /**
   * Tears down any running capture, recomputes the preview size, crop and transform, and then asks
   * for a session whose only output is the preview surface. The session arrives asynchronously:
   * onConfigured stores it and starts the repeating request, onActive reports that the preview
   * began, and onClosed or a configure failure reports that it ended.
   */
  private boolean internalStartPreview() {
    boolean ret = false;
    if(mPreviewWidth != 0 && mPreviewHeight != 0) {
      internalStopCapture();
      try {
        updatePreviewAspectRatio(mSurfaceRotation);
        configurePreviewTransform(mPreviewWidth, mPreviewHeight, mSurfaceRotation);
        final SurfaceTexture previewTexture = mSurfaceTexture;
        final CameraDevice camera = mCameraDevice;
        if(previewTexture != null && camera != null) {
          // Must follow updatePreviewAspectRatio, which sets mPreviewSize. The camera takes its
          // output resolution for this surface from the texture's default buffer size.
          previewTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
          final Surface previewSurface = new Surface(previewTexture);
          if(previewSurface != null) {
            final List<Surface> surfaceList = new ArrayList<Surface>();
            surfaceList.add(previewSurface);
            camera.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
              @Override
              public void onConfigured(CameraCaptureSession session) {
                internalUpdatePreview(camera, previewSurface, session);
              }
              @Override
              public void onConfigureFailed(CameraCaptureSession session) {
                internalStopCapture();
                handlePreviewEnd();
              }
              @Override
              public void onActive(CameraCaptureSession session) {
                handlePreviewBegin();
              }
              @Override
              public void onClosed(CameraCaptureSession session) {
                handlePreviewEnd();
              }
            }, mMainHandler);
          }
        }
        ret = true;
      } catch (Exception e) {
        e.printStackTrace();
        internalStopCapture();
      }
    }
    return ret;
  }

  /**
   * Replaces any tracked session with this one and submits a repeating TEMPLATE_PREVIEW request
   * with CONTROL_MODE_AUTO and, when set, the shared crop region. A single failed frame only
   * reports that the preview ended and leaves the session running. A failure to build or submit
   * the request closes the camera.
   */
  private void internalUpdatePreview(final CameraDevice camera, final Surface previewSurface, final CameraCaptureSession session) {
    if(mCurrentSession != null) internalStopCapture();
    mCurrentSession = session;
    try {
      CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      builder.addTarget(previewSurface);
      builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
      if(mPreviewScalerCropRegion != null) builder.set(CaptureRequest.SCALER_CROP_REGION, mPreviewScalerCropRegion);
      CaptureRequest request = builder.build();
      session.setRepeatingRequest(request, new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        }
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
          NomLog.d("CameraAdapter", "PREVIEW onCaptureCompleted");
          handlePreviewEnd();
        }
      }, mMainHandler);
      NomLog.d("CameraAdapter", "PREVIEW Starting Repeating Capture");
    } catch (Exception e) {
      e.printStackTrace();
      internalCloseCamera();
      handlePreviewEnd();
    }
  }

  /**
   * Closes the session only when no photo, video or live output is set, so it cannot close a
   * capture session under its recorder, reader or publisher.
   */
  private void internalStopPreview() {
    try {
      if(mMediaPublisher == null && mMediaRecorder == null && mImageReader == null && mCurrentSession != null) {
        mCurrentSession.close();
        mCurrentSession = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Does nothing without an open device. Otherwise it ends every capture, not just the preview,
   * and tells the listener the preview ended.
   */
  @MainThread
  public void stopPreview() {
    if(isReady()) {
      internalStopCapture();
      handlePreviewEnd();
    }
  }

  @MainThread
  public void handlePreviewBegin() {
    if(mListener != null) mListener.onPreviewBegin();
  }

  /**
   * Called from session callbacks on mMainHandler and from stopPreview. With no listener set, the
   * event is dropped.
   */
  @MainThread
  public void handlePreviewEnd() {
    if(mListener != null) mListener.onPreviewEnd();
  }

  /**
   * Returns false without an open device. Otherwise it returns true only when the photo session
   * was requested, and the begin, end, saved and failed events follow through the listener.
   */
  @MainThread
  public boolean capturePhoto(String filename, boolean withExtension, int rotation) {
    boolean ret = false;
    if(isReady()) ret = internalStartCapturePhoto(filename, withExtension, rotation);
    return ret;
  }

  /**
   * Picks the table by lens facing and sensor mounting. For example, a back camera at 90 with the
   * display at ROTATION_90 gets 0, and a front camera at 90 gets 180. A sensor reporting anything
   * but 90 uses the inverse table, and any lookup failure falls back to BACK_DEFAULT_ORIENTATIONS.
   */
  private int getJPEGOrientation(int rotation) {
    int ret = 0;
    try {
      CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
      StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      int orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      boolean facingFront = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
      if(facingFront) {
        ret = (orientation == SENSOR_ORIENTATION_DEFAULT_DEGREES) ?
            FRONT_DEFAULT_ORIENTATIONS.get(rotation) :
            FRONT_INVERSE_ORIENTATIONS.get(rotation);
      } else {
        ret = (orientation == SENSOR_ORIENTATION_DEFAULT_DEGREES) ?
            BACK_DEFAULT_ORIENTATIONS.get(rotation) :
            BACK_INVERSE_ORIENTATIONS.get(rotation);
      }
    } catch (Exception e) {
      ret = BACK_DEFAULT_ORIENTATIONS.get(rotation);
    }
    return ret;
  }

  /**
   * Returns the fixed default size, swapped to 2560x1440 for a sensor at 90 or 270 degrees so that
   * it is in sensor orientation like the other output sizes.
   */
  private Size choosePhotoSize(Size[] choices, int orientation) {
    int width = DEFAULT_PHOTO_WIDTH, height = DEFAULT_PHOTO_HEIGHT;
    if (orientation == SENSOR_ORIENTATION_DEFAULT_DEGREES ||
        orientation == SENSOR_ORIENTATION_INVERSE_DEGREES) {
      int t = width; width = height; height = t;
    }
    Size ret = new Size(width, height);
    return ret;
  }

  /**
   * Creates a reader at the photo size whose listener saves each arriving image to the given file
   * on mMainHandler. Returns null on any failure.
   */
  private ImageReader createImageReader(int rotation, int format, final String filename) {
    ImageReader ret = null;
    try {
      CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
      StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      int orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      Size imageSize = choosePhotoSize(map.getOutputSizes(ImageFormat.JPEG), orientation);
      NomLog.d("CameraAdapter", "ImageReader: "+Integer.toString(imageSize.getWidth())+"x"+Integer.toString(imageSize.getHeight()));
      // maxImages is 1, so an image must be closed, as internalSavePhoto does, before the reader
      // can deliver the next one.
      ret = ImageReader.newInstance(imageSize.getWidth(), imageSize.getHeight(), format, 1);
      ret.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
          internalSavePhoto(reader, filename);
        }
      }, mMainHandler);
    } catch(Exception e) {
      e.printStackTrace();
      ret = null;
    }
    return ret;
  }

  /**
   * Builds the reader before tearing down the running capture, so if the reader cannot be made the
   * current session keeps running and only a configure error is reported. With a zero view size it
   * returns false and reports nothing.
   */
  private boolean internalStartCapturePhoto(String filename, boolean withExtension, int rotation) {
    boolean ret = false;
    if(mPreviewWidth != 0 && mPreviewHeight != 0) {
      // withExtension appends ".jpg", so "shot" becomes "shot.jpg". This final name is the one
      // passed to every photo callback.
      final String finalFilename = withExtension ? String.format("%s.jpg", filename) : filename;
      try {
        final ImageReader reader = createImageReader(rotation, ImageFormat.JPEG, finalFilename);
        final CameraDevice camera = mCameraDevice;
        final SurfaceTexture previewTexture = mSurfaceTexture;

        if(previewTexture != null && reader != null && camera != null) {
          internalStopCapture();
          final Surface photoSurface = reader.getSurface();
          // A new Surface wraps the same preview texture, so the photo session also feeds the
          // on-screen view.
          final Surface previewSurface = new Surface(previewTexture);
          if(photoSurface != null && previewSurface != null) {
            final List<Surface> surfaceList = new ArrayList<Surface>();
            surfaceList.add(photoSurface);
            surfaceList.add(previewSurface);
            camera.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
              @Override
              public void onConfigured(CameraCaptureSession session) {
                internalUpdateCapturePhoto(camera, previewSurface, session, photoSurface, reader, finalFilename, rotation);
              }
              @Override
              public void onConfigureFailed(CameraCaptureSession session) {
                // The reader is not in mImageReader yet, so it is closed here.
                reader.close();
                handleCapturePhotoResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_CONFIGURE, finalFilename);
                internalCloseCamera();
              }
            }, mMainHandler);
            ret = true;
          }
        }
        if(!ret) handleCapturePhotoResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_CONFIGURE, finalFilename);
      } catch (Exception e) {
        e.printStackTrace();
        internalCloseCamera();
        handleCapturePhotoResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_UNKNOWN, finalFilename);
      }
    }
    return ret;
  }

  /**
   * Stores the reader and filename only after the session exists, so from this point
   * internalStopCapture closes them. Submits one TEMPLATE_STILL_CAPTURE request to both the reader
   * and the preview surface, with the JPEG orientation for the given rotation and, when set, the
   * shared crop.
   */
  protected void internalUpdateCapturePhoto(final CameraDevice camera, final Surface previewSurface, final CameraCaptureSession session,
                                            final Surface photoSurface, final ImageReader reader, final String finalFilename, final int rotation) {
    if(mCurrentSession != null) internalStopCapture();
    mCurrentSession = session;
    try {
      mImageReader = reader;
      mFilename = finalFilename;
      final CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      builder.addTarget(photoSurface);
      builder.addTarget(previewSurface);
      builder.set(CaptureRequest.JPEG_ORIENTATION, getJPEGOrientation(rotation));
      if(mPreviewScalerCropRegion != null) builder.set(CaptureRequest.SCALER_CROP_REGION, mPreviewScalerCropRegion);
      CaptureRequest request = builder.build();
      // Capture start and completion report BEGIN and END. The saved event comes separately from
      // the reader's listener, and nothing here orders it against END. The session stays open
      // afterwards with no repeating request until another start path replaces it.
      session.capture(request, new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
          NomLog.d("CameraAdapter", "PHOTO onCaptureStarted");
          handleCapturePhotoResult(CAPTURE_SESSION_BEGIN, 0, finalFilename);
        }
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
          NomLog.d("CameraAdapter", "PHOTO onCaptureCompleted");
          handleCapturePhotoResult(CAPTURE_SESSION_END, 0, finalFilename);
        }
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
          NomLog.d("CameraAdapter", "PHOTO onCaptureFailed");
          handleCapturePhotoResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_CAPTURE, finalFilename);
          internalCloseCamera();
        }
      }, mMainHandler);
      NomLog.d("CameraAdapter", "Starting Photo Capture");
    } catch (Exception e) {
      e.printStackTrace();
      internalCloseCamera();
      handleCapturePhotoResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_UNKNOWN, finalFilename);
    }
  }

  /**
   * A JPEG image has a single plane holding the whole compressed file, so its bytes are written
   * out as they are. The finally block closes the image in every case, which frees the reader's
   * one slot. A null image reports nothing, and a write failure reports a save error.
   */
  protected void internalSavePhoto(ImageReader reader, String filename) {
    Image image = reader.acquireNextImage();
    if (image != null) {
      try {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        FileOutputStream output = new FileOutputStream(filename);
        try {
          output.write(bytes);
        } finally {
          output.close();
        }
        handleCapturePhotoResult(CAPTURE_SESSION_DATA, 0, filename);
      } catch (IOException e) {
        e.printStackTrace();
        handleCapturePhotoResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_SAVE, filename);
      } catch (Exception e) {
        e.printStackTrace();
        handleCapturePhotoResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_SAVE, filename);
      } finally {
        image.close();
      }
    }
  }

  /**
   * Closes the reader and the tracked session together. The finally block clears both fields even
   * when a close throws, so the guard in internalStopPreview passes afterwards.
   */
  @WorkerThread
  protected void internalStopCapturePhoto() {
    if(mImageReader != null) {
      try {
        mImageReader.close();
        if(mCurrentSession != null) mCurrentSession.close();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        mImageReader = null;
        mCurrentSession = null;
      }
    }
  }

  /**
   * Maps the status to one listener callback. The saved event carries the MIME type image/jpeg.
   */
  @MainThread
  protected void handleCapturePhotoResult(int status, int code, String filename) {
    switch(status) {
      case CAPTURE_SESSION_BEGIN:
        if (mListener != null) mListener.onCapturePhotoBegin(filename);
        break;
      case CAPTURE_SESSION_END:
        if (mListener != null) mListener.onCapturePhotoEnd(filename);
        break;
      case CAPTURE_SESSION_DATA:
        if (mListener != null) mListener.onCapturePhotoSaved(filename, "image/jpeg");
        break;
      default:
        if (mListener != null) mListener.onCapturePhotoFailed(filename);
        break;
    }
  }

  /**
   * Records to filename, or to filename plus ".mp4" when withExtension is set. Returns false
   * without an open device.
   */
  @MainThread
  public boolean captureVideo(String filename, boolean withExtension, int rotation) {
    boolean ret = false;
    if(isReady()) ret = internalStartCaptureVideo(filename, withExtension, rotation);
    return ret;
  }

  /**
   * Returns false without an open device. With no recording running it returns true and does
   * nothing.
   */
  @MainThread
  public boolean stopVideo() {
    boolean ret = isReady();
    if(ret) internalStopCaptureVideo();
    return ret;
  }

  /**
   * Same mapping as for photos, with video/mp4 on the saved event.
   */
  @MainThread
  protected void handleCaptureVideoResult(int status, int code, String filename) {
    switch(status) {
      case CAPTURE_SESSION_BEGIN:
        if (mListener != null) mListener.onCaptureVideoBegin(filename);
        break;
      case CAPTURE_SESSION_END:
        if (mListener != null) mListener.onCaptureVideoEnd(filename);
        break;
      case CAPTURE_SESSION_DATA:
        if (mListener != null) mListener.onCaptureVideoSaved(filename, "video/mp4");
        break;
      default:
        if (mListener != null) mListener.onCaptureVideoFailed(filename);
        break;
    }
  }

  /**
   * Same search as choosePreviewSize, but the caller supplies the bound on the shorter side: first
   * 16:9, then 4:3, else choices[0]. With a bound of 720 and a sensor at 90, 1280x720 matches (720
   * * 16 / 9 = 1280 and 720 <= 720) while 1920x1080 is skipped. With a bound of 450, an 800x450
   * entry would match. An empty array throws, and the callers' catch blocks handle it.
   */
  private Size chooseVideoSize(Size[] choices, int sensorOrientation, int maxWidth ) {
    for (Size size : choices) NomLog.d("CameraAdapter", "chooseVideoSize: choice - "+size);
    if (sensorOrientation == SENSOR_ORIENTATION_DEFAULT_DEGREES ||
        sensorOrientation == SENSOR_ORIENTATION_INVERSE_DEGREES) {
      for (Size s : choices) {
        if (s.getWidth() == s.getHeight() * 16 / 9 &&
            s.getHeight() <= maxWidth) {
          NomLog.d("CameraAdapter", "chooseVideoSize: 16:9 "+s);
          return s;
        }
      }
      for (Size s : choices) {
        if (s.getWidth() == s.getHeight() * 4 / 3 &&
            s.getHeight() <= maxWidth) {
          NomLog.d("CameraAdapter", "chooseVideoSize: 4:3 "+s);
          return s;
        }
      }
    } else {
      for (Size s : choices) {
        if (s.getHeight() == s.getWidth() * 16 / 9 &&
            s.getWidth() <= maxWidth) {
          NomLog.d("CameraAdapter", "chooseVideoSize: 16:9 "+s);
          return s;
        }
      }
      for (Size s : choices) {
        if (s.getHeight() == s.getWidth() * 4 / 3 &&
            s.getWidth() <= maxWidth) {
          NomLog.d("CameraAdapter", "chooseVideoSize: 4:3 "+s);
          return s;
        }
      }
    }
    NomLog.d("CameraAdapter", "Couldn't find any suitable video size");
    NomLog.d("CameraAdapter", "chooseVideoSize: first available "+choices[0]);
    return choices[0];
  }

  /**
   * Calls the MediaRecorder setters in the order its state machine requires: sources first, then
   * output format and file, then size, rates and encoders, and prepare last. Video is H.264 at 3
   * Mbit/s and 30 frames per second with AAC audio, at a size chooseVideoSize picks under the 720
   * bound. Any failure releases the recorder and returns null.
   */
  private MediaRecorder createMediaRecorder(int rotation, int format, final String filename) {
    MediaRecorder ret = new MediaRecorder();
    try {
      CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
      StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      int orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      boolean facingFront = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
      Size videoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class), orientation, DEFAULT_VIDEO_WIDTH);
      ret.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
      ret.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      ret.setOutputFormat(format);
      ret.setOutputFile(filename);
      ret.setVideoEncodingBitRate(3000000);
      ret.setVideoFrameRate(30);
      ret.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
      ret.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      ret.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      // The orientation hint comes from the same tables as the JPEG orientation. For a sensor
      // mounted at neither 90 nor 270, no hint is set.
      if(facingFront) {
        switch(orientation) {
          case SENSOR_ORIENTATION_DEFAULT_DEGREES:
            ret.setOrientationHint(FRONT_DEFAULT_ORIENTATIONS.get(rotation));
            break;
          case SENSOR_ORIENTATION_INVERSE_DEGREES:
            ret.setOrientationHint(FRONT_INVERSE_ORIENTATIONS.get(rotation));
            break;
        }
      } else {
        switch(orientation) {
          case SENSOR_ORIENTATION_DEFAULT_DEGREES:
            ret.setOrientationHint(BACK_DEFAULT_ORIENTATIONS.get(rotation));
            break;
          case SENSOR_ORIENTATION_INVERSE_DEGREES:
            ret.setOrientationHint(BACK_INVERSE_ORIENTATIONS.get(rotation));
            break;
        }
      }
      ret.prepare();
    } catch(Exception e) {
      e.printStackTrace();
      ret.release();
      ret = null;
    }
    return ret;
  }

  private void releaseMediaRecorder(MediaRecorder recorder) {
    if(recorder != null) recorder.release();
  }

  /**
   * Prepares the recorder first and tears down the running capture only once the recorder, device
   * and texture are all present. Otherwise it releases the recorder and reports a configure error,
   * and the old session keeps running. The new session pairs the recorder's surface with a new
   * preview surface; onActive reports BEGIN and onClosed reports END.
   */
  private boolean internalStartCaptureVideo(String filename, boolean withExtension, int rotation) {
    boolean ret = false;
    if(mPreviewWidth != 0 && mPreviewHeight != 0) {
      final String finalFilename = withExtension ? String.format("%s.mp4", filename) : filename;
      try {
        final MediaRecorder recorder = createMediaRecorder(rotation, MediaRecorder.OutputFormat.MPEG_4, finalFilename);
        final CameraDevice camera = mCameraDevice;
        final SurfaceTexture previewTexture = mSurfaceTexture;

        if(previewTexture != null && recorder != null && camera != null) {
          internalStopCapture();
          final Surface recorderSurface = recorder.getSurface();
          final Surface previewSurface = new Surface(previewTexture);
          if(recorderSurface != null && previewSurface != null) {
            final List<Surface> surfaceList = new ArrayList<Surface>();
            surfaceList.add(recorderSurface);
            surfaceList.add(previewSurface);
            camera.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
              @Override
              public void onConfigured(CameraCaptureSession session) {
                internalUpdateCaptureVideo(camera, previewSurface, session, recorderSurface, recorder, finalFilename);
              }
              @Override
              public void onConfigureFailed(CameraCaptureSession session) {
                handleCaptureVideoResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_CONFIGURE, finalFilename);
                releaseMediaRecorder(recorder);
                internalCloseCamera();
              }
              @Override
              public void onActive(CameraCaptureSession session) {
                NomLog.d("CameraAdapter", "VIDEO Starting Video Capture");
                handleCaptureVideoResult(CAPTURE_SESSION_BEGIN, 0, finalFilename);
              }
              @Override
              public void onClosed(CameraCaptureSession session) {
                NomLog.d("CameraAdapter", "VIDEO Stopping Video Capture");
                handleCaptureVideoResult(CAPTURE_SESSION_END, 0, finalFilename);
              }
            }, mMainHandler);
            ret = true;
          }
        }
        if(!ret) {
          releaseMediaRecorder(recorder);
          handleCaptureVideoResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_CONFIGURE, finalFilename);
        }
      } catch (Exception e) {
        e.printStackTrace();
        internalCloseCamera();
        handleCaptureVideoResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_UNKNOWN, finalFilename);
      }
    }
    return ret;
  }

  /**
   * Stores the recorder only once its session exists. It starts the recorder before submitting the
   * repeating TEMPLATE_RECORD request, so the recorder is already running when frames reach its
   * surface. An aborted request sequence reports an error, releases the recorder and closes the
   * camera, while a single failed frame is only logged.
   */
  private void internalUpdateCaptureVideo(final CameraDevice camera, final Surface previewSurface, final CameraCaptureSession session,
                                          final Surface recorderSurface, final MediaRecorder recorder, final String finalFilename) {
    if(mCurrentSession != null) internalStopCapture();
    mCurrentSession = session;
    try {
      mMediaRecorder = recorder;
      mFilename = finalFilename;
      mMediaRecorder.start();
      CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
      builder.addTarget(recorderSurface);
      builder.addTarget(previewSurface);
      if(mPreviewScalerCropRegion != null) builder.set(CaptureRequest.SCALER_CROP_REGION, mPreviewScalerCropRegion);
      CaptureRequest request = builder.build();
      session.setRepeatingRequest(request, new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        }
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure){
          NomLog.d("CameraAdapter", "VIDEO onCaptureFailed");
        }
        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber){
          NomLog.d("CameraAdapter", "VIDEO onCaptureSequenceCompleted");
        }
        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId){
          NomLog.d("CameraAdapter", "VIDEO onCaptureSequenceAborted");
          handleCaptureVideoResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_CAPTURE, finalFilename);
          releaseMediaRecorder(recorder);
          internalCloseCamera();
        }
      }, mMainHandler);
    } catch (Exception e) {
      e.printStackTrace();
      internalCloseCamera();
      handleCaptureVideoResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_UNKNOWN, finalFilename);
    }
  }

  /**
   * The recorder is stopped before it is released, and the saved callback fires before the session
   * closes. The session's onClosed then reports the end. A stop() that throws, as it does when
   * nothing was recorded yet, reports an error. The finally block releases the recorder, closes
   * the session and clears both fields either way, so a second stop is a no-op.
   */
  private void internalStopCaptureVideo() {
    if(mMediaRecorder != null) {
      try {
        mMediaRecorder.stop();
        handleCaptureVideoResult(CAPTURE_SESSION_DATA, 0, mFilename);
      } catch(Exception e) {
        e.printStackTrace();
        handleCaptureVideoResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_CAPTURE, mFilename);
      } finally {
        releaseMediaRecorder(mMediaRecorder);
        if(mCurrentSession != null) mCurrentSession.close();
        mMediaRecorder = null;
        mCurrentSession = null;
      }
    }
  }

  /**
   * Joins endpoint and ingest with a slash when both are given, so "live" and "key" become
   * "live/key"; otherwise endpoint is used unchanged. Returns true once the publisher exists. The
   * camera session is requested only later, when the publisher reports it is ready.
   */
  @MainThread
  public boolean captureLive(String endpoint, String ingest, int rotation) {
    boolean ret = false;
    if(isReady()) {
      if (endpoint != null && ingest != null) endpoint = endpoint+"/"+ingest;
      ret = internalSetupCaptureLive(endpoint, rotation);
    }
    return ret;
  }

  /**
   * Returns false without an open device. Otherwise it stops any stream along with its session.
   */
  @MainThread
  public boolean stopLive() {
    boolean ret = isReady();
    if(ret) internalStopCaptureLive();
    return ret;
  }

  /**
   * Returns 450x800 for ROTATION_0, ROTATION_180 and any other value, and 800x450 for ROTATION_90
   * and ROTATION_270. It reads no camera data.
   */
  public Size getLiveStreamingSize(int rotation) {
    Size ret = new Size(DEFAULT_LIVE_WIDTH, DEFAULT_LIVE_HEIGHT);
    switch(rotation) {
      case Surface.ROTATION_90:
      case Surface.ROTATION_270:
        ret = new Size(DEFAULT_LIVE_HEIGHT, DEFAULT_LIVE_WIDTH);
        break;
    }
    return ret;
  }

  /**
   * Same mapping as the photo and video handlers. DATA, sent when the publisher stops, carries the
   * type video/avc.
   */
  @MainThread
  protected void handleCaptureLiveResult(int status, int code, String endpoint) {
    switch(status) {
      case CAPTURE_SESSION_BEGIN:
        if (mListener != null) mListener.onCaptureLiveBegin(endpoint);
        break;
      case CAPTURE_SESSION_END:
        if (mListener != null) mListener.onCaptureLiveEnd(endpoint);
        break;
      case CAPTURE_SESSION_DATA:
        if (mListener != null) mListener.onCaptureLiveSaved(endpoint, "video/avc");
        break;
      default:
        if (mListener != null) mListener.onCaptureLiveFailed(endpoint);
        break;
    }
  }

  /**
   * Sizes the publisher from chooseVideoSize under the 450 bound, turned when the output
   * orientation is 90 or 270, so a chosen 800x450 becomes 450x800. The publish listener drives
   * what follows: ready requests the camera session, start reports BEGIN, stop reports DATA, and
   * failure stops the stream, closes the camera and reports an error. Returns null on any
   * exception.
   */
  private MediaPublisher createRtmpPublisher(final String endpoint, final int rotation) {
    MediaPublisher ret = null;
    try {
      CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
      StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      int orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      boolean facingFront = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
      Size size = chooseVideoSize(map.getOutputSizes(MediaRecorder.class), orientation, DEFAULT_LIVE_WIDTH);
      // Stays 0 for a sensor at neither 90 nor 270, which leaves the size unturned and the
      // orientation hint at 0.
      int finalOrientation = 0;
      if(facingFront) {
        switch(orientation) {
          case SENSOR_ORIENTATION_DEFAULT_DEGREES: finalOrientation = FRONT_DEFAULT_ORIENTATIONS.get(rotation); break;
          case SENSOR_ORIENTATION_INVERSE_DEGREES: finalOrientation = FRONT_INVERSE_ORIENTATIONS.get(rotation); break;
        }
      } else {
        switch(orientation) {
          case SENSOR_ORIENTATION_DEFAULT_DEGREES: finalOrientation = BACK_DEFAULT_ORIENTATIONS.get(rotation); break;
          case SENSOR_ORIENTATION_INVERSE_DEGREES: finalOrientation = BACK_INVERSE_ORIENTATIONS.get(rotation); break;
        }
      }
      int width, height;
      if(finalOrientation == 90 || finalOrientation == 270) {
        width = size.getHeight();
        height = size.getWidth();
      } else {
        width = size.getWidth();
        height = size.getHeight();
      }
      ret = new MediaPublisher(endpoint, width, height);
      ret.configure(new MediaPublisher.OnPublishListener() {
        @Override
        public void onPublishReady(MediaPublisher publisher) {
          internalStartCaptureLive(publisher, endpoint, rotation);
        }
        @Override
        public void onPublishStart(MediaPublisher publisher) {
          handleCaptureLiveResult(CAPTURE_SESSION_BEGIN, 0, endpoint);
        }
        @Override
        public void onPublishFailed(MediaPublisher publisher) {
          internalStopCaptureLive();
          internalCloseCamera();
          handleCaptureLiveResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_CONFIGURE, endpoint);
        }
        @Override
        public void onPublishStop(MediaPublisher publisher) {
          handleCaptureLiveResult(CAPTURE_SESSION_DATA, 0, endpoint);
        }
      }, mMainHandler);
      ret.setOrientationHint(finalOrientation);
    } catch (Exception e) {
      e.printStackTrace();
      ret = null;
    }
    return ret;
  }

  private void releaseRtmpPublisher(MediaPublisher publisher) {
    if(publisher != null) publisher.release();
  }

  /**
   * First half of starting a stream. It ends any running capture and keeps the new publisher in
   * mMediaPublisher before its session exists, so stopLive and internalStopCapture can already
   * stop it. A null publisher makes it return false without telling the listener.
   */
  private boolean internalSetupCaptureLive(final String endpoint, int rotation) {
    boolean ret = false;
    if(mPreviewWidth != 0 && mPreviewHeight != 0) {
      try {
        internalStopCapture();
        mMediaPublisher = createRtmpPublisher(endpoint, rotation);
        ret = (mMediaPublisher != null);
      } catch(Exception e) {
        e.printStackTrace();
        internalCloseCamera();
        handleCaptureLiveResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_UNKNOWN, endpoint);
      }
    }
    return ret;
  }

  /**
   * Second half, run from onPublishReady: builds a session from the publisher's surface and a new
   * preview surface. It does not call internalStopCapture, since mMediaPublisher now holds this
   * publisher and that call would stop it. A missing surface, device or texture releases the
   * publisher and reports a configure error.
   */
  private boolean internalStartCaptureLive(final MediaPublisher publisher, final String endpoint, int rotation) {
    boolean ret = false;
    if(mPreviewWidth != 0 && mPreviewHeight != 0) {
      try {
        final CameraDevice camera = mCameraDevice;
        final SurfaceTexture previewTexture = mSurfaceTexture;

        if(previewTexture != null && publisher != null && camera != null) {
          final Surface publisherSurface = publisher.getSurface();
          final Surface previewSurface = new Surface(previewTexture);
          if(publisherSurface != null && previewSurface != null) {
            final List<Surface> surfaceList = new ArrayList<Surface>();
            surfaceList.add(publisherSurface);
            surfaceList.add(previewSurface);
            camera.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
              @Override
              public void onConfigured(CameraCaptureSession session) {
                internalUpdateCaptureLive(camera, previewSurface, session, publisherSurface, publisher, endpoint);
              }
              @Override
              public void onConfigureFailed(CameraCaptureSession session) {
                handleCaptureLiveResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_CONFIGURE, endpoint);
                releaseRtmpPublisher(publisher);
                internalCloseCamera();
              }
              @Override
              public void onActive(CameraCaptureSession session) {
                NomLog.d("CameraAdapter", "LIVE Starting Live Capture");
              }
              @Override
              public void onClosed(CameraCaptureSession session) {
                NomLog.d("CameraAdapter", "LIVE Stopping Live Capture");
                handleCaptureLiveResult(CAPTURE_SESSION_END, 0, endpoint);
              }
            }, mMainHandler);

            ret = true;
          }
        }
        if(!ret) {
          releaseRtmpPublisher(publisher);
          handleCaptureLiveResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_CONFIGURE, endpoint);
        }
      } catch (Exception e) {
        e.printStackTrace();
        internalCloseCamera();
        handleCaptureLiveResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_UNKNOWN, endpoint);
      }
    }
    return ret;
  }

  /**
   * Records the publisher and endpoint, starts publishing, then submits a repeating
   * TEMPLATE_RECORD request to the publisher and preview surfaces with the shared crop. The
   * session's onClosed reports END. An aborted sequence releases the publisher, closes the camera
   * and reports an error, while a single failed frame is only logged.
   */
  protected void internalUpdateCaptureLive(final CameraDevice camera, final Surface previewSurface, final CameraCaptureSession session,
                                          final Surface publisherSurface, final MediaPublisher publisher, final String endpoint) {
    if(mCurrentSession != null) internalStopCapture();
    mCurrentSession = session;
    try {
      mMediaPublisher = publisher;
      mRtmpUrl = endpoint;
      publisher.start();
      CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
      builder.addTarget(publisherSurface);
      builder.addTarget(previewSurface);
      if(mPreviewScalerCropRegion != null) builder.set(CaptureRequest.SCALER_CROP_REGION, mPreviewScalerCropRegion);
      CaptureRequest request = builder.build();
      session.setRepeatingRequest(request, new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        }
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure){
          NomLog.d("CameraAdapter", "Live onCaptureFailed");
        }
        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber){
          NomLog.d("CameraAdapter", "Live onCaptureSequenceCompleted");
        }
        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId){
          NomLog.d("CameraAdapter", "Live onCaptureSequenceAborted");
          releaseRtmpPublisher(publisher);
          internalCloseCamera();
          handleCaptureLiveResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_CAPTURE, endpoint);
        }
      }, mMainHandler);
    } catch (Exception e) {
      e.printStackTrace();
      internalCloseCamera();
      handleCaptureLiveResult(CAPTURE_SESSION_ERROR, CAPTURE_SESSION_ERROR_UNKNOWN, endpoint);
    }
  }

  /**
   * Closes the session before stopping the publisher, so no new requests target the publisher's
   * surface. The inner catch keeps a failing stop from skipping the outer finally, which clears
   * both fields, so a second call does nothing.
   */
  protected void internalStopCaptureLive() {
    if(mMediaPublisher != null) {
      try {
        if(mCurrentSession != null) mCurrentSession.close();
        try {
          mMediaPublisher.stop();
          releaseRtmpPublisher(mMediaPublisher);
        } catch(Exception e) {
          e.printStackTrace();
        }
      } catch(Exception e) {
        e.printStackTrace();
      } finally {
        mCurrentSession = null;
        mMediaPublisher = null;
      }
    }
  }

  public interface CameraListener {
    /**
     * Called from init once the manager and handler are set, if a listener is present at that
     * moment.
     */
    void onInit();

    /**
     * onCameraClosed follows a disconnect or closeCamera, and onCameraError follows a failed open
     * or a device error. In both cases the device has already been closed and cleared.
     */
    void onCameraOpened();
    void onCameraClosed();
    void onCameraError();

    void onPreviewBegin();
    void onPreviewEnd();

    /**
     * For a photo, begin and end follow the capture request and saved follows the file write.
     * Failed covers configuration, capture and save errors.
     */
    void onCapturePhotoBegin(String uri);
    void onCapturePhotoEnd(String uri);
    void onCapturePhotoSaved(String uri, String type);
    void onCapturePhotoFailed(String uri);

    void onCaptureVideoBegin(String uri);
    void onCaptureVideoEnd(String uri);
    void onCaptureVideoSaved(String uri, String type);
    void onCaptureVideoFailed(String uri);

    void onCaptureLiveBegin(String uri);
    void onCaptureLiveEnd(String uri);
    void onCaptureLiveSaved(String uri, String type);
    void onCaptureLiveFailed(String uri);
  }
}
