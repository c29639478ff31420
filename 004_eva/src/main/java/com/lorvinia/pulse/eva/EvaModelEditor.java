/*
 * Builds a native editor from an EvaModel's native handle and forwards text, image, video and
 * audio updates to it, with a frame rate for each media update. Every update passes the editor's
 * stored nativeHandle, which no Java statement here assigns. The native editor is released only in
 * finalize.
 */
package com.lorvinia.pulse.eva;

public class EvaModelEditor
{
    private long nativeHandle;

    /**
     * Holds the attached model so that it stays reachable, and its finalize cannot run, for as
     * long as this editor is reachable.
     */
    private EvaModel mModel;
    /**
     * A null model returns false with no native work and keeps the previous model, which the native
     * editor is still built on.
     */
    public boolean attachModel(EvaModel model)
    {
        if (model == null) return false;
        mModel = model;
        // mModel is replaced before the native call, so when create fails the new model is still
        // the one held on the Java side.
        return nativeCreate(mModel.getNativeHandle());
    }

    private native boolean nativeCreate(long modelHandle);
    private native void nativeRelease(long handle);

    private native boolean nativeUpdateText(long handle, String id, String text);
    private native boolean nativeUpdateImage(long handle, String id, String resPath, float frameRate);
    private native boolean nativeUpdateVideo(long handle, String id, String resPath, float frameRate);
    private native boolean nativeUpdateAudio(long handle, String id, String resPath, float frameRate);

    public boolean updateText(String id, String text) {
        return nativeUpdateText(nativeHandle, id, text);
    }

    public boolean updateImage(String id, String resPath, float frameRate) {
        return nativeUpdateImage(nativeHandle, id, resPath, frameRate);
    }

    public boolean updateVideo(String id, String resPath, float frameRate) {
        return nativeUpdateVideo(nativeHandle, id, resPath, frameRate);
    }

    public boolean updateAudio(String id, String resPath, float frameRate) {
        return nativeUpdateAudio(nativeHandle, id, resPath, frameRate);
    }


    /**
     * Releases through the stored handle only when the garbage collector finalizes this editor.
     */
    @Override
    protected void finalize() throws Throwable {
        nativeRelease(nativeHandle);
        super.finalize();
    }
}
