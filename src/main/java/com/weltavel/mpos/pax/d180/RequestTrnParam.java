/*
 * Collects the parameters of a terminal transaction request in public, mutable fields. The
 * constructors and the four Request… methods each assign a different subset of them: the shared
 * processing code, trace number, currency, language and time-out, plus fields for one transaction
 * kind, such as amount, bill and payment IDs, or mobile number and operator. Nothing is ever
 * cleared, so a field that a method skips keeps whatever an earlier call stored.
 */
package com.weltavel.mpos.pax.d180;

public class RequestTrnParam {
    public static final byte MANUAL_FLAG_ACTIVE = 0x1, MANUAL_FLAG_DEACTIVE = 0x0;
    public static final byte RECEIPT_MOBILE_ENABLE = 0x1, RECEIPT_MOBILE_DISABLE = 0x0;
    /**
     * Each operator constant is computed by decode once, when the class is initialised.
     */
    public static final String Taliya = decode("j2");
    public static final String MTN = decode("j4");
    public static final String MCI = decode("j7");
    public static final String RighTel = decode("j5");



    public String processingCode;
    public String amount;
    public String hasTip;
    public String traceNO;
    public String currency;
    public byte language;
    public int timeOutMs;

    public String billID;
    public String paymentID;
    public String mobileNo;
    public String operatorType;
    /**
     * Meant to hold the RECEIPT_MOBILE_ and MANUAL_FLAG_ constants; a fresh instance starts at 0,
     * which matches the disabled and deactive values.
     */
    public byte enableReceiptMobile;
    public byte manualFlag;



    // XORs each character with a repeating five-value key and interns the result.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int keyIndex = index % 5;
            // The key depends on index % 5: positions 0 to 4 use 90, 6, 1, 93 and 86, so index 7
            // uses 1. XOR undoes itself, so applying it twice returns the input.
            chars[index] = (char) (chars[index] ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 86 : 93 : 1 : 6 : 90));
        }
        return new String(chars).intern();
    }

    public RequestTrnParam(){

    }

    public RequestTrnParam(String processingCode, String amount, String hasTipShow, String traceNO, String currency, byte language, int timeOut){
        this.processingCode = processingCode;
        this.amount = amount;
        this.hasTip = hasTipShow;
        this.traceNO = traceNO;
        this.currency = currency;
        this.timeOutMs = timeOut;
        this.language = language;
    }

    /**
     * Repeats the seven-argument constructor's assignments on an existing instance.
     */
    public void RequestTrnParamGoods(String processingCode, String amount, String hasTipShow, String traceNO, String currency, byte language, int timeOut){
        this.processingCode = processingCode;
        this.amount = amount;
        this.hasTip = hasTipShow;
        this.traceNO = traceNO;
        this.currency = currency;
        this.timeOutMs = timeOut;
        this.language = language;
    }

    /**
     * Leaves amount and hasTip untouched, so a reused instance keeps a previous amount.
     */
    public void RequestTrnParamBalance(String processingCode, String traceNO, String currency, byte language, int timeOut){
        this.processingCode = processingCode;
        this.traceNO = traceNO;
        this.currency = currency;
        this.timeOutMs = timeOut;
        this.language = language;
    }
    public void RequestTrnParamTopUp(String processingCode, String amount, String mobileNo, String operatorType, String traceNo, String currency, byte manualFlag,
                              byte enableReceiptMobile, byte language, int timeOut){
        this.processingCode = processingCode;
        this.amount = amount;
        this.mobileNo = mobileNo;
        this.operatorType = operatorType;
        this.traceNO = traceNo;
        this.manualFlag = manualFlag;
        this.enableReceiptMobile = enableReceiptMobile;
        this.currency = currency;
        this.timeOutMs = timeOut;
        this.language = language;
    }

    /**
     * Sets manualFlag but not enableReceiptMobile, which keeps its earlier or default value.
     */
    public void RequestTrnParamBillPayment( String processingCode, String billID, String paymentID,
                                     String amount,String traceNO, String currency, byte manualFlag, byte language, int timeOut){
        this.processingCode = processingCode;
        this.amount = amount;
        this.billID = billID;
        this.paymentID = paymentID;
        this.manualFlag = manualFlag;
        this.traceNO = traceNO;
        this.currency = currency;
        this.timeOutMs = timeOut;
        this.language = language;
    }


}
