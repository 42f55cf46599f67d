// Stand-in for Glide's GlideBuilder (obfuscated "f"): holds the decode format option.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    /** Decode format. */
    public DecodeFormat g;
}
