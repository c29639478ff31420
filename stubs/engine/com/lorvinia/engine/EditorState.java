// Stand-in for the native engine (not the real editor, renderer or codecs): the video editor's
// timeline that the editor part's shadows share. An editor keeps its OpenConfig and a video and an
// audio composition; every node (composition, layer, clip or effect) keeps its type, config,
// properties, effects, children (a layer's clips by position, a composition's layers by z) and
// transitions. Durations and stream infos are computed from the clips' configs and their sources'
// track formats (MediaExtractor); a saved model is this state as JSON.
package com.lorvinia.engine;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.LongFunction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.lorvinia.pulse.AudioStreamInfo;
import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.Player;
import com.lorvinia.pulse.Producer;
import com.lorvinia.pulse.Property;
import com.lorvinia.pulse.StreamInfo;
import com.lorvinia.pulse.VideoStreamInfo;
import com.lorvinia.pulse.editor.ClipLayer;
import com.lorvinia.pulse.editor.EditorContext;
import com.lorvinia.pulse.editor.EditorModel;
import com.lorvinia.pulse.editor.Effects;
import com.lorvinia.pulse.editor.Layer;
import com.lorvinia.pulse.editor.Model;
import com.lorvinia.pulse.editor.VideoEditor;
import com.lorvinia.pulse.editor.clips.AnimationTextClip;
import com.lorvinia.pulse.editor.clips.BubbleTextClip;
import com.lorvinia.pulse.editor.clips.Text2DClip;
import com.lorvinia.pulse.editor.effects.CanvasResizeEffect;
import com.lorvinia.pulse.editor.effects.VideoMatteEffect;

public final class EditorState {

    /** Config keys that hold a path, offered to the model's path process. */
    private static final String[] PATH_KEYS = {"path", "font-dir", "model"};

    final VideoEditor.OpenConfig cfg = new VideoEditor.OpenConfig();
    Node video = new Node(Node.COMP, "v:COMPOSITION", this);
    Node audio = new Node(Node.COMP, "a:COMPOSITION", this);
    /** The timeline's length (ms) at the last build; -1 before it, when initial_duration stands. */
    private long mBuilt = -1;
    Player player;
    Producer producer;

    EditorState(VideoEditor.OpenConfig c) {
        setConfig(c);
    }

    void setConfig(VideoEditor.OpenConfig c) {
        cfg.width = c.width;
        cfg.height = c.height;
        cfg.framerate = c.framerate;
        cfg.channels = c.channels;
        cfg.sample_rate = c.sample_rate;
        cfg.initial_duration = c.initial_duration;
    }

    EditorState copy() {
        EditorState out = new EditorState(cfg);
        out.video = video.copy(out);
        out.audio = audio.copy(out);
        out.mBuilt = mBuilt;
        return out;
    }

    void build() {
        mBuilt = Math.max(video.duration(), audio.duration());
    }

    long duration() {
        return mBuilt >= 0 ? mBuilt : cfg.initial_duration;
    }

    /** Forgets the player or producer real is bound to, stopping its clock or writer; returns null. */
    static <T> T unbind(Object real) {
        Object state = real == null ? null : Handles.release(Handles.of(real));
        if (state instanceof ShadowPlayer.State)
            ((ShadowPlayer.State) state).release();
        if (state instanceof ShadowProducer.State)
            ((ShadowProducer.State) state).release();
        return null;
    }

    /** The timeline within [start, end) ms as plain text, a line per clip: comp z from to type path. */
    String render(long start, long end) {
        StringBuilder out = new StringBuilder();
        for (Node comp : new Node[] {video, audio}) {
            for (Map.Entry<Integer, Node> layer : comp.children.entrySet()) {
                long t = layer.getValue().number(Layer.CONFIG_START_POS, 0);
                for (Node clip : layer.getValue().children.values()) {
                    long d = clip.duration(), from = Math.max(t, start), to = Math.min(t + d, end);
                    t += d;
                    if (from < to)
                        out.append(comp.type).append(' ').append(layer.getKey()).append(' ').append(from).append(' ')
                                .append(to).append(' ').append(clip.type).append(' ')
                                .append(clip.config.values.getOrDefault("path", "-")).append('\n');
                }
            }
        }
        return out.toString();
    }

    JSONObject toJson() {
        return new JSONObject().put("width", cfg.width).put("height", cfg.height).put("framerate", cfg.framerate)
                .put("channels", cfg.channels).put("sample_rate", cfg.sample_rate)
                .put("initial_duration", cfg.initial_duration).put("video", video.toJson()).put("audio", audio.toJson());
    }

