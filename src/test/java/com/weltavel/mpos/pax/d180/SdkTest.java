/*
 * Covers the SDK manager classes against the TestLink terminal: the getInstance singletons for
 * device basics, display, keypad, PED and TrnManager, and how statuses and link failures become
 * ParsException, DeviceException or IOException. Each test starts on the shared link, and error
 * tests repoint it at a fresh, scripted or unused port. The last test shows Configuration.save
 * handing its port and timeout to ConfigStore, which the link then uses.
 */
package com.weltavel.mpos.pax.d180;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import app.codec.ByteUtil;
import app.codec.CommandException;
import app.codec.ConfigStore;
import terminal.TestLink;

/**
 * The terminal SDK's calls, against the terminal stand-in, and the error paths that its
 * managers check.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private static final String KEY = "8AA83BF8CBDA10620BC1BF19FBB6CD58BC313D4A371CA8B5";
    /**
     * The TIK is 32 hex digits and the KSN 20.
     */
    private static final String TIK = "0123456789ABCDEFFEDCBA9876543210";
    private static final String KSN = "FFFF9876543210E00000";

    private Context context;

    @Before
    public void pointAtStandIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestLink.pointAtShared(context);
    }

    @Test
    public void deviceBasicReadsTheTerminalsInformation() throws Exception {
        DeviceBasic basic = DeviceBasic.getInstance(context);
        assertEquals("D180-0001", basic.readSN());
        assertEquals("D180-0001-EX", basic.exReadSN());
        assertEquals("1.0.0", basic.getSwVersion());
        assertEquals("2026-12-01", basic.getSwReleaseDate());
        // Only the first four bytes of the terminal info are read as text.
        assertEquals("D180", new String(basic.getTermInfo(), 0, 4));
        assertArrayEquals(ByteUtil.fromHexString("0102030405060708"), basic.readVerInfo());
        assertEquals(80, basic.batteryCheck());
        // pciGetRandom is called twice, and the first eight bytes of the two draws must differ.
        assertNotEquals(ByteUtil.toHexString(basic.pciGetRandom(), 0, 8), ByteUtil.toHexString(basic.pciGetRandom(), 0, 8));
    }

    @Test
    public void deviceBasicControlsTheTerminal() throws Exception {
        DeviceBasic basic = DeviceBasic.getInstance(context);
        assertTrue(basic.ping());
        basic.beep();
        basic.beepF((byte) 1, 200);
        basic.sleep();
        // ping must still answer after sleep and reboot, so the link survives both.
        basic.reboot();
        assertTrue(basic.ping());
        basic.closeConnection();

        // With no listener on the port, ping answers false rather than throwing.
        TestLink.pointAt(context, TestLink.unusedPort(), 2000);
        assertFalse(basic.ping());
        // a failed connect leaves no selector or channel open
        int open = openFiles();
        // Twenty failed pings must add fewer than ten descriptors; the slack allows for
        // descriptors opened elsewhere, yet catches one kept open on each attempt.
        for (int i = 0; i < 20; i++)
            assertFalse(basic.ping());
        assertTrue(openFiles() < open + 10);
    }

    /**
     * /proc/self/fd lists this process's open descriptors, so the count needs Linux; elsewhere
     * list() returns null and the call throws.
     */
    private static int openFiles() {
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void deviceDisplayShowsMessages() throws Exception {
        DeviceDisplay display = DeviceDisplay.getInstance(context);
        display.setLanguage((byte) 1);
        // One line of text, centred; the display calls only have to complete without throwing.
        DeviceDispLine[] lines = { new DeviceDispLine("Welcome".getBytes(), DeviceDispLine.DEV_DISP_LINE_ALIGN_CENTER, false) };
        display.showMessage(lines, (byte) 0, (byte) 0, 1000);
        display.setIdleMessage(lines, (byte) 0);
        display.scrBacklight(1);
    }

    @Test
    public void deviceKeypadAndPed() throws Exception {
        DeviceKeypad keypad = DeviceKeypad.getInstance(context);
        keypad.kblight(1);
        keypad.kbmute((byte) 0);
        DeviceDispLine line = new DeviceDispLine("PIN".getBytes(), DeviceDispLine.DEV_DISP_LINE_ALIGN_LEFT, false);
        try {
            // the terminal answers the digits, but the charset is a blank hidden string
            keypad.getNumericString(5000, (byte) 1, (byte) 6, false, "Amount", line, (byte) 0);
            fail();
        } catch (UnsupportedEncodingException expected) {
        }
        try {
            // A timeout of 999 is rejected with PARS_ERR_INVALID_TIMEOUT, while 5000 above passed
            // that check.
            keypad.getNumericString(999, (byte) 1, (byte) 6, false, "Amount", line, (byte) 0);
            fail();
        } catch (ParsException e) {
            assertEquals(ParsException.PARS_ERR_INVALID_TIMEOUT, e.exceptionCode);
        }
        assertEquals("PED 1.0", DevicePed.getInstance(context).pedGetVer());
    }

    @Test
    public void trnManagerInjectsKeysAndRunsATransaction() throws Exception {
        TrnManager trn = TrnManager.getInstance(context);
        trn.injectSessionKey(TrnManager.KEY_TYPE_PIN_KEY, KEY);
        trn.injectSessionKey(TrnManager.KEY_TYPE_MAC_KEY, KEY);
        trn.injectSessionKey(TrnManager.KEY_TYPE_DATA_KEY, KEY);
        // The TIK form takes the key, the KSN and the KCV, while the single-key forms take just
        // the key.
        trn.injectSessionKey(TrnManager.KEY_TYPE_TIK_KSN_KCV_KEY, TIK, KSN, "08D7B4");
        // On a fresh terminal this fails with PARS_ERR_DO_TITK_KEY_INJECTION, as the next test
        // shows.
        trn.checkReadyForTrn();

        RequestTrnParam request = new RequestTrnParam();
        request.RequestTrnParamGoods(TrnManager.PROCESSING_CODE_GOODS_AND_SERVICE, "120000", "0", "123456", "364", (byte) 1, 60000);
        // the JSON member names are blank hidden strings: every field reads the member ""
        assertEquals("120000", trn.getTransaction(request).amount);
        // giveResponse answers with the response text it was given.
        assertEquals("ARQC-OK", trn.giveResponse(new ResponseTrnParam("ARQC-OK", (byte) 1, 60000)));

        // ISO 9797-1 MAC 1 of "12345678" under the MAC key
        assertEquals("135DE1EF7313E97A", trn.generateMac("12345678"));
        // desOperation works in hex: 16 digits in, 16 digits out, and decrypting restores the
        // input.
        String cipher = trn.desOperation("0123456789ABCDEF", TrnManager.DES_OPERATION_ENCRYPT);
        assertEquals(16, cipher.length());
        assertNotEquals("0123456789ABCDEF", cipher);
        assertEquals("0123456789ABCDEF", trn.desOperation(cipher, TrnManager.DES_OPERATION_DECRYPT));
    }

    @Test
    public void trnManagerRejectsWhatTheTerminalRejects() throws Exception {
        // A fresh terminal holds no keys, so each key-dependent call fails with its own
        // ParsException code.
        TestLink.pointAt(context, TestLink.fresh().getPort(), 2000);
        TrnManager trn = TrnManager.getInstance(context);
        assertParsError(ParsException.PARS_ERR_DO_TITK_KEY_INJECTION, trn::checkReadyForTrn);
        assertParsError(ParsException.PARS_ERR_DATAKEY_NOT_EXIST, () -> trn.desOperation("0123456789ABCDEF", TrnManager.DES_OPERATION_ENCRYPT));
        assertParsError(ParsException.PARS_ERR_INVALID_INPUT_PARA, () -> trn.desOperation("00", (byte) 5));
        assertParsError(ParsException.PARS_ERR_INVALID_KEY_TYPE, () -> trn.injectSessionKey((byte) 9, KEY));
        // Four hex digits fail the length check, while an empty key is reported as invalid input
        // instead.
        assertParsError(ParsException.PARS_ERR_INVALID_KEY_LEN, () -> trn.injectSessionKey(TrnManager.KEY_TYPE_PIN_KEY, "0123"));
        assertParsError(ParsException.PARS_ERR_INVALID_INPUT_PARA, () -> trn.injectSessionKey(TrnManager.KEY_TYPE_PIN_KEY, ""));
        // The TIK is injected so that getTransaction gets past the key check and reaches the
        // amount check.
        trn.injectSessionKey(TrnManager.KEY_TYPE_TIK_KSN_KCV_KEY, TIK, KSN, "08D7B4");
        RequestTrnParam request = new RequestTrnParam();
        // "12a" has a letter in it, so the amount is rejected.
        request.RequestTrnParamGoods(TrnManager.PROCESSING_CODE_GOODS_AND_SERVICE, "12a", "0", "1", "364", (byte) 1, 1000);
        assertParsError(ParsException.PARS_ERR_INVALID_AMOUNT, () -> trn.getTransaction(request));
    }

    /**
     * Like Runnable but allowed to throw, for method references such as trn::checkReadyForTrn.
     */
    interface Call {
        void run() throws Exception;
    }

    private static void assertParsError(int code, Call call) throws Exception {
        try {
            call.run();
            fail();
        } catch (ParsException e) {
            assertEquals(code, e.exceptionCode);
        }
    }

    @Test
    public void statusesAndLinkFailuresBecomeDeviceExceptions() throws Exception {
        // One scripted status 7 serves all four managers, and each maps it its own way:
        // DeviceBasic keeps 7, the display gives -(0x60000 + 7), the PED gives 7 - 786432, and the
        // keypad gives -(458752 + 7).
        TestLink.pointAt(context, TestLink.scripted(7, new byte[0], false), 2000);
        assertDeviceError(ExcptionTypes.EXCEPTION_TYPE_PAX_BASE_SYSTEM, 7, () -> DeviceBasic.getInstance(context).readSN());
        assertDeviceError(ExcptionTypes.EXCEPTION_TYPE_PAX_UI_MANAGER, -0x060007, () -> DeviceDisplay.getInstance(context).scrBacklight(1));
        assertDeviceError(ExcptionTypes.EXCEPTION_TYPE_PAX_PED_MANAGER, 7 - 786432, () -> DevicePed.getInstance(context).pedGetVer());
        assertDeviceError(ExcptionTypes.EXCEPTION_TYPE_PAX_KEYBOARD_MANAGER, -458752 - 7, () -> DeviceKeypad.getInstance(context).kblight(1));

        // No reply within 300 becomes a protocol-type DeviceException that carries the
        // CommandException timeout code.
        TestLink.pointAt(context, TestLink.scripted(null, null, false), 300);
        assertDeviceError(ExcptionTypes.EXCEPTION_TYPE_PAX_PROTOCOL, CommandException.CODE_TIMEOUT, () -> DeviceBasic.getInstance(context).readSN());

        // With nothing listening the connect fails, and readSN surfaces IOException, unlike ping,
        // which answers false.
        TestLink.pointAt(context, TestLink.unusedPort(), 2000);
        try {
            DeviceBasic.getInstance(context).readSN();
            fail();
        } catch (IOException expected) {
        }
    }

    private static void assertDeviceError(int type, int code, Call call) throws Exception {
        try {
            call.run();
            fail();
        } catch (DeviceException e) {
            assertEquals(type, e.exceptionType);
            assertEquals(code, e.exceptionCode);
        }
    }

    @Test
    public void configurationHandsItsSettingsToTheLink() throws Exception {
        Configuration cfg = Configuration.getInstance(context);
        int port = TestLink.fresh("sn=SECOND").getPort();
        // Configuration's port and timeout reach ConfigStore through save, and the next readSN
        // goes to the new port, whose terminal was set up with sn=SECOND.
        cfg.serverPort = port;
        cfg.receiveTimeout = 3000;
        cfg.save();
        assertEquals(port, ConfigStore.getInstance(context).port);
        assertEquals(3000, ConfigStore.getInstance(context).timeout);
        assertEquals("SECOND", DeviceBasic.getInstance(context).readSN());
    }
}
