/*
 * Checks per-feature permission against a signed license file in app storage. The file is a
 * three-part envelope holding a canonical key=value payload and an ECDSA signature that is checked
 * with the embedded key. The payload must also match fixed release values, the head-unit profile,
 * a fingerprint of device identifiers and system APK digests, and this app's signing certificate.
 * isAllowed caches one verdict per feature until the file's modification time or length changes.
 * storeVerified writes a new license and resets that cache.
 */
package com.zc1.h5dualfloating;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

final class VehicleLicenseGate {
    static final String FEATURE_ENTRY = "CARLIFE_ENTRY";
    static final String FEATURE_USB_PHONE = "USB_PHONE";
    static final String FEATURE_USB_BOX = "USB_BOX";
    static final String FEATURE_WIRELESS = "WIRELESS";
    /**
     * Name of the license file inside the app's files directory.
     */
    static final String FILE_NAME = "h5_vehicle_license.txt";

    private static final String TAG = "H5VehicleLicense";
    private static final String BUILD_ID = "H5_AT025_ReleaseV13.10.1_3026";
    private static final String OWNER_PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEZl-f1mcK-cGEZqZUJJARH3ln3q_WtE-4QiUTSSMZ3sa7iPt8i66olAcyvYpex0VdT0cBvZ74VFqWjZhPYk7FZA";

    /**
     * The payload must hold exactly these twelve keys, no more and no fewer.
     */
    private static final Set<String> ALLOWED_FIELDS = new HashSet<>(Arrays.asList(
            "bridge_signer_sha256", "features", "format", "issued_at", "issuer",
            "key_id", "license_id", "license_mode", "nonce", "release_id",
            "target_profile", "target_vehicle_id_sha256"));
    private static final Set<String> ALLOWED_FEATURES = new HashSet<>(Arrays.asList(
            FEATURE_ENTRY, FEATURE_USB_PHONE, FEATURE_USB_BOX, FEATURE_WIRELESS));
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * Values are 1 to 512 characters from this set. Spaces and '=' are excluded.
     */
    private static final Pattern VALUE = Pattern.compile("[A-Za-z0-9_.,:+/@-]{1,512}");
    /**
     * Maps each feature to its last verdict. It is valid only while the file's modification time
     * and length equal the two cached fields, and it is guarded by CACHE_LOCK.
     */
    private static final Map<String, Boolean> FEATURE_CACHE = new HashMap<>();
    private static final Object CACHE_LOCK = new Object();
    private static long cachedModified = Long.MIN_VALUE;
    private static long cachedLength = Long.MIN_VALUE;

    private VehicleLicenseGate() { }

    /**
     * A missing file returns false without caching. Otherwise the whole check runs under
     * CACHE_LOCK, so concurrent callers verify in turn.
     */
    static boolean isAllowed(Context context, String feature) {
        File licenseFile = new File(context.getFilesDir(), FILE_NAME);
        if (!licenseFile.isFile()) return false;
        synchronized (CACHE_LOCK) {
            // A change in either modification time or length counts as a new license and drops
            // every cached verdict.
            if (cachedModified != licenseFile.lastModified()
                    || cachedLength != licenseFile.length()) {
                FEATURE_CACHE.clear();
                cachedModified = licenseFile.lastModified();
                cachedLength = licenseFile.length();
            }
            Boolean cached = FEATURE_CACHE.get(feature);
            if (cached != null) return cached.booleanValue();
            try {
                boolean allowed = verify(context, readText(licenseFile), feature);
                FEATURE_CACHE.put(feature, allowed);
                return allowed;
            } catch (Exception rejected) {
                FEATURE_CACHE.put(feature, false);
                Log.e(TAG, "vehicle license rejected: " + rejected.getMessage());
                return false;
            }
        }
    }