    static EditorState fromJson(JSONObject j) {
        VideoEditor.OpenConfig c = new VideoEditor.OpenConfig();
        c.width = j.getInt("width");
        c.height = j.getInt("height");
        c.framerate = j.getInt("framerate");
        c.channels = j.getInt("channels");
        c.sample_rate = j.getInt("sample_rate");
        c.initial_duration = j.getLong("initial_duration");
        EditorState s = new EditorState(c);
        s.video = Node.fromJson(j.getJSONObject("video"), s);
        s.audio = Node.fromJson(j.getJSONObject("audio"), s);
        return s;
    }

    // ---- helpers the editor part's shadows share ----

    /** The editor a context names, or null. */
    static EditorState of(EditorContext ctx) {
        return Handles.stateOf(ctx, EditorState.class);
    }

    static Node node(long handle) {
        return Handles.get(handle, Node.class);
    }

    /** Calls make with a short-lived handle to state, as native code passes its pointers. */
    static <T> T withHandle(Object state, LongFunction<T> make) {
        long handle = Handles.put(state);
        try {
            return make.apply(handle);
        } finally {
            Handles.release(handle);
        }
    }

    /** Binds real to a new node of kind and type in ctx's editor; false for a dead context or no type. */
    static boolean create(Object real, EditorContext ctx, int kind, String type) {
        EditorState editor = of(ctx);
        return editor != null && type != null && bind(real, ctx, new Node(kind, type, editor));
    }

    /** Binds real (a Clip, Layer or Effect) to node: its handle, type name and effect list. */
    static boolean bind(Object real, EditorContext ctx, Node node) {
        if (node == null)
            return false;
        Handles.attach(real, node);
        ReflectionHelpers.setField(real, "mTypeName", node.type);
        if (node.kind != Node.EFFECT)
            ReflectionHelpers.setField(real, "mEffects", withHandle(node.effects, h -> new Effects(ctx, h)));
        return true;
    }

    /** Binds real to the existing node of kind that handle names, as native code wraps its pointers. */
    static boolean bindTo(Object real, EditorContext ctx, long handle, int kind) {
        Node n = node(handle);
        return n != null && n.kind == kind && bind(real, ctx, n);
    }

    /** Binds real to a new handle for the state of kind that handle names; false if there is none. */
    static boolean adopt(Object real, long handle, Class<?> kind) {
        Object state = Handles.get(handle, kind);
        if (state != null)
            Handles.attach(real, state);
        return state != null;
    }

    /** Puts child (a node of childKind) at key under parent (a node of parentKind). */
    static boolean putChild(long parent, int parentKind, int key, Object child, int childKind) {
        Node p = node(parent), c = Handles.stateOf(child, Node.class);
        if (p == null || p.kind != parentKind || c == null || c.kind != childKind)
            return false;
        p.children.put(key, c);
        return true;
    }

    static boolean removeChild(long parent, int key) {
        Node p = node(parent);
        return p != null && p.children.remove(key) != null;
    }

    static boolean swapChildren(long parent, int a, int b) {
        Node p = node(parent);
        return p != null && p.swap(a, b);
    }

    /** A copy, for ctx's editor, of the node model holds if it is of kind; else null. */
    static Node fromModel(EditorContext ctx, Model model, int kind) {
        EditorState editor = of(ctx);
        Node src = Handles.stateOf(model, Node.class);
        return editor == null || src == null || src.kind != kind ? null : src.copy(editor);
    }

    static boolean setConfig(long handle, Config config) {
        Node n = node(handle);
        ShadowConfig.Store store = ShadowConfig.storeOf(config);
        if (n == null || store == null)
            return false;
        n.config = ShadowConfig.copy(store);
        return true;
    }

    static Config getConfig(long handle) {
        Node n = node(handle);
        return n == null ? null : ShadowConfig.newConfig(n.config);
    }

    static boolean setProperty(long handle, String path, Property property) {
        Node n = node(handle);
        ShadowProperty.Value value = Handles.stateOf(property, ShadowProperty.Value.class);
        if (n == null || path == null || value == null)
            return false;
        n.props.put(path, value.v);
        return true;
    }

