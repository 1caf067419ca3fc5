/*
 * Shows a camera preview with an optional header and footer overlay, configured from intent
 * extras, and returns scanned document fields with a rotated photo. onCreate binds the views,
 * applies the extras, registers the layout and click listeners and an optional timeout, and
 * removes any old photo. startCameraSource gives cameraSource and graphicOverlay to the preview
 * and starts it, tearing the source down if starting fails. onPause stops the source and onDestroy
 * releases it and its recognizer under processorLock. onMrzResult saves the photo, builds one
 * result intent with plain or masked fields, sets it as the result, broadcasts it and finishes.
 */
package rd.palib.ui;

import broadcast.BroadcastSender;
import events.CaptureTimeoutTask;

import app.mrz.ui.CameraLayoutListener;
import app.mrz.ui.CancelClickListener;

import app.mrz.scan.CameraPreview;
import scan.ScanResultListener;
import app.mrz.scan.MrzTextAnalyzer;
import app.mrz.scan.DocumentType;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;

import rd.palib.R;
import rd.palib.mlkit.camera.CameraSourcePreview;
import rd.palib.mlkit.other.GraphicOverlay;

/**
 * 相机捕获界面
 */
public class CaptureActivity extends AppCompatActivity implements ScanResultListener {
    public static final int NO_FLAGS = 0;

    public LinearLayout firstHeaderLayout;
    public LinearLayout secondHeaderLayout;
    public LinearLayout firstFooterLayout;
    public LinearLayout secondFooterLayout;
    public TextView headerTextOne;
    public TextView headerTextTwo;
    /**
     * Chosen in onCreate only for overlayType 1 (footerText) or 2 (footerTextTwo), and it stays
     * null for any other value.
     */
    public TextView footerText;
    /**
     * Refers to headerTextOne when overlayType is 1 and to headerTextTwo when it is 2, and it is
     * null otherwise.
     */
    public TextView headerText;
    public TextView cancelButton;

    public CameraSourcePreview cameraPreview;
    public GraphicOverlay graphicOverlay;
    public ImageView frameCornerTopLeft, frameCornerTopRight, frameCornerBottomLeft, frameCornerBottomRight;
    public ImageView captureButton;
    /**
     * Null from the constructor on. startCameraSource does nothing while it is null and resets it
     * to null when starting fails.
     */
    public CameraPreview cameraSource;

    public DocumentType docType;
    public int overlayType;
    /**
     * When false, onMrzResult masks every returned field and reports ReturnCode -203.
     */
    public boolean unmaskFields;
    /**
     * Decides whether mrz1 goes into the result intent, and its value is returned as mrz1Enable in
     * either case.
     */
    public boolean mrz1Enabled;
    public int facingCamera;

    public int timeoutSeconds;

    /**
     * These defaults stay in effect for every extra the starting intent does not carry.
     */
    public CaptureActivity() {
        this.cameraSource = null;
        this.docType = DocumentType.OTHER;
        this.overlayType = 0;
        this.unmaskFields = true;
        this.mrz1Enabled = true;
        this.facingCamera = 0;
        this.timeoutSeconds = 0;
    }


