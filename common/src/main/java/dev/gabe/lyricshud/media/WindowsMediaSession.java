/*
 * Reads the Windows media transport controls through raw COM vtable calls made with JNA. The
 * constructor initializes WinRT, obtains the activation factory for the manager class, and awaits
 * its RequestAsync to get the manager. refreshSession swaps in the current session, which props,
 * timeline, playbackStatus, thumbnail and sourceAppId then read. Temporary COM pointers are
 * released in finally blocks, while factory, manager and session are held until close. Every call
 * must come from the opening thread and before close.
 */
package dev.gabe.lyricshud.media;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Minimal direct Windows Runtime/WinRT implementation of the required reads:
 * GlobalSystemMediaTransportControlsSessionManager -> current session -> properties,
 * timeline, and playback status. No Windows-specific JNA mapping library is needed.
 */
public final class WindowsMediaSession implements AutoCloseable {
    /**
     * Any string whose getter fails is "" rather than null.
     */
    public record Props(String title, String artist, String album, String albumArtist) {}
    /**
     * All values are milliseconds; lastUpdatedEpochMs is 0 when the update time is unknown.
     */
    public record Timeline(long positionMs, long durationMs, long lastUpdatedEpochMs) {}

    private static final String CLASS_NAME =
            "Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager";
    private static final String FACTORY_IID = "2050c4ee-11a0-57de-aed7-c97c70338245";
    private static final String ASYNC_INFO_IID = "00000036-0000-0000-C000-000000000046";
    private static final String ISTREAM_IID = "0000000c-0000-0000-C000-000000000046";

    /**
     * Compared in checkUsable, since WinRT initialization is per thread and the pointers belong to
     * that thread.
     */
    private final Thread ownerThread;
    private final Function roUninitialize;
    private final Function createString;
    private final Function getStringRawBuffer;
    private final Function deleteString;
    private final Function getFactory;
    /**
     * Stays null when the shcore lookup fails, and thumbnail then returns null.
     */
    private Function createStreamOverRAS;

    /**
     * True only when RoInitialize returned 0 or 1, so close calls RoUninitialize just to balance
     * that call.
     */
    private boolean winRtInitialized;
    private boolean closed;
    /**
     * Owned references: factory and manager live until close, while session is replaced on every
     * refresh.
     */
    private Pointer factory = Pointer.NULL;
    private Pointer manager = Pointer.NULL;
    private Pointer session = Pointer.NULL;

    private WindowsMediaSession() throws Throwable {
        this.ownerThread = Thread.currentThread();
        NativeLibrary combase = NativeLibrary.getInstance("combase");
        Function roInitialize = combase.getFunction("RoInitialize");
        roUninitialize = combase.getFunction("RoUninitialize");
        createString = combase.getFunction("WindowsCreateString");
        getStringRawBuffer = combase.getFunction("WindowsGetStringRawBuffer");
        deleteString = combase.getFunction("WindowsDeleteString");
        getFactory = combase.getFunction("RoGetActivationFactory");
        try {
            createStreamOverRAS = NativeLibrary.getInstance("shcore")
                    .getFunction("CreateStreamOverRandomAccessStream");
        } catch (Throwable ignored) {
            // Keep playback/title metadata even if the optional thumbnail path is unavailable.
            createStreamOverRAS = null;
        }

        try {
            int init = roInitialize.invokeInt(new Object[]{1}); // RO_INIT_MULTITHREADED
            // The single other tolerated result lets setup continue without setting
            // winRtInitialized, so close will not uninitialize; any other code throws.
            if (init == 0 || init == 1) winRtInitialized = true; // S_FALSE still needs balance
            else if (init != 0x80010106) throw hresult("RoInitialize", init);

            acquireFactory();
            // Factory slot 6 starts RequestAsync; the operation itself is released once its result
            // is taken.
            Pointer requestAsync = callObjectGetter(factory, 6, "RequestAsync");
            try {
                manager = awaitAsyncResult(requestAsync);
                requirePointer(manager, "media manager");
            } finally {
                release(requestAsync);
            }
        } catch (Throwable t) {
            // On failure, close releases whatever was acquired and balances RoInitialize; its own
            // errors are attached as suppressed.
            try { close(); } catch (Throwable c) { t.addSuppressed(c); }
            throw t;
        }
    }

    public static WindowsMediaSession open() throws Throwable { return new WindowsMediaSession(); }

    /** Refresh the currently selected player session; returns false if none exists. */
    public boolean refreshSession() throws Throwable {
        checkUsable();
        // Having no current session is normal, so null is allowed; the old session is released
        // before being replaced, so only one reference is ever held.
        Pointer newSession = callObjectGetterAllowNull(manager, 6, "GetCurrentSession");
        release(session);
        session = newSession;
        return !isNull(session);
    }