    static Property getProperty(long handle, String path) {
        Node n = node(handle);
        JSONObject info = n != null && Layer.PROP_INTERACTION_INFO.equals(path) ? n.interactionInfo() : null;
        if (info != null)
            return ShadowProperty.newProperty(info);
        return n == null || !n.props.containsKey(path) ? null : ShadowProperty.newProperty(n.props.get(path));
    }

    static Model getModel(long handle) {
        Node n = node(handle);
        return n == null ? null : withHandle(n.copy(n.editor), h -> ReflectionHelpers.callConstructor(Model.class,
                ClassParameter.from(String.class, n.type), ClassParameter.from(long.class, h)));
    }

    static boolean setModel(long handle, Model model) {
        Node n = node(handle);
        Node src = Handles.stateOf(model, Node.class);
        if (n == null || src == null || n.kind != src.kind || !n.type.equals(src.type))
            return false;
        n.assign(src);
        return true;
    }

    static boolean activate(long handle, boolean active) {
        Node n = node(handle);
        if (n != null)
            n.active = active;
        return n != null;
    }

    static StreamInfo streamInfo(long handle, boolean origin) {
        Node n = node(handle);
        return n == null || n.kind == Node.EFFECT ? null : n.streamInfo(origin);
    }

    /** A composition, layer, clip or effect of the timeline. */
    static final class Node {
        static final int CLIP = 0, LAYER = 1, COMP = 2, EFFECT = 3;

        final int kind;
        final String type;
        final EditorState editor;
        ShadowConfig.Store config = new ShadowConfig.Store();
        final Map<String, Object> props = new LinkedHashMap<>();
        boolean active = true;
        final TreeMap<Integer, Node> effects = new TreeMap<>();
        /** A layer's clips by position, a composition's layers by z. */
        final TreeMap<Integer, Node> children = new TreeMap<>();
        final TreeMap<Integer, ClipLayer.Transition> transitions = new TreeMap<>();

        Node(int kind, String type, EditorState editor) {
            this.kind = kind;
            this.type = type;
            this.editor = editor;
        }

        Node copy(EditorState to) {
            Node n = new Node(kind, type, to);
            n.assign(this);
            return n;
        }

        /** Replaces this node's content with a deep copy of src's. */
        void assign(Node src) {
            config = ShadowConfig.copy(src.config);
            props.clear();
            props.putAll(src.props);
            active = src.active;
            effects.clear();
            src.effects.forEach((k, v) -> effects.put(k, v.copy(editor)));
            children.clear();
            src.children.forEach((k, v) -> children.put(k, v.copy(editor)));
            transitions.clear();
            src.transitions.forEach((k, v) -> transitions.put(k, new ClipLayer.Transition(v.duration, v.name)));
        }

        boolean swap(int a, int b) {
            if (!children.containsKey(a) || !children.containsKey(b))
                return false;
            children.put(a, children.put(b, children.get(a)));
            return true;
        }

        /** Moves the child at pos to target's place in the order; the others keep their order. */
        boolean move(int pos, int target) {
            List<Integer> keys = new ArrayList<>(children.keySet());
            List<Node> order = new ArrayList<>(children.values());
            int from = keys.indexOf(pos), to = keys.indexOf(target);
            if (from < 0 || to < 0)
                return false;
            order.add(to, order.remove(from));
            for (int i = 0; i < keys.size(); i++)
                children.put(keys.get(i), order.get(i));
            return true;
        }

        long number(String key, long otherwise) {
            Object v = config.values.get(key);
            return v instanceof Double ? ((Double) v).longValue() : otherwise;
        }

        /** ms: a composition's longest layer; a layer's start plus its clips; a clip's trim or source. */
        long duration() {
            long d = kind == LAYER ? number(Layer.CONFIG_START_POS, 0) : 0;
            if (kind == COMP)
                for (Node n : children.values())
                    d = Math.max(d, n.duration());
            else if (kind == LAYER)
                for (Node n : children.values())
                    d += n.duration();
            else
                d = number("trim-duration", Math.max(0, originDuration() - number("trim-start", 0)));
            return d;
        }

        private long originDuration() {
            MediaFormat f = source();
            return f != null && f.containsKey(MediaFormat.KEY_DURATION) ? f.getLong(MediaFormat.KEY_DURATION) / 1000
                    : number("duration", 0);
        }

        private boolean isAudio() {
            Node first = kind == LAYER && !children.isEmpty() ? children.firstEntry().getValue() : this;
            return first.type.startsWith("a:");
        }

