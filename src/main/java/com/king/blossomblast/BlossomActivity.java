/*
 * Starts the app: loads the native library, registers itself with ActivityHelper and shows an
 * OpenGL ES 2.0 view whose renderer only clears the screen to black. It also forwards start,
 * resume, pause, stop and activity results to the SDK's static hooks.
 */
package com.king.blossomblast;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.galrovik.GalrovikSDK;
import com.king.core.activityhelper.ActivityHelper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The app's start: loads the engine, shows its game view and forwards the lifecycle to it.
 */
@Keep
public class BlossomActivity extends Activity {
    static {
        // Runs once when the class is first loaded, before onCreate, so the native code is
        // available before any lifecycle method runs; the system maps the name to libgame.so.
        System.loadLibrary("game");
    }

    /**
     * The game view; the engine reads it to reach its render thread.
     */
    public GLSurfaceView mGLView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the view is built, so code that reaches the activity through
        // ActivityHelper finds it from here on.
        ActivityHelper.getInstance().setActivity(this);

        mGLView = new GLSurfaceView(this);
        // Must come before setRenderer, and the ES 2.0 context is what the GLES20 calls below
        // need.
        mGLView.setEGLContextClientVersion(2);
        mGLView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                GLES20.glClearColor(0f, 0f, 0f, 1f);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
        setContentView(mGLView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GalrovikSDK.on_app_start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The GL view resumes before the SDK is told, and onPause below reverses that order.
        mGLView.onResume();
        GalrovikSDK.on_app_resume();
    }

    @Override
    protected void onPause() {
        GalrovikSDK.on_app_pause();
        mGLView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        GalrovikSDK.on_app_stop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GalrovikSDK.on_app_activity_result(requestCode, resultCode, data);
    }
}
