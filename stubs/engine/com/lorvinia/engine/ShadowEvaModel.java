// Stand-in for the native engine (not the real template renderer): EvaModel's natives. A template is
// read as Lottie JSON (a data.json in a template folder, or a .eva file holding the same JSON): size
// (w, h), frame rate (fr), duration in frames (op - ip); replaceable are the text layers (ty 5, with
// id, nm and their text at t.d.k[0].s.t) and the assets whose id starts with image_, video_, mask_ or
// audio_ (with nm, w, h, and u + p resolved against the template's folder), timed by the in and out
// frames (ip, op) of the layers that show them (refId), in ms.
package com.lorvinia.engine;

import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import com.lorvinia.pulse.eva.EvaDirector;
import com.lorvinia.pulse.eva.EvaModel;
import com.lorvinia.pulse.eva.EvaModel.AssetType;
import com.lorvinia.pulse.eva.EvaModel.AudioReplaceItem;
import com.lorvinia.pulse.eva.EvaModel.DynReplaceItem;
import com.lorvinia.pulse.eva.EvaModel.ItemIOTime;
import com.lorvinia.pulse.eva.EvaModel.MaskReplaceItem;
import com.lorvinia.pulse.eva.EvaModel.TextReplaceItem;
import com.lorvinia.pulse.eva.EvaModel.VideoReplaceItem;

@Implements(EvaModel.class)
public class ShadowEvaModel {

    /** What a model handle holds: the template's JSON and the folder its paths are relative to. */
    public static final class Template {
        static final String[] KINDS = {"text", "image", "video", "mask", "audio"};

        final File folder;
        final JSONObject json;

        Template(File folder, JSONObject json) {
            this.folder = folder;
            this.json = json;
        }

        /** The template at path, or null if the file is missing or not a template. */
        static Template read(String path) {
            try {
                File f = new File(path).getAbsoluteFile();
                JSONObject json = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                for (String key : new String[]{"w", "h", "fr", "ip", "op"})
                    json.getDouble(key);
                return new Template(f.getParentFile(), json);
            } catch (Exception e) {
                return null;
            }
        }

        /** The template of a loaded model, or null. */
        public static Template of(EvaModel model) {
            return Handles.stateOf(model, Template.class);
        }

        /** A copy to apply replacements to without changing the model. */
        public Template copy() {
            return new Template(folder, new JSONObject(json.toString()));
        }

        int number(String key) {
            return (int) json.getDouble(key);
        }

        long ms(double frame) {
            return Math.round((frame - json.getDouble("ip")) * 1000 / json.getDouble("fr"));
        }

        public long durationMs() {
            return ms(json.getDouble("op"));
        }

        private List<JSONObject> list(String key) {
            List<JSONObject> out = new ArrayList<>();
            JSONArray a = json.optJSONArray(key);
            for (int i = 0; a != null && i < a.length(); i++)
                out.add(a.getJSONObject(i));
            return out;
        }

        /** The replaceable nodes of a kind: text layers for "text", else assets whose id starts with kind_. */
        List<JSONObject> nodes(String kind) {
            boolean text = kind.equals("text");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject n : list(text ? "layers" : "assets"))
                if (text ? n.optInt("ty") == 5 && n.has("id") : n.optString("id").startsWith(kind + "_"))
                    out.add(n);
            return out;
        }

        private JSONObject node(String kind, String id) {
            for (JSONObject n : nodes(kind))
                if (n.optString("id").equals(id))
                    return n;
            return null;
        }

        String resPath(JSONObject asset) {
            File f = new File(asset.optString("u") + asset.optString("p"));
            return (f.isAbsolute() ? f : new File(folder, f.getPath())).getPath();
        }

