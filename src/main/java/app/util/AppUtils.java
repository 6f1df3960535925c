/*
 * Collects static helpers whose only shared state is the private "config" SharedPreferences file.
 * verifyPurchaseSignature decodes a Base64 RSA key and signature and checks SHA1withRSA over the
 * data. The group helpers read the "groups" key as a JSON list of string maps, change one entry in
 * memory and write the whole list back; saveGroup also sets "groups.current" and clearCurrentGroup
 * resets it to 0. decompressData inflates a Base64 payload and walks a grid of 4-byte cells
 * through readPackedValue to build a byte string, and countPartitions builds its count from
 * binomialCoefficient. The rest are independent math, view, animation and network helpers.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.appcompat.content.res.AppCompatResources;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.firebase.components.Component;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Primitives;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;
import app.config2.GroupConfig;
import app.config2.UserAgentRequest;
import app.config2.AppConfig;
import app.config2.NamedItem;
import app.config2.GroupsCallback;
import app.config2.GroupsResponseHandler;
import app.config2.GroupsErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import kotlin.KotlinVersion;

public final class AppUtils {
    /**
     * Verifies that the data was signed with the given signature.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the public key
     * @return true if the data and signature match
     */
    public static boolean verifyPurchaseSignature(String base64PublicKey, String signedData, String signature) {
        // Any null or empty input is rejected with false before key parsing, so a null signature
        // never reaches Base64.decode.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.e("IABUtil/Security", "Purchase verification failed: missing data.");
            return false;
        } else {
            PublicKey key;
            try {
                byte[] decodedKey = Base64.decode(base64PublicKey, 0);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                // A key that is not a valid X.509 public key is not reported as false:
                // InvalidKeySpecException is rethrown as IllegalArgumentException, so callers get
                // an exception for a bad key but false for a bad signature.
                key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeySpecException e) {
                Log.e("IABUtil/Security", "Invalid key specification.");
                throw new IllegalArgumentException(e);
            }

            byte[] decodedSignature;
            try {
                // Malformed Base64 in the signature throws IllegalArgumentException, which becomes
                // a false result here.
                decodedSignature = Base64.decode(signature, 0);
            } catch (IllegalArgumentException e) {
                Log.e("IABUtil/Security", "Base64 decoding failed.");
                return false;
            }

            try {
                Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
                signatureAlgorithm.initVerify(key);
                // getBytes uses the platform default charset, UTF-8 on Android, so the signed
                // bytes must have been produced from the same encoding.
                signatureAlgorithm.update(signedData.getBytes());
                if (!signatureAlgorithm.verify(decodedSignature)) {
                    Log.e("IABUtil/Security", "Signature verification failed.");
                    return false;
                } else {
                    return true;
                }
            } catch (NoSuchAlgorithmException e) {
                Log.e("IABUtil/Security", "NoSuchAlgorithmException.");
            } catch (InvalidKeyException e) {
                Log.e("IABUtil/Security", "Invalid key specification.");
            } catch (SignatureException e) {
                Log.e("IABUtil/Security", "Signature exception.");
            }

            // Reached only after one of the three verification exceptions was logged.
            return false;
        }
    }

    public static ArrayList<Map<String, String>> getGroups(Context ct) {

        // A missing "groups" key returns null, and so does an empty stored string, so callers must
        // treat null as no groups.
        SharedPreferences preferences = ct.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        if (preferences.contains("groups")) {
            String jsonText = preferences.getString("groups", "");
            ArrayList<Map<String, String>> groups = new ArrayList<Map<String, String>>();
            Gson gson = new Gson();
            Class type = groups.getClass();
            Object parsed = null;
            if (jsonText != null) {
                JsonReader reader = new JsonReader(new StringReader(jsonText));
                reader.setLenient(false);
                // parse leniently, strict mode is restored afterwards
                reader.setLenient(true);
                boolean isEmpty = true;
                try {
                    // peek runs before isEmpty is cleared, so only an empty document reaches the
                    // EOFException handler with isEmpty still true; an EOF later in a truncated
                    // document becomes JsonSyntaxException.
                    reader.peek();
                    isEmpty = false;
                    // type is the raw ArrayList class, so Gson fills it with its own generic maps;
                    // values written by saveGroup are JSON strings and come back as strings.
                    // Malformed JSON throws JsonSyntaxException out of getGroups and every caller.
                    parsed = gson.getAdapter(TypeToken.get(type)).read(reader);
                } catch (EOFException e) {
                    // an empty document yields null
                    if (!isEmpty) {
                        throw new JsonSyntaxException(e);
                    }
                } catch (IllegalStateException e) {
                    throw new JsonSyntaxException(e);
                } catch (IOException e) {
                    throw new JsonSyntaxException(e);
                } catch (AssertionError e) {
                    AssertionError error = new AssertionError("AssertionError (GSON 2.8.5): " + e.getMessage());
                    error.initCause(e);
                    throw error;
                } finally {
                    reader.setLenient(false);
                }
                if (parsed != null) {
                    try {
                        // After a value is read, anything other than the end of input, such as a
                        // second JSON value, fails the read instead of being ignored.
                        if (reader.peek() != JsonToken.END_DOCUMENT) {
                            throw new JsonIOException("JSON document was not fully consumed.");
                        }
                    } catch (MalformedJsonException e) {
                        throw new JsonSyntaxException(e);
                    } catch (IOException e) {
                        throw new JsonIOException(e);
                    }
                }
            }
            // map primitive types to their wrapper classes before casting
            return (ArrayList) Primitives.wrap(type).cast(parsed);
        } else {
            return null;
        }


    }


    public static void saveGroup(Context ct, GroupConfig group) {

        int id = group.groupId;

        // Ids of zero or below are ignored, so nothing is stored and "groups.current" keeps its
        // old value.
        if (id <= 0) return;

        ArrayList<Map<String, String>> groups = getGroups(ct);

        if (groups == null) {
            groups = new ArrayList<Map<String, String>>();
        }

        Map<String, String> currGroup = null;
        // Entries are matched on "config.groupid"; one that lacks it counts as id 0 and never
        // matches, and a non-numeric id makes Integer.valueOf throw NumberFormatException.
        for (Map<String, String> grp : groups) {
            String sGroupID = grp.get("config.groupid");
            int iGID;
            String sGroupCode;
            String sDomain;
            if (sGroupID != null) {
                iGID = Integer.valueOf(sGroupID);
                sGroupCode = grp.get("config.groupcode");
                sDomain = grp.get("config.domain");
            } else {
                iGID = 0;
                sGroupCode = null;
                sDomain = null;
            }
            if (iGID > 0) {
                if (iGID == group.groupId && group.groupId > 0) {
                    currGroup = grp;
                    break;
                }
            }

        }

        if (currGroup != null) {
            // Stored login fields overwrite whatever toMap supplies for the same keys, so
            // re-saving a group keeps its auth flag and credentials.
            Map<String, String> newData = group.toMap();
            if (currGroup.containsKey("config.isauth")) {
                newData.put("config.isauth", currGroup.get("config.isauth"));
            }
            if (currGroup.containsKey("config.password")) {
                newData.put("config.password", currGroup.get("config.password"));
            }
            if (currGroup.containsKey("config.username")) {
                newData.put("config.username", currGroup.get("config.username"));
            }
            // The old entry is removed and the new one appended, so an updated group moves to the
            // end of the list.
            groups.remove(currGroup);
            groups.add(newData);
        } else {
            groups.add(group.toMap());
        }

        SharedPreferences preferences = ct.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("groups", new Gson().toJson(groups));
        // The saved group becomes current even when it was already stored.
        editor.putInt("groups.current", group.groupId);
        // apply writes to disk asynchronously, but SharedPreferences updates its in-memory copy at
        // once, so a getGroups call right after sees the new list.
        editor.apply();
    }

    /**
     * Removes the stored user name and password from every saved group.
     */
    public static void clearLogin(Context ct) {
        ArrayList<Map<String, String>> groups = getGroups(ct);
        if (groups == null) return;
        // getGroups parses a fresh list on each call, so these removals only take effect once the
        // list is written back below.
        for (Map<String, String> grp : groups) {
            grp.remove("config.username");
            grp.remove("config.password");
        }
        ct.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("groups", new Gson().toJson(groups)).apply();
    }

    public static boolean setGroupAuthorized(Context ct, int groupId, boolean isAuth) {

        ArrayList<Map<String, String>> groups = getGroups(ct);

        // Returns false without writing when the id is not positive, nothing is stored, or no
        // entry matches.
        if (groupId <= 0) return false;
        if (groups == null) return false;

        for (Map<String, String> grp : groups) {
            String sGroupID = grp.get("config.groupid");
            int iGID = 0;
            String sGroupCode = null;
            String sDomain = null;
            if (sGroupID != null) {
                iGID = Integer.valueOf(sGroupID);
                sGroupCode = grp.get("config.groupcode");
                sDomain = grp.get("config.domain");
            }

            if (iGID > 0 && iGID == groupId) {

                // The flag is stored as the string "1" or "0", the same value saveGroup carries
                // forward.
                grp.put("config.isauth", String.valueOf(isAuth ? 1 : 0));

                SharedPreferences preferences = ct.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("groups", new Gson().toJson(groups));
                editor.apply();

                // Only the first matching entry is updated.
                return true;

            }
        }

        return false;

    }

    /**
     * Both builders delegate to Firebase's LibraryVersionComponent factories; the context variant
     * reads its version through the given extractor.
     */
    public static Component<?> buildVersionComponent(final String version, final String versionName) {
        return LibraryVersionComponent.create(version, versionName);
    }

    public static Component<?> buildContextComponent(String userId, final LibraryVersionComponent.VersionExtractor<Context> contextExtractor) {
        return LibraryVersionComponent.fromContext(userId, contextExtractor);
    }

    public static byte[] decompressData(NamedItem named) {

        String zipped64 = named.data;

        Inflater dec = new Inflater();

        // DEFAULT decoding accepts line breaks in the text; invalid Base64 throws
        // IllegalArgumentException, which is not caught here.
        byte[] zipped = Base64.decode(zipped64, Base64.DEFAULT);
        dec.setInput(zipped, 0, zipped.length);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[0x0064];
        byte[] out;

        while (true) {
            int decBytes;
            try {
                // Output is drained 100 bytes at a time; the loop ends when inflate returns 0,
                // which happens when the stream is finished or more input would be needed.
                decBytes = dec.inflate(buf);
            } catch (DataFormatException e) {
                // A corrupt stream leaves out empty, so the header read below throws
                // ArrayIndexOutOfBoundsException; fewer than four inflated bytes do the same.
                out = new byte[0];
                break;
            }
            bos.write(buf, 0, decBytes);
            if (decBytes <= 0) {
                dec.end();
                out = bos.toByteArray();
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        // the low nibbles of the first four bytes hold the row count
        int nbrRow = ((((out[0]) & 0x000F) << 12) | (((out[1]) & 0x000F) << 8) | (((out[2]) & 0x000F) << 4) | ((out[3]) & 0x000F));
        // Each row holds nbrRow 4-byte cells, so this is the row stride in bytes; header bytes
        // 0x01 0x02 0x03 0x04 give nbrRow 0x1234 = 4660 and a stride of 18640.
        int startAtRow = 4 * nbrRow;
        // Cell offsets below are relative to the data after the 4-byte header.
        byte[] data = Arrays.copyOfRange(out, 4, out.length);

        // The cell at column 1 of row 0 holds the layout: bits 24 to 28 give the first column,
        // bits 16 to 20 the first row, and bits 8 to 11 a margin.
        long m = readPackedValue(data, 1, 0, startAtRow);
        int startColumn = (int) ((m >> 24) & 0b0_0001_1111);
        int startRow = (int) ((m >> 16) & 0b0_0001_1111);

        // The margin comes off both sides, so nbrRow 20 with margin 3 leaves a 14 by 14 square
        // starting at (startColumn, startRow).
        int sizeOfSquare = nbrRow - (int) ((m >> 8) & 0b0_0000_1111) * 2;

        String lenope = "";
        boolean breaked = false;
        // Cells are read row by row, left to right, and the scan stops at the first cell that
        // yields '.'; a square reaching past the array throws ArrayIndexOutOfBoundsException.
        for (int row = 0; row < sizeOfSquare; row++) {
            for (int column = 0; column < sizeOfSquare; column++) {
                long n = readPackedValue(data, startColumn + column, startRow + row, startAtRow);
                // Each character is the XOR of a cell's top two bytes, cut to 7 bits, plus 0x2B;
                // bytes 0x05 and 0x06 give 3, and 3 + 43 = 46 is '.', which ends the scan.
                String sign = Character.toString((char) (((((n >> 24) & 0x00FF) ^ ((n >> 16) & 0x00FF)) & 0x0000_007F) + 0x0000_002B));
                if (sign.equals(".")) {
                    breaked = true;
                    break;
                } else lenope += sign;
            }
            if (breaked) break;
        }

        return lenope.getBytes();

    }

    public static long readPackedValue(byte[] data, int startColumn, int startRow, int startAtRow) {
        // startAtRow is the row stride in bytes and each column is 4 bytes wide; with a stride of
        // 40, column 2 of row 3 starts at 8 + 120 = 128.
        int position = startColumn * 4 + startAtRow * startRow;
        // The four bytes are combined big-endian, each masked to 0 to 255, so the result lies in 0
        // to 4294967295.
        long i1 = ((data[position + 0] & 0xFFL) << 24) | ((data[position + 1] & 0xFFL) << 16) | ((data[position + 2] & 0xFFL) << 8) | (data[position + 3] & 0xFFL);
        return i1;
    }

    /**
     * Reads four bytes at the given offset as a big-endian unsigned 32-bit value.
     */
    public static long readUnsignedInt(byte[] data, int offset) {
        int b0 = data[offset + 0] & 0xFF;
        int b1 = data[offset + 1] & 0xFF;
        int b2 = data[offset + 2] & 0xFF;
        // The combined int is sign-extended when widened to long, and the mask restores the
        // unsigned value; bytes FF 00 00 01 give 4278190081.
        return (data[offset + 3] & 0xFF | (b0 << 24 | b1 << 16 | b2 << 8)) & 0xFFFFFFFFL;
    }

    public static void playAnimatorsTogether(AnimatorSet animatorSet, List<Animator> items) {
        int numAnimations = items.size();
        long maxDuration = 0L;

        for (int i = 0; i < numAnimations; ++i) {
            Animator anim = (Animator) items.get(i);
            long duration = anim.getStartDelay() + anim.getDuration();
            maxDuration = Math.max(maxDuration, duration);
        }

        // A do-nothing animator lasting as long as the longest child, start delay included, makes
        // the set's total length cover every child; with no items it lasts 0 ms.
        Animator durationAnimator = ValueAnimator.ofInt(new int[]{0, 0});
        durationAnimator.setDuration(maxDuration);
        // The caller's list is modified in place, so it must support add.
        items.add(0, durationAnimator);
        animatorSet.playTogether(items);
    }

    /**
     * Halves round away from zero: 2.5 gives 3 and -2.5 gives -3.
     */
    public static int roundToInt(float value) {
        // Magnitude rounding.
        return (int) (value + (value < 0 ? -0.5f : 0.5f));
    }


    /**
     * Ensures the current execution is being performed on the main thread.
     */
    public static void assertMainThread() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }

    public static int dpToPxByDensity(Context context, int dp) {
        // Adding 0.5 before the cast rounds non-negative results to nearest, so 3 dp at density
        // 1.5 gives 5, where dipToPx gives 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The cast truncates, so 3 dp at density 1.5 gives 4.
     */
    public static int dipToPx(Context context, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static boolean isColorLight(int color) {
        // Extract the red, green and blue components
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Weights the channels by the Rec. 709 luminance coefficients and ignores alpha; white
        // scores 255 and counts as light, pure green scores about 182 and does not.
        return (
                (0.2126 * (double) r) +
                        (0.7152 * (double) g) +
                        (0.0722 * (double) b) > 200);
    }

    public static void requestGroupDetails(Context ct, int groupid, final GroupsCallback cb) {

        String userAgent = AppConfig.getInstance(ct).getAgent(ct);

        // Each call builds a new Volley queue; the result arrives asynchronously, and both the
        // success and error handlers report to cb.
        RequestQueue queue = Volley.newRequestQueue(ct);

        String url = "https://app.example/mobileapp/webview/groups/" + String.valueOf(groupid);

        GroupsResponseHandler handler = new GroupsResponseHandler(cb);
        GroupsErrorHandler erHandler = new GroupsErrorHandler(cb);

        // The body is null, so the GET carries no payload, and the User-Agent comes from
        // AppConfig.
        UserAgentRequest request = new UserAgentRequest(Request.Method.GET, url, null,
                handler, erHandler, userAgent);

        queue.add(request);

    }

    public static void clearCurrentGroup(Context ct) {

        SharedPreferences preferences = ct.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // 0 means no current group, since saveGroup only stores positive ids in this key.
        editor.putInt("groups.current", 0);
        editor.apply();

    }

    /**
     * Used by verifyPurchaseSignature, whose key is built with an RSA KeyFactory to match.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public static String getNetworkType(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked; when nothing is connected, or the type is not one
        // listed below, the result is "none".
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "wwan";
            } else if (activeInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                return "bluetooth";
            } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN) {
                return "wwandun";
            } else if (activeInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return "ethernet";
            } else if (activeInfo.getType() == ConnectivityManager.TYPE_VPN) {
                return "vpn";
            } else {
                return "none";
            }
        }
        return "none";
    }

    public static int binomialCoefficient(int num, int k) {

        // Computes C(num, k) by multiplying num down to the larger of k and num - k while dividing
        // by 1, 2, 3 in turn; each division is exact because a product of j consecutive integers
        // is a multiple of j factorial.
        int smaller = num - k;
        if (smaller > k) {
            int larger = smaller;
            smaller = k;
            k = larger;
        }

        // C(5, 2): smaller becomes 2 and k 3, then 5 / 1 = 5 and 5 * 4 / 2 = 10, stopping at num
        // 3. A k above num or below 0 gives 1, and products past int range wrap.
        int ret = 1;
        int j = 1;

        for (; num > k; --num) {
            ret *= num;

            if (j <= smaller) {
                ret /= j;
                ++j;
            }
        }

        while (j <= smaller) {
            ret /= j;
            ++j;
        }

        return ret;
    }

    public static int countPartitions(int[] realGridSize, int verticalOffset, boolean isRowPart) {
        int numberOfBoxes = realGridSize.length;

        // sum of all entries
        int allBoxes = 0;
        // allBoxes starts as the sum of all sizes and is reduced after each index, so every term
        // works on the total remaining from index i onward.
        for (int gridSize : realGridSize) {
            allBoxes += gridSize;
        }

        int nbrPartitions = 0;
        int previousIndexes = 0;

        // The last index is never visited; for each earlier index i, every z from 1 up to
        // realGridSize[i] - 1 adds one term.
        for (int i = 0; i < numberOfBoxes - 1; i++) {
            // Bit i is set on entering index i and cleared after its first z, so the row-part
            // subtraction applies only from the second z on; an index of size 1 or less never
            // clears its bit, which blocks the subtraction for all later indices.
            previousIndexes |= 1 << i;

            int z;
            for (z = 1; z < realGridSize[i]; z++) {
                int n = binomialCoefficient(allBoxes - z - 1, numberOfBoxes - i - 2);

                if ((isRowPart) && (previousIndexes == 0)) {
                    if (allBoxes - z - (numberOfBoxes - i - 1) >= (numberOfBoxes - i - 1)) {
                        n -= binomialCoefficient(allBoxes - z - (numberOfBoxes - i),
                                numberOfBoxes - i - 2);
                    }
                }

                // With more than one index left after i, the j terms above verticalOffset are
                // subtracted once per remaining index; with exactly one left, 1 is subtracted when
                // allBoxes - z exceeds verticalOffset.
                if (((numberOfBoxes - i) - 1) > 1) {
                    int offsetCopy = 0;
                    for (int j = allBoxes - z - (numberOfBoxes - i - 2); j > verticalOffset; j--) {
                        offsetCopy += binomialCoefficient(allBoxes - z - j - 1,
                                numberOfBoxes - i - 3);
                    }
                    n -= ((numberOfBoxes - 1 - i) * offsetCopy);

                } else if (allBoxes - z > verticalOffset) {
                    n -= 1;
                }

                nbrPartitions += n;

                previousIndexes &= ~(1 << i);
            }

            // After the inner loop z equals realGridSize[i], or 1 when that size is 1 or less, so
            // at least 1 is taken off the total.
            allBoxes -= z;
        }

        return nbrPartitions;
    }

    public static float euclideanDistance(float x0, float y0, float x1, float y1) {
        float dx = x0 - x1;
        float dy = y0 - y1;
        return (float) Math.sqrt((double) (dx * dx + dy * dy));
    }

    public static boolean isMaskedEqual(int value, int expected) {
        // Compares only the top 16 bits, so expected must have its low 16 bits clear to ever
        // match; 0x12345678 matches 0x12340000.
        return (value & 0xFFFF0000) == expected;
    }

    public static ColorStateList getColorStateListAttr(Context context, TypedArray attributes, int index) {
        ColorStateList colorStateList;
        // A resource reference is resolved through AppCompatResources first; a plain color, or a
        // reference it cannot load, falls back to the TypedArray, which returns null when the
        // attribute has no value.
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                colorStateList = AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }

        colorStateList = attributes.getColorStateList(index);
        return colorStateList;
    }

    public static float lerp(float a, float b, float t) {
        // t is not clamped: 0 gives a, 1 gives b, 0.25 between 10 and 20 gives 12.5, and values
        // outside 0 to 1 extrapolate.
        return t * b + (1.0f - t) * a;
    }

    public static PorterDuff.Mode toPorterDuffMode(int value, PorterDuff.Mode defaultMode) {
        switch (value) {
            default:
                return defaultMode;
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            // Case 16 has no return and falls out of the switch to ADD; every value other than 3,
            // 5, 9, 14, 15 and 16 gives defaultMode.
            case 16:
        }
        return PorterDuff.Mode.ADD;
    }

    public static String getKotlinVersion() {
        try {
            return KotlinVersion.CURRENT.toString();
        }
        catch(NoClassDefFoundError ncd) {
            return null;
        }
    }

    public static <T> T requireNonNull(T obj, String message) {
        if(obj != null) return obj;
        throw new NullPointerException(message);
    }

    public static float hypotDistance(float x0, float y0, float x1, float y1) {
        // Math.hypot avoids overflow and underflow in the intermediate squares.
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }


    public static float euclideanDistanceInt(int x0, int y0, int x1, int y1) {
        int xDiff = x0 - x1;
        int yDiff = y0 - y1;
        // The squares are summed in int, so coordinate differences above 46340 overflow before the
        // square root.
        return (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }


    public static void checkArgument(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    public static Animator createCircularRevealAnimator(CircularRevealWidget circularRevealWidget, float x, float y, float endRadius) {
        ObjectAnimator revealInfoAnimator = ObjectAnimator.ofObject(circularRevealWidget, CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL, CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL,
                new CircularRevealWidget.RevealInfo[]{new CircularRevealWidget.RevealInfo(x, y, endRadius)});
        // Below Lollipop only the property animator runs, updating the widget's reveal info
        // without the platform clip animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The start radius comes from the widget's current reveal info, which the caller must
            // set first; the widget must also be a View for the cast below.
            CircularRevealWidget.RevealInfo revealInfo = circularRevealWidget.getRevealInfo();
            if (revealInfo == null) {
                throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
            }
            float startRadius = revealInfo.radius;
            Animator circularRevealAnimator = ViewAnimationUtils.createCircularReveal((View) circularRevealWidget, (int) x, (int) y, startRadius, endRadius);
            AnimatorSet animatorSet = new AnimatorSet();
            // Playing both together keeps the stored reveal info and the platform clip in step.
            animatorSet.playTogether(revealInfoAnimator, circularRevealAnimator);
            return animatorSet;
        }

        return revealInfoAnimator;
    }

}
