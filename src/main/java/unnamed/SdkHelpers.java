/*
 * Static helpers sit behind a base class whose abstract methods subclasses supply. The largest
 * group decodes the protocol-buffer wire format from a byte array: each reader takes a start
 * position, returns the position just past what it consumed, and leaves the decoded int, long or
 * object in a shared DecodeRegisters, whose recursionDepth also caps nesting at 100. Another group
 * drives the payment SDK: initializeSdk stores the application context, the cleaned flow id, the
 * merchant id and the environment in a shared object store and installs a factory, and
 * startTransaction reads that factory, records analytics and launches the payment activity. The
 * rest convert hex, map AES-GCM-SIV prefix variants, read camera and encoder details, and wrap job
 * and callback objects.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;

import androidx.camera.video.internal.compat.quirk.MediaCodecInfoReportIncorrectInfoQuirk;

import com.phonepe.intent.sdk.ui.b2bPg.B2bPgActivity;
import com.pravera.flutter_foreground_task.service.ForegroundService;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.program.R;

public abstract class SdkHelpers implements CoreContract {
    public static final StatusSymbol removedTaskStatus;
    public static Context appContext = null;
    public static final StatusSymbol closedEmptyStatus;
    public static final StatusSymbol noneStatus;
    public static final StatusSymbol pendingStatus;
    public static final KeyTypeParser aesGcmSivKeyParser;
    public static final KeyClassSerializer aesGcmSivKeySerializer;
    public static final ParametersTypeParser aesGcmSivParametersParser;
    public static final ParametersClassSerializer aesGcmSivParametersSerializer;

    static {
        // The four status symbols are created once here, all with first argument 6 and differing
        // only in name, and are public constants for other code to use.
        removedTaskStatus = new StatusSymbol(6, "REMOVED_TASK", false);
        closedEmptyStatus = new StatusSymbol(6, "CLOSED_EMPTY", false);
        noneStatus = new StatusSymbol(6, "NONE", false);
        pendingStatus = new StatusSymbol(6, "PENDING", false);

        // Each AES-GCM-SIV registration pairs a serializer keyed by Java class with a parser keyed
        // by the type URL; for both the key and its parameters, the serializers take converter
        // argument 14 and the parsers take 15.
        aesGcmSivKeySerializer = new KeyClassSerializer(GcmSivKey.class, new KeyConverter(14));
        aesGcmSivKeyParser = new KeyTypeParser("type.googleapis.com/google.crypto.tink.AesGcmSivKey", new KeyConverter(15));
        aesGcmSivParametersSerializer = new ParametersClassSerializer(GcmSivParameters.class, new ParametersConverter(14));
        aesGcmSivParametersParser = new ParametersTypeParser("type.googleapis.com/google.crypto.tink.AesGcmSivKey", new ParametersConverter(15));
    }

    /**
     * Records an SDK_API_CALLED analytics event tagged with sdkApiName GET_UPI_APPS, then returns
     * the UPI app list computed from the current factory.
     */
    public static final ArrayList getUpiApps() {
        LinkedHashMap eventData = MapUtils.linkedMapOf(new KeyValuePair("sdkApiName", "GET_UPI_APPS"));
        // Any exception while getting the tracker, building the event or sending it is swallowed,
        // so the list lookup on the last line runs regardless.
        try {
            EventTracker tracker = SdkRuntime.getFactory().get(EventTracker.class);
            AnalyticsEvent event = tracker.createEvent("SDK_API_CALLED");
            for (Map.Entry entry : (Set<Map.Entry>) eventData.entrySet()) {
                String key = (String) entry.getKey();
                // The event's put takes the value first and the key second.
                event.put(entry.getValue(), key);
            }
            tracker.send(event);
        } catch (Exception e) {
            // analytics failures do not block the lookup
        }
        return SdkRuntime.listUpiApps(SdkRuntime.getFactory());
    }

    /**
     * Registers a completion handler on a job: the JobImpl path hands the handler straight to
     * registerHandler, while any other job gets it wrapped in a reference to its invoke(Throwable)
     * method.
     */
    public static final Disposer invokeOnCompletionHandler(JobHandle job, boolean onCancelling, CompletionNode handler) {
        if (job instanceof JobImpl) {
            return ((JobImpl) job).registerHandler(onCancelling, handler);
        }
        // The handler's own isOnCancelling flag is passed ahead of the caller's onCancelling flag.
        return job.invokeOnCompletion(handler.isOnCancelling(), onCancelling, new HandlerReference(1, handler, CompletionNode.class, "invoke", "invoke(Ljava/lang/Throwable;)V", 0, 1));
    }

    /**
     * Forwards a notification tap to the foreground task's method channel when the app is opened
     * from the launcher.
     */
    public static void handleLauncherIntent(Intent intent) {
        try {
            // Only a MAIN intent that also has the LAUNCHER category goes on; a null intent, or
            // one without categories, returns quietly.
            if (intent != null && Equality.areEqual(intent.getAction(), "android.intent.action.MAIN")) {
                Set<String> categories = intent.getCategories();
                if (categories == null || !categories.contains("android.intent.category.LAUNCHER")) {
                    return;
                }
                String intentData = intent.getStringExtra("intentData");
                // Only the intentData extra "onNotificationPressed" is forwarded, with that string
                // as the method name and no arguments, and only when the stored handler exists and
                // is not disposed.
                if (Equality.areEqual(intentData, "onNotificationPressed")) {
                    TaskHandler handler = ForegroundService.R;
                    if (handler == null || handler.disposed) {
                        return;
                    }
                    handler.channel.invokeMethod(intentData, null);
                }
            }
        } catch (Exception e) {
            // An Exception here is logged under the ForegroundService tag and not rethrown, so it
            // does not reach the caller.
            Log.e("ForegroundService", e.getMessage(), e);
        }
    }

    /**
     * Reads a varint length and then that many bytes, storing them in register.objectValue and
     * returning the position after them. For bytes 03 61 62 63 at position 0, it stores the three
     * bytes abc and returns 4.
     */
    public static int readLengthPrefixedBytes(byte[] buffer, int position, DecodeRegisters register) throws ProtoParseException {
        position = readVarint32(buffer, position, register);
        int length = register.intValue;
        // The length is checked against the bytes left before the end of the array: a negative
        // value throws negativeSize, and one that runs past the end throws truncatedMessage.
        if (length < 0) {
            throw ProtoParseException.negativeSize();
        } else if (length > buffer.length - position) {
            throw ProtoParseException.truncatedMessage();
        } else if (length == 0) {
            // A zero length reuses the shared EMPTY sequence instead of copying.
            register.objectValue = ByteSequence.EMPTY;
            return position;
        } else {
            register.objectValue = ByteSequence.copyOf(buffer, position, length);
            return position + length;
        }
    }

    /**
     * Initializes the SDK: it validates the context, installs a new factory, stores the flow id,
     * merchant id and environment, then starts startup work and returns true.
     */
    public static boolean initializeSdk(Context context, String appId, String flowId, SdkEnvironment sdkEnv, boolean isDebugEnabled) {
        try {
            if (false) {
                throw (SdkInitException) null;
            }
            SdkLogger.config = new LogConfig(isDebugEnabled);
            SdkLogger.log(null, "InitHandler", "initializing SDK with mid = " + appId + ", env = " + sdkEnv);
            ObjectFactory objectFactory = new ObjectFactory();
            SdkLogger.log(null, "ObjectFactory", "validating context provided to sdk");
            // A missing application context throws IllegalArgumentException, which the catch below
            // does not handle, so it reaches the caller instead of returning false.
            if (context.getApplicationContext() == null) {
                throw new IllegalArgumentException("Application context is required for initialization.");
            } else {
                SdkLogger.log(null, "ObjectFactory", "context provided is valid");
                ObjectFactory.applicationContext = context.getApplicationContext();
                // The new factory is installed before the shared store is cleared and refilled,
                // and startTransaction later reads it through SdkRuntime.getFactory().
                SdkRuntime.factory = objectFactory;
                // Clearing drops every value from an earlier initialization, so nothing stale
                // survives a second call.
                ObjectFactory.store.entries.clear();
                // The flow id keeps only ASCII letters and digits, capped at 64 characters:
                // "order-12_ab" becomes "order12ab". A null flowId makes matcher throw
                // NullPointerException.
                Pattern pattern = Pattern.compile("[^A-Za-z0-9]");
                String replacedFlowId = pattern.matcher(flowId).replaceAll("");
                String truncatedFlowId = StringListUtils.takeFirst(64, replacedFlowId);
                ObjectFactory.putValue(truncatedFlowId, "flowId");
                ObjectFactory.putValue(appId, "com.phonepe.android.sdk.MerchantId");
                ObjectFactory.putValue(sdkEnv, "merchantSdkEnv");
                // The flow id is read back only for the log line, and is shown as empty if absent.
                String id = (String) ObjectFactory.getValue("flowId");
                if (id == null) {
                    id = "";
                }

                SdkLogger.log(null, "InitHandler", "SDK initialized, flow id = " + id);
                // Startup work begins only after all three values are stored.
                Bootstrap.init();
                CoroutineLaunch.launch(Scopes.create(BackgroundDispatchers.WORKER), null, null, new SdkTask(2, null, 2), 3);
                SdkRuntime.scheduleSync(objectFactory, EventScope.SDK, TriggerSource.INIT);
                SdkLogger.log(null, "InitHandler", "not syncing events in init");
                return true;
            }
        } catch (SdkInitException e) {
            return false;
        }
    }

    /**
     * Wraps a value in a ValueHolder, storing null as NullSentinel.INSTANCE so that the holder
     * never holds a raw null.
     */
    public static final ValueHolder wrapNullable(Object value) {
        return new ValueHolder(value == null ? NullSentinel.INSTANCE : value);
    }

    /**
     * Parses a run of length-delimited messages that share one tag, starting at pos just after the
     * first tag, and appends each message to output. It returns the position after the last
     * message of the run, which is either at a different tag or at limit.
     */
    public static int parseRepeatedMessage(MessageSchema schema, int tag, byte[] data, int pos, int limit, ProtoList output, DecodeRegisters register) throws ProtoParseException {
        MessageInstance message = schema.newInstance();
        int nextPos = parseLengthPrefixedMessage(message, schema, data, pos, limit, register);
        // Each message is made immutable before it is added, and register.objectValue ends up as
        // the last message parsed.
        schema.makeImmutable(message);
        register.objectValue = message;
        // output must be a ProtoArrayList; any other ProtoList type fails this cast with
        // ClassCastException.
        ProtoArrayList localOutput = (ProtoArrayList) output;
        localOutput.add(message);

        while (nextPos < limit) {
            // The tag is read without moving nextPos, and afterTag is the position after it. A
            // different tag is then left in place for the caller.
            int afterTag = readVarint32(data, nextPos, register);
            if (tag != register.intValue) {
                break;
            }

            MessageInstance nextMessage = schema.newInstance();
            nextPos = parseLengthPrefixedMessage(nextMessage, schema, data, afterTag, limit, register);
            schema.makeImmutable(nextMessage);
            register.objectValue = nextMessage;
            localOutput.add(nextMessage);
        }

        return nextPos;
    }

    /**
     * Opens the spec's source at its location and, when there are no interceptors, returns the
     * most recently added stream in the list, which is the source unless a wrapper was added.
     */
    public static final InputStream buildInputStream(StreamSpec spec) {
        SourceStream sourceStream = spec.source.open(spec.location);
        ArrayList inputStreams = new ArrayList();
        inputStreams.add(sourceStream);
        ArrayList transforms = spec.transforms;
        if (!transforms.isEmpty()) {
            ArrayList destination = new ArrayList();
            Iterator element = transforms.iterator();
            if (element.hasNext()) {
                throw CompatUtils.unexpectedElement(element);
            }
            TransformingStream wrappedInputStream = !destination.isEmpty() ? new TransformingStream(sourceStream, destination) : null;
            if (wrappedInputStream != null) {
                inputStreams.add(wrappedInputStream);
            }
        }

        Iterator interceptors = spec.interceptors.iterator();
        if (!interceptors.hasNext()) {
            // Reversing puts the last added stream at index 0.
            Collections.reverse(inputStreams);
            return (InputStream) inputStreams.get(0);
        }
        if (interceptors.next() == null) {
            throw null;
        }
        Failures.fail();
        return null;
    }

    public abstract boolean areEqualMaps(ResultState mapForAbsent, WaiterNode a, WaiterNode b);

    /**
     * Fast path for a one-byte varint: a non-negative byte (0 to 127) is the value itself. A
     * negative byte has its continuation bit set, so decoding moves on to readVarint32Slow with
     * the position after that byte.
     */
    public static int readVarint32(byte[] buf, int pos, DecodeRegisters register) {
        int next = pos + 1;
        byte x = buf[pos];
        if (x >= 0) {
            register.intValue = x;
            return next;
        } else {
            return readVarint32Slow(x, buf, next, register);
        }
    }

    /**
     * Decodes a varint of up to 64 bits into register.longValue, seven bits per byte with the
     * least significant group first, and returns the position after its last byte. For bytes AC
     * 02, first is -84, which gives 44 | 2 << 7 = 300, and the position advances by 2.
     */
    public static int readVarint64(byte[] buffer, int position, DecodeRegisters register) {
        int next = position + 1;
        long first = buffer[position];
        if (first >= 0L) {
            register.longValue = first;
            return next;
        } else {
            int offset = position + 2;
            byte current = buffer[next];
            long result = first & 127L | (long) (current & 127) << 7;
            int shift = 7;
            // The loop ends at the first byte whose high bit is clear; each earlier byte adds
            // seven more bits at the next shift.
            while (current < 0) {
                current = buffer[offset];
                shift += 7;
                result |= (long) (current & 127) << shift;
                offset++;
            }

            register.longValue = result;
            return offset;
        }
    }

    // Returns the id of a camera to skip when camera "0" or "1" faces the requested direction.
    public static String findCameraIdForLensFacing(CameraLookup cameraManager, Integer lensFacing) {
        // If camera "0" faces back, "1" is skipped for a back request. If camera "1" faces front,
        // "0" is skipped for a front request. A null direction or any other outcome gives null.
        if (lensFacing != null) {
            try {
                if (lensFacing.intValue() == CameraCharacteristics.LENS_FACING_BACK) {
                    CameraTrace.mark("0");
                    CharacteristicsView cameraCharacteristics = CameraLookup.getCharacteristics(cameraManager, "0");
                    Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing.intValue() == CameraCharacteristics.LENS_FACING_BACK) {
                        return "1";
                    }
                } else if (lensFacing.intValue() == CameraCharacteristics.LENS_FACING_FRONT) {
                    CameraTrace.mark("1");
                    CharacteristicsView cameraCharacteristics = CameraLookup.getCharacteristics(cameraManager, "1");
                    Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing.intValue() == CameraCharacteristics.LENS_FACING_FRONT) {
                        return "0";
                    }
                }
            } catch (CameraAccessFailure e) {
                // An access failure is logged only when error logging is enabled, and the method
                // then returns null, the same result as when no camera is skipped.
                if (CameraLog.isErrorLoggable()) {
                    Log.e("CXCP", "Received Do Not Disturb exception while deciding camera id to skip. Please turn off Do Not Disturb mode");
                }
            }
        }

        return null;
    }

    public abstract ListenerNode createBuilder(PendingResult prototype);

    /**
     * Starts a payment transaction: it stores the token and order id, classifies the payment mode,
     * sends an analytics event, then launches the payment activity through the given launcher,
     * with the factory and request in the intent extras.
     */
    public static void startTransaction(Context context, TransactionRequest request, ActivityLauncher activityResultLauncher) {
        String orderId = request.orderId;
        String packageName = request.targetPackage;
        SdkLogger.log(null, "PhonePeKt", "starting transaction with order id = " + orderId + " and targetAppPackageName = " + packageName);
        // The factory read here is the one initializeSdk installs, and it travels to the activity
        // inside the intent's bundle.
        ObjectFactory factory = SdkRuntime.getFactory();
        String token = request.token;
        ObjectFactory.putValue(token, "KEY_PRIMER_TOKEN");
        CoroutineLaunch.launch(Scopes.create(BackgroundDispatchers.WORKER), null, null, new SdkTask(2, null, 3), 3);
        String payload = request.requestPayload;
        // The mode type comes from the raw payload, and the PPE_INTENT branch below also reads the
        // payload's paymentMode object.
        String paymentModeType = PaymentModeResolver.resolveType(payload);

        // 0: none, 1: account, 2: PhonePe direct, 3: UPI direct, 4: one click pay
        int modeKind;
        // For example, a PPE_INTENT payload whose paymentMode has oneClickPay false and a
        // non-empty instrumentConstraints gives kind 1, reported as ACCOUNT; without
        // instrumentConstraints it gives kind 2, reported as PPE_DIRECT.
        if (paymentModeType.equals("UPI_INTENT")) {
            modeKind = 3;
        } else {
            boolean isPpeIntent = paymentModeType.equals("PPE_INTENT");
            modeKind = 0;
            if (isPpeIntent) {
                JSONObject paymentModeJson;
                try {
                    // A payload that does not parse, or one without a paymentMode object, leaves
                    // the kind at 0.
                    paymentModeJson = new JSONObject(payload).optJSONObject("paymentMode");
                } catch (Exception ex) {
                    paymentModeJson = null;
                }
                if (paymentModeJson != null) {
                    if (paymentModeJson.optBoolean("oneClickPay")) {
                        modeKind = 4;
                    } else {
                        String constraints = paymentModeJson.optString("instrumentConstraints");
                        if (constraints != null && constraints.length() != 0) {
                            modeKind = 1;
                        } else {
                            modeKind = 2;
                        }
                    }
                }
            }
        }

        String requestString = request.toString();
        ObjectFactory.putValue(orderId, "merchantOrderId");
        KeyValuePair requestPair = new KeyValuePair("merchantRequest", requestString);
        String innerPaymentMode = "";
        KeyValuePair packagePair = new KeyValuePair("packageName", packageName == null ? "" : packageName);
        KeyValuePair typePair = new KeyValuePair("paymentModeType", paymentModeType);
        String paymentMode;
        // Kind 0, which covers any type other than UPI_INTENT or PPE_INTENT and a PPE_INTENT
        // payload without a paymentMode object, gives no mode details, reported as an empty
        // string.
        if (modeKind != 0) {
            if (modeKind == 1) {
                paymentMode = "ACCOUNT";
            } else if (modeKind == 2) {
                paymentMode = "PPE_DIRECT";
            } else if (modeKind == 3) {
                paymentMode = "UPI_DIRECT";
            } else {
                if (modeKind != 4) {
                    throw null;
                }
                paymentMode = "ONE_CLICK_PAY";
            }
        } else {
            paymentMode = null;
        }
        String paymentModeDetails = paymentMode == null ? "" : paymentMode;
        Map details = MapUtils.mapOf(requestPair, packagePair, typePair, new KeyValuePair("paymentModeDetails", paymentModeDetails));
        LinkedHashMap eventData = MapUtils.linkedMapOf(new KeyValuePair("sdkApiName", "PG_PAY_V2_SIMPLE"));
        if (!details.isEmpty()) {
            eventData.putAll(details);
        }

        // The event carries sdkApiName PG_PAY_V2_SIMPLE plus the request, package, mode type and
        // mode details; any exception while sending is swallowed so that the launch still happens.
        try {
            EventTracker tracker = SdkRuntime.getFactory().get(EventTracker.class);
            AnalyticsEvent event = tracker.createEvent("SDK_API_CALLED");
            for (Map.Entry entry : (Set<Map.Entry>) eventData.entrySet()) {
                String key = (String) entry.getKey();
                event.put(entry.getValue(), key);
            }
            tracker.send(event);
        } catch (Exception ex) {
            // analytics failures do not block the transaction
        }

        SdkLogger.log(null, "B2bPgV2SimpleImpl", "preparing intent");

        // innerPaymentMode is the payload's paymentMode value as text, and stays empty when the
        // payload does not parse or has no such key.
        try {
            JSONObject json = new JSONObject(payload);
            innerPaymentMode = json.optString("paymentMode", "");
        } catch (Exception ex) {
        }

        PaymentRequest innerRequest = new PaymentRequest(token, innerPaymentMode, paymentModeType);
        Bundle innerBundle = new Bundle();

        innerBundle.putParcelable("data_factory", factory);
        innerBundle.putSerializable("request", innerRequest);
        // packageName may be null here, while the analytics copy above uses an empty string in its
        // place.
        innerBundle.putString("openIntentWithApp", packageName);
        innerBundle.putBoolean("show_loader_on_launch", true);
        Intent intent = new Intent(context, B2bPgActivity.class);
        intent.putExtras(innerBundle);
        // SINGLE_TOP with CLEAR_TOP makes an existing instance of the payment activity receive
        // this intent instead of a new instance starting, and finishes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        SdkLogger.log(null, "PhonePeKt", "starting activity with activityResultLauncher");
        activityResultLauncher.launch(intent);
    }

    public abstract WaiterNode newUnknownFieldSet(PendingResult defaultInstance);

    public abstract void setNextNode(WaiterNode node, WaiterNode next);

    public abstract void setOwnerThread(WaiterNode b, Thread reader);

    /**
     * Encodes each byte as two lowercase hex digits, high nibble first: -1 becomes "ff" and 10
     * becomes "0a"; an empty array gives an empty string.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder(bytes.length * 2);
        int length = bytes.length;
        int i = 0;
        while (i < length) {
            byte b = bytes[i];
            ++i;
            // Masking with 255 turns the signed byte into 0 to 255 before it is split into
            // nibbles.
            int c = b & 255;
            String CHARS = "0123456789abcdef";
            hexString.append(CHARS.charAt(c / 16));
            hexString.append(CHARS.charAt(c % 16));
        }

        return hexString.toString();
    }

    /**
     * Decodes a hex string in either case, two digits per byte: "0aff" gives {10, -1}. An odd
     * length or any non-hex character logs an error and returns null rather than a partial array.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 == 0) {
            int size = hex.length() / 2;
            byte[] result = new byte[size];
            for (int i = 0; i < size; i++) {
                int pos = i * 2;
                int high = Character.digit(hex.charAt(pos), 16);
                int low = Character.digit(hex.charAt(pos + 1), 16);
                if (high == -1 || low == -1) {
                    LogUtil.error("input is not hexadecimal");
                    return null;
                }
                // For "a7", high 10 and low 7 give 167, which is stored as the byte -89.
                result[i] = (byte) ((high << 4) + low);
            }
            return result;
        }
        LogUtil.error("Expected a string of even length");
        return null;
    }

    /**
     * Maps a key's output prefix type to the SIV variant. LEGACY and CRUNCHY both map to CRUNCHY,
     * so a LEGACY key converted back comes out as CRUNCHY. Any other value, null included, throws
     * GeneralSecurityException.
     */
    public static SivVariant outputPrefixToVariant(OutputPrefix outputPrefixType) throws GeneralSecurityException {
        SivVariant variant;
        if (outputPrefixType == OutputPrefix.TINK) {
            variant = SivVariant.TINK;
        } else if (outputPrefixType == OutputPrefix.CRUNCHY) {
            variant = SivVariant.CRUNCHY;
        } else if (outputPrefixType == OutputPrefix.LEGACY) {
            variant = SivVariant.CRUNCHY;
        } else if (outputPrefixType == OutputPrefix.RAW) {
            variant = SivVariant.NO_PREFIX;
        } else {
            throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType);
        }

        return variant;
    }

    /**
     * Reverses the mapping above for TINK, CRUNCHY and NO_PREFIX. Any other variant throws
     * GeneralSecurityException, and a null variant throws NullPointerException at the first equals
     * call.
     */
    public static OutputPrefix variantToOutputPrefix(SivVariant variant) throws GeneralSecurityException {
        if (variant.equals(SivVariant.TINK)) {
            return OutputPrefix.TINK;
        }
        if (variant == SivVariant.CRUNCHY) {
            return OutputPrefix.CRUNCHY;
        }
        if (variant == SivVariant.NO_PREFIX) {
            return OutputPrefix.RAW;
        }
        throw new GeneralSecurityException("Unable to serialize variant: " + variant);
    }

    /**
     * Wraps completion in a SubscriberState and calls fn with a SubscriberCallback built around
     * that state.
     */
    public static final void invokeWithCallback(Action fn, ResumeTarget completion) {
        SubscriberState subscriber = new SubscriberState(completion);
        fn.invoke(new SubscriberCallback(subscriber));
    }

    /**
     * Reads the platform's emoji consistency set by reflection, so the code also runs where
     * android.text.EmojiConsistency is absent. A missing class or method, a failed call, a null
     * result, or any element that is not an int[] gives the empty set.
     */
    public static Set loadEmojiConsistencySet() {
        try {
            Method getEmojiConsistencySet = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet");
            Object result = getEmojiConsistencySet.invoke(null, new Object[0]);
            if (result == null) {
                return Collections.EMPTY_SET;
            }

            Set set = (Set) result;
            // only a set made entirely of int[] code point sequences is accepted
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                if (!(iterator.next() instanceof int[])) {
                    return Collections.EMPTY_SET;
                }
            }

            return set;
        } catch (Throwable e) {
            return Collections.EMPTY_SET;
        }
    }

    /**
     * Continues a varint after its first byte: firstByte is that byte, and pos points at the next
     * one. Each byte adds seven bits at shifts 0, 7, 14, 21 and 28, and the position after the
     * last byte is returned. For bytes AC 02, the result is 44 | 2 << 7 = 300.
     */
    public static int readVarint32Slow(int firstByte, byte[] buf, int pos, DecodeRegisters register) {
        int result = firstByte & 127;
        int next = pos + 1;
        byte second = buf[pos];
        if (second >= 0) {
            register.intValue = result | second << 7;
            return next;
        } else {
            result |= (second & 127) << 7;
            pos = next + 1;
            byte current = buf[next];
            if (current >= 0) {
                register.intValue = result | current << 14;
                return pos;
            } else {
                result |= (current & 127) << 14;
                next = pos + 1;
                current = buf[pos];
                if (current >= 0) {
                    register.intValue = result | current << 21;
                    return next;
                } else {
                    result |= (current & 127) << 21;
                    pos = next + 1;
                    current = buf[next];
                    if (current >= 0) {
                        // At shift 28 only the low four bits of the fifth byte fit in an int; the
                        // higher bits fall off.
                        register.intValue = result | current << 28;
                        return pos;
                    } else {
                        // keep the fifth byte's low bits, then skip the remaining bytes of an
                        // over-long varint
                        result |= (current & 127) << 28;
                        while (true) {
                            next = pos + 1;
                            // The first byte with a clear high bit ends the varint; the value
                            // keeps only the low 32 bits already gathered.
                            if (buf[pos] >= 0) {
                                register.intValue = result;
                                return next;
                            }

                            pos = next;
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses a group into message up to the endGroup tag through parseGroup, which requires schema
     * to be a MessageSchemaImpl, and returns the position that parseGroup reports.
     */
    public static int parseNestedMessage(Object message, MessageSchema schema, byte[] data, int pos, int limit, int endGroup, DecodeRegisters register) throws ProtoParseException {
        // Depth is counted in the shared register; the call that would reach depth 100 throws
        // before parsing, which bounds recursion through nested groups and messages.
        if (++register.recursionDepth >= 100) {
            throw new ProtoParseException("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.");
        }
        int finish = ((MessageSchemaImpl) schema).parseGroup(message, data, pos, limit, endGroup, register);
        register.recursionDepth--;
        register.objectValue = message;
        return finish;
    }

    /**
     * Reads four bytes little-endian: 78 56 34 12 gives 0x12345678. Masking with 255 stops a
     * negative byte from sign-extending into the higher bits.
     */
    public static int readLittleEndianInt(byte[] data, int pos) {
        int lowBytes = data[pos] & 255 | (data[pos + 1] & 255) << 8 | (data[pos + 2] & 255) << 16;
        return lowBytes | (data[pos + 3] & 255) << 24;
    }

    public abstract boolean areEqualObjects(ResultState mapForAbsent, Object a, Object b);

    /**
     * Throws the job's cancellation exception when the context holds a job that is no longer
     * active; a context without a job passes.
     */
    public static final void ensureActive(JobContext context) {
        JobHandle job = (JobHandle) context.get(JobKey.KEY);
        if (job != null) {
            if (!job.isActive()) {
                throw job.getCancellationException();
            }

        }
    }

    /**
     * Returns the package that owns the app_name string resource, falling back to the context's
     * package name when the lookup throws NotFoundException.
     */
    public static String getResourcePackageName2(Context context) {
        try {
            return context.getResources().getResourcePackageName(R.string.app_name);
        } catch (Resources.NotFoundException e) {
            return context.getPackageName();
        }
    }

    /**
     * Reads a length prefix, then merges exactly that many bytes into message through the schema,
     * and returns the end of those bytes. A length that is negative or runs past limit throws
     * before any merge.
     */
    public static int parseLengthPrefixedMessage(Object message, MessageSchema schema, byte[] data, int pos, int limit, DecodeRegisters register) throws ProtoParseException {
        int nextPos = pos + 1;
        // A first byte of 0 to 127 is the whole length; a negative byte means more varint bytes
        // follow.
        int length = data[pos];
        if (length < 0) {
            nextPos = readVarint32Slow(length, data, nextPos, register);
            length = register.intValue;
        }

        if (length < 0 || length > limit - nextPos) {
            throw ProtoParseException.truncatedMessage();
        }
        if (++register.recursionDepth >= 100) {
            throw new ProtoParseException("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.");
        }
        // end, not limit, is passed to mergeFrom as the nested message's bound.
        int end = nextPos + length;
        schema.mergeFrom(message, data, nextPos, end, register);
        register.recursionDepth--;
        register.objectValue = message;
        return end;
    }

    /**
     * Stores one unknown field in unknownFields according to the wire type in the tag's low three
     * bits, and returns the position after its value; pos points just past the tag.
     */
    public static int parseUnknownField(int tag, byte[] data, int pos, int limit, UnknownFieldStore unknownFields, DecodeRegisters register) throws ProtoParseException {
        // Field number 0, as in tags 0 to 7, is invalid.
        if (tag >>> 3 == 0) {
            throw ProtoParseException.invalidTag();
        }
        // Wire types: 0 is a varint, 1 is eight bytes, 2 is length-delimited bytes, 3 starts a
        // group and 5 is four bytes; 4, 6 and 7 fall to default and throw.
        switch (tag & 7) {
            case 0: {
                int next = readVarint64(data, pos, register);
                unknownFields.storeField(tag, register.longValue);
                return next;
            }
            case 1:
                unknownFields.storeField(tag, readLittleEndianLong(data, pos));
                pos += 8;
                return pos;
            case 2: {
                pos = readVarint32(data, pos, register);
                int length = register.intValue;
                if (length < 0) {
                    throw ProtoParseException.negativeSize();
                } else if (length > data.length - pos) {
                    throw ProtoParseException.truncatedMessage();
                } else {
                    if (length == 0) {
                        unknownFields.storeField(tag, ByteSequence.EMPTY);
                    } else {
                        unknownFields.storeField(tag, ByteSequence.copyOf(data, pos, length));
                    }

                    return pos + length;
                }
            }
            case 3: {
                UnknownFieldStore subUnknownFields = UnknownFieldStore.create();
                // The matching end tag keeps the field number and sets wire type 4: tag 11 (field
                // 1, type 3) gives 8 | 4 = 12.
                int endTag = tag & -8 | 4;
                if (++register.recursionDepth >= 100) {
                    throw new ProtoParseException("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.");
                }

                int fieldTag = 0;
                // Nested fields are collected in a fresh store until the end tag is read; reaching
                // limit without it, or going past limit, throws parseFailure.
                while (pos < limit) {
                    pos = readVarint32(data, pos, register);
                    fieldTag = register.intValue;
                    if (fieldTag == endTag) {
                        break;
                    }
                    pos = parseUnknownField(fieldTag, data, pos, limit, subUnknownFields, register);
                }

                register.recursionDepth--;
                if (pos > limit || fieldTag != endTag) {
                    throw ProtoParseException.parseFailure();
                }

                // The whole group is stored under its start tag as one nested store.
                unknownFields.storeField(tag, subUnknownFields);
                return pos;
            }
            case 5:
                unknownFields.storeField(tag, readLittleEndianInt(data, pos));
                pos += 4;
                return pos;
            default:
                throw ProtoParseException.invalidTag();
        }
    }

    /**
     * Reads eight bytes little-endian into a long: 01 followed by seven zero bytes gives 1, and
     * masking each byte with 255 keeps negative bytes from sign-extending.
     */
    public static long readLittleEndianLong(byte[] data, int pos) {
        long lowBytes = (long)data[pos] & 255L | ((long)data[pos + 1] & 255L) << 8 | ((long)data[pos + 2] & 255L) << 16 | ((long)data[pos + 3] & 255L) << 24;
        return lowBytes | ((long)data[pos + 4] & 255L) << 32 | ((long)data[pos + 5] & 255L) << 40 | ((long)data[pos + 6] & 255L) << 48 | ((long)data[pos + 7] & 255L) << 56;
    }

    /**
     * Works like the repeated-message parser, but each element is a group that ends at the end tag
     * derived from tag; returns the position after the last group of the run.
     */
    public static int parseRepeatedGroup(MessageSchema schema, int tag, byte[] data, int pos, int limit, ProtoList output, DecodeRegisters register) throws ProtoParseException {
        // Tag 19 (field 2, type 3) gives 16 | 4 = 20 as the end tag.
        int endGroup = tag & -8 | 4;
        MessageInstance message = schema.newInstance();
        int nextPos = parseNestedMessage(message, schema, data, pos, limit, endGroup, register);
        schema.makeImmutable(message);
        register.objectValue = message;
        ProtoArrayList localOutput = (ProtoArrayList) output;
        localOutput.add(message);

        while (nextPos < limit) {
            // The next tag is only peeked at; if it differs, nextPos still points at it for the
            // caller.
            int afterTag = readVarint32(data, nextPos, register);
            if (tag != register.intValue) {
                break;
            }

            MessageInstance nextMessage = schema.newInstance();
            nextPos = parseNestedMessage(nextMessage, schema, data, afterTag, limit, endGroup, register);
            schema.makeImmutable(nextMessage);
            register.objectValue = nextMessage;
            localOutput.add(nextMessage);
        }

        return nextPos;
    }

    /**
     * Joins the names of the set bits with "|", always in the order IMAGE_CAPTURE (4), PREVIEW
     * (1), VIDEO_CAPTURE (2). So 7 gives "IMAGE_CAPTURE|PREVIEW|VIDEO_CAPTURE", 5 gives
     * "IMAGE_CAPTURE|PREVIEW", and 0 or other bits give an empty string.
     */
    public static String describeUseCases(int useCases) {
        ArrayList stringList = new ArrayList();
        if ((useCases & 4) != 0) {
            stringList.add("IMAGE_CAPTURE");
        }

        if ((useCases & 1) != 0) {
            stringList.add("PREVIEW");
        }

        if ((useCases & 2) != 0) {
            stringList.add("VIDEO_CAPTURE");
        }

        StringBuilder stringBuilder = new StringBuilder();
        Iterator iterator = stringList.iterator();
        // The separator is appended only between names, never after the last one.
        if (iterator.hasNext()) {
            while(true) {
                stringBuilder.append(iterator.next());
                if (!iterator.hasNext()) {
                    break;
                }

                stringBuilder.append("|");
            }
        }

        return stringBuilder.toString();
    }

    public abstract boolean areEqualFields(PendingResult defaultInstance, ListenerNode a, ListenerNode b);

    // Encoders with an unreliable capability report, or that reject a size expected to be valid,
    // are wrapped so that the requested size is accepted.
    public static EncoderInfo wrapVideoEncoderInfo(EncoderInfo info, Size size) {
        // Breaking out of the labeled block skips wrapping. An info that is already wrapped is
        // kept as is. With the quirk present, the info is wrapped without checking the size.
        // Otherwise it is wrapped only when a non-null size is reported as unsupported, after a
        // warning.
        wrap: {
            if (!(info instanceof SizeOverridingEncoderInfo)) {
                if (DeviceQuirkRegistry.QUIRKS.find(MediaCodecInfoReportIncorrectInfoQuirk.class) == null) {
                    if (size == null || info.isSizeSupported(size.getWidth(), size.getHeight())) {
                        break wrap;
                    }
                    CameraLog.warn("VideoEncoderInfoWrapper",
                            "Detected that the device does not support a size " + size
                            + " that should be valid in widths/heights = " + info.supportedWidths() + "/" + info.supportedHeights());
                }
                info = new SizeOverridingEncoderInfo(info);
            }
        }
        // The requested size is recorded as an extra size on the wrapper, whether it is new or was
        // passed in; an unwrapped info is returned unchanged.
        if (size != null && info instanceof SizeOverridingEncoderInfo) {
            ((SizeOverridingEncoderInfo) info).extraSizes.add(size);
        }
        return info;
    }

    // Writes the field tag with wire type 2, the payload length as a varint, then the payload.
    public static ByteBuffer encodeLengthDelimitedField(TaggedBuffer field) {
        ByteBuffer payload = field.payload;
        // Nine extra bytes cover the one tag byte and the length varint, which the check below
        // limits to fewer than eight bytes.
        ByteBuffer buffer = ByteBuffer.allocate(payload.remaining() + 9);
        // The tag is written as a single byte: the field number shifted left three bits, with wire
        // type 2, so field 1 gives 0x0A.
        buffer.put((byte) (field.fieldNumber << 3 | 2));
        int remaining = payload.remaining();
        // An empty payload fails this check.
        Checks.checkArgument(remaining > 0);
        int value = remaining;
        int varintSize = 0;
        // Counts the varint bytes by shifting seven bits at a time: 300 needs 2 bytes, and 127
        // needs 1.
        do {
            varintSize++;
            value >>= 7;
        } while (value != 0);
        ByteBuffer lengthBuffer = ByteBuffer.allocate(varintSize);
        Checks.checkState(varintSize < 8);
        // Emits seven bits per byte, low group first, setting the high bit on every byte but the
        // last: 300 becomes AC 02.
        for (int i = 0; i < varintSize; i++) {
            int current = remaining & 0x7f;
            remaining >>= 7;
            if (remaining != 0) {
                current |= 0x80;
            }
            lengthBuffer.put((byte) current);
        }
        ((Buffer) lengthBuffer).flip();
        buffer.put(lengthBuffer);
        // A duplicate is written so that the payload's own position stays where it was; the final
        // flip makes the result readable from its start.
        buffer.put(payload.duplicate());
        ((Buffer) buffer).flip();
        return buffer;
    }

    public SdkHelpers() {
    }
}
