/*
 * Int constants that callers pass as the code argument of TerminalProtocol.transceive, which
 * writes them as the frame's two-byte command code. DisplayUi sends UI_BACKLIGHT and PedManager
 * sends PED_GET_VER. Within each group the low byte counts up from 0x01 without gaps, in
 * hexadecimal. The class holds nothing but these constants.
 */
package app.codec;

/**
 * Command codes of the terminal protocol: the high byte names the command group, the low byte
 * the command within it.
 */
public final class CommandCode {
    /**
     * Private and empty, so no instance can be made and callers use only the constants.
     */
    private CommandCode() {
    }

    // Base system: identity, clock, buzzer, power.
    public static final int BASE_PING = 0x0101;
    /**
     * Within a group each code is one more than the last: BASE_PING is 0x0101 and this is 0x0102.
     * The base group ends at 0x010D, its thirteenth command.
     */
    public static final int BASE_BEEP = 0x0102;
    public static final int BASE_BEEF = 0x0103;
    public static final int BASE_SLEEP = 0x0104;
    public static final int BASE_REBOOT = 0x0105;
    public static final int BASE_SET_DATETIME = 0x0106;
    public static final int BASE_GET_DATETIME = 0x0107;
    public static final int BASE_READ_SN = 0x0108;
    public static final int BASE_READ_EXSN = 0x0109;
    public static final int BASE_GET_RANDOM = 0x010A;
    public static final int BASE_BATTERY_CHECK = 0x010B;
    public static final int BASE_READ_VER_INFO = 0x010C;
    public static final int BASE_READ_TERM_INFO = 0x010D;

    // Data exchange with the terminal application, and CMAC.
    public static final int CMD_EXCHANGE_DATA = 0x0201;
    /**
     * TerminalProtocol writes this into a frame as the bytes 02 02, group byte first, through the
     * big-endian writeShort.
     */
    public static final int CMD_CALC_CMAC = 0x0202;

    // Keypad.
    public static final int KBD_GET_KEY = 0x0301;
    public static final int KBD_GET_STRING = 0x0302;
    public static final int KBD_GET_HZ_STRING = 0x0303;
    public static final int KBD_MUTE = 0x0304;
    public static final int KBD_HIT = 0x0305;
    public static final int KBD_FLUSH = 0x0306;
    public static final int KBD_BACKLIGHT = 0x0307;
    public static final int KBD_LOCK = 0x0308;
    /**
     * Last keypad code; the group holds nine commands, 0x0301 to 0x0309.
     */
    public static final int KBD_CHECK = 0x0309;

    // Contact card slot.
    public static final int ICC_INIT = 0x0401;
    public static final int ICC_CLOSE = 0x0402;
    public static final int ICC_ISOCOMMAND = 0x0403;
    public static final int ICC_AUTO_RESP = 0x0404;
    /**
     * Last contact-slot code, the fifth, before the EMV group begins at 0x0501.
     */
    public static final int ICC_DETECT = 0x0405;

    // EMV kernel.
    public static final int EMV_SET_PARAM = 0x0501;
    public static final int EMV_GET_PARAM = 0x0502;
    public static final int EMV_ADD_APP = 0x0503;
    public static final int EMV_GET_APP = 0x0504;
    public static final int EMV_DEL_APP = 0x0505;
    public static final int EMV_DEL_ALL_APP = 0x0506;
    public static final int EMV_ADD_CAPK = 0x0507;
    public static final int EMV_GET_CAPK = 0x0508;
    public static final int EMV_DEL_CAPK = 0x0509;
    public static final int EMV_DEL_ALL_CAPK = 0x050A;
    public static final int EMV_CHECK_CAPK = 0x050B;
    public static final int EMV_ADD_REVOC_LIST = 0x050C;
    public static final int EMV_DEL_REVOC_LIST = 0x050D;
    public static final int EMV_DEL_ALL_REVOC_LIST = 0x050E;
    public static final int EMV_SET_TLV_DATA = 0x050F;
    /**
     * Hexadecimal counting carries here: 0x050F plus one is 0x0510, so this is the sixteenth EMV
     * command.
     */
    public static final int EMV_GET_TLV_DATA = 0x0510;
    public static final int EMV_INIT_TLV_DATA = 0x0511;
    public static final int EMV_ADD_ICC_TAG = 0x0512;
    public static final int EMV_SET_MCK_PARAM = 0x0513;
    public static final int EMV_GET_MCK_PARAM = 0x0514;
    public static final int EMV_SET_TM_ECP_PARAM = 0x0515;
    public static final int EMV_SET_PCI_MODE_PARAM = 0x0516;
    public static final int EMV_SET_CONFIG_FLAG = 0x0517;
    public static final int EMV_SET_SCRIPT_PROC_METHOD = 0x0518;
    public static final int EMV_SWITCH_CLSS = 0x0519;
    public static final int EMV_SET_AMOUNT = 0x051A;
    public static final int EMV_APP_SELECT = 0x051B;
    public static final int EMV_READ_APP_DATA = 0x051C;
    public static final int EMV_CARD_AUTH = 0x051D;
    /**
     * This code travels in the frame as the two bytes 05 1E.
     */
    public static final int EMV_START_TRANS = 0x051E;
    public static final int EMV_PROC_TRANS = 0x051F;
    public static final int EMV_COMPLETE_TRANS = 0x0520;
    public static final int EMV_GET_SCRIPT_RESULT = 0x0521;
    public static final int EMV_GET_FINAL_APP_PARA = 0x0522;
    public static final int EMV_MOD_FINAL_APP_PARA = 0x0523;
    public static final int EMV_GET_LABEL_LIST = 0x0524;
    public static final int EMV_GET_CARD_ECB_BALANCE = 0x0525;
    public static final int EMV_APP_SELECT_FOR_LOG = 0x0526;
    public static final int EMV_READ_LOG_RECORD = 0x0527;
    public static final int EMV_GET_LOG_ITEM = 0x0528;
    public static final int EMV_GET_LOG_DATA = 0x0529;
    public static final int EMV_CLEAR_TRANS_LOG = 0x052A;
    public static final int EMV_READ_SINGLE_LOAD_LOG = 0x052B;
    public static final int EMV_GET_SINGLE_LOAD_LOG_ITEM = 0x052C;
    public static final int EMV_READ_ALL_LOAD_LOGS = 0x052D;
    /**
     * Highest EMV code, 0x052E: the group's forty-sixth command and the largest low byte of any
     * group.
     */
    public static final int EMV_READ_VER_INFO = 0x052E;

    // Display.
    public static final int UI_BACKLIGHT = 0x0601;

    // PIN entry device.
    public static final int PED_GET_VER = 0x0701;
}