        /** The track of the clip's "path" of its own kind (video/audio), or null. */
        private MediaFormat source() {
            Object path = kind == CLIP ? config.values.get("path") : null;
            if (!(path instanceof String))
                return null;
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource((String) path);
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat f = extractor.getTrackFormat(i);
                    String mime = f.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith(isAudio() ? "audio/" : "video/"))
                        return f;
                }
            } catch (Exception e) {
                // an unreadable source has no tracks
            } finally {
                extractor.release();
            }
            return null;
        }

        /** From the source's track where there is one, else from the editor's OpenConfig. */
        StreamInfo streamInfo(boolean origin) {
            MediaFormat f = source();
            StreamInfo info;
            if (isAudio()) {
                AudioStreamInfo a = new AudioStreamInfo();
                a.channels = intOf(f, MediaFormat.KEY_CHANNEL_COUNT, editor.cfg.channels);
                a.sampleRate = intOf(f, MediaFormat.KEY_SAMPLE_RATE, editor.cfg.sample_rate);
                info = a;
            } else {
                VideoStreamInfo v = new VideoStreamInfo();
                v.width = intOf(f, MediaFormat.KEY_WIDTH, editor.cfg.width);
                v.height = intOf(f, MediaFormat.KEY_HEIGHT, editor.cfg.height);
                v.framerate = f != null && f.containsKey(MediaFormat.KEY_FRAME_RATE)
                        ? f.getNumber(MediaFormat.KEY_FRAME_RATE).doubleValue() : editor.cfg.framerate;
                info = v;
            }
            info.duration = origin && kind == CLIP ? originDuration() : duration();
            if (info instanceof AudioStreamInfo)
                ((AudioStreamInfo) info).sampleCount = (int) (info.duration * ((AudioStreamInfo) info).sampleRate / 1000);
            return info;
        }

        private static int intOf(MediaFormat f, String key, int otherwise) {
            return f != null && f.containsKey(key) ? f.getInteger(key) : otherwise;
        }

        /**
         * The interaction info of a layer (from its overlay's pan/zoom/rotate), a text clip, a bubble text
         * clip, a canvas resize effect (from its pan/zoom/rotate) or a matte, from the parameters set, each
         * missing one at its holder's default; null for other nodes. Boxes are the canvas size times the
         * zoom or text scale, at the position (0 to 1) and rotation given.
         */
        JSONObject interactionInfo() {
            Object set = props.get(kind == LAYER ? Layer.PROP_OVERLAY : Text2DClip.PROP_PARAM);
            JSONObject p = set instanceof JSONObject ? (JSONObject) set : new JSONObject();
            if (kind == LAYER || (kind == EFFECT && type.equals(CanvasResizeEffect.TYPE_NAME))) {
                JSONObject pzr = p.has("pzr") ? p.getJSONObject("pzr") : new JSONObject();
                double zoom = pzr.optDouble("z", 1);
                return box(zoom, zoom, pzr.optJSONArray("p"), pzr.optDouble("r", 0));
            }
            switch (type) {
                case Text2DClip.TYPE_NAME:
                case AnimationTextClip.TYPE_NAME: {
                    JSONArray scale = p.optJSONArray("txt-scale");
                    return box(scale == null ? 1 : scale.optDouble(0, 1), scale == null ? 1 : scale.optDouble(1, 1),
                            p.optJSONArray("txt-pos"), p.optDouble("txt-rotate", 0));
                }
                case BubbleTextClip.TYPE_NAME: {
                    // One item a text, the box's rows from top to bottom, as [left, top, width, height].
                    double scale = p.optDouble("txt-scale", 1);
                    JSONObject info = box(scale, scale, p.optJSONArray("txt-pos"), p.optDouble("txt-rotate", 0));
                    JSONArray texts = p.has("texts") ? p.getJSONArray("texts") : new JSONArray();
                    double w = editor.cfg.width * scale, h = editor.cfg.height * scale;
                    double left = info.getJSONArray("pos").getDouble(0) * editor.cfg.width - w / 2;
                    double top = info.getJSONArray("pos").getDouble(1) * editor.cfg.height - h / 2;
                    JSONArray items = new JSONArray();
                    for (int i = 0; i < texts.length(); i++)
                        items.put(new JSONObject().put("text", texts.getString(i)).put("rect", new JSONArray()
                                .put(left).put(top + i * h / texts.length()).put(w).put(h / texts.length())));
                    return info.put("scale", scale).put("items", items);
                }
                case VideoMatteEffect.TYPE_NAME: {
                    JSONObject info = new JSONObject().put("center-x", p.optDouble("center-x", 0))
                            .put("center-y", p.optDouble("center-y", 0)).put("rotate", p.optDouble("rotate", 0))
                            .put("diff", p.optDouble("diff", 0)).put("invert", p.optBoolean("invert", false));
                    for (String key : new String[] {"size-x", "size-y", "radius", "scale"})
                        if (p.has(key))
                            info.put(key, p.get(key));
                    return info;
                }
                default:
                    return null;
            }
        }

        private JSONObject box(double scaleX, double scaleY, JSONArray pos, double rotation) {
            return new JSONObject()
                    .put("siz", new JSONArray().put(Math.round(editor.cfg.width * scaleX))
                            .put(Math.round(editor.cfg.height * scaleY)))
                    .put("pos", pos != null ? pos : new JSONArray().put(0.5).put(0.5))
                    .put("rot", rotation);
        }

        /** Offers each path-valued config to model's path process; returns how many changed. */
        int relink(EditorModel model) {
            int changed = 0;
            for (String key : PATH_KEYS) {
                Object path = config.values.get(key);
                if (!(path instanceof String))
                    continue;
                String out = ReflectionHelpers.callInstanceMethod(model, "nativeCallPathProcess",
                        ClassParameter.from(String.class, type), ClassParameter.from(String.class, key),
                        ClassParameter.from(String.class, path));
                if (out != null && !out.equals(path)) {
                    config.values.put(key, out);
                    changed++;
                }
            }
            for (Node n : children.values())
                changed += n.relink(model);
            for (Node n : effects.values())
                changed += n.relink(model);
            return changed;
        }

        JSONObject toJson() {
            JSONObject c = new JSONObject(), p = new JSONObject(), e = new JSONObject(), ch = new JSONObject(),
                    t = new JSONObject();
            config.values.forEach((k, v) -> c.put(k, new ShadowProperty.Value(v).toJson()));
            props.forEach((k, v) -> p.put(k, v == null ? JSONObject.NULL : new ShadowProperty.Value(v).toJson()));
            effects.forEach((k, v) -> e.put(String.valueOf(k), v.toJson()));
            children.forEach((k, v) -> ch.put(String.valueOf(k), v.toJson()));
            transitions.forEach((k, v) -> t.put(String.valueOf(k),
                    new JSONObject().put("name", v.name).put("duration", v.duration)));
            return new JSONObject().put("kind", kind).put("type", type).put("active", active).put("config", c)
                    .put("props", p).put("effects", e).put("children", ch).put("transitions", t);
        }

        static Node fromJson(JSONObject j, EditorState editor) {
            Node n = new Node(j.getInt("kind"), j.getString("type"), editor);
            n.active = j.getBoolean("active");
            JSONObject c = j.getJSONObject("config"), p = j.getJSONObject("props"), e = j.getJSONObject("effects"),
                    ch = j.getJSONObject("children"), t = j.getJSONObject("transitions");
            for (Iterator<String> it = c.keys(); it.hasNext();) {
                String k = it.next();
                Object v = c.get(k);
                n.config.values.put(k, v instanceof JSONArray ? bytes((JSONArray) v) : plain(v));
            }
            for (Iterator<String> it = p.keys(); it.hasNext();) {
                String k = it.next();
                n.props.put(k, plain(p.get(k)));
            }
            for (Iterator<String> it = e.keys(); it.hasNext();) {
                String k = it.next();
                n.effects.put(Integer.valueOf(k), fromJson(e.getJSONObject(k), editor));
            }
            for (Iterator<String> it = ch.keys(); it.hasNext();) {
                String k = it.next();
                n.children.put(Integer.valueOf(k), fromJson(ch.getJSONObject(k), editor));
            }
            for (Iterator<String> it = t.keys(); it.hasNext();) {
                String k = it.next();
                JSONObject tr = t.getJSONObject(k);
                n.transitions.put(Integer.valueOf(k), new ClipLayer.Transition(tr.getLong("duration"), tr.optString("name", null)));
            }
            return n;
        }

        private static Object plain(Object v) {
            return v == JSONObject.NULL ? null : v instanceof Number ? (Object) ((Number) v).doubleValue() : v;
        }

        private static byte[] bytes(JSONArray a) {
            byte[] out = new byte[a.length()];
            for (int i = 0; i < out.length; i++)
                out[i] = (byte) a.getInt(i);
            return out;
        }
    }
}
