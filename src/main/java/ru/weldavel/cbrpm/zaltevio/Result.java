/*
 * Holds a native call's error code, user handle and two output buffers in final fields, with each
 * buffer trimmed to its reported length.
 */
package ru.weldavel.cbrpm.zaltevio;

import java.util.Arrays;

public class Result {
    private final int errorCode;
    private final long userHandle;
    private final byte[] obuf1;
    private final byte[] obuf2;

    public Result(
            int errorCode, long userHandle,
            byte[] obuf1, int obuf1_len,
            byte[] obuf2, int obuf2_len
    ) {
        this.errorCode = errorCode;
        this.userHandle = userHandle;
        // Keeps only the first obuf1_len bytes, so a 16-byte buffer with length 5 becomes 5 bytes.
        // A null buffer or a length of zero or less gives null, so getOut1 can return null.
        if (obuf1 != null && obuf1_len > 0) {
            this.obuf1 = Arrays.copyOf(obuf1, obuf1_len);
        } else {
            this.obuf1 = null;
        }
        if (obuf2 != null && obuf2_len > 0) {
            this.obuf2 = Arrays.copyOf(obuf2, obuf2_len);
        } else {
            this.obuf2 = null;
        }
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public long getUserHandle() {
        return userHandle;
    }

    /**
     * Returns the stored array itself, so writes to it change this Result.
     */
    public byte[] getOut1() {
        return obuf1;
    }

    public byte[] getOut2() {
        return obuf2;
    }
}
