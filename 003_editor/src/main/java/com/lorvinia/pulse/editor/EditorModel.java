/*
 * Wraps a native editor model that is either loaded from a path or adopted from an existing native
 * model, and dumps it for debugging right after init. Native code can call back into
 * nativeCallPathProcess so that an optional delegate may rewrite paths found in the model. Without
 * a delegate, each path comes back unchanged. save writes the model to a file, and finalize
 * releases the native handle.
 */
package com.lorvinia.pulse.editor;

public class EditorModel
{
	final String TAG = "editor.EditorModel";
	private long nativeHandle;

    public static interface EditorModelDelegate
    {
        /**
         * Receives the node tag, the attribute name and the current path; the string it returns
         * replaces that path.
         */
        String modelPathProcess(String nodeTag, String attrName, String path);
    }

    /**
     * Read at each callback, so setting it affects later native calls; leaving it null keeps every
     * path as given.
     */
    private EditorModelDelegate mModelDelegate;

    public void setModelDelegate(EditorModelDelegate delegate) {
        this.mModelDelegate = delegate;
    }

	public EditorModel(String path) {
        nativeInitPath(path);
        // Runs right after init on the handle that init is expected to have set.
        nativeDebugDump(nativeHandle);
    }

	protected EditorModel(long model) {
        nativeInitImpl(model);
        nativeDebugDump(nativeHandle);
    }
    
	@Override
    protected void finalize() throws Throwable {
        nativeRelease(nativeHandle);
        super.finalize();
    }

    private native int nativeModifyClipPath(long model);
    private native boolean nativeInitPath(String path);
    private native boolean nativeInitImpl(long model);
    private native void nativeRelease(long model);
    private native void nativeDebugDump(long model);
    private native boolean nativeSave(long model, String filepath);
    
    // called from native code; lets the delegate rewrite a path
    private String nativeCallPathProcess(String nodeTag, String attrName, String path) {
        if (mModelDelegate != null) {
            return mModelDelegate.modelPathProcess(nodeTag, attrName, path);
        }
        else {
            return path;
        }
    }

    /**
     * Returns the native int result as is.
     */
    public int modifyClipPath() {
        return nativeModifyClipPath(nativeHandle);
    }

    /**
     * save model to local path
     * @param path destination path
     * @return true if save succeeds
     */
    public boolean save(String path) {
        return nativeSave(nativeHandle, path);
    }

}
