// Stand-in for the Google Maps CameraUpdate: compile-only.
package com.google.android.gms.maps;

public class CameraUpdate {}