    static boolean verify(
            Context context, String licenseText, String requestedFeature) throws Exception {
        require(true, "license enforcement build required");
        require(!OWNER_PUBLIC_KEY.isEmpty(), "owner public key not provisioned");
        require(ALLOWED_FEATURES.contains(requestedFeature), "unknown requested feature");
        // The envelope is "H5L1", then the payload, then the signature, separated by dots. The -1
        // limit keeps empty parts, so an extra dot makes four parts and is rejected.
        String[] parts = licenseText.trim().split("\\.", -1);
        require(parts.length == 3 && "H5L1".equals(parts[0]), "license envelope invalid");
        byte[] payload = decode(parts[1]);
        // The payload is parsed before the signature is checked, but verify returns true only if
        // both pass.
        Map<String, String> fields = parseCanonical(payload);

        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(decode(OWNER_PUBLIC_KEY)));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(key);
        signature.update(payload);
        boolean signatureValid;
        try {
            signatureValid = signature.verify(decode(parts[2]));
        } catch (SignatureException invalid) {
            signatureValid = false;
        }
        require(signatureValid, "license signature invalid");

        require("H5-LICENSE-1".equals(fields.get("format")), "license version invalid");
        require("offline-owner".equals(fields.get("issuer")), "license issuer invalid");
        require("owner-file-p256-v1".equals(fields.get("key_id")), "license key id invalid");
        require("perpetual".equals(fields.get("license_mode")), "license mode invalid");
        require(new HashSet<>(Arrays.asList(
                "H5-CARLIFE-70-EXTERNAL-ENTRY-20261018",
                "H5-CARLIFE-70-UNIFIED-UPGRADE-20261020",
                "H5-CARLIFE-70-FEATURE-ENTRY-20261024",
                "H5-CARLIFE-70-CARLIFE-AUTOBOOT-20261025",
                "H5-CARLIFE-70-PROJECTION-BOOT-USB-20261025",
                "H5-CARLIFE-71-IME-BOOT-USB-20261025"))
                .contains(fields.get("release_id")), "release id mismatch");
        require(profile().equals(fields.get("target_profile")), "trim mismatch");
        require(matchesVehicleFingerprint(context, fields.get("target_vehicle_id_sha256")),
                "vehicle fingerprint mismatch");
        require(ownSignerSha256(context).equals(fields.get("bridge_signer_sha256")),
                "bridge signer mismatch");
        // The split keeps empty entries, so a value such as "A,,B" adds an empty name that fails
        // the containsAll check.
        Set<String> features = new HashSet<>(Arrays.asList(fields.get("features").split(",", -1)));
        require(ALLOWED_FEATURES.containsAll(features), "unknown licensed feature");
        require(features.contains(requestedFeature), "feature not licensed");

