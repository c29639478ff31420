/*
 * Manual check routine. It loads a model from a fixed device path, lists each kind of replaceable
 * asset, and edits one text entry through an editor attached to the model. The model is dumped
 * before and after the edit for comparison. The loops have empty bodies, so they only exercise the
 * listing calls, and the result of create is not checked.
 */
package com.lorvinia.pulse.eva.test;

import com.lorvinia.pulse.eva.EvaModel;
import com.lorvinia.pulse.eva.EvaModelEditor;

public class EvaModelTest {
    public static void test() {
        EvaModel   model = new EvaModel();
        model.create("/storage/emulated/0/eva/hecc/data.json");
        for (EvaModel.TextReplaceItem item : model.listReplaceableTextAssets()) {
            
        }
        
        EvaModelEditor editor = new EvaModelEditor();
        editor.attachModel(model);

        model.debugDump();
        editor.updateText("text_0", "AAAAAAAAAAAAAAAAAAAAAA");
        model.debugDump();
        
        for (EvaModel.VideoReplaceItem item : model.listReplaceableImageAssets()) {
            
        }
        for (EvaModel.VideoReplaceItem item : model.listReplaceableVideoAssets()) {
            
        }

        for (EvaModel.MaskReplaceItem item : model.listReplaceableMaskAssets()) {
            
        }
        
    }
    
}
