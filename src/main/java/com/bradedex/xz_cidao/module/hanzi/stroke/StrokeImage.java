/*
 * Wraps a temporary .bmp file made from a stroke trace. create picks a unique temp name, passes
 * the trace, size, smoothing flag and path to MethodCore.generateBitmap, and keeps the path for
 * toBitmap and delete2.
 */
package com.bradedex.xz_cidao.module.hanzi.stroke;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bradedex.voltmemomobile.PackCore.MethodCore;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class StrokeImage {

    private String path;

    private StrokeImage(){

    }

    public static StrokeImage create(String traceJSON, Integer width, Integer height, Boolean smooth){
        StrokeImage strokeImage = new StrokeImage();

        try {
            File temp = File.createTempFile("strokes_"+ UUID.randomUUID().toString(), ".bmp");
            String tempfile = temp.getAbsolutePath();
            MethodCore.generateBitmap(traceJSON,width,height,tempfile,smooth);
            strokeImage.path = tempfile;
            return strokeImage;



        } catch (IOException e) {
            // On IOException the object is still returned, with path left null.
            e.printStackTrace();
        }

        return strokeImage;
    }

    public Bitmap toBitmap(){
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Returns the result of File.delete, which is false if the file could not be removed.
     */
    public Boolean delete2(){
        return new File(path).delete();
    }


}
