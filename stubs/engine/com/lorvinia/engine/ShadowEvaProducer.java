// Stand-in for the native engine (not the real encoders): EvaProducer's natives. The producer keeps
// replacements in its own copy of the template and exports that copy (ShadowEvaModel.Template.write)
// to the file init's resPath names.
package com.lorvinia.engine;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.engine.ShadowEvaModel.Template;
import com.lorvinia.pulse.eva.EvaModel;
import com.lorvinia.pulse.eva.EvaProducer;
import com.lorvinia.pulse.eva.EvaReplaceConfig;

/**
 * Encodes nothing: init needs a non-empty output path, copies the model's template and opens a run
 * of its duration whose export writes that copy through Template.write; updates touch only the
 * copy.
 */
@Implements(EvaProducer.class)
public class ShadowEvaProducer extends ShadowProducer {

    @RealObject
    private EvaProducer real;
    private Template template;

    @Implementation
    protected boolean nativeInit(String extraResPath, EvaModel model) {
        Template t = Template.of(model);
        if (t == null || extraResPath == null || extraResPath.isEmpty())
            return false;
        template = t.copy();
        open(real, template.durationMs(), new File(extraResPath), template::write);
        return true;
    }

    @Implementation
    protected boolean nativeUpdateText(long nativeHandle, String id, String text) {
        return Template.update(template, "text", id, text, null);
    }

    @Implementation
    protected boolean nativeUpdateImage(long nativeHandle, String id, String resPath, EvaReplaceConfig.ImageOrVideo config) {
        return Template.update(template, "image", id, resPath, config);
    }

    @Implementation
    protected boolean nativeUpdateVideo(long nativeHandle, String id, String resPath, EvaReplaceConfig.ImageOrVideo config) {
        return Template.update(template, "video", id, resPath, config);
    }

    @Implementation
    protected boolean nativeUpdateAudio(long nativeHandle, String id, String resPath, EvaReplaceConfig.Audio config) {
        return Template.update(template, "audio", id, resPath, config);
    }
}
