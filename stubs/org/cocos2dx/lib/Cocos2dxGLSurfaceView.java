/*
 * Stand-in for org.cocos2dx.lib.Cocos2dxGLSurfaceView of the Cocos2d-x engine (not served by Maven;
 * the engine is not rebuilt here): a plain GLSurfaceView that the engine activity renders into.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }
}
