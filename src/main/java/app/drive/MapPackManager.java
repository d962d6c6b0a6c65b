/*
 * Keeps an offline PMTiles map pack on local storage and hands it to the map renderer, alongside
 * small helpers for HTTP headers, status lines, certificate pins, byte ranges and Kotlin results.
 * fetchManifest describes the newest pack, downloadPack and downloadFile fetch it into a resumable
 * part file, check its size and optional SHA-256, and move it into place. The version and size are
 * recorded in the "mappack" preferences, where getInstalledVersion checks them against the file
 * length. openArchive first lets promoteNextPack swap in a staged pack, then opens the file into
 * the shared archive field and gives the map library an OkHttp client with an interceptor.
 * writeTrie serialises sorted byte keys into a compact trie of ints.
 */
package app.drive;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.maplibre.android.module.http.HttpRequestImpl;

import mappack.MapPackInfo;
import kotlin.Result;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.internal.ProgressionUtilKt;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.reflect.KClass;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.TlsVersion;
import okhttp3.internal.Util;
import okhttp3.internal.http.StatusLine;
import okio.Buffer;
import okio.ByteString;

public abstract class MapPackManager {
    /**
     * Compares byteCount bytes of a from aOffset with those of b from bOffset and returns false at
     * the first difference; a byteCount of zero gives true. No bounds are checked here, so callers
     * must make sure both ranges fit, or an ArrayIndexOutOfBoundsException escapes.
     */
    public static final boolean rangeEquals(int aOffset, int bOffset, int byteCount, byte[] a, byte[] b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) {
                return false;
            }
        }
        return true;
    }

    /** Opened PMTiles archive; null until openArchive has run. */
    public static PmTilesReader archive;

    /**
     * Volatile, so a write on one thread is seen by reads on other threads without locking.
     */
    public static volatile boolean ready;
    public static boolean updateStarted;
    /**
     * Synchronized on the class, a lock shared with promoteNextPack; once archive is set, later
     * calls return at once.
     */
    public static synchronized void openArchive(Context context) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (archive != null) return;
        // This must come before the open, because promoteNextPack returns without swapping once
        // archive is set.
        promoteNextPack(context); // a pending .next becomes current before we open
        final File file = new File(context.getFilesDir(), "uzbekistan.pmtiles");
        // If the file is missing this throws FileNotFoundException and archive stays null, so a
        // later call tries again.
        archive = new PmTilesReader(new RandomAccessFile(file, "r"));
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        final LocalTileInterceptor interceptor = new LocalTileInterceptor(1);
        builder.addInterceptor(interceptor);
        // From here on, every request the map library sends through its OkHttp client passes
        // through this interceptor.
        HttpRequestImpl.setOkHttpClient(builder.build());
    }

    /**
     * Appends the trie for keys[from, to) to trie as big-endian ints, with values holding each
     * key's int. offset is the word index where trie itself starts in the final output, so every
     * pointer written is absolute in 4-byte words. Keys must be distinct, at least depth bytes
     * long, and sorted so that equal bytes sit together. Example: ab→5 and ac→7 from depth 0 and
     * offset 0 give -1, -1, 97, -4, then at word 4 the node 2, -1, 98, 99, 5, 7.
     */
    public static void writeTrie(long offset, Buffer trie, int depth, ArrayList keys, int from, int to, ArrayList values) {
        if (from >= to) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        for (int i = from; i < to; i++) {
            if (((ByteString) keys.get(i)).size() < depth) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        ByteString first = (ByteString) keys.get(from);
        ByteString last = (ByteString) keys.get(to - 1);
        // -1 means no key ends exactly at depth. In sorted order a key that does end there is the
        // shortest and comes first, so its value is taken and the key leaves the range.
        int prefixValue = -1;
        if (depth == first.size()) {
            int next = from + 1;
            int intValue = ((Number) values.get(from)).intValue();
            from = next;
            prefixValue = intValue;
            first = (ByteString) keys.get(next);
        }
        // The range splits at this byte, so a branch node is written: branch count, prefix value,
        // one distinct byte per branch, then one slot per branch.
        if (first.getByte(depth) != last.getByte(depth)) {
            int branchCount = 1;
            for (int i = from + 1; i < to; i++) {
                if (((ByteString) keys.get(i - 1)).getByte(depth) != ((ByteString) keys.get(i)).getByte(depth)) {
                    branchCount++;
                }
            }
            // This is the absolute word index where the children buffer will land: the current
            // position plus two header words, branchCount bytes and branchCount slots.
            long childOffset = (trie.size() / 4) + offset + 2 + (branchCount * 2);
            trie.writeInt(branchCount);
            trie.writeInt(prefixValue);
            for (int i = from; i < to; i++) {
                byte branchByte = ((ByteString) keys.get(i)).getByte(depth);
                if (i == from || branchByte != ((ByteString) keys.get(i - 1)).getByte(depth)) {
                    trie.writeInt(branchByte & 255);
                }
            }
            Buffer children = new Buffer();
            // Each pass takes the run of keys that share the byte at depth, ending at rangeEnd,
            // and fills that branch's slot.
            while (from < to) {
                byte branchByte = ((ByteString) keys.get(from)).getByte(depth);
                int rangeStart = from + 1;
                int rangeEnd = from + 1;
                while (true) {
                    if (rangeEnd >= to) {
                        rangeEnd = to;
                        break;
                    } else if (branchByte != ((ByteString) keys.get(rangeEnd)).getByte(depth)) {
                        break;
                    } else {
                        rangeEnd++;
                    }
                }
                // A run of one key that ends right after this byte stores its value directly in
                // the slot. Otherwise the slot holds the child's word index negated, so the sign
                // tells a pointer from a value as long as stored values are not negative.
                if (rangeStart == rangeEnd && depth + 1 == ((ByteString) keys.get(from)).size()) {
                    trie.writeInt(((Number) values.get(from)).intValue());
                } else {
                    // The child's index is childOffset plus what earlier siblings already put into
                    // children. The recursion takes childOffset as its base, so its own pointers
                    // are absolute too.
                    trie.writeInt((int) ((children.size() / 4) + childOffset) * -1);
                    writeTrie(childOffset, children, depth + 1, keys, from, rangeEnd, values);
                }
                from = rangeEnd;
            }
            // Children follow all of this node's slots, which matches the childOffset worked out
            // above.
            trie.write(children, children.size());
            return;
        }
        // All keys share the byte at depth, so a prefix node is written instead: the shared run
        // length negated (at least 1, which keeps it apart from a positive branch count), the
        // prefix value, the run's bytes and one slot.
        int min = Math.min(first.size(), last.size());
        int prefixLength = 0;
        for (int i = depth; i < min && first.getByte(i) == last.getByte(i); i++) {
            prefixLength++;
        }
        // The slot comes after the two header words and prefixLength bytes, so the child starts
        // one word after it.
        long childOffset = (trie.size() / 4) + offset + 2 + prefixLength + 1L;
        int negatedLength = -prefixLength;
        trie.writeInt(negatedLength);
        trie.writeInt(prefixValue);
        for (int i = depth; i < depth + prefixLength; i++) {
            trie.writeInt(first.getByte(i) & 255);
        }
        // If only one key is left, it must end exactly where the prefix ends, and its value fills
        // the slot. Otherwise a child node continues at depth + prefixLength.
        if (from + 1 == to) {
            if (depth + prefixLength != ((ByteString) keys.get(from)).size()) {
                throw new IllegalStateException("Check failed.");
            }
            trie.writeInt(((Number) values.get(from)).intValue());
            return;
        }
        Buffer child = new Buffer();
        // child is still empty here, so the pointer is simply childOffset negated.
        trie.writeInt((int) ((child.size() / 4) + childOffset) * -1);
        writeTrie(childOffset, child, depth + prefixLength, keys, from, to, values);
        trie.write(child, child.size());
    }

    /**
     * Accepts only printable ASCII from '!' to '~', so space, control characters, DEL and anything
     * outside ASCII are rejected. An empty name is rejected first. The error message gives the
     * char in hex and its index.
     */
    public static void checkHeaderName(String name) {
        if (name.length() <= 0) {
            throw new IllegalArgumentException("name is empty");
        }
        int length = name.length();
        for (int i = 0; i < length; i++) {
            char c = name.charAt(i);
            if ('!' > c || c >= '\u007f') {
                String message = Util.format("Unexpected char %#04x at %d in header name: %s", (int) c, i, name);
                throw new IllegalArgumentException(message.toString());
            }
        }
    }

    /**
     * One test rejects a negative offset or count, because OR-ing two longs gives a negative
     * result when either is negative. Comparing size - offset with byteCount avoids the overflow
     * that offset + byteCount could hit. Example: size 10, offset 4 and byteCount 7 fail because 6
     * < 7.
     */
    public static final void checkOffsetAndCount(long size, long offset, long byteCount) {
        if ((offset | byteCount) < 0L || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    /**
     * Valid radixes run from 2 to 36 inclusive.
     */
    public static void checkRadix(int radix) {
        if (2 > radix || radix >= 37) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange(2, 36));
        }
    }

    /**
     * Values may hold tab and printable ASCII from space to '~'. If Util.isSensitiveHeader flags
     * the name, the value is left out of the error message.
     */
    public static void checkHeaderValue(String value, String name) {
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            if (c != '\t' && (' ' > c || c >= '\u007f')) {
                String message = new StringBuilder()
                        .append(Util.format("Unexpected char %#04x at %d in %s value", Integer.valueOf(c),
                        Integer.valueOf(i), name)).append(Util.isSensitiveHeader(name) ? "" : ": ".concat(value)).toString();
                throw new IllegalArgumentException(message.toString());
            }
        }
    }

    /**
     * Wraps the throwable in Kotlin's Result.Failure, which is the form throwIfFailure looks for.
     */
    public static final Result.Failure createFailure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    /**
     * Downloads the pack described by the manifest, or by the built-in fallback description,
     * straight over the current pack file. It then records the version and byte size so that
     * getInstalledVersion can match them against the file length.
     */
    public static void downloadPack(Context context, DownloadProgressListener onProgress, DownloadProgressListener isCancelled) throws IOException {
        MapPackInfo info = fetchManifest();

        // Without a manifest, fall back to the description of the known pack.
        if (info == null) {
            // The empty digest makes downloadFile skip the SHA-256 check for this fallback pack.
            info = new MapPackInfo("20261008", "https://mappacks.example/uzbekistan.pmtiles", 109819703L, "");
        }

        final File file = new File(context.getFilesDir(), "uzbekistan.pmtiles");
        downloadFile(context, info, file, onProgress, isCancelled);

        // The preferences are written only after downloadFile returns normally, so a failed or
        // cancelled download leaves the earlier record untouched.
        context.getSharedPreferences("mappack", Context.MODE_PRIVATE).edit()
                .putString("version", info.version).putLong("bytes", info.bytes).apply();
    }
    /**
     * Equal chars match at once. With ignoreCase, both are upper-cased; if those differ, the
     * lower-case forms of the upper-cased chars are compared, which catches letters whose case
     * mappings don't round-trip.
     */
    public static final boolean charEqualsIgnoreCase(char c, char other, boolean ignoreCase) {
        if (c == other) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperCase = Character.toUpperCase(c);
        char upperCase2 = Character.toUpperCase(other);
        return upperCase == upperCase2 || Character.toLowerCase(upperCase) == Character.toLowerCase(upperCase2);
    }

    /** Downloads the pack into a resumable .part file, verifies it and moves it over file. */
    public static void downloadFile(Context context, MapPackInfo info, File file, DownloadProgressCallback onProgress, Condition isCancelled) throws IOException {
        final String expectedSha256 = info.sha256;
        // The part file name carries the version, so a partial download of one version is never
        // resumed as another.
        final File partFile = new File(context.getFilesDir(), file.getName() + "." + info.version + ".part");

        // Files that StalePartFileFilter picks out, given the target and this part file, are
        // removed before downloading.
        final File[] staleFiles = context.getFilesDir().listFiles(new StalePartFileFilter(file, partFile));
        if (staleFiles != null) {
            for (File f : staleFiles)
                f.delete();
        }
        // A partial file larger than the expected size can't be resumed, so the download starts
        // again from zero.
        if (partFile.length() > info.bytes) partFile.delete();
        int i = 0;
        // Makes up to three attempts, each resuming from whatever the part file holds. The loop
        // ends early once the file reaches the expected size.
        while (i < 3) {
            if (partFile.length() >= info.bytes) break;
            long start = partFile.length();
            final HttpURLConnection conn = (HttpURLConnection) new URL(info.url).openConnection();
            conn.setConnectTimeout(20000); // just for connecting to the host
            conn.setReadTimeout(60000); // time out for reading data from socket buffer
            // When resuming, asks only for the bytes from start on; for example, a 400-byte
            // partial sends bytes=400-.
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            try {
                boolean resuming = false;
                try {
                    int response = conn.getResponseCode();
                    // Only a 206 answer to a Range request counts as a resume. A 200 means the
                    // whole file is coming, so the part file is overwritten and counting restarts
                    // at zero.
                    if (start > 0 && response == 206) resuming = true;
                    if (response != 200 && response != 206) throw new IOException("http " + response);
                    long total = resuming ? start : 0;
                    try (InputStream input = conn.getInputStream();
                         OutputStream output = new FileOutputStream(partFile, resuming)) {
                        byte[] buffer = new byte[65536];
                        long lastReported = -1;
                        while (true) {
                            int read = input.read(buffer);
                            if (read < 0) break;
                            // Cancellation is checked after each read. The "stop" message marks
                            // it, so the catch below rethrows it instead of retrying.
                            if (isCancelled.isSatisfied()) throw new IOException("stop");
                            output.write(buffer, 0, read);
                            total += read;
                            // Progress is reported on the first chunk, then whenever 262144 bytes
                            // have been added since the last report, and once more when the stream
                            // ends.
                            if (lastReported < 0 || total - lastReported >= 262144) {
                                lastReported = total;
                                onProgress.onProgress(total, info.bytes);
                            }
                        }
                        onProgress.onProgress(total, info.bytes);
                    }
                } catch (IOException e) {
                    // Other failures, including a bad HTTP status, are swallowed so the next
                    // attempt can resume. Only on the third attempt, when i is 2, does the error
                    // escape.
                    if ("stop".equals(e.getMessage()) || i == 2) throw e;
                }
            } finally {
                conn.disconnect();
            }
            i++;
        }
        // After the attempts, any size other than the exact one fails as "short". An oversized
        // file is removed so the next call starts fresh; a smaller one is kept for resuming.
        if (partFile.length() != info.bytes) {
            if(partFile.length() > info.bytes) {
                partFile.delete();
            }
            throw new IOException("short");
        }

        // Verification runs only for a 64-character digest, the hex length of SHA-256; an empty
        // value, or one of any other length, skips it.
        boolean hasDigest = expectedSha256 != null && expectedSha256.length() == 64;
        if (hasDigest) {
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                try (FileInputStream is = new FileInputStream(partFile)) {
                    byte[] b = new byte[65536];
                    int n;
                    while ((n = is.read(b)) >= 0) sha256.update(b, 0, n);
                }

                {
                    StringBuilder builder = new StringBuilder();
                    for (byte b : sha256.digest()) {
                        // Each byte becomes two lowercase hex digits. The comparison ignores case,
                        // so an upper-case expected digest also matches.
                        builder.append(String.format("%02x", b));
                    }
                    String actual = builder.toString();
                    if (!expectedSha256.equalsIgnoreCase(actual)) {
                        // A mismatched file is deleted, so the next call downloads afresh instead
                        // of resuming bad data.
                        partFile.delete();
                        throw new IOException("sha256");
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }

        // The old file is deleted before the rename. If that deletion fails, the verified part
        // file stays where it is.
        if (file.exists() && !file.delete()) throw new IOException("replace");
        if (!partFile.renameTo(file))
            throw new IOException("rename");
    }

    /**
     * Switches on the string's hash code and then confirms with equals, so a different string with
     * the same hash still falls through. Any name other than the five listed throws.
     */
    public static TlsVersion toTlsVersion(String javaName) {
        Intrinsics.checkNotNullParameter(javaName, "javaName");
        switch (javaName.hashCode()) {
            case 79201641:
                if (javaName.equals("SSLv3")) {
                    return TlsVersion.SSL_3_0;
                }
                break;
            case 79923350:
                if (javaName.equals("TLSv1")) {
                    return TlsVersion.TLS_1_0;
                }
                break;
            case -503070503:
                if (javaName.equals("TLSv1.1")) {
                    return TlsVersion.TLS_1_1;
                }
                break;
            case -503070502:
                if (javaName.equals("TLSv1.2")) {
                    return TlsVersion.TLS_1_2;
                }
                break;
            case -503070501:
                if (javaName.equals("TLSv1.3")) {
                    return TlsVersion.TLS_1_3;
                }
                break;
            default:
                break;
        }
        throw new IllegalArgumentException("Unexpected TLS version: ".concat(javaName));
    }
    /**
     * Maps a primitive class such as int to its boxed class Integer, and void to Void; other
     * classes come back unchanged. kClass must implement ClassBasedDeclarationContainer, or the
     * cast throws.
     */
    public static final Class toJavaObjectClass(KClass kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        Class clsA = ((ClassBasedDeclarationContainer) kClass).getJClass();
        if (clsA.isPrimitive()) {
            switch (clsA.getName()) {
                case "boolean":
                    return Boolean.class;
                case "byte":
                    return Byte.class;
                case "char":
                    return Character.class;
                case "double":
                    return Double.class;
                case "float":
                    return Float.class;
                case "int":
                    return Integer.class;
                case "long":
                    return Long.class;
                case "short":
                    return Short.class;
                case "void":
                    return Void.class;
            }
        }
        return clsA;
    }
    /** Version of the pack actually installed, or null if none is recognised. */
    public static String getInstalledVersion(Context context) {
        final SharedPreferences prefs = context
                .getSharedPreferences("mappack", Context.MODE_PRIVATE);
        final File file = new File(context.getFilesDir(), "uzbekistan.pmtiles");
        // No pack file means no version, whatever the preferences say.
        if (!file.isFile()) {
            return null;
        }
        final String version = prefs.getString("version", null);
        final long bytes = prefs.getLong("bytes", -1);
        // The recorded version counts only while the file length equals the recorded size; for
        // example, recorded bytes 500 and a 600-byte file fall through.
        if (version != null && file.length() == bytes) {
            return version;
        }
        // A file of exactly the fallback pack's size is taken to be that pack, and the record is
        // written so the next call matches it directly.
        if (file.length() == 109819703L) {
            prefs.edit().putString("version", "20261008").putLong("bytes", 109819703L).apply();
            return "20261008";
        }
        return null;
    }
    /**
     * Returns an immutable one-element list.
     */
    public static List wrapSingle(Object obj) {
        List singletonList = Collections.singletonList(obj);
        Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(...)");
        return singletonList;
    }
    public static MapPackInfo fetchManifest() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("https://mappacks.example/maps/map.json").openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            // Caching is off, so each call asks the server for the current manifest.
            conn.setUseCaches(false);
            if (conn.getResponseCode() != 200) return null;
            final byte[] body;
            {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final InputStream in = conn.getInputStream();
                try {
                    // The size test comes after each read, so the body can pass 64 KiB by less
                    // than one 4 KiB buffer, and a chunk read after the limit is dropped.
                    byte[] b = new byte[4096];
                    int n;
                    // stop reading once 64 KiB have been collected
                    while ((n = in.read(b)) >= 0 && out.size() < 65536) out.write(b, 0, n);
                } finally {
                    in.close();
                }
                body = out.toByteArray();
            }
            final JSONObject json = new JSONObject(new String(body, "UTF-8"));
            final String version = json.getString("version");
            final String url = json.getString("url");
            final long bytes = json.getLong("bytes");
            if (bytes <= 0 || !url.startsWith("https://")) return null;

            return new MapPackInfo(version, url, bytes, json.optString("sha256", ""));
        } catch (Exception e) {
            return null;
        } finally {
            // The connection is released on every path, including the early returns.
            if (conn != null) conn.disconnect();
        }
    }
    /**
     * context is a single element, so removing a key either empties it, when the key is its own,
     * or leaves it unchanged.
     */
    public static CoroutineContext withoutKey(CoroutineContext.Element context, CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (Intrinsics.areEqual(context.getKey(), key)) {
            return EmptyCoroutineContext.INSTANCE;
        }
        return context;
    }

    /**
     * @param namesAndValues Alternating header names and values
     */
    public static Headers headersOf(String... namesAndValues) {
        // Trimming writes into the array, so working on a clone keeps the caller's array
        // unchanged.
        String[] inputNamesAndValues = (String[]) namesAndValues.clone();

        if (inputNamesAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Expected alternating header names and values");
        }
        for (int i = 0; i < inputNamesAndValues.length; i++) {
            String header = inputNamesAndValues[i];
            if (header == null) {
                throw new IllegalArgumentException("Headers cannot be null");
            }
            // Names and values are trimmed before validation, so whitespace around them never
            // trips the checks below.
            inputNamesAndValues[i] = StringsKt.trim(header).toString();
        }

        // Check if header names and header values are legitimate
        int lastIndex = ProgressionUtilKt.getProgressionLastElement(0, inputNamesAndValues.length - 1, 2);
        // lastIndex is the last even index in the array: 2 for four entries, and -1 for an empty
        // array, which skips validation.
        if (lastIndex >= 0) {
            int i = 0;
            while (true) {
                String name = inputNamesAndValues[i];
                String value = inputNamesAndValues[i + 1];

                //validate name & value
                checkHeaderName(name);
                checkHeaderValue(value, name);

                if (i == lastIndex) {
                    break;
                }

                i += 2;
            }
        }

        // Headers.of receives the trimmed copy.
        return Headers.of(inputNamesAndValues);

    }

    /**
     * Accepts a prefix of "HTTP/1.0 ", "HTTP/1.1 " or "ICY ", then exactly three code characters,
     * then either the end of the line or a space and the reason phrase. Example: "HTTP/1.1 200 OK"
     * gives HTTP_1_1, 200 and "OK", while "HTTP/1.1 200" gives an empty message.
     */
    public static StatusLine parseStatusLine(String statusLine) throws ProtocolException {
        int codeStart;
        Intrinsics.checkNotNullParameter(statusLine, "statusLine");
        Protocol protocol;
        String message = "";
        if (StringsKt.startsWith(statusLine, "HTTP/1.", false)) {
            // Position 8 must be the space after the minor version digit, which sits at position
            // 7.
            boolean statusStart = statusLine.length() >= 9 && statusLine.charAt(8) == ' ';
            if (!statusStart) {
                throw new ProtocolException("Unexpected status line: " + statusLine);
            }
            char charAt = statusLine.charAt(7);
            if (charAt == '0') {
                protocol = Protocol.HTTP_1_0;
            } else if (charAt == '1') {
                protocol = Protocol.HTTP_1_1;
            } else {
                throw new ProtocolException("Unexpected status line: " + statusLine);
            }
            codeStart = 9;
        } else if (StringsKt.startsWith(statusLine, "ICY ", false)) {
            // An ICY line is treated as HTTP/1.0, with the code starting right after "ICY ".
            protocol = Protocol.HTTP_1_0;
            codeStart = 4;
        } else {
            throw new ProtocolException("Unexpected status line: " + statusLine);
        }
        int codeEnd = codeStart + 3;
        if (statusLine.length() < codeEnd) {
            throw new ProtocolException("Unexpected status line: " + statusLine);
        }
        int code;
        try {
            code = Integer.parseInt(statusLine.substring(codeStart, codeEnd));
            if (statusLine.length() > codeEnd) {
                if (statusLine.charAt(codeEnd) != ' ') {
                    throw new ProtocolException("Unexpected status line: " + statusLine);
                }
                // codeStart + 4 skips the three code characters and the space after them.
                message = statusLine.substring(codeStart + 4);
                Intrinsics.checkNotNullExpressionValue(message, "this as java.lang.String).substring(startIndex)");
            }
        } catch (NumberFormatException e) {
            throw new ProtocolException("Unexpected status line: " + statusLine);
        }
        return new StatusLine(protocol, code, message);
    }

    /**
     * Builds a pin made of "sha256/" followed by the base64 SHA-256 of the certificate's encoded
     * public key. A 32-byte digest gives ten full 3-byte groups, which make 40 chars, plus a
     * 2-byte remainder that makes three chars and one '=', for 44 in all.
     */
    public static String sha256Pin(X509Certificate x509Certificate) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        sb.append("sha256/");
        ByteString ignored = ByteString.EMPTY;
        byte[] encoded = x509Certificate.getPublicKey().getEncoded();
        Intrinsics.checkNotNullExpressionValue(encoded, "publicKey.encoded");
        int length = encoded.length;
        checkOffsetAndCount(encoded.length, 0, length);
        byte [] publicKey = Arrays.copyOf(encoded, length);
        ByteString publicKeyBytes = ByteString.of(publicKey);
        MessageDigest instance = MessageDigest.getInstance("SHA-256");
        instance.update(publicKey, 0, publicKeyBytes.size());
        byte[] digest = instance.digest();
        Intrinsics.checkNotNull(digest);
        ByteString.of(digest);
        byte[] map = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(StandardCharsets.US_ASCII);
        Intrinsics.checkNotNullParameter(map, "map");
        // (n + 2) / 3 * 4 rounds up to whole 4-char groups, so 32 bytes give 44.
        byte[] encodedDigest = new byte[(digest.length + 2) / 3 * 4];
        int fullLength = digest.length - (digest.length % 3);
        int outIndex = 0;

        // Base64 encoding of the digest
        int inIndex = 0;
        while (inIndex < fullLength) {
            byte b1 = digest[inIndex];
            byte b2 = digest[inIndex + 1];
            byte b3 = digest[inIndex + 2];
            inIndex += 3;
            // Each group of three bytes splits into four 6-bit indices into the alphabet. Masking
            // with 255 stops negative bytes from sign-extending.
            encodedDigest[outIndex] = map[(b1 & 255) >> 2];
            encodedDigest[outIndex + 1] = map[((b1 & 3) << 4) | ((b2 & 255) >> 4)];
            encodedDigest[outIndex + 2] = map[((b2 & 15) << 2) | ((b3 & 255) >> 6)];
            encodedDigest[outIndex + 3] = map[b3 & 63];
            outIndex += 4;
        }

        int remainder = digest.length - fullLength;
        // One leftover byte yields two chars and two '=' pads; two leftover bytes yield three
        // chars and one pad.
        if (remainder == 1) {
            byte b1 = digest[inIndex];
            encodedDigest[outIndex] = map[(b1 & 255) >> 2];
            encodedDigest[outIndex + 1] = map[(b1 & 3) << 4];
            encodedDigest[outIndex + 2] = '=';
            encodedDigest[outIndex + 3] = '=';
        } else if (remainder == 2) {
            byte b1 = digest[inIndex];
            byte b2 = digest[inIndex + 1];
            encodedDigest[outIndex] = map[(b1 & 255) >> 2];
            encodedDigest[outIndex + 1] = map[((b1 & 3) << 4) | ((b2 & 255) >> 4)];
            encodedDigest[outIndex + 2] = map[((b2 & 15) << 2)];
            encodedDigest[outIndex + 3] = '=';
        }

        Charset charset = Charsets.UTF_8;
        return sb.append(new String(encodedDigest, charset)).toString();
    }

    /**
     * Delegates to the element's plus, so the elements of other are combined with this one.
     */
    public static CoroutineContext plusContext(CoroutineContext.Element context, CoroutineContext other) {
        Intrinsics.checkNotNullParameter(other, "context");
        return context.plus(other);
    }

    /**
     * Does nothing once the archive is open, since the reader then holds the current file. It
     * shares the class lock with openArchive, which calls it first.
     */
    public static synchronized void promoteNextPack(Context context) {
        if (archive != null) {
            return;
        }
        final SharedPreferences prefs = context
                .getSharedPreferences("mappack", Context.MODE_PRIVATE);
        final File file = new File(context.getFilesDir(), "uzbekistan.next.pmtiles");
        final String nextVersion = prefs.getString("next_version", null);
        final long bytes = prefs.getLong("next_bytes", -1);
        // A pack counts as staged only when both the next_version record and the staged file
        // exist.
        if (nextVersion == null || !file.isFile()) {
            return;
        }
        if (file.length() != bytes) {
            // size mismatch: the staged file is unusable, drop it
            file.delete();
            prefs.edit().remove("next_version").remove("next_bytes").apply();
            return;
        }
        // Rename only once the current pack is gone.
        final File currentFile = new File(context.getFilesDir(), "uzbekistan.pmtiles");
        // If the current file can't be deleted, nothing changes, and the staged pack is tried
        // again on a later call.
        if (currentFile.exists() && !currentFile.delete()) {
            return;
        }
        if (!file.renameTo(currentFile)) {
            return;
        }
        // The staged version and size become the current record and the staging keys are cleared,
        // so getInstalledVersion matches the renamed file.
        prefs.edit().putString("version", nextVersion).putLong("bytes", bytes)
                .remove("next_version").remove("next_bytes").apply();
    }
    public static final void throwIfFailure(final Object obj) {
        // Any other value, including a success, passes through with no effect.
        if (obj instanceof Result.Failure) throw sneakyThrow(((Result.Failure) obj).exception);
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception is rethrown without being
        // declared. The RuntimeException return type lets callers write throw sneakyThrow(...),
        // though the method never returns normally.
        throw (T) thrown;
    }
}