    /**
     * Hands the preview the overlay first and then the source, and sets started before start()
     * runs; when there is no source it returns at once.
     */
    public final void startCameraSource() {
        if(this.cameraSource != null) {
            try {
                if(this.cameraPreview == null) {
                    Log.d("CaptureActivity", "resume: Preview is null");
                }

                if(this.graphicOverlay == null) {
                    Log.d("CaptureActivity", "resume: graphOverlay is null");
                }

                CameraSourcePreview mPreview = this.cameraPreview;
                CameraPreview mCameraSource = this.cameraSource;
                mPreview.graphicOverlay = graphicOverlay;
                if(mCameraSource == null && mPreview.cameraSource != null) {
                    mPreview.cameraSource.stop();
                }

                mPreview.cameraSource = mCameraSource;
                if(mCameraSource != null) {
                    mPreview.started = true;
                    mPreview.start();
                }
            } catch (IOException e) {
                Log.e("CaptureActivity", "Unable to start camera source.", e);
                CameraPreview failedSource = this.cameraSource;
                synchronized (failedSource.processorLock) {
                    failedSource.stop();
                    failedSource.graphicOverlay.clearGraphics();
                    MrzTextAnalyzer analyzer = failedSource.analyzer;
                    if (analyzer != null) {
                        analyzer.recognizer.close();
                    }
                }
                this.cameraSource = null;
            }
        }

    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs each time focus returns, and nothing changes when ViewCompat yields no controller for
        // the decor view.
        if(hasFocus) {
            View mDecorView = getWindow().getDecorView();
            WindowInsetsControllerCompat ic = ViewCompat.getWindowInsetsController(mDecorView);
            if(ic != null) {
                ic.hide(WindowInsetsCompat.Type.navigationBars());
                ic.hide(WindowInsetsCompat.Type.statusBars());
                ic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        this.firstHeaderLayout = (LinearLayout) this.findViewById(R.id.firstHeaderLayout);
        this.secondHeaderLayout = (LinearLayout) this.findViewById(R.id.secondHeaderLayout);
        this.firstFooterLayout = (LinearLayout) this.findViewById(R.id.firstFooterLayout);
        this.secondFooterLayout = (LinearLayout) this.findViewById(R.id.secondFooterLayout  );

        this.frameCornerTopLeft = (ImageView) findViewById(R.id.frameCornerTopLeft);
        this.frameCornerTopRight = (ImageView) findViewById(R.id.frameCornerTopRight);
        this.frameCornerBottomLeft = (ImageView) findViewById(R.id.frameCornerBottomLeft);
        this.frameCornerBottomRight = (ImageView) findViewById(R.id.frameCornerBottomRight);

        this.headerTextOne = (TextView)findViewById(R.id.headerTextOne);
        this.headerTextTwo = (TextView)findViewById(R.id.headerTextTwo);
        this.cancelButton = (TextView)findViewById(R.id.cancelButton);
        this.captureButton = (ImageView)findViewById(R.id.captureButton);
        // Hides the status bar.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Each extra is read only when present, so the get*Extra defaults never apply and missing
        // extras keep the constructor values.
        if(this.getIntent().hasExtra("DOC_TYPE")) {
            this.docType = (DocumentType)this.getIntent().getSerializableExtra("DOC_TYPE");
        }

        if(this.getIntent().hasExtra("Overlay")) {
            this.overlayType = this.getIntent().getIntExtra("Overlay", 0);
        }

        if(this.getIntent().hasExtra("x")) {
            this.unmaskFields = this.getIntent().getBooleanExtra("x", true);
        }

        if(this.getIntent().hasExtra("mrz1Enable")) {
            this.mrz1Enabled = this.getIntent().getBooleanExtra("mrz1Enable", true);
        }

        if(this.getIntent().hasExtra("facingCamera")) {
            this.facingCamera = this.getIntent().getIntExtra("facingCamera", 0);
        }

        // INVISIBLE keeps the view's space and GONE does not. Type 0 hides both headers and leaves
        // the footers as laid out, type 1 shows the first header and footer, and type 2 shows the
        // second pair. Any other value changes nothing and leaves headerText and footerText null.
        if(this.overlayType == 0) {
            this.firstHeaderLayout.setVisibility(View.INVISIBLE);
            this.secondHeaderLayout.setVisibility(View.INVISIBLE);
        } else {
            if(this.overlayType == 1) {
                this.firstHeaderLayout.setVisibility(View.VISIBLE);
                this.secondHeaderLayout.setVisibility(View.INVISIBLE);
                this.firstFooterLayout.setVisibility(View.VISIBLE);
                this.secondFooterLayout.setVisibility(View.GONE);
                this.footerText = (TextView)this.findViewById(R.id.footerText);
                headerText = headerTextOne;
            } else if(this.overlayType == 2) {
                this.firstHeaderLayout.setVisibility(View.INVISIBLE);
                this.secondHeaderLayout.setVisibility(View.VISIBLE);
                this.firstFooterLayout.setVisibility(View.GONE);
                this.secondFooterLayout.setVisibility(View.VISIBLE);
                this.footerText = (TextView)this.findViewById(R.id.footerTextTwo);
                headerText = headerTextTwo;
            }
        }

        // Has to come after the overlay branch, because headerText and footerText are picked
        // there; with neither picked, the Header and Footer extras are not shown.
        if(this.getIntent().hasExtra("Header") && this.headerText != null) {
            this.headerText.setText(this.getIntent().getStringExtra("Header"));
        }

        if(this.getIntent().hasExtra("Footer") && this.footerText != null) {
            this.footerText.setText(this.getIntent().getStringExtra("Footer"));
        }

        if(this.getIntent().hasExtra("Timeout")) {
            this.timeoutSeconds = this.getIntent().getIntExtra("Timeout", 0);
        }

        this.cameraPreview = (CameraSourcePreview)this.findViewById(R.id.camera_preview);
        if(this.cameraPreview == null) {
            Log.d("CaptureActivity", "Preview is null");
        }

        this.graphicOverlay = (GraphicOverlay)this.findViewById(R.id.graphicOverlay);
        if(this.graphicOverlay == null) {
            Log.d("CaptureActivity", "graphicOverlay is null");
        }

        // The preview calls CameraLayoutListener on every global layout pass while it is
        // registered.
        this.cameraPreview.getViewTreeObserver().addOnGlobalLayoutListener(new CameraLayoutListener(this));
        // One listener class serves both buttons, told apart by the second argument: 0 for cancel
        // and 1 for capture.
        cancelButton.setOnClickListener(new CancelClickListener(this, 0));
        captureButton.setOnClickListener(new CancelClickListener(this, 1));
        int varTimeout = this.timeoutSeconds;
        // Seconds become milliseconds through a long factor, so Timeout 30 gives 30 * 1000L =
        // 30000 ms and large values cannot overflow int.
        if(varTimeout > 0) {
            (new Timer()).schedule(new CaptureTimeoutTask(1, this), varTimeout * 1000L);
        }

        // Removes photoW.jpg from the files directory, the same file onMrzResult writes
        // through openFileOutput, and ignores any error.
        try {
            File f = new File(this.getFilesDir(), "photoW.jpg");
            if(f.exists()) {
                f.delete();
            }
        } catch (final Exception ignored) {

        }

    }

    @Override
    public final void onDestroy() {
        // Stops the source, clears its overlay and closes its recognizer under processorLock, as
        // the start failure path does. Exceptions are printed so destruction completes, and the
        // field itself stays set.
        super.onDestroy();

        try {
            CameraPreview source = this.cameraSource;
            if (source != null) {
                synchronized (source.processorLock) {
                    source.stop();
                    source.graphicOverlay.clearGraphics();
                    MrzTextAnalyzer analyzer = source.analyzer;
                    if (analyzer != null) {
                        analyzer.recognizer.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void onPause() {
        super.onPause();
        // Only the source held by the preview is stopped and it stays attached; onResume only
        // logs, so nothing here restarts it.
        if(this.cameraPreview.cameraSource != null) {
            this.cameraPreview.cameraSource.stop();
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.d("CaptureActivity", "onResume");
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Decodes the JPEG bytes, rotates them by degree and writes them at quality 100 to photoW.jpg
     * in private storage, so a degree of 90 turns a 640x480 frame into 480x640. Any failure,
     * including bytes that do not decode, sets photoFile to null, which drops the photoW extra
     * while the fields are still returned.
     */
    @Override
    public final void onMrzResult(String documentNumber, String dateOfBirth, String dateOfExpiry, String mrz1, String mrz2, ByteArrayOutputStream photo, int degree) {
        String photoFile = "photoW.jpg";

        try {
            Bitmap b = BitmapFactory.decodeByteArray(photo.toByteArray(), 0, photo.size());
            Matrix matrix = new Matrix();
            matrix.postRotate((float)degree);
            Bitmap bm = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bao);
            byte[] chunk = bao.toByteArray();
            FileOutputStream fos = this.openFileOutput(photoFile, Context.MODE_PRIVATE);
            try {
                fos.write(chunk);
            } finally {
                fos.close();
            }
        } catch (Exception err) {
            err.printStackTrace();
            photoFile = null;
        }


        Intent msgIntent = new Intent("MRZCameraPA");
        int returnCode = 0;
        // In masked mode the document number and both dates become six x's, and each MRZ line
        // keeps its first two characters followed by a fixed run of x's, so a line starting "P<"
        // keeps "P<". Here mrz2, and mrz1 when enabled, need at least two characters or substring
        // throws.
        if(this.unmaskFields) {
            msgIntent.putExtra("documentNumber", documentNumber);
            msgIntent.putExtra("dateOfBirth", dateOfBirth);
            msgIntent.putExtra("dateOfExpiry", dateOfExpiry);
            if(mrz1Enabled) {
                msgIntent.putExtra("mrz1", mrz1);
            }

            msgIntent.putExtra("mrz2", mrz2);
        } else {
            msgIntent.putExtra("documentNumber", "xxxxxx");
            msgIntent.putExtra("dateOfBirth", "xxxxxx");
            msgIntent.putExtra("dateOfExpiry", "xxxxxx");
            if(mrz1Enabled) {
                msgIntent.putExtra("mrz1", mrz1.substring(0, 2) + "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
            }

            msgIntent.putExtra("mrz2", mrz2.substring(0, 2) + "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
            returnCode = -203;
        }
        msgIntent.putExtra("mrz1Enable", mrz1Enabled);
        msgIntent.putExtra("ReturnCode", returnCode);
        if(photoFile != null) {
            msgIntent.putExtra("photoW", photoFile);
        }



        // The same intent is also passed to BroadcastSender before finish().
        this.setResult(RESULT_OK, msgIntent);
        BroadcastSender.instance.sendBroadcast(msgIntent);
        Log.d("PAMRZ", "ReturnToActivity");
        this.finish();
    }
}
