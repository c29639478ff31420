// Stand-in for the native engine (not the real template renderer): EvaPlayer's natives. The player
// plays over the template's duration and keeps replacements in its own copy of the template.
package com.lorvinia.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.engine.ShadowEvaModel.Template;
import com.lorvinia.pulse.eva.EvaModel;
import com.lorvinia.pulse.eva.EvaPlayer;
import com.lorvinia.pulse.eva.EvaReplaceConfig;

/**
 * Renders nothing: init copies the model's template and opens a timeline of its duration, and
 * updates only record replacements in that private copy, so the model itself is unchanged.
 */
@Implements(EvaPlayer.class)
public class ShadowEvaPlayer extends ShadowPlayer {

    @RealObject
    private EvaPlayer real;
    private Template template;

    @Implementation
    protected boolean nativeInit(EvaModel model) {
        Template t = Template.of(model);
        if (t == null)
            return false;
        template = t.copy();
        open(real, template.durationMs());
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