        /** Sets a text, or an asset's path and replace config; false if the template has no such item. */
        public static boolean update(Template t, String kind, String id, String value, Object conf) {
            JSONObject n = t == null ? null : t.node(kind, id);
            if (n == null)
                return false;
            if (kind.equals("text")) {
                JSONObject style = style(n);
                if (style != null)
                    style.put("t", value);
                return style != null;
            }
            n.put("u", "").put("p", value);
            if (conf != null) {
                JSONObject c = new JSONObject();
                try {
                    for (Field f : conf.getClass().getFields())
                        if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic())
                            c.put(f.getName(), f.get(conf) instanceof RectF ? rect((RectF) f.get(conf)) : f.get(conf));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                n.put("conf", c).put("mix_weight", c.get("audioMixWeight"));
            }
            return true;
        }

        private static JSONArray rect(RectF r) {
            return new JSONArray().put((double) r.left).put((double) r.top).put((double) r.right).put((double) r.bottom);
        }

        /** A text layer's text style (t.d.k[0].s), which holds its text as "t"; null if it has none. */
        private static JSONObject style(JSONObject layer) {
            try {
                return layer.getJSONObject("t").getJSONObject("d").getJSONArray("k").getJSONObject(0).getJSONObject("s");
            } catch (JSONException e) {
                return null;
            }
        }

        /** Builds the items of a kind through the project's own constructors. */
        @SuppressWarnings("unchecked")
        public static <T> T[] items(Template t, String kind, Class<T> cls) {
            List<JSONObject> nodes = t == null ? new ArrayList<>() : t.nodes(kind);
            T[] out = (T[]) Array.newInstance(cls, nodes.size());
            for (int i = 0; i < out.length; i++)
                out[i] = t.item(kind, nodes.get(i), cls);
            return out;
        }

        /** The in and out times of a text layer, or of the layers that show an asset. */
        private ArrayList<ItemIOTime> times(String kind, JSONObject n) {
            ArrayList<ItemIOTime> times = new ArrayList<>();
            for (JSONObject layer : list("layers"))
                if (kind.equals("text") ? layer == n : n.optString("id").equals(layer.optString("refId")))
                    times.add(new ItemIOTime(ms(layer.optDouble("ip")), ms(layer.optDouble("op"))));
            return times;
        }

        private <T> T item(String kind, JSONObject n, Class<T> cls) {
            T item = ReflectionHelpers.callConstructor(cls);
            ArrayList<ItemIOTime> times = times(kind, n);
            ReflectionHelpers.setField(item, "id", n.optString("id"));
            ReflectionHelpers.setField(item, "nm", n.optString("nm"));
            ReflectionHelpers.setField(item, "startTime", times.stream().mapToLong(x -> x.inTime).min().orElse(0));
            ReflectionHelpers.setField(item, "endTime", times.stream().mapToLong(x -> x.outTime).max().orElse(0));
            if (item instanceof TextReplaceItem) {
                JSONObject style = style(n);
                ((TextReplaceItem) item).text = style == null ? null : style.optString("t");
                ((TextReplaceItem) item).ioTimes.addAll(times);
                return item;
            }
            ReflectionHelpers.setField(item, "resPath", resPath(n));
            float weight = (float) n.optDouble("mix_weight", 1);
            if (item instanceof VideoReplaceItem) {
                VideoReplaceItem v = (VideoReplaceItem) item;
                v.isVideo = kind.equals("video");
                v.type = v.isVideo ? AssetType.kVIDEO_ONLY : AssetType.kIMAGE_ONLY;
                v.width = n.optInt("w");
                v.height = n.optInt("h");
                v.mix_weight = weight;
                JSONObject conf = n.optJSONObject("conf");
                JSONArray crop = conf == null ? null : conf.optJSONArray("crop");
                if (crop != null)
                    v.cropRect = new RectF((float) crop.optDouble(0), (float) crop.optDouble(1),
                            (float) crop.optDouble(2), (float) crop.optDouble(3));
                v.ioTimes.addAll(times);
            } else if (item instanceof DynReplaceItem) {
                ((DynReplaceItem) item).width = n.optInt("w");
                ((DynReplaceItem) item).height = n.optInt("h");
            } else if (item instanceof AudioReplaceItem) {
                ((AudioReplaceItem) item).mix_weight = weight;
                ((AudioReplaceItem) item).ioTimes.addAll(times);
            } else {
                ((MaskReplaceItem) item).ioTimes.addAll(times);
            }
            return item;
        }

