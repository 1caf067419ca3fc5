/*
 * Runs one of three unrelated jobs, picked by the constructor and recorded in mode. With a Context
 * it loads a text recognizer from a dynamite module, sends it a bitmap with frame metadata over a
 * binder parcel, and rebuilds the returned lines into TextBlocks with rotated bounds and a
 * majority language. With no arguments it runs submitted tasks one after another through a queue
 * and a busy flag. With a RandomAccessIO it walks JP2 boxes and records where each contiguous
 * codestream starts and how long it is. The untyped fields are shared by all modes and cast to
 * whatever the current mode keeps in them.
 */
package ocr.legacy;

import tasks.ExecutorTask;
import com.google.mlkit.common.sdkinternal.OptionalModuleUtils;

import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.Text.Line;
import com.google.mlkit.vision.text.Text.TextBlock;

import recognition.LineConverter;
import recognition.TextJoiner;
import recognition.TextRecognizer;
import recognition.BlockTextExtractor;
import recognition.TextSequenceExtractor;

import jj2000.j2k.codestream.Markers;
import jj2000.j2k.fileformat.FileFormatBoxes;
import jj2000.j2k.util.FacilityManager;
import jj2000.j2k.util.MsgLogger;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import com.google.android.gms.dynamite.DynamiteModule;

import binder.BaseProxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.mlkit.vision.common.internal.CommonConvertUtils;
import util.BoundsUtil;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import util.BitmapUtil;

import vision.ListUtil;
import vision.RecognizerOptions;
import vision.TextBounds;
import vision.RecognizerProxy;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import vision.RecognizedText;
import vision.NativeCreatorProxy;
import vision.NativeCreator;

import emv.reader.RunnableWrapper;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import app.annotation.HtmlLogger;

import app.vision.WrappedState;

import com.google.mlkit.common.MlKitException;

import jj2000.j2k.io.RandomAccessIO;

import com.google.mlkit.vision.common.InputImage;

/**
 * Each instance stays in the mode its constructor chose, and every method casts the shared Object
 * fields on the assumption that it is called in the matching mode.
 */
public final class LegacyTextDelegate implements TextRecognizer {
    /**
     * Set to 0 by the stream constructor, 1 by the no-arg constructor and 2 by the Context
     * constructor; finish only tells mode 1 apart, so modes 0 and 2 share its default branch.
     */
    public final int mode;
    /**
     * Lock object in mode 1, Context in mode 2, RandomAccessIO in mode 0.
     */
    public final Object source;
    /**
     * Queue of ExecutorTask in mode 1, RecognizerOptions in mode 2, Vector of codestream start
     * positions in mode 0.
     */
    public Object pending;
    /**
     * AtomicReference in mode 1, RecognizerProxy (null until loaded and after release) in mode 2,
     * Vector of codestream box sizes in mode 0, kept index-aligned with pending.
     */
    public Object recognizer;
    /**
     * Mode 2: the module install has already been requested. Mode 1: a task is currently handed to
     * an executor. Mode 0: the stream is a JP2 file (true) rather than a bare codestream (false).
     */
    public boolean downloadRequested;

    /**
     * Serial task mode; the queue holds tasks that arrive while another is running.
     */
    public LegacyTextDelegate() {
        this.mode = 1;
        this.source = new Object();
        this.pending = new ArrayDeque();
        this.recognizer = new AtomicReference();
    }

    /**
     * Recognizer mode; the recognizer itself stays null until loadRecognizer succeeds.
     */
    public LegacyTextDelegate(Context context) {
        this.mode = 2;
        this.pending = new RecognizerOptions(null);
        this.source = context;
    }

    /**
     * JP2 parsing mode; pending and recognizer stay null until recordCodestream creates their
     * Vectors.
     */
    public LegacyTextDelegate(RandomAccessIO source) {
        this.mode = 0;
        this.source = source;
    }


