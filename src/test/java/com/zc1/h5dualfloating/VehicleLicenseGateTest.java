/*
 * Feeds hand-built licence strings to VehicleLicenseGate.verify and expects each to be refused
 * with a SecurityException whose message names the check that failed, covering the envelope, the
 * canonical payload and the signature. It then writes a licence file holding an unsigned envelope
 * and expects isAllowed to return false rather than throw.
 */
package com.zc1.h5dualfloating;

import static com.zc1.h5dualfloating.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleLicenseGateTest {
    /**
     * The payload has one "key=value" line per field, keys in ascending order, and every line ends
     * with a newline.
     */
    private static final String SORTED_FIELDS = "bridge_signer_sha256=" + "a".repeat(64) + "\n"
            + "features=CARLIFE_ENTRY,USB_PHONE,USB_BOX\n" + "format=H5-LICENSE-1\n"
            + "issued_at=1790000000\n" + "issuer=offline-owner\n" + "key_id=owner-file-p256-v1\n"
            + "license_id=123e4567-e89b-12d3-a456-426614174000\n" + "license_mode=perpetual\n"
            + "nonce=" + "0".repeat(32) + "\n" + "release_id=H5-CARLIFE-71-IME-BOOT-USB-20261025\n"
            + "target_profile=LOW-3026\n" + "target_vehicle_id_sha256=" + "b".repeat(64) + "\n";

    /**
     * Encodes text as URL-safe Base64 without padding, the form the envelope parts take in these
     * tests.
     */
    private static String part(String text) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An AssertionError from fail() is not a SecurityException, so it escapes the catch and fails
     * the test when verify accepts a licence.
     */
    private static void refused(String licence, String reason) throws Exception {
        try {
            VehicleLicenseGate.verify(context(), licence, VehicleLicenseGate.FEATURE_ENTRY);
            fail("accepted " + licence);
        } catch (SecurityException refused) {
            assertEquals(reason, refused.getMessage());
        }
    }

    @Test public void refusesEachForgeryForItsOwnReason() throws Exception {
        // A wrong prefix, and on the next line a missing third part, both fail at the envelope
        // check.
        refused("H5L2." + part(SORTED_FIELDS) + ".AAAA", "license envelope invalid");
        refused("H5L1." + part(SORTED_FIELDS), "license envelope invalid");
        // Moves the block that starts at "features=" in front of the earlier lines, so the payload
        // is no longer in key order.
        String unsorted = SORTED_FIELDS.substring(SORTED_FIELDS.indexOf("features="))
                + SORTED_FIELDS.substring(0, SORTED_FIELDS.indexOf("features="));
        refused("H5L1." + part(unsorted) + ".AAAA", "license payload not canonical");
        refused("H5L1." + part(SORTED_FIELDS) + "." + part("not the owner's signature"),
                "license signature invalid");

        File file = new File(context().getFilesDir(), VehicleLicenseGate.FILE_NAME);
        // The file holds a sorted payload whose signature does not verify, and isAllowed reports
        // that as false instead of throwing.
        Files.write(file.toPath(), ("H5L1." + part(SORTED_FIELDS) + ".AAAA\n").getBytes(StandardCharsets.UTF_8));
        assertFalse(VehicleLicenseGate.isAllowed(context(), VehicleLicenseGate.FEATURE_ENTRY));
    }
}
