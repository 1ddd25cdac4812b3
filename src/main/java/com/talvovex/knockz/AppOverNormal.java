/*
 * The same black screen as AppOver, started by GestureDetector.showOverlayNormal.
 */
package com.talvovex.knockz;

public class AppOverNormal extends AppOver {
}
