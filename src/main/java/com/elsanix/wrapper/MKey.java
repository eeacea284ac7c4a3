/*
 * Gson target for the mobile-key response, holding the key data string.
 */
package com.elsanix.wrapper;

import com.google.gson.annotations.Expose;

public class MKey {
    @Expose(serialize = false, deserialize = false)
    public String mkey_data;
}
