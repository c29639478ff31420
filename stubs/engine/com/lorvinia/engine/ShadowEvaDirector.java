// Stand-in for the native engine (not the real template renderer): EvaDirector's natives. A director
// keeps its own copy of the template with its replacements and mix weights; its player plays over
// the template's duration and reports each played frame to the director's frame listeners, and its
// producer exports that copy (ShadowEvaModel.Template.write) to the file its init names.
package com.lorvinia.engine;

import java.io.File;
import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.lorvinia.engine.ShadowEvaModel.Template;
import com.lorvinia.pulse.Player;
import com.lorvinia.pulse.Producer;
import com.lorvinia.pulse.eva.EvaDirector;
import com.lorvinia.pulse.eva.EvaModel;
import com.lorvinia.pulse.eva.EvaReplaceConfig;

@Implements(EvaDirector.class)
public class ShadowEvaDirector {

    /**
     * What an EvaDirector or DynEvaDirector handle holds: its model, its copy of the template, and
     * the player and producer bound to it.
     */
    public static final class Session {
        final Object director;
        final EvaModel model;
        final Template template;
        volatile Object player;
        Object producer;

        Session(Object director, EvaModel model, Template template) {
            this.director = director;
            this.model = model;
            this.template = template;
        }

        /** Opens a director on a copy of model's template; null if the model is not loaded. */
        static Session open(Object director, EvaModel model) {
            Template t = Template.of(model);
            Session s = t == null ? null : new Session(director, model, t.copy());
            if (s != null)
                Handles.attach(director, s);
            return s;
        }

        /** Binds a player or producer to the director behind handle; its shadow keeps the session. */
        static boolean bind(long handle, Object target) {
            Session s = Handles.get(handle, Session.class);
            if (s == null)
                return false;
            ReflectionHelpers.setField(Shadow.extract(target), "session", s);
            if (target instanceof Player)
                s.player = target;
            else
                s.producer = target;
            return true;
        }

        static void unbind(long handle, boolean player) {
            Session s = Handles.get(handle, Session.class);
            if (s == null)
                return;
            if (player)
                s.player = null;
            else
                s.producer = null;
        }

        static boolean openPlayer(Session s, Player real) {
            if (s == null || s.player != real)
                return false;
            ShadowPlayer.State state = ShadowPlayer.open(real, s.template.durationMs());
            if (s.director instanceof EvaDirector)
                state.onFrame = t -> {
                    if (s.player == real)
                        ReflectionHelpers.callInstanceMethod(s.director, "nativeCallOnFrameRendered",
                                ClassParameter.from(float.class, (float) t));
                };
            return true;
        }

        static boolean openProducer(Session s, Producer real, String output) {
            if (s == null || s.producer != real)
                return false;
            ShadowProducer.open(real, s.template.durationMs(), new File(output), s.template::write);
            return true;
        }
    }

    @RealObject
    private EvaDirector real;

    private static Template template(long handle) {
        Session s = Handles.get(handle, Session.class);
        return s == null ? null : s.template;
    }

    @Implementation
    protected boolean nativeInit(EvaModel model, String user_data_json) {
        Session s = Session.open(real, model);
        if (s != null && user_data_json != null && !user_data_json.isEmpty())
            s.template.json.put("user_data", user_data_json);
        return s != null;
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Handles.release(handle);
    }

    @Implementation
    protected boolean nativeInitPlayer(long handle, EvaDirector.Player player) {
        return Session.bind(handle, player);
    }

    @Implementation
    protected void nativeResetPlayer(long handle) {
        Session.unbind(handle, true);
    }

    @Implementation
    protected boolean nativeInitProducer(long handle, EvaDirector.Producer producer) {
        return Session.bind(handle, producer);
    }

    @Implementation
    protected void nativeResetProducer(long handle) {
        Session.unbind(handle, false);
    }

    @Implementation
    protected boolean nativeUpdateText(long handle, String id, String text) {
        return Template.update(template(handle), "text", id, text, null);
    }

    @Implementation
    protected boolean nativeUpdateImage(long handle, String id, String resPath, EvaReplaceConfig.ImageOrVideo conf) {
        return Template.update(template(handle), "image", id, resPath, conf);
    }

    @Implementation
    protected boolean nativeUpdateVideo(long handle, String id, String resPath, EvaReplaceConfig.ImageOrVideo conf) {
        return Template.update(template(handle), "video", id, resPath, conf);
    }

    @Implementation
    protected boolean nativeUpdateAudio(long handle, String id, String resPath, EvaReplaceConfig.Audio conf) {
        return Template.update(template(handle), "audio", id, resPath, conf);
    }

    @Implementation
    protected void nativeUpdateAudioMixWeight(long handle, double weight) {
        Template t = template(handle);
        if (t != null)
            t.mixWeight(null, weight);
    }

    @Implementation
    protected void nativeUpdateAudioMixWeightSeparate(long handle, String id, double weight) {
        Template t = template(handle);
        if (t != null)
            t.mixWeight(id, weight);
    }

    @Implementation
    protected boolean nativeGetSortedRenderTimes(long handle, ArrayList<EvaDirector.EvaRenderInfo> sorted_render_time) {
        Template t = template(handle);
        if (t != null)
            t.renderInfos(sorted_render_time);
        return t != null;
    }
}
