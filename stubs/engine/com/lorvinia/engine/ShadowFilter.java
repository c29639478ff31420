// Stand-in for the native engine (not the real renderer): Filter's natives. A filter keeps its
// type name, config, properties and enable flag, and reads its state back as the holders parse it.
package com.lorvinia.engine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.Property;
import com.lorvinia.pulse.filter.Filter;
import com.lorvinia.pulse.filter.FilterContext;
import com.lorvinia.pulse.filter.filters.BubbleTextFilter;
import com.lorvinia.pulse.filter.filters.JigsawFilter;
import com.lorvinia.pulse.filter.filters.LorviniaImageFilter;
import com.lorvinia.pulse.filter.filters.LorviniaStickerFilter;
import com.lorvinia.pulse.filter.filters.SimpleTextFilter;

@Implements(Filter.class)
public class ShadowFilter {

    /** A named engine unit made in a pipe's context that keeps a copy of its last Config (filters, audio processors). */
    public static class Unit {
        public final String name;
        public ShadowConfig.Store config = new ShadowConfig.Store();

        public Unit(String name) {
            this.name = name;
        }
    }

    /** What a filter handle holds: besides its unit, its properties by field (as JSON values) and its flag. */
    public static class State extends Unit {
        public final Map<String, Object> properties = new HashMap<>();
        public boolean enabled = true;

        public State(String name) {
            super(name);
        }
    }

    @RealObject
    private Filter realFilter;

    /** Registers unit for real when ctx is a live context of contextKind and the name is not empty. */
    static boolean init(Object real, Object ctx, Class<?> contextKind, Unit unit) {
        if (Handles.stateOf(ctx, contextKind) == null || unit.name == null || unit.name.isEmpty())
            return false;
        Handles.attach(real, unit);
        return true;
    }

    /** Wraps an existing unit handle in real. */
    static boolean wrap(Object real, long handle) {
        if (Handles.get(handle, Unit.class) == null)
            return false;
        ReflectionHelpers.setField(real, "nativeHandle", handle);
        return true;
    }

    static boolean setConfig(long handle, Config config) {
        Unit u = Handles.get(handle, Unit.class);
        if (u == null || config == null)
            return false;
        u.config = ShadowConfig.copy(ShadowConfig.storeOf(config));
        return true;
    }

    static Config getConfig(long handle) {
        Unit u = Handles.get(handle, Unit.class);
        return ShadowConfig.newConfig(u == null ? null : u.config);
    }

    @Implementation
    protected boolean nativeInit(FilterContext ctx, String className) {
        return init(realFilter, ctx, ShadowFilterPipe.Context.class, new State(className));
    }

    @Implementation
    protected boolean nativeInitImpl(FilterContext ctx, long handle) {
        return wrap(realFilter, handle);
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Handles.release(handle);
    }

    @Implementation
    protected boolean nativeSetConfig(long handle, Config param) {
        return setConfig(handle, param);
    }

    @Implementation
    protected Config nativeGetConfig(long handle) {
        return getConfig(handle);
    }

    @Implementation
    protected boolean nativeSetProperty(long handle, String fieldName, Property param) {
        State s = Handles.get(handle, State.class);
        if (s == null || fieldName == null || param == null)
            return false;
        s.properties.put(fieldName, ShadowProperty.valueOf(param));
        return true;
    }

    @Implementation
    protected Property nativeGetProperty(long handle, String fieldName) {
        State s = Handles.get(handle, State.class);
        Object value = s == null ? null : readBack(s, fieldName);
        return value == null ? null : ShadowProperty.newProperty(value);
    }

    @Implementation
    protected void nativeSetEnable(long handle, boolean enable) {
        State s = Handles.get(handle, State.class);
        if (s != null)
            s.enabled = enable;
    }

    private static Object readBack(State s, String field) {
        Object value = s.properties.get(field);
        if (value == null && BubbleTextFilter.PROP_INTERACTION_INFO.equals(field))
            return interactionInfo(s);
        // An image effect's parameters read back as their arguments, flat.
        if (LorviniaImageFilter.TYPE_NAME.equals(s.name) && value instanceof JSONObject
                && ((JSONObject) value).has("args"))
            return ((JSONObject) value).get("args");
        return value;
    }

    /** The layout the filter's parameters give; nothing is drawn, so boxes measure nothing. */
    private static Object interactionInfo(State s) {
        if (JigsawFilter.TYPE_NAME.equals(s.name))
            return jigsawModel(s.config);
        Object set = s.properties.get(BubbleTextFilter.PROP_PARAM);
        if (!(set instanceof JSONObject))
            return null;
        JSONObject p = (JSONObject) set;
        JSONObject info = new JSONObject().put("siz", new JSONArray().put(0).put(0));
        switch (s.name) {
            case LorviniaStickerFilter.TYPE_NAME:
                JSONObject pzr = p.optJSONObject("pzr");
                return pzr == null ? info : info.put("pos", pzr.opt("p")).put("rot", pzr.opt("r"));
            case SimpleTextFilter.TYPE_NAME:
                return info.put("pos", p.opt("txt-pos")).put("rot", p.opt("txt-rotate"));
            case BubbleTextFilter.TYPE_NAME:
                return info.put("pos", p.opt("txt-pos")).put("rot", p.opt("txt-rotate"))
                        .put("scale", p.opt("txt-scale")).put("rects", new JSONArray());
            default:
                return null;
        }
    }

    /** The Jigsaw model the config names: inline JSON (model-type 2) or a file's (model-type 1). */
    private static Object jigsawModel(ShadowConfig.Store config) {
        Object type = config.values.get(JigsawFilter.CONFIG_MODEL_TYPE);
        try {
            if (type instanceof Double && (Double) type == JigsawFilter.TYPE_JSON)
                return new JSONObject(String.valueOf(config.values.get(JigsawFilter.CONFIG_MODEL_JSON)));
            if (type instanceof Double && (Double) type == JigsawFilter.TYPE_FILE)
                return new JSONObject(new String(Files.readAllBytes(Paths.get(String.valueOf(
                        config.values.get(JigsawFilter.CONFIG_MODEL_PATH)))), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
        return null;
    }
}
