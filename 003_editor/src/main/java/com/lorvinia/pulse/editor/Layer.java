/*
 * Wraps a native layer and defines the config keys, blend mode names and property paths used with
 * it. Layers come either from static factories that let native code build and return the object,
 * or from subclasses that call the protected constructor and then run their own native init.
 * Accessors pass nativeHandle to native methods. The nested holder and builder classes convert
 * between Property values and plain fields: holders parse a property's JSON text, and builders
 * produce a Property from a holder's fields.
 */
package com.lorvinia.pulse.editor;

import com.lorvinia.pulse.Config;
import com.lorvinia.pulse.Property;
import com.lorvinia.pulse.StreamInfo;

import java.util.Locale;

import org.json.JSONObject;

public class Layer
{
    /**
     * Key names for Config entries; these strings are what native code receives.
     */
    public final static String CONFIG_MAIN_LAYER = "main";
    public final static String CONFIG_START_POS = "start-pos";
    public final static String CONFIG_BLEND_MODE = "blend-mode";

    public final static String BLEND_MODE_Default = "";
    public final static String BLEND_MODE_Normal = "normal";
    public final static String BLEND_MODE_Overlay = "overlay";
    public final static String BLEND_MODE_Add = "add";
    public final static String BLEND_MODE_Subtract = "subtract";
    public final static String BLEND_MODE_Negation = "negation";
    public final static String BLEND_MODE_Average = "average";
    public final static String BLEND_MODE_Multiply = "multiply";
    public final static String BLEND_MODE_Difference = "difference";
    public final static String BLEND_MODE_Screen = "screen";
    public final static String BLEND_MODE_Softlight = "softlight";
    public final static String BLEND_MODE_Hardlight = "hardlight";
    public final static String BLEND_MODE_Linearlight = "linearlight";
    public final static String BLEND_MODE_Pinlight = "pinlight";
    public final static String BLEND_MODE_Lighten = "lighten";
    public final static String BLEND_MODE_Darken = "darken";
    public final static String BLEND_MODE_Exclusion = "exclusion";
    
    /**
     * "overlay"
     * type: pzr, blend, opacity
     */
    public final static String PROP_OVERLAY = "overlay";
    
    /**
     * "mix-weight"
     * type: double
     */
    public final static String PROP_MIX = "mix-weight";
    
    /**
     * Property path whose value InteractionInfo parses into size, position and rotation.
     */
    public final static String PROP_INTERACTION_INFO = "interaction-info";

    private Effects mEffects;
    
	protected long nativeHandle;    // native layer handle
    
	protected String mTypeName;

	EditorContext mContext;

	/**
	 * Construction is left entirely to native code, and its result is returned as is.
	 */
	static public Layer newLayer(EditorContext ctx, long impl) {
		return nativeNewLayerImpl(ctx, impl);
	}

	static public Layer newLayer(EditorContext ctx, Model model) {
		return nativeNewLayerModel(ctx, model);
	}

	/**
	 * Stores the context only; ClipLayer, for one, creates its native layer after calling this.
	 */
	protected Layer(EditorContext ctx) {
		mContext = ctx;
	}

	@Override
    protected void finalize() throws Throwable {
        nativeRelease(nativeHandle);
        super.finalize();
    }
    
	public String getType() {
        return mTypeName;
    }
    
	public boolean setConfig(Config config) {
        return nativeSetConfig(nativeHandle, config);
    }

	public Config getConfig() {
        return nativeGetConfig(nativeHandle);
    }

	public boolean setModel(Model model) {
        return nativeSetModel(nativeHandle, model);
    }

	public Model getModel() {
        return nativeGetModel(nativeHandle);
    }

    public boolean setProperty(String path, Property propData) {
        return nativeSetProperty(nativeHandle, path, propData);
    }

    public Property getProperty(String path) {
        return nativeGetProperty(nativeHandle, path);
    }
    
    public boolean activate() {
        return nativeActivate(nativeHandle);
    }

    public void deactivate() {
        nativeDeactivate(nativeHandle);
    }
    
    public StreamInfo getStreamInfo() {
        return nativeGetStreamInfo(nativeHandle);
    }
    
    public Effects effects() {
        return mEffects;
    }


    static private native Layer nativeNewLayerImpl(EditorContext ctx, long impl);
	static private native Layer nativeNewLayerModel(EditorContext ctx, Model model);
    private native void    nativeRelease(long ptr);
	private native boolean nativeSetConfig(long ptr, Config config);
	private native Config nativeGetConfig(long ptr);
	private native boolean nativeSetModel(long ptr, Model model);
	private native Model nativeGetModel(long ptr);
    private native boolean nativeSetProperty(long ptr, String path, Property propData);
    private native Property nativeGetProperty(long ptr, String path);
    private native boolean nativeActivate(long ptr);
    private native void nativeDeactivate(long ptr);
    private native StreamInfo nativeGetStreamInfo(long ptr);