        /** Sets the mix weight of an audio or video asset, or of all of them for a null id. */
        void mixWeight(String id, double weight) {
            for (String kind : new String[]{"video", "audio"})
                for (JSONObject n : nodes(kind))
                    if (id == null || id.equals(n.optString("id")))
                        n.put("mix_weight", weight);
        }

        /** Each replaceable item's in times with its id, in ascending time. */
        void renderInfos(List<EvaDirector.EvaRenderInfo> out) {
            List<EvaDirector.EvaRenderInfo> infos = new ArrayList<>();
            for (String kind : KINDS)
                for (JSONObject n : nodes(kind))
                    for (ItemIOTime time : times(kind, n)) {
                        EvaDirector.EvaRenderInfo info = new EvaDirector.EvaRenderInfo();
                        info.render_time = time.inTime;
                        info.layer_id = n.optString("id");
                        infos.add(info);
                    }
            infos.sort((x, y) -> Long.compare(x.render_time, y.render_time));
            out.addAll(infos);
        }

        /**
         * The output of an export: this template, replacements applied, asset paths made absolute, and
         * ip/op set to the exported range [start, end) ms, so that it loads again as a template.
         */
        public void write(File out, long start, long end) throws Exception {
            JSONObject copy = copy().json;
            double ip = json.getDouble("ip");
            double fr = json.getDouble("fr");
            copy.put("ip", ip + start * fr / 1000).put("op", ip + end * fr / 1000);
            JSONArray assets = copy.optJSONArray("assets");
            for (int i = 0; assets != null && i < assets.length(); i++) {
                JSONObject a = assets.getJSONObject(i);
                if (a.has("p"))
                    a.put("p", resPath(a)).put("u", "");
            }
            Files.write(out.toPath(), copy.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @RealObject
    private EvaModel real;

    @Implementation
    protected boolean nativeCreate(String path, long type) {
        Template t = path == null ? null : Template.read(path);
        if (t != null)
            Handles.attach(real, t);
        return t != null;
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Handles.release(handle);
    }

    @Implementation
    protected TextReplaceItem[] nativeListReplaceableTextAssets(long handle) {
        return Template.items(Handles.get(handle, Template.class), "text", TextReplaceItem.class);
    }

    @Implementation
    protected VideoReplaceItem[] nativeListReplaceableImageAssets(long handle) {
        return Template.items(Handles.get(handle, Template.class), "image", VideoReplaceItem.class);
    }

    @Implementation
    protected VideoReplaceItem[] nativeListReplaceableVideoAssets(long handle) {
        return Template.items(Handles.get(handle, Template.class), "video", VideoReplaceItem.class);
    }

    @Implementation
    protected MaskReplaceItem[] nativeListReplaceableMaskAssets(long handle) {
        return Template.items(Handles.get(handle, Template.class), "mask", MaskReplaceItem.class);
    }

    @Implementation
    protected AudioReplaceItem[] nativeListReplaceableAudioAssets(long handle) {
        return Template.items(Handles.get(handle, Template.class), "audio", AudioReplaceItem.class);
    }

    private static int number(long handle, String key) {
        Template t = Handles.get(handle, Template.class);
        return t == null ? 0 : t.number(key);
    }

    @Implementation
    protected int nativeGetWidth(long handle) {
        return number(handle, "w");
    }

    @Implementation
    protected int nativeGetHeight(long handle) {
        return number(handle, "h");
    }

    @Implementation
    protected int nativeGetFrameRate(long handle) {
        return number(handle, "fr");
    }

    @Implementation
    protected int nativeGetDurationFrames(long handle) {
        Template t = Handles.get(handle, Template.class);
        return t == null ? 0 : (int) (t.json.getDouble("op") - t.json.getDouble("ip"));
    }

    @Implementation
    protected void nativeDebugDump(long handle) {
        Template t = Handles.get(handle, Template.class);
        Log.i("eva.EvaModel", t == null ? "no template" : t.json.toString());
    }
}
