package com.dtf.face.ui;

// opaque loading screen; orientation and theme are set in the manifest.
public class PortOpaqueFaceLoadingActivity extends FaceLoadingActivity {
}
