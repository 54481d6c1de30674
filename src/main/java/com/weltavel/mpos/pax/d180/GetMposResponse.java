/*
 * Plain holder for the fields of one card transaction result, all stored as strings. The
 * constructor and each Response method overwrite only their own subset of fields. Fields outside
 * that subset keep whatever they held, so an instance reused across transaction kinds can carry
 * values from an earlier call.
 */
package com.weltavel.mpos.pax.d180;

public class GetMposResponse {
    public String maskPan;
    public String ksn;
    public String pinBlk;
    public String amount;

    public String tip;
    public String date;
    public String time;
    public String data;

    public String billID;
    public String payId;
    public String topUpMobileNo;

    public GetMposResponse() {

    }

    /**
     * The argument order differs from the field order: ksn, date, time, pinBlk, data, maskPan,
     * tip, amount.
     */
    public GetMposResponse(String ksn, String date, String time, String pinBlk, String data, String maskPan, String tip,
            String amount) {
        this.ksn = ksn;
        this.date = date;
        this.time = time;
        this.pinBlk = pinBlk;
        this.data = data;
        this.maskPan = maskPan;
        this.tip = tip;
        this.amount = amount;
    }

    /**
     * Sets only the six fields that every response kind shares; tip, amount and the bill and
     * top-up fields are left untouched.
     */
    public void ResponseBalance(String ksn, String date, String time, String pinBlk, String data, String maskPan) {
        this.ksn = ksn;
        this.date = date;
        this.time = time;
        this.pinBlk = pinBlk;
        this.data = data;
        this.maskPan = maskPan;
    }

    /**
     * Adds billID, payId and amount to the shared six fields, while tip and topUpMobileNo stay as
     * they were.
     */
    public void ResponseBill(String ksn, String date, String time, String pinBlk, String data, String maskPan,
            String billID, String payId, String amount) {
        this.ksn = ksn;
        this.date = date;
        this.time = time;
        this.pinBlk = pinBlk;
        this.data = data;
        this.maskPan = maskPan;
        this.billID = billID;
        this.payId = payId;
        this.amount = amount;
    }

    /**
     * Takes the same fields in the same order as the eight-argument constructor, so an existing
     * instance can be refilled.
     */
    public void ResponseGOODSAndSERVICE(String ksn, String date, String time, String pinBlk, String data, String maskPan, String tip,
                                        String amount) {
        this.ksn = ksn;
        this.date = date;
        this.time = time;
        this.pinBlk = pinBlk;
        this.data = data;
        this.maskPan = maskPan;
        this.tip = tip;
        this.amount = amount;
    }

    public void ResponseTopUP(String ksn, String date, String time, String pinBlk, String data, String maskPan, String amount,
                              String topUpMobileNo) {
        this.ksn = ksn;
        this.date = date;
        this.time = time;
        this.pinBlk = pinBlk;
        this.data = data;
        this.maskPan = maskPan;
        this.amount = amount;
        this.topUpMobileNo = topUpMobileNo;
    }
}