    public String sourceAppId() throws Throwable {
        checkUsable();
        if (isNull(session)) return "";
        try (Memory out = pointerOut()) {
            // A failing HRESULT gives "" instead of an exception.
            int hr = comMethod(session, 6).invokeInt(new Object[]{session, out}); // get_SourceAppUserModelId
            if (hr < 0) return "";
            return takeHString(out.getPointer(0));
        }
    }

    public Props props() throws Throwable {
        checkUsable();
        if (isNull(session)) return null;
        // Every call starts a fresh async request and waits up to five seconds for it.
        Pointer op = callObjectGetter(session, 7, "TryGetMediaPropertiesAsync");
        Pointer result = Pointer.NULL;
        try {
            result = awaitAsyncResult(op);
            requirePointer(result, "media properties");
            // Slot 6 fills title, 9 artist, 10 album and 8 albumArtist, in the record's order.
            return new Props(readString(result, 6), readString(result, 9),
                    readString(result, 10), readString(result, 8));
        } finally {
            release(result);
            release(op);
        }
    }

    /** Returns thumbnail bytes read from the current properties' Thumbnail stream, or null if none. */
    public byte[] thumbnail(int maxBytes) throws Throwable {
        checkUsable();
        // Returns null rather than throwing when there is no session or no stream converter.
        if (isNull(session) || createStreamOverRAS == null) return null;
        Pointer op = callObjectGetter(session, 7, "TryGetMediaPropertiesAsync");
        Pointer props = Pointer.NULL;
        Pointer thumbRef = Pointer.NULL;
        Pointer openOp = Pointer.NULL;
        Pointer ras = Pointer.NULL;
        Pointer stream = Pointer.NULL;
        try {
            props = awaitAsyncResult(op);
            requirePointer(props, "media properties");
            thumbRef = callObjectGetterAllowNull(props, 15, "Thumbnail");
            // Media without a thumbnail reference returns null; the finally block still releases
            // what was taken.
            if (isNull(thumbRef)) return null;

            openOp = callObjectGetter(thumbRef, 6, "OpenReadAsync");
            ras = awaitAsyncResult(openOp);
            if (isNull(ras)) return null;

            try (Memory iid = writeGuid(UUID.fromString(ISTREAM_IID));
                 Memory out = pointerOut()) {
                // Wraps the random-access stream as an IStream so its bytes can be read through
                // slot 3.
                int hr = createStreamOverRAS.invokeInt(new Object[]{ras, iid, out});
                if (hr < 0) throw hresult("CreateStreamOverRandomAccessStream", hr);
                stream = out.getPointer(0);
            }
            requirePointer(stream, "IStream");

            Function read = comMethod(stream, 3);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (Memory buffer = new Memory(64 * 1024);
                 Memory readCount = new Memory(4)) {
                // The limit is checked before each 64 KB read, so the result can exceed maxBytes
                // by up to one chunk less a byte.
                while (bytes.size() < maxBytes) {
                    readCount.setInt(0, 0);
                    int hr = read.invokeInt(new Object[]{stream, buffer, 64 * 1024, readCount});
                    int count = readCount.getInt(0);
                    // A failing HRESULT or a zero count ends reading and keeps the bytes read so
                    // far.
                    if (hr < 0 || count <= 0) break;
                    bytes.write(buffer.getByteArray(0, count));
                    if (hr == 1) break; // S_FALSE => end of stream
                }
                // An empty read yields null, matching the no-thumbnail case.
                return bytes.size() > 0 ? bytes.toByteArray() : null;
            }
        } finally {
            // Released in reverse order of acquisition; release skips pointers that were never
            // set.
            release(stream);
            release(ras);
            release(openOp);
            release(thumbRef);
            release(props);
            release(op);
        }
    }

    /** Reads position, duration and last-update time of the current session in milliseconds. */
    public Timeline timeline() throws Throwable {
        checkUsable();
        if (isNull(session)) return null;
        Pointer timeline = callObjectGetter(session, 8, "GetTimelineProperties");
        try {
            long start = readInt64(timeline, 6);   // StartTime, 100ns
            long end = readInt64(timeline, 7);     // EndTime, 100ns
            long pos = readInt64(timeline, 10);    // Position, 100ns
            long updated = readInt64(timeline, 11); // LastUpdatedTime, DateTime ticks
            // A non-positive tick value means unknown and maps to 0; otherwise the offset is
            // removed and 10,000 ticks of 100 ns make one millisecond.
            long updatedEpochMs = updated <= 0 ? 0
                    : (updated - 116444736000000000L) / 10_000L;
            // Both values are relative to StartTime: with start 0 and position 1,234,560,000 ticks
            // the position is 123456 ms, and negative results clamp to 0.
            return new Timeline(Math.max(0, (pos - start) / 10_000L),
                    Math.max(0, (end - start) / 10_000L), updatedEpochMs);
        } finally {
            release(timeline);
        }
    }

