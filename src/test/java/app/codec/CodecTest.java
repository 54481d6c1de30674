/*
 * Drives the app.codec classes end to end. Each test gets a singleton from getInstance, calls it,
 * and checks what the TestLink terminal answers. The @Before step points every test at the shared
 * link. Error tests then repoint it with TestLink.pointAt at a fresh or scripted port, so that
 * statuses, bad lengths, CRC failures and timeouts can be forced. The inject and des helpers build
 * the raw request bytes that exchangeData sends.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import terminal.TestLink;

/**
 * The lower layer's public calls, against the terminal stand-in, and the error paths that they
 * check.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    /**
     * A 48-digit hex key, used in both injections below and so for the CMAC and for the DES round
     * trip.
     */
    private static final String KEY = "8AA83BF8CBDA10620BC1BF19FBB6CD58BC313D4A371CA8B5";

    private Context context;

    @Before
    public void pointAtStandIn() throws Exception {
        // Runs before each test, so a link that an error test repointed does not carry into the
        // next test.
        context = RuntimeEnvironment.getApplication();
        TestLink.pointAtShared(context);
    }

    @Test
    public void readerControllerSetsParametersClockAndCmacAndExchangesChunks() throws Exception {
        ReaderController reader = ReaderController.getInstance(context);
        reader.setParameter((byte) 1, 500);
        // Fourteen digits; the error test below sends twelve and gets device error 1.
        reader.setDateTime("20261216080000");
        // the hex format is a blank hidden string, so both sides read ""
        assertEquals(ByteUtil.toHex(ByteUtil.fromHexString("20261216080000")), reader.getDateTime());

        // the MAC key is the CMAC key; NIST SP 800-38B's three-key TDES example
        assertEquals(0, reader.exchangeData((byte) 2, inject(2, KEY))[0]);
        // An empty message and then a 20-byte message; each CMAC is eight bytes, one DES block.
        assertArrayEquals(ByteUtil.fromHexString("B7A688E122FFAF95"), reader.calcCmac(new byte[0]));
        assertArrayEquals(ByteUtil.fromHexString("743DDBE0CE2DC2ED"),
                reader.calcCmac(ByteUtil.fromHexString("6bc1bee22e409f96e93d7e117393172aae2d8a57")));

        // a DES request of 2054 bytes goes in three chunks; the answer comes after the last
        reader.exchangeData((byte) 2, inject(3, KEY));
        // 2048 hex digits plus the six header bytes that des adds give the 2054-byte request.
        char[] hex = new char[2048];
        Arrays.fill(hex, 'A');
        // Mode 1 encrypts; the answer has five leading bytes before the 2048 result digits, which
        // is why the next lines read from offset 5.
        byte[] encrypted = reader.exchangeData((byte) 2, des(1, new String(hex)));
        assertEquals(5 + 2048, encrypted.length);
        // Mode 0 under the same injected key must give back the original digits exactly.
        byte[] decrypted = reader.exchangeData((byte) 2, des(0, new String(encrypted, 5, 2048, StandardCharsets.US_ASCII)));
        assertEquals(new String(hex), new String(decrypted, 5, 2048, StandardCharsets.US_ASCII));
    }

    @Test
    public void iccReaderPowersTheCardAndExchangesApdus() throws Exception {
        IccReader icc = IccReader.getInstance(context);
        // Every slot call takes ICC_OPT_A, while transceive below takes 0 as its first argument.
        assertTrue(icc.isPresent(IccReader.ICC_OPT_A));
        assertEquals(0, icc.getStatus(IccReader.ICC_OPT_A));
        assertArrayEquals(ByteUtil.fromHexString("3B6800000073C84013009000"), icc.init(IccReader.ICC_OPT_A));
        icc.autoResponse(IccReader.ICC_OPT_A, (byte) 1);
        // Each reply keeps its two-byte status word at the end; the second command's reply is that
        // word alone.
        ResponseBuffer select = icc.transceive((byte) 0,
                new CommandData(ByteUtil.fromHexString("00A404000E315041592E5359532E444446303100")));
        assertArrayEquals(ByteUtil.fromHexString("6F10840E315041592E5359532E44444630319000"), select.data);
        assertArrayEquals(ByteUtil.fromHexString("6D00"),
                icc.transceive((byte) 0, new CommandData(ByteUtil.fromHexString("80CA9F1700"))).data);
        // close ends the session that init opened on the slot.
        icc.close(IccReader.ICC_OPT_A);
    }

    @Test
    public void keyboardReaderReadsKeysAndStrings() throws Exception {
        KeyboardReader keyboard = KeyboardReader.getInstance(context);
        // getKey is given a timeout of 1000 and answers key code 13.
        assertEquals(13, keyboard.getKey(1000));
        assertTrue(keyboard.hasKey());
        keyboard.flush();
        keyboard.mute((byte) 1);
        keyboard.setBacklight(1);
        // check(0) is asserted between lock(1) and lock(0), so it sees the locked state; unlocking
        // keeps later calls from running locked.
        keyboard.lock(1);
        assertEquals(1, keyboard.check(0));
        keyboard.lock(0);
        // One status byte that getString and getHzString both fill; it must be 0 after the second
        // read.
        byte[] status = new byte[1];
        // the default charset is a blank hidden string; a caller sets its own
        keyboard.charset = "US-ASCII";
        assertEquals("HEL", keyboard.getString(3, 0, 0, 1, 0, "Name", status));
        assertEquals("HELLO", keyboard.getHzString(0, 30, null, status));
        assertEquals(0, status[0]);
    }

    @Test
    public void emvKernelSetsUpRunsATransactionAndKeepsItsLog() throws Exception {
        EmvKernel emv = EmvKernel.getInstance(context);
        // Clears apps, keys, revocation entries, the log and the TLV store first, so the indices
        // and counts checked below start from nothing, whatever earlier tests left.
        emv.deleteAllApp();
        emv.deleteAllCapk();
        emv.deleteAllRevocList();
        emv.clearTransLog();
        emv.initTlvData();

        EmvParams params = new EmvParams();
        params.countryCode = new byte[] { 0x03, 0x64 };
        params.terminalType = 0x22;
        emv.setParams(params);
        // setParams then getParams must round-trip byte for byte, compared through toBytes.
        assertArrayEquals(params.toBytes(), emv.getParams().toBytes());

        TermParamRecord app = new TermParamRecord();
        app.aid = ByteUtil.fromHexString("A0000000031010");
        app.floorLimit = 5000;
        emv.addApp(app);
        TermParamRecord other = new TermParamRecord();
        other.aid = ByteUtil.fromHexString("A0000000041010");
        emv.addApp(other);
        // After the second AID is deleted only the first app remains, so index 0 is that app and
        // index 1 reads null.
        emv.deleteApp(other.aid);
        assertArrayEquals(app.toBytes(), emv.getApp(0).toBytes());
        assertNull(emv.getApp(1));

        CapkEntry capk = new CapkEntry();
        capk.rid = ByteUtil.fromHexString("A000000003");
        capk.index = (byte) 0x92;
        capk.expDate = ByteUtil.fromHexString("991231");
        // A 176-byte modulus and exponent 3; getCapk must return the entry unchanged.
        capk.modulus = new byte[176];
        capk.exponent = new byte[] { 3 };
        emv.addCapk(capk);
        assertArrayEquals(capk.toBytes(), emv.getCapk(0).toBytes());
        assertTrue(emv.checkCapk(new byte[1], new byte[5]));

        RevocList revoked = new RevocList();
        revoked.index = (byte) 0x92;
        revoked.serial = ByteUtil.fromHexString("000001");
        emv.addRevocList(revoked);
        // A revocation entry is deleted by its index and serial together.
        emv.deleteRevocList(0x92, revoked.serial);

        McKParams mck = new McKParams();
        mck.bypassPin = 1;
        emv.setMckParam(mck);
        assertEquals(1, emv.getMckParam().bypassPin);
        emv.setTmEcpParam(new TmEcpParams());
        emv.setConfigFlag(EmvKernel.CONFIG_OPT_ONE);
        emv.setScriptProcMethod(EmvKernel.SCRIPT_OPT_ONE);
        emv.switchClss(new ClssParams(), new byte[2], new byte[0]);
        IccTag tag = new IccTag();
        tag.tag = (short) 0x9F26;
        emv.addIccTags(new IccTag[] { tag });
        emv.setTlvData(0x9F1A, new byte[] { 0x03, 0x64 });
        // Clear mode needs no key, and the data comes back as it was set.
        TlvResult country = emv.getTlvData(0x9F1A, CipherMode.CLEAR, (byte) 0);
        assertEquals(CipherMode.CLEAR, country.mode);
        assertArrayEquals(new byte[] { 0x03, 0x64 }, country.data);
        // an odd number of digits keeps its last digit
        emv.setAmount("12345", "0");
        // The amount is left-padded with zeros to twelve digits and packed two per byte: 12345
        // becomes the six bytes 00 00 00 01 23 45.
        assertArrayEquals(ByteUtil.fromHexString("000000012345"), emv.getTlvData(0x9F02, CipherMode.CLEAR, (byte) 0).data);

        // The transaction runs in this order: select, read app data, card auth, start, process,
        // complete.
        assertEquals(EmvKernel.RESULT_OK, emv.selectApp(0, 0, 0));
        assertEquals(1, emv.getLabelList().length);
        // Only one app was left, so the label list has one entry with that app's AID.
        assertArrayEquals(app.aid, emv.getLabelList()[0].aid);
        emv.readAppData();
        assertEquals(EmvKernel.RESULT_OK, emv.cardAuth());
        assertEquals(EmvKernel.RESULT_OK, emv.startTrans(0, 0)[0]);
        assertEquals(EmvKernel.RESULT_OK, emv.processTrans());
        assertEquals(EmvKernel.RESULT_OK, emv.completeTrans(1, new byte[] { 0x30, 0x30 })[0]);
        assertEquals(0, emv.getScriptResult().length);
        // The final app is the only one added, so it matches app byte for byte.
        assertArrayEquals(app.toBytes(), emv.getFinalApp().toBytes());
        emv.modifyFinalApp(app);

        // One transaction was logged, so record 0 exists and record 1 does not, and its amount
        // item matches what setAmount stored.
        assertEquals(EmvKernel.RESULT_OK, emv.selectLogApp(0, 0));
        assertTrue(emv.readLogRecord(0));
        assertFalse(emv.readLogRecord(1));
        assertArrayEquals(ByteUtil.fromHexString("000000012345"), emv.getLogItem(0x9F02));
        assertNotNull(emv.getLogData());
        emv.clearTransLog();
        // After clearTransLog even record 0 is gone.
        assertFalse(emv.readLogRecord(0));
        assertEquals("EMV 4.3", emv.readVersionInfo());
    }

    @Test
    public void nonZeroStatusesBecomeEachCallersException() throws Exception {
        try {
            // Twelve digits instead of fourteen: the terminal refuses, and ReaderController raises
            // DeviceErrorException with code 1.
            ReaderController.getInstance(context).setDateTime("202612160800");
            fail();
        } catch (DeviceErrorException e) {
            assertEquals(1, e.errorCode);
        }
        try {
            // Deleting an AID that was never added ends in a CodedException.
            EmvKernel.getInstance(context).deleteApp(ByteUtil.fromHexString("A0000009999999"));
            fail();
        } catch (CodedException expected) {
        }

        // A fresh terminal set up with an empty atr setting, so init gets no answer to reset and
        // throws ResultException.
        TestLink.pointAt(context, TestLink.fresh("atr=").getPort(), 2000);
        try {
            IccReader.getInstance(context).init(IccReader.ICC_OPT_A);
            fail();
        } catch (ResultException expected) {
        }

        // Scripted status 6 turns KeyboardReader.flush into a StreamException.
        TestLink.pointAt(context, TestLink.scripted(6, new byte[0], false), 2000);
        try {
            KeyboardReader.getInstance(context).flush();
            fail();
        } catch (StreamException expected) {
        }

        TestLink.pointAt(context, TestLink.scripted(-301, new byte[0], false), 2000);
        try {
            ReaderController.getInstance(context).calcCmac(new byte[8]);
            fail();
        } catch (TransportException e) {
            // -301 lies inside the transport range and -300 just outside it.
            assertTrue(TransportException.isTransportError(-301));
            assertFalse(TransportException.isTransportError(-300));
        }
    }

    @Test
    public void malformedLateAndOversizedRepliesAreCommandErrors() throws Exception {
        // calcCmac expects eight bytes, so a nine-byte reply is an overflow.
        assertCommandError(TestLink.scripted(0, new byte[9], false), CommandException.CODE_OVERFLOW);
        // The same eight bytes with the scripted flag set are reported as a CRC error.
        assertCommandError(TestLink.scripted(0, new byte[8], true), CommandException.CODE_CRC_ERROR);
        // No status and no data means no reply at all, which times out.
        assertCommandError(TestLink.scripted(null, null, false), CommandException.CODE_TIMEOUT);
    }

    private void assertCommandError(int port, int code) throws Exception {
        // A short timeout of 300, so the no-reply case ends quickly.
        TestLink.pointAt(context, port, 300);
        try {
            ReaderController.getInstance(context).calcCmac(new byte[8]);
            fail();
        } catch (CommandException e) {
            assertEquals(code, e.errorCode);
        }
    }

    @Test
    public void emvKernelChecksLengths() throws Exception {
        try {
            // Thirteen digits are more than the twelve-digit amount holds, so setAmount refuses
            // them.
            EmvKernel.getInstance(context).setAmount("1234567890123", "0");
            fail();
        } catch (CodedException expected) {
        }
        byte[] tooLong = new byte[8];
        // The first four bytes hold the largest int as a length; getScriptResult reports
        // ERR_LENGTH_EXCEEDED rather than reading that many bytes.
        ByteUtil.writeInt(0x7FFFFFFF, tooLong, 0);
        TestLink.pointAt(context, TestLink.scripted(0, tooLong, false), 2000);
        assertLengthExceeded(() -> EmvKernel.getInstance(context).getScriptResult());
        // A negative status with two data bytes makes the enciphered TLV read report the same
        // length error.
        TestLink.pointAt(context, TestLink.scripted(-0x110001, new byte[] { 0x7F, 0 }, false), 2000);
        assertLengthExceeded(() -> EmvKernel.getInstance(context).getTlvData(0x57, CipherMode.SENSITIVE_CIPHER_MSKEY, (byte) 0));
    }

    /**
     * Like Runnable but allowed to throw, so lambdas and method references that throw checked
     * exceptions can be handed to assertLengthExceeded.
     */
    interface Call {
        void run() throws Exception;
    }

    private static void assertLengthExceeded(Call call) throws Exception {
        try {
            call.run();
            fail();
        } catch (CommandException e) {
            assertEquals(EmvKernel.ERR_LENGTH_EXCEEDED, e.errorCode);
        }
    }

    /**
     * Byte 0 is 1, byte 1 the kind, byte 2 the key's character count, then the key as ASCII; the
     * 48-character key makes a 51-byte request. The count cast keeps only the low 8 bits of the
     * length.
     */
    private static byte[] inject(int kind, String key) {
        byte[] data = new byte[3 + key.length()];
        data[0] = 1;
        data[1] = (byte) kind;
        data[2] = (byte) key.length();
        System.arraycopy(key.getBytes(StandardCharsets.US_ASCII), 0, data, 3, key.length());
        return data;
    }

    /**
     * Byte 0 is 7, byte 1 the mode (1 to encrypt and 0 to decrypt, as the test uses them), bytes 2
     * to 5 the digit count written by writeInt, then the digits as ASCII; 2048 digits give 2054
     * bytes.
     */
    private static byte[] des(int mode, String hex) {
        byte[] data = new byte[6 + hex.length()];
        data[0] = 7;
        data[1] = (byte) mode;
        ByteUtil.writeInt(hex.length(), data, 2);
        System.arraycopy(hex.getBytes(StandardCharsets.US_ASCII), 0, data, 6, hex.length());
        return data;
    }
}
