package com.dtf.face.ui;

// translucent loading screen; orientation and theme are set in the manifest.
public class PortFaceLoadingActivity extends FaceLoadingActivity {
}
