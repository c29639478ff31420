// Stand-in for the outside support library's float size: only the members this project calls.
package org.lasque.tusdkpulse.core.struct;

public class TuSdkSizeF {

    public float width;
    public float height;

    public TuSdkSizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
