/*
 * Three constants whose ordinals follow declaration order, with CLEAR first at 0.
 */
package app.codec;

/**
 * How the terminal protects the TLV data that {@link EmvKernel#getTlvData} reads.
 */
public enum CipherMode {
    CLEAR, SENSITIVE_CIPHER_DUKPTDES, SENSITIVE_CIPHER_MSKEY
}
