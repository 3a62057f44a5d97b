package com.scwang.smartrefresh.layout.header;

import android.content.Context;

/**
 * Stand-in for the 1.x ClassicsHeader, which no registry serves: the served 3.x header under the
 * 1.x name.
 */
public class ClassicsHeader extends com.scwang.smart.refresh.header.ClassicsHeader {

    public ClassicsHeader(Context context) {
        super(context);
    }
}