    /**
     * The defaults give a centered pan of 0.5, 0.5, zoom 1, no rotation, full opacity and half
     * blend strength.
     */
    public static class OverlayPropertyHolder
    {
        public double pzr_pan_x = 0.5;
        public double pzr_pan_y = 0.5;

        public double pzr_zoom = 1.0;

        public double pzr_rotate = 0.0;
        
        public double opacity = 1.0;
        
        public double blend_strength = 0.5;
        
        public OverlayPropertyHolder() {}
        /**
         * Parses p.toString() as JSON and reads everything under key v. With org.json,
         * getJSONObject and getDouble throw JSONException for a missing key or a wrong type, so
         * the text must hold v.pzr.p as a two-number array, plus v.pzr.z, v.pzr.r,
         * v.blend.strength and v.opacity.
         */
        public OverlayPropertyHolder(Property p)
        {
            String str = p.toString();
            JSONObject jsonValue = new JSONObject(str);
            JSONObject jsonObj = jsonValue.getJSONObject("v");
            JSONObject pzr = jsonObj.getJSONObject("pzr");
            if (pzr != null) {
                this.pzr_pan_x = pzr.getJSONArray("p").getDouble(0);
                this.pzr_pan_y = pzr.getJSONArray("p").getDouble(1);
                this.pzr_zoom = pzr.getDouble("z");
                this.pzr_rotate = pzr.getDouble("r");
            }
            JSONObject blend = jsonObj.getJSONObject("blend");
            if (blend != null) {
                this.blend_strength = blend.getDouble("strength");
            }
            this.opacity = jsonObj.getDouble("opacity");
        }

    }

    public static class OverlayPropertyBuilder
    {
        public OverlayPropertyHolder holder = new OverlayPropertyHolder();

        public OverlayPropertyBuilder() {}
        /**
         * A null holder keeps the default. A given holder is used by reference, so later edits to
         * it change what makeProperty produces.
         */
        public OverlayPropertyBuilder(OverlayPropertyHolder h)
        {
            if (h != null)
                holder = h;
        }

        public Property makeProperty()
        {
            // Locale.US keeps a dot as the decimal separator; under a locale with comma decimals,
            // 0.5 would print as 0,500000 and break the JSON. %f prints six decimals, so a pan of
            // 0.5 becomes 0.500000.
            String jsonStr = String.format(Locale.US, "{\n" +
                "                \"pzr\" : {\n" +
                "                \"p\" : [%f, %f],\n" +
                "                \"z\" : %f,\n" +
                "                \"r\" : %f\n" +
                "                },\n" +
                "                \"opacity\" : %f,\n" +
                "                 \"blend\" : {\n" +
                "                \"strength\" : %f\n" +
                "                }\n" +
                "                }",

                holder.pzr_pan_x, holder.pzr_pan_y,
                holder.pzr_zoom,
                holder.pzr_rotate,

                holder.opacity,
                holder.blend_strength);

            return new Property(jsonStr, true);
        }
    }

    public static class AudioMixPropertyHolder
    {
        public double weight = 1.0;

        public AudioMixPropertyHolder() {}
        /**
         * Here v holds the weight itself: {"v": 0.8} gives a weight of 0.8, and a missing or
         * non-numeric v throws JSONException.
         */
        public AudioMixPropertyHolder(Property p)
        {
            String str = p.toString();
            JSONObject jsonValue = new JSONObject(str);

            this.weight = jsonValue.getDouble("v");
        }
    }

    public static class AudioMixPropertyBuilder
    {
        public AudioMixPropertyHolder holder = new AudioMixPropertyHolder();

        public AudioMixPropertyBuilder() {}
        public AudioMixPropertyBuilder(AudioMixPropertyHolder h)
        {
            if (h != null)
                holder = h;
        }

        public Property makeProperty()
        {
            // Wraps the weight as a numeric Property rather than as JSON text.
            return new Property(holder.weight);
        }
    }
    
    public static class InteractionInfo
    {
        public double rotation = 0.0;
        public double posX = 0.0;
        public double posY = 0.0;
        public int width = 0;
        public int height = 0;

        /**
         * Expects v.siz as an integer pair (width, height), v.pos as a number pair (x, y) and
         * v.rot. For siz [1280, 720], width becomes 1280 and height 720. Any missing key throws
         * JSONException.
         */
        public InteractionInfo(Property p) {
          String str = p.toString();
          JSONObject jsonValue = new JSONObject(str);
          JSONObject jsonObj = jsonValue.getJSONObject("v");
          this.width = jsonObj.getJSONArray("siz").getInt(0);
          this.height = jsonObj.getJSONArray("siz").getInt(1);
          this.posX = jsonObj.getJSONArray("pos").getDouble(0);
          this.posY = jsonObj.getJSONArray("pos").getDouble(1);
          this.rotation = jsonObj.getDouble("rot");
        }
    }
}
