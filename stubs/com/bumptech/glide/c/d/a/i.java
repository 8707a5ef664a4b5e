// Stands in for the shrunk name of Glide's CircleCrop (4.8.0).
package com.bumptech.glide.c.d.a;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

public class i extends CircleCrop {
}