    /**
     * Does nothing once a recognizer exists. Otherwise loads the vision module, gets the creator
     * binder, uses the in-process interface if there is one and a proxy if not, and asks it for a
     * recognizer built from the Context and options. No creator binder or a null result means the
     * module is not usable yet, so an install is requested once per instance. Remote and module-load failures both
     * surface as MlKitException.
     */
    @Override
    public final void loadRecognizer() throws MlKitException {
        if (this.recognizer == null) {
            try {
                Context context = (Context) this.source;
                IBinder creatorBinder;
                {
                    creatorBinder = DynamiteModule.load(context, DynamiteModule.PREFER_REMOTE,
                        "com.google.android.gms.vision.dynamite").instantiate(
                        "com.google.android.gms.vision." + "text" + ".ChimeraNative" +
                            "TextRecognizerCreator");

                    int version = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
                    NativeCreator creator;
                    if (creatorBinder == null) {
                        creator = null;
                    } else {
                        IInterface localCreatorIface = creatorBinder.queryLocalInterface(
                            "com.google.android.gms.vision.text.internal.client.INativeTextRecognizerCreator");
                        // queryLocalInterface only returns an object when the binder lives in this
                        // process; a remote binder is wrapped in a proxy that carries the same
                        // interface descriptor.
                        if (localCreatorIface instanceof NativeCreator) {
                            creator = (NativeCreator) localCreatorIface;
                        } else {
                            creator =
                                new NativeCreatorProxy(creatorBinder,
                                    "com.google.android.gms.vision.text.internal.client.INativeTextRecognizerCreator", 2);
                        }
                    }
                    this.recognizer = creator == null ? null : creator.create(ObjectWrapper.wrap(context),
                        (RecognizerOptions) this.pending);
                }
                // downloadRequested stays true after the first request, so later calls keep
                // retrying creation without requesting the install again.
                if (this.recognizer == null && !this.downloadRequested) {
                    Log.d("LegacyTextDelegate",
                        "Request OCR optional module download.");
                    OptionalModuleUtils.requestDownload((Context) this.source, OptionalModuleUtils.OCR);
                    this.downloadRequested = true;
                }
            } catch (RemoteException exception) {
                throw new MlKitException("Failed to create legacy text recognizer.", MlKitException.INTERNAL,
                    exception);
            } catch (DynamiteModule.LoadingException exception) {
                throw new MlKitException(
                    "Failed to load deprecated vision dynamite module.", MlKitException.INTERNAL,
                    exception);
            }
        }
    }

