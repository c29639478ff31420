// Stand-in for the native engine (not the real template renderer): DynEvaDirector's natives. Its
// replace items are the template's image assets, then its video assets; updateResource replaces
// them by position with each config's path, updateAudio sets the path of every audio asset. Player
// and producer work as the EvaDirector's (ShadowEvaDirector.Session).
package com.lorvinia.engine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.lorvinia.engine.ShadowEvaDirector.Session;
import com.lorvinia.engine.ShadowEvaModel.Template;
import com.lorvinia.pulse.eva.EvaModel;
import com.lorvinia.pulse.eva.EvaModel.DynReplaceItem;
import com.lorvinia.pulse.eva.EvaReplaceConfig;
import com.lorvinia.pulse.eva.dynamic.DynEvaDirector;

@Implements(DynEvaDirector.class)
public class ShadowDynEvaDirector {

    private static final String[] KINDS = {"image", "video"};

    @RealObject
    private DynEvaDirector real;

    @Implementation
    protected boolean nativeInit(EvaModel model) {
        return Session.open(real, model) != null;
    }

    @Implementation
    protected boolean nativeCreate(long handle) {
        return Handles.get(handle, Session.class) != null;
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Handles.release(handle);
    }

    @Implementation
    protected boolean nativeInitPlayer(long handle, DynEvaDirector.Player player) {
        return Session.bind(handle, player);
    }

    @Implementation
    protected boolean nativeInitProducer(long handle, DynEvaDirector.Producer producer) {
        return Session.bind(handle, producer);
    }

    @Implementation
    protected void nativeResetPlayer(long handle) {
        Session.unbind(handle, true);
    }

    @Implementation
    protected void nativeResetProducer(long handle) {
        Session.unbind(handle, false);
    }

    /** The image and video items, images first, each with a thumbnail made from its file by the model. */
    private static List<DynReplaceItem> items(Session s) {
        List<DynReplaceItem> items = new ArrayList<>();
        for (String kind : KINDS)
            for (DynReplaceItem item : Template.items(s.template, kind, DynReplaceItem.class)) {
                item.thumbnail = ReflectionHelpers.callInstanceMethod(s.model,
                        kind.equals("image") ? "getThumbnailForImage" : "getThumbnailForVideo",
                        ClassParameter.from(String.class, item.resPath));
                items.add(item);
            }
        return items;
    }

    @Implementation
    protected DynReplaceItem[] nativeGetReplaceItems(long handle) {
        Session s = Handles.get(handle, Session.class);
        return s == null ? null : items(s).toArray(new DynReplaceItem[0]);
    }

    @Implementation
    protected boolean nativeUpdateResource(long handle, ArrayList<EvaReplaceConfig.ImageOrVideo> configs) {
        Session s = Handles.get(handle, Session.class);
        if (s == null || configs == null)
            return false;
        List<String[]> targets = new ArrayList<>();
        for (String kind : KINDS)
            for (JSONObject n : s.template.nodes(kind))
                targets.add(new String[]{kind, n.optString("id")});
        boolean all = configs.size() <= targets.size();
        for (int i = 0; i < configs.size() && i < targets.size(); i++)
            all &= Template.update(s.template, targets.get(i)[0], targets.get(i)[1], configs.get(i).path, configs.get(i));
        return all;
    }

    @Implementation
    protected boolean nativeUpdateAudio(long handle, String audioPath) {
        Session s = Handles.get(handle, Session.class);
        boolean any = false;
        for (JSONObject n : s == null ? new ArrayList<JSONObject>() : s.template.nodes("audio"))
            any |= Template.update(s.template, "audio", n.optString("id"), audioPath, null);
        return any;
    }
}