    /** GlobalSystemMediaTransportControlsSessionPlaybackStatus: Playing is 4. */
    public int playbackStatus() throws Throwable {
        checkUsable();
        // No session gives 0, which never equals 4, so callers see it as not playing.
        if (isNull(session)) return 0;
        Pointer info = callObjectGetter(session, 9, "GetPlaybackInfo");
        try { return readInt32(info, 7); } finally { release(info); }
    }

    /** Asks the current session to seek to {@code positionMs}; false when there is none or the app refuses. */
    public boolean tryChangePlaybackPosition(long positionMs) throws Throwable {
        checkUsable();
        if (isNull(session)) return false;
        Pointer op;
        try (Memory out = pointerOut()) {
            // Slot 24 is TryChangePlaybackPositionAsync; the position goes in as 100 ns ticks.
            int hr = comMethod(session, 24).invokeInt(new Object[]{session, Math.max(0, positionMs) * 10_000L, out});
            if (hr < 0) throw hresult("TryChangePlaybackPositionAsync", hr);
            op = out.getPointer(0);
        }
        requirePointer(op, "TryChangePlaybackPositionAsync");
        try {
            // IAsyncOperation<bool> writes one byte into the zeroed out-slot, so any set bit is true.
            return (Pointer.nativeValue(awaitAsyncResult(op)) & 0xFF) != 0;
        } finally {
            release(op);
        }
    }

    private void acquireFactory() throws Throwable {
        // The terminator is encoded explicitly, while the length passed to WindowsCreateString
        // excludes it.
        byte[] utf16 = (CLASS_NAME + '\0').getBytes(StandardCharsets.UTF_16LE);
        try (Memory raw = new Memory(utf16.length); Memory handleOut = pointerOut()) {
            raw.write(0, utf16, 0, utf16.length);
            int hr = createString.invokeInt(new Object[]{raw, CLASS_NAME.length(), handleOut});
            if (hr < 0) throw hresult("WindowsCreateString", hr);
            Pointer hstring = handleOut.getPointer(0);
            try (Memory iid = writeGuid(UUID.fromString(FACTORY_IID));
                 Memory factoryOut = pointerOut()) {
                hr = getFactory.invokeInt(new Object[]{hstring, iid, factoryOut});
                if (hr < 0) throw hresult("RoGetActivationFactory", hr);
                factory = factoryOut.getPointer(0);
                requirePointer(factory, "activation factory");
            } finally {
                // The HSTRING is deleted whether or not the factory lookup succeeded.
                deleteString.invokeVoid(new Object[]{hstring});
            }
        }
    }

    private Pointer awaitAsyncResult(Pointer operation) throws Throwable {
        Pointer info = queryInterface(operation, UUID.fromString(ASYNC_INFO_IID));
        try {
            int status;
            // Polls every 5 ms for five seconds; a status still 0 at the deadline, or any status
            // other than completed, throws with that status.
            long deadline = System.nanoTime() + 5_000_000_000L;
            do {
                status = readInt32(info, 7); // IAsyncInfo.Status: 0 started, 1 completed.
                if (status == 0) Thread.sleep(5);
            } while (status == 0 && System.nanoTime() < deadline);
            if (status != 1) throw new IllegalStateException("Async operation status=" + status);
        } finally {
            release(info);
        }

        try (Memory resultOut = pointerOut()) {
            // Slot 8 is called only after completion; the caller owns and must release the
            // returned pointer.
            int hr = comMethod(operation, 8).invokeInt(new Object[]{operation, resultOut}); // GetResults
            if (hr < 0) throw hresult("GetResults", hr);
            return resultOut.getPointer(0);
        }
    }

    private String readString(Pointer object, int slot) throws Throwable {
        try (Memory out = pointerOut()) {
            int hr = comMethod(object, slot).invokeInt(new Object[]{object, out});
            // Unlike readInt32 and readInt64, a failed string getter returns "" instead of
            // throwing.
            if (hr < 0) return "";
            return takeHString(out.getPointer(0));
        }
    }

    /**
     * Takes ownership of the HSTRING and deletes it in finally, even when it is empty.
     */
    private String takeHString(Pointer hstring) throws Throwable {
        if (isNull(hstring)) return "";
        try (Memory length = new Memory(4)) {
            length.setInt(0, 0);
            Pointer raw = getStringRawBuffer.invokePointer(new Object[]{hstring, length});
            int chars = length.getInt(0);
            if (chars <= 0 || isNull(raw)) return "";
            // The length counts UTF-16 code units, so chars * 2 bytes are decoded.
            return new String(raw.getByteArray(0, chars * 2), StandardCharsets.UTF_16LE);
        } finally {
            deleteString.invokeVoid(new Object[]{hstring});
        }
    }