    /**
     * Loads the recognizer lazily and throws MlKitException code 14 while the module is still
     * missing, so the caller can retry later. It turns the input into a Bitmap, sends it with
     * width, height and rotation, groups the returned lines by block id and line id, builds one
     * TextBlock per block, and joins all block texts into the result's full text.
     */
    @Override
    public final Text recognize(InputImage encodedImage) {
        try {
            Bitmap bitmapImage = null;
            int rotation;
            if (this.recognizer == null)
                this.loadRecognizer();
            if (this.recognizer == null) {
                throw new MlKitException(
                    "Waiting for the text recognition module to be downloaded. Please wait.",
                    MlKitException.UNAVAILABLE);
            } else {
                int format = encodedImage.getFormat();
                // For format -1 no bytes are converted: the input's own bitmap is sent, and its
                // rotation is mapped through convertToMVRotation for the recognizer.
                if (format == InputImage.IMAGE_FORMAT_BITMAP) {
                    bitmapImage = encodedImage.getBitmapInternal();
                    rotation = CommonConvertUtils.convertToMVRotation(encodedImage.getRotationDegrees());
                } else {
                    if (format == InputImage.IMAGE_FORMAT_BITMAP) {
                        HtmlLogger.checkNotNull(null);
                        throw null;
                    }
                    // NV21 and YV12 bytes are converted and decoded into a Bitmap that is already
                    // rotated, which is why rotation is then sent as 0.
                    switch (format) {
                        case ImageFormat.NV21: { /* 17 */
                            ByteBuffer data = encodedImage.getByteBuffer();
                            HtmlLogger.checkNotNull(data);
                            int imageWidth = encodedImage.getWidth();
                            int imageHeight = encodedImage.getHeight();
                            int rotationDegrees = encodedImage.getRotationDegrees();
                            byte[] imageBytes;
                            // The backing array is used directly only when it starts at offset 0;
                            // otherwise the bytes from index 0 to limit are copied, and the rewind
                            // is needed because get reads from the current position.
                            if (data.hasArray() && data.arrayOffset() == 0) {
                                imageBytes = data.array();
                            } else {
                                data.rewind();
                                int len = data.limit();
                                imageBytes = new byte[len];
                                data.get(imageBytes, 0, len);
                            }
                            // The output of convertBytes is passed to BitmapFactory, so it has to
                            // be an encoded image that BitmapFactory can decode.
                            byte[] decodedJpegBuffer = BitmapUtil.convertBytes(imageWidth, imageHeight, imageBytes);
                            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedJpegBuffer, 0, decodedJpegBuffer.length);
                            bitmapImage = BitmapUtil.rotateBitmap(decodedBitmap, rotationDegrees, decodedBitmap.getWidth(), decodedBitmap.getHeight());
                            break;
                        }
                        // YV12 keeps a full luma plane followed by the V plane and then the U
                        // plane. The code rebuilds this as one luma plane and a single interleaved
                        // VU plane before the same conversion used for NV21.
                        case ImageFormat.YV12: { /* 842094169 */
                            ByteBuffer buffer = encodedImage.getByteBuffer();
                            HtmlLogger.checkNotNull(buffer);
                            int imageWidth2 = encodedImage.getWidth();
                            int imageHeight2 = encodedImage.getHeight();
                            int rotationDegrees2 = encodedImage.getRotationDegrees();

                            buffer.rewind();
                            int size = buffer.limit();
                            // The split assumes the buffer is exactly luma plus two quarter-size
                            // chroma planes with no padding: a limit of 6000 gives chromaOffset
                            // 1000 and lumaOffset 4000.
                            int chromaOffset = size / 6;
                            ByteBuffer converted = ByteBuffer.allocate(size);
                            int lumaOffset = chromaOffset * 4;

                            // Copy the luma plane, then interleave the two chroma planes
                            for (int i = 0; i < lumaOffset; i++) {
                                converted.put(i, buffer.get(i));
                            }
                            // Even i reads the first chroma plane and odd i the second, at index
                            // i/2: with offsets 1000/4000, output 4000 takes input 4000, output
                            // 4001 takes 5000, and output 4002 takes 4001.
                            for (int i = 0; i < chromaOffset + chromaOffset; i++) {
                                int offset = (i % 2) * chromaOffset + lumaOffset;
                                converted.put(lumaOffset + i, buffer.get(i / 2 + offset));
                            }
                            byte[] decodedJpegBuffer = BitmapUtil.convertBytes(imageWidth2, imageHeight2, converted.array());
                            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedJpegBuffer, 0, decodedJpegBuffer.length);
                            bitmapImage = BitmapUtil.rotateBitmap(decodedBitmap, rotationDegrees2,
                                decodedBitmap.getWidth(), decodedBitmap.getHeight());
                            break;
                        }
                        case ImageFormat.YUV_420_888: /* 35 */
                            HtmlLogger.checkNotNull(null);
                            throw null;
                        default:
                            throw new MlKitException("Unsupported image format", MlKitException.INTERNAL);
                    }
                    // The bitmap is already rotated, so the recognizer must not rotate it again.
                    rotation = 0;
                }

                IObjectWrapper wrappedBitmapImage = ObjectWrapper.wrap(bitmapImage);
                RecognizedText[] legacyTextList;
                // The frame size sent is the input's width and height, not the size of the decoded
                // and possibly rotated bitmap.
                int frameWidth = encodedImage.getWidth();
                int frameHeight = encodedImage.getHeight();
                try {
                    BaseProxy recognizer = (RecognizerProxy) this.recognizer;
                    HtmlLogger.checkNotNull(recognizer);
                    // Request layout: the wrapped bitmap, an int 1, then a header-framed object
                    // with fields 2 to 6 (width, height, int 0, long 0, rotation).
                    // finishObjectHeader uses the offset from beginObjectHeader to close the frame,
                    // so the field ids and sizes must stay in step with what the remote side reads.
                    Parcel dataStream = recognizer.createParcel();
                    dataStream.writeStrongBinder(wrappedBitmapImage.asBinder());
                    dataStream.writeInt(1);
                    int flagOffset = SafeParcelWriter.beginObjectHeader(dataStream);
                    SafeParcelWriter.writeInt(dataStream, 2, frameWidth);
                    SafeParcelWriter.writeInt(dataStream, 3, frameHeight);
                    SafeParcelWriter.writeInt(dataStream, 4, 0);
                    SafeParcelWriter.writeLong(dataStream, 5, 0);
                    SafeParcelWriter.writeInt(dataStream, 6, rotation);
                    SafeParcelWriter.finishObjectHeader(dataStream, flagOffset);
                    // Transaction code 1 runs recognition, and the reply is read as a typed
                    // RecognizedText array before the reply parcel is recycled.
                    Parcel resultStream = recognizer.transact(dataStream, 1);
                    legacyTextList = resultStream.createTypedArray(RecognizedText.CREATOR);
                    resultStream.recycle();
                } catch (RemoteException exception) {
                    throw new MlKitException("Failed to run legacy text recognizer.", MlKitException.INTERNAL,
                        exception);
                }
                WrappedState textJoiner = TextJoiner.JOINER;
                // Two levels of SparseArray, blockId to (lineId to line). SparseArray keeps its
                // keys sorted, so walking it by valueAt visits blocks and lines in ascending id
                // order, and a repeated blockId/lineId pair replaces the earlier line.
                SparseArray textBlocksContainer = new SparseArray();
                for (int i = 0; i < legacyTextList.length; i++) {
                    RecognizedText legacyText = legacyTextList[i];
                    SparseArray currentBlock = (SparseArray) textBlocksContainer.get(legacyText.blockId);
                    if (currentBlock == null) {
                        currentBlock = new SparseArray();
                        textBlocksContainer.append(legacyText.blockId, currentBlock);
                    }
                    currentBlock.append(legacyText.lineId, legacyText);
                }
                List textBlocks;
                int tempCount = 0;
                // Growable array starting at 4 slots; only the first tempCount entries count.
                Object[] textBlocksTemp = new Object[4];
                for (int i = 0; i < textBlocksContainer.size(); i++) {
                    SparseArray textBlock = (SparseArray) textBlocksContainer.valueAt(i);
                    int elementTempCount = 0;
                    Object[] tempElements = new Object[4];
                    for (int j = 0; j < textBlock.size(); j++) {
                        RecognizedText inputElement = (RecognizedText) textBlock.valueAt(j);
                        int e = elementTempCount + 1;
                        int length = tempElements.length;
                        if (length < e) {
                            // Grows by about half plus one, so 4 becomes 7, then 11. If that is
                            // still too small it falls back to twice the highest set bit, and a
                            // negative length after overflow is clamped to Integer.MAX_VALUE.
                            int newLength = length + (length >> 1) + 1;
                            if (newLength < e) {
                                int highestOneBit = Integer.highestOneBit(elementTempCount);
                                newLength = highestOneBit + highestOneBit;
                            }
                            if (newLength < 0) {
                                newLength = Integer.MAX_VALUE;
                            }
                            tempElements = Arrays.copyOf(tempElements, newLength);
                        }
                        tempElements[elementTempCount] = inputElement;
                        elementTempCount = e;
                    }
                    List textBlockElements = Arrays.asList(Arrays.copyOf(tempElements, elementTempCount));
                    // elementsList is a copy converted by LineConverter and feeds the text and the
                    // language count, while textBlockElements stays in line-id order for the
                    // bounds.
                    List elementsList = ListUtil.map(textBlockElements, new LineConverter(null, 0));

                    // The block's lowest-id line supplies the origin and angle for the whole
                    // block. The block is never empty, because a block array is only created when
                    // a line is added to it.
                    TextBounds blockFrame2 = ((RecognizedText) textBlockElements.get(0)).bounds;

                    ListIterator itor = textBlockElements.listIterator(0);
                    int leftBound = Integer.MAX_VALUE;
                    int topBound = Integer.MAX_VALUE;
                    int rightBound = Integer.MIN_VALUE;
                    int bottomBound = Integer.MIN_VALUE;

                    // Rotate each element into the block's frame and collect the axis-aligned bounds
                    while (itor.hasNext()) {
                        RecognizedText currentElement = (RecognizedText) itor.next();
                        TextBounds itemFrame = currentElement.bounds;
                        int offsetXMinus = -blockFrame2.left;
                        int offsetYMinus = -blockFrame2.top;
                        double angle = blockFrame2.angle;
                        double sin = Math.sin(Math.toRadians(angle));
                        double cos = Math.cos(Math.toRadians(angle));
                        Point[] itemPoints = new Point[4];
                        itemPoints[0] = new Point(itemFrame.left, itemFrame.top);
                        Point tl = itemPoints[0];
                        tl.offset(offsetXMinus, offsetYMinus);
                        int x = tl.x;
                        double y = tl.y;
                        // The int casts truncate toward zero, so corners can shift by up to a
                        // pixel.
                        tl.x = (int) (x * cos + y * sin);
                        tl.y = (int) (-x * sin + y * cos);

                        int right = itemFrame.width + tl.x;
                        itemPoints[1] = new Point(right, tl.y);
                        int bottom = tl.y + itemFrame.height;
                        itemPoints[2] = new Point(right, bottom);
                        itemPoints[3] = new Point(tl.x, bottom);

                        for (int k = 0; k < 4; k++) {
                            Point corner = itemPoints[k];
                            rightBound = Math.max(rightBound, corner.x);
                            leftBound = Math.min(leftBound, corner.x);
                            bottomBound = Math.max(bottomBound, corner.y);
                            topBound = Math.min(topBound, corner.y);
                        }
                    }
                    // The min/max box found in the rotated frame is rotated back by plus the angle
                    // and shifted to the block origin, giving four corners that may not be
                    // axis-aligned.
                    Point[] blockPoints = new Point[4];
                    int blockLeft = blockFrame2.left;
                    double angle = blockFrame2.angle;
                    double sin = Math.sin(Math.toRadians(angle));
                    double cos = Math.cos(Math.toRadians(angle));
                    blockPoints[0] = new Point(leftBound, topBound);
                    blockPoints[1] = new Point(rightBound, topBound);
                    blockPoints[2] = new Point(rightBound, bottomBound);
                    blockPoints[3] = new Point(leftBound, bottomBound);

                    // Rotate the bounds back and move them to the block's origin
                    for (int k = 0; k < 4; k++) {
                        Point corner = blockPoints[k];
                        double cornerX = corner.x;
                        double cornerY = corner.y;
                        corner.x = (int) (cornerX * cos - cornerY * sin);
                        corner.y = (int) (cornerX * sin + cornerY * cos);
                        corner.offset(blockLeft, blockFrame2.top);
                    }

                    // Arrays.asList is a view over blockPoints, so the TextBlock receives these
                    // same Point objects.
                    List cornerPoints = Arrays.asList(blockPoints);
                    // The block text is the lines mapped through BlockTextExtractor and
                    // joined with the shared joiner.
                    String blockText = textJoiner.joinToString(ListUtil.map(elementsList, BlockTextExtractor.INSTANCE));
                    // The Rect is the axis-aligned box around the rotated corners.
                    Rect blockFrame = BoundsUtil.enclosingRect(cornerPoints);
                    Map languageCountMap = new HashMap();
                    Iterator iterator = elementsList.iterator();
                    // Counts how many lines carry each language; a null language is counted as its
                    // own key, since HashMap allows null keys.
                    while (iterator.hasNext()) {
                        Object x = iterator.next();
                        String currentLanguage = ((Line) x).getRecognizedLanguage();
                        int e = languageCountMap.containsKey(currentLanguage) ? ((Integer) languageCountMap.get(currentLanguage)).intValue() : 0;
                        languageCountMap.put(currentLanguage, e + 1);
                    }

                    Set entrySet = languageCountMap.entrySet();
                    // Picks the most frequent language by comparingByValue, so en, en, fr
                    // gives en. When there are no entries, or the winning key is null or empty,
                    // "und" is used.
                    String blockLanguage = entrySet.isEmpty() || TextUtils.isEmpty(
                        (String) ((Map.Entry) Collections.max(entrySet,
                            Map.Entry.comparingByValue()
                        ))
                            .getKey())
                        ? "und"
                        : (String) ((Map.Entry) Collections.max(entrySet,
                        Map.Entry.comparingByValue())).getKey();

                    TextBlock textBlock2 = new TextBlock(blockText, blockFrame, cornerPoints, blockLanguage, null, elementsList);

                    // Same growth rule as the element array, with tempCount already incremented,
                    // so highestOneBit is taken of the previous count.
                    tempCount++;
                    int length = textBlocksTemp.length;
                    if (length < tempCount) {
                        int newLength = length + (length >> 1) + 1;
                        if (newLength < tempCount) {
                            int highestOneBit = Integer.highestOneBit(tempCount - 1);
                            newLength = highestOneBit + highestOneBit;
                        }
                        if (newLength < 0) {
                            newLength = Integer.MAX_VALUE;
                        }
                        textBlocksTemp = Arrays.copyOf(textBlocksTemp, newLength);
                    }
                    textBlocksTemp[tempCount - 1] = textBlock2;
                }
                // Blocks are listed in ascending block id order.
                textBlocks = Arrays.asList(Arrays.copyOf(textBlocksTemp, tempCount));

                // The full text is every block mapped through TextSequenceExtractor and joined
                // with the same joiner used inside blocks.
                return new Text(textJoiner.joinToString(
                    ListUtil.map(textBlocks, TextSequenceExtractor.INSTANCE)),
                    textBlocks
                );
            }
        } catch (Throwable thrown) {
            // MlKitException and any other throwable leave unchanged; the throw keyword only
            // satisfies the compiler, because sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * In mode 1 it hands the next queued task to runOn, or clears the busy flag when the queue is
     * empty. In other modes it sends transaction 2 to release the recognizer and drops the
     * reference, so the next recognize loads a new one.
     */
    @Override
    public final void finish() {
        ExecutorTask executorTask;
        switch (this.mode) {
            case 1:
                // The queue and flag are read and changed only under this lock. The task is taken
                // out inside the lock but started outside it, so the executor is never called
                // while the lock is held.
                synchronized (this.source) {
                    if (((Queue) this.pending).isEmpty()) {
                        this.downloadRequested = false;
                        return;
                    }
                    executorTask = (ExecutorTask) ((Queue) this.pending).remove();
                }
                this.runOn(executorTask.runnable, executorTask.executor);
                break;
            default:
                RecognizerProxy legacyTextRecognizer = (RecognizerProxy) this.recognizer;
                if (legacyTextRecognizer != null) {
                    try {
                        legacyTextRecognizer.transactVoid(legacyTextRecognizer.createParcel(), 2);
                    } catch (RemoteException remoteException) {
                        Log.e("LegacyTextDelegate",
                            "Failed to release legacy text recognizer.",
                            remoteException);
                    }
                    // Cleared even after a failed release, so a stale proxy is never reused.
                    this.recognizer = null;
                    break;
                }
                break;
        }
    }


    /**
     * Starts the task at once when nothing is running. Otherwise it queues the task, and finish
     * later starts it. Tasks therefore run one after another only as long as finish is called
     * after each one.
     */
    public final void execute(Runnable task, Executor executor) {
        synchronized (this.source) {
            if (this.downloadRequested) {
                ((Queue) this.pending).add(new ExecutorTask(executor, task));
                return;
            } else {
                this.downloadRequested = true;
            }
        }
        this.runOn(task, executor);
    }

    /**
     * Wraps the task in a RunnableWrapper that receives this delegate. A rejected submission drops
     * the task and calls finish, so the queue moves on instead of waiting on a flag that would
     * never be cleared.
     */
    public final void runOn(Runnable task, Executor executor) {
        Runnable newTask = new RunnableWrapper(this, task, 25);
        try {
            executor.execute(newTask);
        } catch (RejectedExecutionException e1) {
            this.finish();
        }
    }

    /**
     * Called right after a box header is read, so the recorded position is the first byte of the
     * codestream data. The two Vectors stay parallel: entry n of pending and entry n of recognizer
     * describe the same box.
     */
    public final void recordCodestream(int boxSize) throws java.io.IOException {
        Integer startPos = new Integer(((RandomAccessIO) this.source).getPos());
        if (this.pending == null) {
            this.pending = new Vector();
        }
        ((Vector) this.pending).addElement(startPos);
        if (this.recognizer == null) {
            this.recognizer = new Vector();
        }
        ((Vector) this.recognizer).addElement(new Integer(boxSize));
    }

    /**
     * A stream that fails the signature box check is accepted only if it starts with the
     * codestream marker; it is then rewound and marked as not JP2. A JP2 file must have a
     * compatible file type box, then boxes are walked one by one until a box reaches the stream
     * end or has size 0. A header box must come before every codestream box, and at least one
     * codestream box must be found.
     */
    public final void parseJp2Boxes() throws java.io.IOException {
        boolean notFinished = true;
        boolean foundJp2HeaderBox = false;
        int boxSize = 0;
        try {
            // Determine if the data is a valid Jpeg2000 file or codestream
            int i = ((RandomAccessIO) this.source).readInt();
            // The first box must be 12 bytes long with the signature type and content.
            if (i != 12
                || ((RandomAccessIO) this.source).readInt() != FileFormatBoxes.JP2_SIGNATURE_BOX
                || ((RandomAccessIO) this.source).readInt() != 218793738) { // signature box content = 0x0d0a870a
                ((RandomAccessIO) this.source).seek(0);
                int datum16 = ((RandomAccessIO) this.source).readShort();
                // readShort is signed, so the marker is compared as a negative value.
                if (datum16 == Markers.SOC) {
                    this.downloadRequested = false;
                } else {
                    throw new Error("File is neither valid JP2 file nor valid JPEG 2000 codestream");
                }

                ((RandomAccessIO) this.source).seek(0); //rewind
                return;
            }
            this.downloadRequested = true;

            //  the Profile Box should follow immediately - determine compatibility of reader
            // with this file
            boolean compatible = this.checkProfileBox();

            if (!compatible) {
                throw new Error("Invalid JP2 file: File Type box missing");
            }

            while (notFinished) {
                int pos = ((RandomAccessIO) this.source).getPos();

                boxSize = ((RandomAccessIO) this.source).readInt();
                // A box that ends exactly at the stream length is the last one, so no seek follows
                // it.
                if (pos + boxSize == ((RandomAccessIO) this.source).length()) notFinished = false;
                int datum32 = ((RandomAccessIO) this.source).readInt();
                // Size 0 means the box runs to the end. The size is measured from after the 8
                // header bytes, so it excludes the header, unlike other boxes: a box at 100 in a
                // 1000-byte stream gets 892.
                if (boxSize == 0) {
                    boxSize = (int) (((RandomAccessIO) this.source).length() - ((RandomAccessIO) this.source).getPos());
                    notFinished = false;
                } else if (boxSize == 1) { // actual box size is 8 bytes long
                    ((RandomAccessIO) this.source).readLong();
                    throw new IOException("File too long.");
                } else if (boxSize < 8 || pos > Integer.MAX_VALUE - boxSize) {
                    throw new Error("Invalid JP2 file: Invalid box length " + boxSize);
                }
                // These box types are known and skipped without checks.
                switch (datum32) {
                    case FileFormatBoxes.INTELLECTUAL_PROPERTY_BOX:
                    case FileFormatBoxes.UUID_INFO_BOX:
                    case FileFormatBoxes.UUID_BOX:
                    case FileFormatBoxes.XML_BOX:
                        break;

                    case FileFormatBoxes.CONTIGUOUS_CODESTREAM_BOX:
                        if (!foundJp2HeaderBox) {
                            throw new Error("Invalid JP2 file: JP2Header box not found before Contiguous codestream box ");
                        }

                        recordCodestream(boxSize);
                        break;

                    case FileFormatBoxes.JP2_HEADER_BOX:
                        if (!foundJp2HeaderBox) {
                            foundJp2HeaderBox = true;
                        } else {
                            throw new Error("Invalid JP2 file: Multiple JP2Header boxes found");
                        }

                        if (boxSize == 0) {
                            throw new Error("Zero-length of JP2Header Box");
                        }
                        break;

                    // Unknown types are logged at level 2 and skipped like known ones.
                    default:
                        FacilityManager.getMsgLogger().printmsg(MsgLogger.WARNING, "Unknown box-type: 0x" + Integer.toHexString(datum32));
                }
                // Seeks from the box start, so boxSize here includes the header.
                if (notFinished) {
                    ((RandomAccessIO) this.source).seek(pos + boxSize);
                }
            }
        } catch (EOFException eofe) {
            // Running out of data before the last box turns into an Error rather than an
            // IOException.
            throw new Error("EOF reached before finding Contiguous Codestream Box");
        }
        // Only succeeds when recordCodestream stored at least one start position.
        if (this.pending == null || ((Vector) this.pending).size() == 0) {
            throw new Error("Invalid JP2 file: Contiguous codestream box missing");
        }
    }


    /**
     * Reads the file type box that must follow the signature box, and returns true only if a
     * compatibility entry matches jp2. It returns false without reading past the type field when
     * the type differs. The size left after the 8-byte header, brand and minor version is split
     * into 4-byte entries: a size of 24 leaves 8, which is 2 entries.
     */
    public final boolean checkProfileBox() throws java.io.IOException {
        int profileBoxSize = ((RandomAccessIO) this.source).readInt();
        if (profileBoxSize == 0) {
            throw new Error("Zero-length of Profile Box");
        }
        int datum = ((RandomAccessIO) this.source).readInt();
        if (datum != FileFormatBoxes.FILE_TYPE_BOX) {
            return false;
        } else {
            if (profileBoxSize == 1) { // actual box size is 8 bytes long
                ((RandomAccessIO) this.source).readLong();
                throw new IOException("File too long.");
            }
            profileBoxSize -= 8;
        }
        /* Next four bytes have the Brand */
        ((RandomAccessIO) this.source).readInt();
        profileBoxSize -= 4;
        /* Ignore "MinV" Field  */
        ((RandomAccessIO) this.source).readInt();
        profileBoxSize -= 4;
        int numCL = profileBoxSize / 4;
        boolean compatible = false;
        while (numCL-- > 0) {
            int cl = ((RandomAccessIO) this.source).readInt();
            if (cl == FileFormatBoxes.FT_BR) {
                compatible = true;
            }
        }
        return compatible;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so this cast is never checked at run time and the original throwable,
        // checked or not, propagates unchanged.
        throw (T) thrown;
    }
}
