/*
 * A JSONBeanFrm bean whose only field, code, holds the result code of the reply.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import com.elvenor.advlib.__remote__.core.coreutils.JSONBeanFrm;

/**
 * The JSON reply of a coin activation.
 */
public class ResponseBody extends JSONBeanFrm {
    public int code;

    /**
     * @return 1 coins added, 2 already claimed
     */
    public int getCode() {
        return code;
    }
}
