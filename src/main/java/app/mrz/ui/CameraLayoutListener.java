/*
 * Sets up camera scanning once the preview view has been laid out, since the preview's measured
 * size is needed to create the CameraPreview. On the first layout it probes for front and back
 * cameras, picks a facing from the activity's facingCamera option, shows the frame corners that
 * match that facing, and installs a new MrzTextAnalyzer as the frame processor. When no camera
 * fits the option, it sets result -266, broadcasts it and finishes the activity. Every layout pass
 * then tries to start the camera source.
 */
package app.mrz.ui;

import broadcast.BroadcastSender;

import app.mrz.scan.CameraPreview;
import app.mrz.scan.MrzTextAnalyzer;

import android.content.Intent;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import rd.palib.ui.CaptureActivity;

public final class CameraLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final CaptureActivity activity;
    public CameraLayoutListener(CaptureActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public final void onGlobalLayout() {
        CaptureActivity captureActivity = this.activity;
        // Global layout fires repeatedly; the null check makes the setup run only once, while
        // startCameraSource below still runs on every pass.
        if (captureActivity.cameraSource == null) {
            captureActivity.cameraSource = new CameraPreview(activity, activity.graphicOverlay, captureActivity.cameraPreview.getMeasuredWidth(), activity.cameraPreview.getMeasuredHeight());
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            int cameraCount = Camera.getNumberOfCameras();
            boolean hasFrontCamera = false;
            int bcam_i = 0;

            // Stops at the first camera whose facing is 1, the platform's front-facing value; with
            // no cameras the loop does not run and hasFrontCamera stays false.
            while (bcam_i < cameraCount) {
                Camera.getCameraInfo(bcam_i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    hasFrontCamera = true;
                    break;
                }

                ++bcam_i;
            }

            int backCameraCount = Camera.getNumberOfCameras();
            bcam_i = 0;
            boolean hasBackCamera = false;
            boolean isFCamera = false;

            // Same scan for facing 0, the back-facing value; isFCamera is never set, so when no
            // back camera is found hasBackCamera ends false.
            findBackCamera: {
                while (true) {
                    if (bcam_i < backCameraCount) {
                        Camera.getCameraInfo(bcam_i, cameraInfo);
                        if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
                            ++bcam_i;
                            continue;
                        }

                        hasBackCamera = true;
                        break findBackCamera;
                    }

                    hasBackCamera = isFCamera;
                    break;
                }
            }
            int option = activity.facingCamera;
            int facing;
            // Pick the camera for the configured mode; without a suitable camera the activity fails and finishes
            setup: {
                // Options: 0 needs a back camera, 1 needs a front camera, 2 prefers back and falls
                // back to front, 3 prefers front and falls back to back; any other value fails
                // outright. For example, option 2 on a device with only a front camera sets facing
                // 1.
                if (option != 0) {
                    if (option == 1) {
                        if (!hasFrontCamera) {
                            activity.setResult(-266);
                            Intent intent = new Intent("MRZCameraPA");
                            intent.putExtra("ReturnCode", -266);
                            intent.putExtra("mrz1Enable", activity.mrz1Enabled);
                            BroadcastSender.instance.sendBroadcast(intent);
                            activity.finish();
                            // Breaking out of setup skips the corner and processor steps, but
                            // control still reaches startCameraSource after the block.
                            break setup;
                        }

                        activity.cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    } else if (option == 2) {
                        if (hasBackCamera) {
                            activity.cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
                        } else {
                            if (!hasFrontCamera) {
                                activity.setResult(-266);
                                Intent intent = new Intent("MRZCameraPA");
                                intent.putExtra("ReturnCode", -266);
                                intent.putExtra("mrz1Enable", activity.mrz1Enabled);
                                BroadcastSender.instance.sendBroadcast(intent);
                                activity.finish();
                                break setup;
                            }

                            activity.cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                        }
                    }
                    else if (option == 3) {
                        if (hasFrontCamera) {
                            activity.cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                        } else {
                            if (!hasBackCamera) {
                                activity.setResult(-266);
                                Intent intent = new Intent("MRZCameraPA");
                                intent.putExtra("ReturnCode", -266);
                                intent.putExtra("mrz1Enable", activity.mrz1Enabled);
                                BroadcastSender.instance.sendBroadcast(intent);
                                activity.finish();
                                break setup;
                            }

                            activity.cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
                        }
                    }
                    else {
                        activity.setResult(-266);
                        Intent intent = new Intent("MRZCameraPA");
                        intent.putExtra("ReturnCode", -266);
                        intent.putExtra("mrz1Enable", activity.mrz1Enabled);
                        BroadcastSender.instance.sendBroadcast(intent);
                        activity.finish();
                        break setup;
                    }
                }
                else {
                    if (!hasBackCamera) {
                        activity.setResult(-266);
                        Intent intent = new Intent("MRZCameraPA");
                        intent.putExtra("ReturnCode", -266);
                        intent.putExtra("mrz1Enable", activity.mrz1Enabled);
                        BroadcastSender.instance.sendBroadcast(intent);
                        activity.finish();
                        break setup;
                    }

                    activity.cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
                }

                facing = activity.cameraSource.facing;
                // The front camera shows only the bottom corners, the back camera only the top
                // ones, and any other facing hides all four.
                if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    activity.frameCornerTopLeft.setVisibility(View.INVISIBLE);
                    activity.frameCornerBottomLeft.setVisibility(View.VISIBLE);
                    activity.frameCornerTopRight.setVisibility(View.INVISIBLE);
                    activity.frameCornerBottomRight.setVisibility(View.VISIBLE);
                }
                else if (facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    activity.frameCornerTopLeft.setVisibility(View.VISIBLE);
                    activity.frameCornerBottomLeft.setVisibility(View.INVISIBLE);
                    activity.frameCornerTopRight.setVisibility(View.VISIBLE);
                    activity.frameCornerBottomRight.setVisibility(View.INVISIBLE);
                }
                else if(facing != Camera.CameraInfo.CAMERA_FACING_FRONT && facing != Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    activity.frameCornerTopLeft.setVisibility(View.INVISIBLE);
                    activity.frameCornerBottomLeft.setVisibility(View.INVISIBLE);
                    activity.frameCornerTopRight.setVisibility(View.INVISIBLE);
                    activity.frameCornerBottomRight.setVisibility(View.INVISIBLE);
                }
                CameraPreview cameramanager = activity.cameraSource;
                MrzTextAnalyzer mrzTextAnalyzer = new MrzTextAnalyzer(activity.docType, activity,activity.mrz1Enabled);

                // Clearing the overlay, closing the old recognizer and assigning the new processor
                // all happen under processorLock, so code taking the same lock sees either the old
                // processor or the fully swapped new one.
                synchronized(cameramanager.processorLock) {
                    cameramanager.graphicOverlay.clearGraphics();
                    if (cameramanager.analyzer != null) {
                        cameramanager.analyzer.recognizer.close();
                    }

                    cameramanager.analyzer = mrzTextAnalyzer;
                }
                Log.d("PAMRZ", "StartFrameProcessor");
            }
        }
        // A RuntimeException from starting the camera is printed and swallowed, so it never
        // propagates out of the layout pass.
        try {
            activity.startCameraSource();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
