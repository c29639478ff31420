/*
 * Owns a native filter pipeline and a Java map of the Filter objects added to it by integer id.
 * Filters enter the map only after the native add succeeds and leave it only after the native
 * delete succeeds. `clearFilters` and `destroy` release every mapped filter before touching the
 * native list. `process` runs one image through the pipeline with an optional detection result and
 * returns the Image produced by native code.
 */
package com.lorvinia.pulse.filter;

import com.lorvinia.pulse.filter.detector.DetectResult;
import com.lorvinia.pulse.utils.DeviceInfo;

import java.util.HashMap;

public class FilterPipe {
    private final String TAG = "FilterPipe";

    private FilterContext mCtx;
    /**
     * Keyed by id. A repeated id replaces the earlier Filter in the map.
     */
    private HashMap<Integer, Filter> mFilters = new HashMap<Integer, Filter>();
    private long nativeHandle;

    public FilterPipe() {
    }

    public void destroy() {
        // Each Java filter is released before the map is emptied, as in clearFilters.
        for (Filter f : mFilters.values())
            f.release();
        mFilters.clear();
        // The native pipeline is released last, after every mapped filter has been released.
        nativeRelease(nativeHandle);
    }

    public boolean create(){
        return nativeInit();
    }

    public FilterContext getContext() {
        // Cached after the first non-null native result. A null result is fetched again next time.
        if (mCtx != null)
            return mCtx;
        mCtx = nativeGetContext(nativeHandle);
        return mCtx;
    }

    public boolean addFilter(int id, Filter handler) {
        boolean ret = false;
        if (nativeAddFilter(nativeHandle, id, handler)) {
            // Added only after the native pipeline accepted the filter, so the map mirrors the
            // native registrations.
            mFilters.put(id, handler);
            ret = true;
        }
        return ret;
    }

    public boolean deleteFilter(int id) {
        boolean ret = false;
        if (nativeDeleteFilter(nativeHandle, id)) {
            // A failed native delete leaves the Java entry in place.
            mFilters.remove(Integer.valueOf(id));
            ret = true;
        }
        return ret;
    }

    public Filter getFilter(int id) {
        // Returns null for an id that is unknown or deleted.
        return mFilters.get(id);
    }

   public void clearFilters() {
        for (Filter f : mFilters.values())
            f.release();
        // Filters are released while still attached natively. The native list is cleared next,
        // then the map.
        nativeClearFilters(nativeHandle);
        mFilters.clear();
    }

    public Image process(Image fbImage, DetectResult detectResult) {
        // A null result is passed as handle 0. The fence-sync flag is read from DeviceInfo on
        // every call.
        return nativeProcess(nativeHandle, fbImage, detectResult == null ? 0 : detectResult.getNativeHandle(), DeviceInfo.getInstance().supportFenceSync);
    }

    private native boolean nativeInit();

    private native void nativeRelease(long handle);

    private native FilterContext nativeGetContext(long handle);

    private native boolean nativeAddFilter(long handle, int id, Filter handler);

    private native boolean nativeDeleteFilter(long handle, int id);

    private native Image nativeProcess(long handle, Image image, long detector, boolean supportFenceSync);

    private native void nativeClearFilters(long handle);
 }