        require(SHA256.matcher(fields.get("target_vehicle_id_sha256")).matches(),
                "vehicle fingerprint format invalid");
        require(SHA256.matcher(fields.get("bridge_signer_sha256")).matches(),
                "bridge signer format invalid");
        require(fields.get("nonce").matches("[0-9a-f]{32,128}"), "license nonce invalid");
        // These two parses throw on a malformed license_id or issued_at. isAllowed treats that
        // exception like any other rejection.
        UUID.fromString(fields.get("license_id"));
        Long.parseLong(fields.get("issued_at"));
        return true;
    }

    /**
     * Verifies for FEATURE_ENTRY before writing, so a license that lacks entry rights is never
     * stored.
     */
    static void storeVerified(Context context, String licenseText) throws Exception {
        require(verify(context, licenseText, FEATURE_ENTRY), "license rejected");
        File target = new File(context.getFilesDir(), FILE_NAME);
        File pending = new File(context.getFilesDir(), FILE_NAME + ".new");
        FileOutputStream out = new FileOutputStream(pending, false);
        try {
            out.write((licenseText.trim() + "\n").getBytes(StandardCharsets.UTF_8));
            // Syncs the new bytes to disk before the rename, so the file that replaces the old one
            // is complete.
            out.getFD().sync();
        } finally {
            out.close();
        }
        if (target.exists()) require(target.delete(), "license replace preparation failed");
        require(pending.renameTo(target), "license atomic replace failed");
        synchronized (CACHE_LOCK) {
            FEATURE_CACHE.clear();
            // Resets both markers to values a real file cannot have, so the next isAllowed call
            // checks the file again.
            cachedModified = Long.MIN_VALUE;
            cachedLength = Long.MIN_VALUE;
        }
    }

    /**
     * Accepts only one byte form per license. The text must end in a newline, contain no carriage
     * returns, and list every allowed key once, sorted, each with a non-empty value.
     */
    private static Map<String, String> parseCanonical(byte[] payload) throws Exception {
        String text = new String(payload, StandardCharsets.UTF_8);
        require(text.endsWith("\n") && text.indexOf('\r') < 0, "license text invalid");
        Map<String, String> fields = new HashMap<>();
        // The trailing newline is removed before splitting, so an extra blank line leaves an empty
        // line, and that line fails the separator check.
        String[] lines = text.substring(0, text.length() - 1).split("\n", -1);
        for (String line : lines) {
            int separator = line.indexOf('=');
            require(separator > 0 && separator < line.length() - 1,
                    "license field invalid");
            String key = line.substring(0, separator);
            String value = line.substring(separator + 1);
            require(ALLOWED_FIELDS.contains(key) && !fields.containsKey(key)
                            && VALUE.matcher(value).matches(),
                    "unknown or duplicate license field");
            fields.put(key, value);
        }
        require(fields.keySet().equals(ALLOWED_FIELDS), "license fields incomplete");
        List<String> keys = new ArrayList<>(fields.keySet());
        Collections.sort(keys);
        StringBuilder canonical = new StringBuilder();
        for (String key : keys) canonical.append(key).append('=')
                .append(fields.get(key)).append('\n');
        // Rebuilding the sorted text and comparing bytes rejects any other order. For example,
        // "b=1\na=2\n" fails because the canonical form is "a=2\nb=1\n".
        require(Arrays.equals(payload, canonical.toString().getBytes(StandardCharsets.UTF_8)),
                "license payload not canonical");
        return fields;
    }

    /**
     * Tries the current fingerprint first. On the high profile, and only if the installed launcher
     * APK's digest is in a fixed two-entry set, it also tries each of five listed launcher digests
     * in place of the current one.
     */
    private static boolean matchesVehicleFingerprint(Context context, String observed)
            throws Exception {
        String current = vehicleFingerprint(context, null);
        if (current.equals(observed)) return true;
        ApplicationInfo launcher = context.getPackageManager()
                .getApplicationInfo("com.hsae.launcher", 0);
        if (!"HIGH-3026".equals(profile()) || !new HashSet<>(Arrays.asList(
                "5e2f027aeee662662c9acb18809f1dd8173c2835e5b8bdf7cb6ae5b312205083",
                "6b8c49d0c1ec522cf85f902a29fb87057c6fdcd9e6783abff0875b838f64fde8"))
                .contains(sha256(new File(launcher.sourceDir)))) return false;
        for (String previousLauncherSha : new String[]{
                "5e2f027aeee662662c9acb18809f1dd8173c2835e5b8bdf7cb6ae5b312205083",
                "646287cf73ecfcf14fe14792bfc3a44a560e7a1dcc5a820ac7beaa0184c82b66",
                "302b3d5c78d5d4d3313eb37a77285c4a350cb76f9001f82870ae5ef50266659c",
                "a500e138b1ea9242602c5e9f12828b58c2579de58dca28223740702234060915",
                "aed661c48d20b2fcc9cf9f08f62adbfc51f23ffbadbcf8d3c5341d9630e3e874"}) {
            if (vehicleFingerprint(context, previousLauncherSha).equals(observed)) return true;
        }
        return false;
    }

    private static String vehicleFingerprint(Context context, String launcherShaOverride)
            throws Exception {
        // Both identifiers must be non-empty. Only their SHA-256 digests go into the fingerprint
        // text.
        String redFlag = property("persist.sys.redflag.deviceId");
        String serial = property("ro.boot.serialno");
        require(!redFlag.isEmpty() && !serial.isEmpty(), "stable vehicle identifiers unavailable");
        Map<String, String> components = new HashMap<>();
        components.put("launcher", "com.hsae.launcher");
        components.put("systemui", "com.android.systemui");
        components.put("autocore", "com.hsae.core");
        components.put("systemsetting", "com.hsae.h5.systemsetting");
        components.put("usbservice", "com.hsae.h5.service");
        // Sorting fixes the order of component lines as autocore, launcher, systemsetting,
        // systemui, usbservice, so the same device always gives the same text.
        List<String> keys = new ArrayList<>(components.keySet());
        Collections.sort(keys);
        StringBuilder signal = new StringBuilder("H5-VEHICLE-1\n");
        signal.append("boot_serial_sha256=").append(sha256(serial.getBytes(StandardCharsets.UTF_8)))
                .append('\n');
        signal.append("oem_device_id_sha256=")
                .append(sha256(redFlag.getBytes(StandardCharsets.UTF_8))).append('\n');
        signal.append("target_build=").append(BUILD_ID).append('\n');
        signal.append("target_profile=").append(profile()).append('\n');
        PackageManager packages = context.getPackageManager();
        for (String key : keys) {
            ApplicationInfo info = packages.getApplicationInfo(components.get(key), 0);
            signal.append("component_").append(key).append("_sha256=");
            // The override replaces only the launcher line. Every other component is still hashed
            // from its installed APK.
            signal.append("launcher".equals(key) && launcherShaOverride != null
                            ? launcherShaOverride : sha256(new File(info.sourceDir)))
                    .append('\n');
        }
        return sha256(signal.toString().getBytes(StandardCharsets.UTF_8));
    }

    static boolean isHighTrim() {
        try {
            return "HIGH-3026".equals(profile());
        } catch (Exception unavailable) {
            return false;
        }
    }

    /**
     * The build id must match first. Then the product and info pair selects the high or low
     * profile, and any other pair throws.
     */
    private static String profile() throws Exception {
        String product = property("ro.product.device");
        String info = property("system.vendor.product.info");
        require(BUILD_ID.equals(property("ro.build.id")), "build id mismatch");
        if ("mek_8q_h5".equals(product) && "at025a".equals(info)) return "HIGH-3026";
        if ("mek_8q_h5_low".equals(product) && "at025b".equals(info)) return "LOW-3026";
        throw new SecurityException("unsupported head unit identity");
    }

    /**
     * Runs getprop and keeps the first output line, trimmed. No output gives an empty string, and
     * a non-zero exit status throws.
     */
    private static String property(String key) throws Exception {
        Process process = new ProcessBuilder("/system/bin/getprop", key)
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        require(process.waitFor() == 0, "getprop failed");
        return line == null ? "" : line.trim();
    }

    private static String ownSignerSha256(Context context) throws Exception {
        android.content.pm.PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
        android.content.pm.Signature[] signers = packageInfo.signingInfo.getApkContentsSigners();
        // Exactly one signer is required. Its certificate digest must equal bridge_signer_sha256
        // in the license.
        require(signers.length == 1, "unexpected bridge signer count");
        return sha256(signers[0].toByteArray());
    }

    /**
     * Streams the file in 64 KiB chunks, so large APKs are not loaded into memory at once.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) digest.update(buffer, 0, read);
        } finally {
            input.close();
        }
        return hex(digest.digest());
    }

    private static String sha256(byte[] value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder(value.length * 2);
        for (byte item : value) {
            // The mask stops negative bytes from sign-extending. For example, byte -1 gives "ff".
            // The output is lowercase, matching the SHA256 pattern.
            result.append(String.format(Locale.US, "%02x", item & 0xff));
        }
        return result.toString();
    }

    /**
     * Decodes URL-safe Base64, used for both the envelope parts and the embedded public key.
     */
    private static byte[] decode(String value) {
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String readText(File file) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // The check runs before each write. A 16384-byte file is accepted, and one byte
                // more is rejected.
                require(output.size() + read <= 16 * 1024, "license file too large");
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
        }
        return output.toString("UTF-8");
    }

    /**
     * Every failed condition becomes a SecurityException whose message isAllowed logs.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new SecurityException(message);
    }
}