    private long readInt64(Pointer object, int slot) throws Throwable {
        try (Memory out = new Memory(8)) {
            out.setLong(0, 0);
            int hr = comMethod(object, slot).invokeInt(new Object[]{object, out});
            if (hr < 0) throw hresult("get slot " + slot, hr);
            return out.getLong(0);
        }
    }

    private int readInt32(Pointer object, int slot) throws Throwable {
        try (Memory out = new Memory(4)) {
            out.setInt(0, 0);
            int hr = comMethod(object, slot).invokeInt(new Object[]{object, out});
            if (hr < 0) throw hresult("get slot " + slot, hr);
            return out.getInt(0);
        }
    }

    private Pointer callObjectGetter(Pointer object, int slot, String name) throws Throwable {
        Pointer value = callObjectGetterAllowNull(object, slot, name);
        requirePointer(value, name);
        return value;
    }

    private Pointer callObjectGetterAllowNull(Pointer object, int slot, String name) throws Throwable {
        try (Memory out = pointerOut()) {
            int hr = comMethod(object, slot).invokeInt(new Object[]{object, out});
            if (hr < 0) throw hresult(name, hr);
            Pointer value = out.getPointer(0);
            // A null from JNA is normalised to Pointer.NULL so isNull and release treat it
            // uniformly.
            return value == null ? Pointer.NULL : value;
        }
    }

    private Pointer queryInterface(Pointer object, UUID iidValue) throws Throwable {
        try (Memory iid = writeGuid(iidValue); Memory out = pointerOut()) {
            // Slot 0 is QueryInterface; the returned reference is owned by the caller.
            int hr = comMethod(object, 0).invokeInt(new Object[]{object, iid, out});
            if (hr < 0) throw hresult("QueryInterface", hr);
            Pointer value = out.getPointer(0);
            requirePointer(value, "QueryInterface");
            return value;
        }
    }

    private static Memory pointerOut() {
        // Zeroed first so an out-parameter the callee never writes reads back as null.
        Memory out = new Memory(Native.POINTER_SIZE);
        out.setPointer(0, Pointer.NULL);
        return out;
    }

    /**
     * The first 32-bit field and the two 16-bit fields are written in native byte order through
     * setInt and setShort, and the last eight bytes in UUID order, giving the 16-byte GUID layout
     * that COM expects.
     */
    private static Memory writeGuid(UUID uuid) {
        long high = uuid.getMostSignificantBits();
        long low = uuid.getLeastSignificantBits();
        Memory guid = new Memory(16);
        guid.setInt(0, (int)(high >>> 32));
        guid.setShort(4, (short)(high >>> 16));
        guid.setShort(6, (short)high);
        for (int i = 0; i < 8; i++) guid.setByte(8 + i, (byte)(low >>> (56 - i * 8)));
        return guid;
    }

    /**
     * The vtable pointer sits at offset 0 of the object, and slot n is found at n times the
     * pointer size.
     */
    private static Function comMethod(Pointer object, int slot) {
        Pointer vtable = object.getPointer(0);
        Pointer method = vtable.getPointer((long)slot * Native.POINTER_SIZE);
        return Function.getFunction(method);
    }

    /**
     * Slot 2 drops one reference; the returned count is ignored, and null pointers are skipped.
     */
    private void release(Pointer object) throws Throwable {
        if (isNull(object)) return;
        comMethod(object, 2).invokeInt(new Object[]{object}); // IUnknown.Release
    }

    private void checkUsable() {
        if (closed) throw new IllegalStateException("closed");
        // Every public read calls this first, so a closed instance or a foreign thread fails
        // before any native call.
        if (Thread.currentThread() != ownerThread)
            throw new IllegalStateException("wrong thread");
    }

    private static boolean isNull(Pointer value) { return value == null || Pointer.nativeValue(value) == 0; }
    private static void requirePointer(Pointer value, String name) {
        if (isNull(value)) throw new IllegalStateException("Windows returned null " + name);
    }
    private static IllegalStateException hresult(String operation, int hr) {
        return new IllegalStateException(operation + " failed: 0x" + Integer.toHexString(hr));
    }

    @Override public void close() throws Exception {
        // Repeated calls do nothing; session, manager and factory are released in reverse order of
        // acquisition, and any error is swallowed so close never throws.
        if (closed) return;
        closed = true;
        try {
            release(session); release(manager); release(factory);
            if (winRtInitialized) roUninitialize.invokeVoid(new Object[0]);
        } catch (Throwable ignored) {
        }
    }
}
